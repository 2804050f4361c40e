// Stand-in for the game (Yarn: client.sound.MusicTracker), written from the mod's callers. Plays nothing.
package net.minecraft;

public class class_1142 {
    private int field_5572 = 100; // timeUntilNextSong

    public void method_18669() {} // tick
}
