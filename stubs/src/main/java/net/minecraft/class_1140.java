// Stand-in for the game (Yarn: client.sound.SoundSystem), written from the mod's callers. Plays nothing.
package net.minecraft;

public class class_1140 {
    private final java.util.Map<class_1113, class_4235.class_4236> field_18950 = new java.util.HashMap<>(); // sources

    public void method_19753(class_1113 sound) { field_18950.remove(sound); } // stop

    /** Starts a sound; nothing is heard here, so it ends at once and never holds a source. */
    public void method_4854(class_1113 sound) {} // play

    /** One tick of the playing sounds (none play here). */
    public void method_20185(boolean paused) {} // tick
}
