// Stand-in for the game (Yarn: client.sound.MusicTracker), written from the mod's callers. Plays nothing.
package net.minecraft;

public class class_1142 {
    private int field_5572 = 100; // timeUntilNextSong

    public void method_18669() {} // tick

    /** Plays the music's sound and waits for no next song until it is stopped. */
    public void method_4858(class_5195 type) { // play
        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(type.method_27279().comp_349(), 1.0F));
        field_5572 = Integer.MAX_VALUE;
    }
}
