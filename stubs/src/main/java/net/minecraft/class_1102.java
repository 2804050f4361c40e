// Stand-in for the game (Yarn: client.sound.AbstractSoundInstance), written from the mod's callers.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_3419 field_5447; // category
    protected final class_2960 field_5448; // id
    protected float field_5442 = 1.0F; // volume
    protected float field_5441 = 1.0F; // pitch
    protected double field_5439; // x
    protected double field_5450; // y
    protected double field_5449; // z
    protected boolean field_5446; // repeat
    protected int field_5451; // repeatDelay
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476; // attenuationType
    protected boolean field_18936; // relative
    protected class_5819 field_38800; // random

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.method_14833(), category, random);
    }

    protected class_1102(class_2960 soundId, class_3419 category, class_5819 random) {
        this.field_5448 = soundId;
        this.field_5447 = category;
        this.field_38800 = random;
    }

    @Override
    public class_2960 method_4775() { return field_5448; } // getId

    @Override
    public class_3419 method_4774() { return field_5447; } // getCategory

    @Override
    public boolean method_4786() { return field_5446; } // isRepeatable

    @Override
    public boolean method_4787() { return field_18936; } // isRelative

    @Override
    public int method_4780() { return field_5451; } // getRepeatDelay

    /**
     * Returns the stored value alone (as method_4782 does for pitch), while the game multiplies
     * both by the volume or pitch of the sound it picks from the sound set.
     */
    @Override
    public float method_4781() { return field_5442; } // getVolume

    @Override
    public float method_4782() { return field_5441; } // getPitch

    @Override
    public double method_4784() { return field_5439; } // getX

    @Override
    public double method_4779() { return field_5450; } // getY

    @Override
    public double method_4778() { return field_5449; } // getZ

    @Override
    public class_1113.class_1114 method_4777() { return field_5440; } // getAttenuationType
}
