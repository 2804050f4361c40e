// Stand-in for the game (Yarn: network.packet.s2c.play.PlaySoundS2CPacket), written from the mod's callers.
package net.minecraft;

/**
 * Only holds its values: unlike the game's packet it has no buffer reading or writing, and the
 * seed it keeps has no getter.
 */
public class class_2767 implements class_2596<class_2602> {
    private final class_6880<class_3414> sound;
    private final class_3419 category;
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public class_6880<class_3414> method_11894() { return sound; } // getSound
    public class_3419 method_11888() { return category; } // getCategory
    public double method_11890() { return x; } // getX
    public double method_11889() { return y; } // getY
    public double method_11893() { return z; } // getZ
    public float method_11891() { return volume; } // getVolume
    public float method_11892() { return pitch; } // getPitch
}
