// Stand-in for the game (Yarn: world.BlockRenderView), written from the mod's callers.
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** No block above the position up to the top of the world (light is not simulated). */
    default boolean method_8311(class_2338 pos) { // isSkyVisible
        for (int y = pos.method_10264() + 1; y < method_31600(); y++) {
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return false;
        }
        return true;
    }
}
