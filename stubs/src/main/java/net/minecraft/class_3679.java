// Stand-in for the game (Yarn: client.gl.ShaderProgramSetupView), written from the mod's callers.
package net.minecraft;

public interface class_3679 {
    int method_1270(); // getGlRef
}
