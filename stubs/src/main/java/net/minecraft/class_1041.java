// Stand-in for the game (Yarn: client.util.Window), written from the mod's callers.
// No real window: a 1708x960 framebuffer at scale factor 2 (854x480 scaled). Its handle is not 0, as a real window's
// never is; GLFW is not initialised, so GLFW's calls on it do nothing and answer "none" (a key: released).
package net.minecraft;

public final class class_1041 implements AutoCloseable {
    private int field_5181 = 1708; // framebufferWidth
    private int field_5196 = 960; // framebufferHeight
    private double field_5179 = 2.0D; // scaleFactor
    private int field_5180 = 854; // scaledWidth
    private int field_5194 = 480; // scaledHeight
    private String title = "";

    public long method_4490() { return 1L; } // getHandle

    public void method_24286(String title) { this.title = title; } // setTitle

    public int method_4489() { return field_5181; } // getFramebufferWidth

    public int method_4506() { return field_5196; } // getFramebufferHeight

    public double method_4495() { return field_5179; } // getScaleFactor

    public void method_15997(double scaleFactor) { // setScaleFactor
        this.field_5179 = scaleFactor;
        this.field_5180 = (int) Math.ceil(field_5181 / scaleFactor);
        this.field_5194 = (int) Math.ceil(field_5196 / scaleFactor);
    }

    public int method_4486() { return field_5180; } // getScaledWidth

    public int method_4502() { return field_5194; } // getScaledHeight

    @Override
    public void close() {}
}
