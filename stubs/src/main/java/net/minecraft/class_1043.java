// Stand-in for the game (Yarn: client.texture.NativeImageBackedTexture), written from the mod's callers.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 field_5200; // image

    public class_1043(class_1011 image) {
        this.field_5200 = image;
    }

    public class_1043(int width, int height, boolean useStb) {
        this(new class_1011(width, height, useStb));
    }

    public void method_4524() {} // upload

    public class_1011 method_4525() { return field_5200; } // getImage

    public void method_4526(class_1011 image) { this.field_5200 = image; } // setImage

    @Override
    public void close() {
        if (field_5200 != null) field_5200.close();
        field_5200 = null;
    }
}
