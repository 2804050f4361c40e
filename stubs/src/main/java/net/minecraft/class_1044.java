// Stand-in for the game (Yarn: client.texture.AbstractTexture), written from the mod's callers. Nothing reaches a GPU.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    protected boolean field_5205; // bilinear
    protected boolean field_5203; // mipmap

    public void method_4527(boolean bilinear, boolean mipmap) { // setFilter
        this.field_5205 = bilinear;
        this.field_5203 = mipmap;
    }

    public int method_4624() { return 0; } // getGlId

    @Override
    public void close() {}
}
