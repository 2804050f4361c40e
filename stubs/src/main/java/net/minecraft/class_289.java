// Stand-in for the game (Yarn: client.render.Tessellator), written from the mod's callers.
package net.minecraft;

public class class_289 {
    private static final class_289 field_1573 = new class_289(); // INSTANCE
    private final class_287 field_1574 = new class_287(2097152); // buffer

    public static class_289 method_1348() { return field_1573; } // getInstance

    public class_287 method_1349() { return field_1574; } // getBuffer

    public void method_1350() { class_286.method_43433(field_1574.method_1326()); } // draw
}
