// Stand-in for the game (Yarn: client.gl.GlProgramManager), written from the mod's callers. No GL calls.
package net.minecraft;

public class class_285 {
    public static void method_22094(int program) {} // useProgram
}
