// Stand-in for the game (Yarn: client.model.ModelData), written from the mod's callers.
package net.minecraft;

public class class_5609 {
    private final class_5610 field_27727 = new class_5610(java.util.List.of(), class_5603.field_27701); // data

    public class_5610 method_32111() { return field_27727; } // getRoot
}
