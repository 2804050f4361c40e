// Stand-in for the game (Yarn: client.gl.GlBlendState), written from the mod's callers. Keeps its factors; sets no GL state.
package net.minecraft;

public class class_277 {
    private final int srcRgb;
    private final int dstRgb;
    private final int srcAlpha;
    private final int dstAlpha;
    private final int func;

    public class_277(int srcRgb, int dstRgb, int func) {
        this(srcRgb, dstRgb, srcRgb, dstRgb, func);
    }

    public class_277(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, int func) {
        this.srcRgb = srcRgb;
        this.dstRgb = dstRgb;
        this.srcAlpha = srcAlpha;
        this.dstAlpha = dstAlpha;
        this.func = func;
    }

    public void method_1244() {} // enable
}
