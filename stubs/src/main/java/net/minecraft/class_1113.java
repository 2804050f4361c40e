// Stand-in for the game (Yarn: client.sound.SoundInstance), written from the mod's callers.
package net.minecraft;

public interface class_1113 {
    static class_5819 method_43221() { return class_5819.method_43047(); } // createRandom

    class_2960 method_4775(); // getId

    class_3419 method_4774(); // getCategory

    boolean method_4786(); // isRepeatable

    boolean method_4787(); // isRelative

    int method_4780(); // getRepeatDelay

    float method_4781(); // getVolume

    float method_4782(); // getPitch

    double method_4784(); // getX

    double method_4779(); // getY

    double method_4778(); // getZ

    class_1113.class_1114 method_4777(); // getAttenuationType

    default boolean method_4785() { return false; } // shouldAlwaysPlay

    default boolean method_26273() { return true; } // canPlay

    // client.sound.SoundInstance$AttenuationType
    enum class_1114 {
        field_5478, // NONE
        field_5476; // LINEAR
    }
}
