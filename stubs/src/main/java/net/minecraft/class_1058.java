// Stand-in for the game (Yarn: client.texture.Sprite), written from the mod's callers.
package net.minecraft;

public class class_1058 {
    private final class_2960 field_40552; // atlasId
    private final class_7764 field_40553; // contents
    private final float field_5270; // minU
    private final float field_5269; // maxU
    private final float field_5268; // minV
    private final float field_5267; // maxV

    public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.field_40552 = atlasId;
        this.field_40553 = contents;
        this.field_5270 = (float) x / atlasWidth;
        this.field_5269 = (float) (x + contents.method_45807()) / atlasWidth;
        this.field_5268 = (float) y / atlasHeight;
        this.field_5267 = (float) (y + contents.method_45815()) / atlasHeight;
    }

    public class_7764 method_45851() { return field_40553; } // getContents

    public float method_4594() { return field_5270; } // getMinU

    public float method_4577() { return field_5269; } // getMaxU

    public float method_4593() { return field_5268; } // getMinV

    public float method_4575() { return field_5267; } // getMaxV

    public float method_4580(double frame) { return field_5270 + (field_5269 - field_5270) * (float) frame / 16.0F; } // getFrameU

    public float method_4570(double frame) { return field_5268 + (field_5267 - field_5268) * (float) frame / 16.0F; } // getFrameV
}
