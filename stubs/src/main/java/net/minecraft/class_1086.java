// Stand-in for the game (Yarn: client.render.model.ModelRotation), written from the mod's callers.
package net.minecraft;

public enum class_1086 implements class_3665 {
    field_5350(0, 0), // X0_Y0
    field_5366(0, 90), // X0_Y90
    field_5355(0, 180), // X0_Y180
    field_5347(0, 270); // X0_Y270

    private final int x;
    private final int y;

    class_1086(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
