// Stand-in for the game (Yarn: client.sound.SoundManager), written from the mod's callers. Plays nothing.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1113 sound) {} // play

    public void method_4870(class_1113 sound) {} // stop

    public boolean method_4877(class_1113 sound) { return false; } // isPlaying
}
