// Stand-in for the game (Yarn: client.render.model.json.ModelOverrideList), written from the mod's callers.
package net.minecraft;

public class class_806 {
    public static final class_806 field_4292 = new class_806(); // EMPTY

    private class_806() {}
}
