// Stand-in for the game (Yarn: world.ServerWorldAccess), written from the mod's callers.
package net.minecraft;

public interface class_5425 extends class_1936 {
    class_3218 method_8410(); // toServerWorld
}
