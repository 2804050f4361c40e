// Stand-in for the game (Yarn: sound.MusicSound), written from the mod's callers.
package net.minecraft;

public class class_5195 {
    private final class_6880<class_3414> sound;
    private final int minDelay;
    private final int maxDelay;
    private final boolean replaceCurrentMusic;

    public class_5195(class_6880<class_3414> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.sound = sound;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

    public class_6880<class_3414> method_27279() { return sound; } // getSound
    public int method_27280() { return minDelay; } // getMinDelay
    public int method_27281() { return maxDelay; } // getMaxDelay
    public boolean method_27282() { return replaceCurrentMusic; } // shouldReplaceCurrentMusic
}
