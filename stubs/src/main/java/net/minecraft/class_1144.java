// Stand-in for the game (Yarn: client.sound.SoundManager), written from the mod's callers. Plays nothing.
package net.minecraft;

public class class_1144 {
    private final class_1140 field_5590 = new class_1140(); // soundSystem

    public void method_4873(class_1113 sound) { field_5590.method_4854(sound); } // play

    public void method_4870(class_1113 sound) { field_5590.method_19753(sound); } // stop

    public boolean method_4877(class_1113 sound) { return false; } // isPlaying
}
