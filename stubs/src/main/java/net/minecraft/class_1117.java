// Stand-in for the game (Yarn: client.sound.TickableSoundInstance), written from the mod's callers.
package net.minecraft;

public interface class_1117 extends class_1113 {
    boolean method_4793(); // isDone

    void method_16896(); // tick
}
