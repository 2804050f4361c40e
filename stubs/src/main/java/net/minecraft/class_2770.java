// Stand-in for the game (Yarn: network.packet.s2c.play.StopSoundS2CPacket), written from the mod's callers.
package net.minecraft;

public class class_2770 implements class_2596<class_2602> {
    private final class_2960 soundId;
    private final class_3419 category;

    public class_2770(class_2960 soundId, class_3419 category) {
        this.soundId = soundId;
        this.category = category;
    }

    public class_2960 method_11904() { return soundId; } // getSoundId
    public class_3419 method_11903() { return category; } // getCategory
}
