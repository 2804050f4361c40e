// Stand-in for the game (Yarn: client.model.ModelPartBuilder), written from the mod's callers.
package net.minecraft;

public class class_5606 {
    /** One box: its offset, size, dilation, texture origin and mirroring. */
    record Cuboid(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ, class_5605 dilation, int textureX, int textureY, boolean mirror) {}

    private final java.util.List<Cuboid> field_27719 = new java.util.ArrayList<>(); // cuboidData
    private int field_27720; // textureX
    private int field_27721; // textureY
    private boolean field_27722; // mirror

    public static class_5606 method_32108() { return new class_5606(); } // create

    public class_5606 method_32101(int textureX, int textureY) { // uv
        this.field_27720 = textureX;
        this.field_27721 = textureY;
        return this;
    }

    public class_5606 method_32096() { // mirrored
        this.field_27722 = true;
        return this;
    }

    public class_5606 method_32098(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ, class_5605 extra) { // cuboid
        field_27719.add(new Cuboid(offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, extra, field_27720, field_27721, field_27722));
        return this;
    }

    java.util.List<Cuboid> method_32107() { return java.util.List.copyOf(field_27719); } // build
}
