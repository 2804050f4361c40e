// Stand-in for the game (Yarn: client.render.BufferRenderer), written from the mod's callers. Draws nothing.
package net.minecraft;

public class class_286 {
    public static void method_43433(class_287.class_7433 buffer) { if (buffer != null) buffer.method_43585(); } // drawWithGlobalProgram

    public static void method_43437(class_287.class_7433 buffer) { if (buffer != null) buffer.method_43585(); } // draw
}
