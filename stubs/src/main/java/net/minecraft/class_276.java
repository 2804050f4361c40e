// Stand-in for the game (Yarn: client.gl.Framebuffer), written from the mod's callers. Keeps its viewport size; no GL objects.
package net.minecraft;

public abstract class class_276 {
    private static int nextId = 1;
    public int field_1482; // textureWidth
    public int field_1481; // textureHeight
    public int field_1480; // viewportWidth
    public int field_1477; // viewportHeight
    public final boolean field_1478; // useDepthAttachment
    public int field_1476; // fbo
    protected int field_1475; // colorAttachment
    protected int field_1474; // depthAttachment
    private final float[] field_1479 = new float[] {1.0F, 1.0F, 1.0F, 0.0F}; // clearColor
    public int field_1483; // texFilter

    public class_276(boolean useDepth) {
        this.field_1478 = useDepth;
        this.field_1476 = -1;
    }

    /**
     * Keeps the viewport size; no GL texture is allocated (this renderer draws nothing), so the texture sizes stay 0
     * and whoever would draw into the texture paints directly.
     */
    public void method_1234(int width, int height, boolean getError) { // resize
        this.field_1480 = width;
        this.field_1477 = height;
        if (field_1476 < 0) {
            this.field_1476 = nextId++;
            this.field_1475 = nextId++;
            this.field_1474 = field_1478 ? nextId++ : 0;
        }
    }

    public void method_1238() { // delete
        this.field_1476 = -1;
        this.field_1475 = -1;
        this.field_1474 = -1;
    }

    public void method_1232(int texFilter) { this.field_1483 = texFilter; } // setTexFilter

    public void method_1236(float red, float green, float blue, float alpha) { // setClearColor
        field_1479[0] = red;
        field_1479[1] = green;
        field_1479[2] = blue;
        field_1479[3] = alpha;
    }

    public void method_1230(boolean getError) {} // clear

    public void method_1235(boolean setViewport) {} // beginWrite

    public void method_1240() {} // endWrite

    public int method_30277() { return field_1475; } // getColorAttachment
}
