// Stand-in for the game (Yarn: sound.SoundEvent), written from the mod's callers.
package net.minecraft;

/** A sound id with how far it carries (16 blocks, scaled by volume, unless a fixed distance is given). Nothing is played. */
public class class_3414 {
    private final class_2960 id;
    private final float distanceToTravel;
    private final boolean staticDistance;

    private class_3414(class_2960 id, float distanceToTravel, boolean staticDistance) {
        this.id = id;
        this.distanceToTravel = distanceToTravel;
        this.staticDistance = staticDistance;
    }

    public static class_3414 method_47908(class_2960 id) { return new class_3414(id, 16.0F, false); } // of
    public static class_3414 method_47909(class_2960 id, float distance) { return new class_3414(id, distance, true); } // of

    public class_2960 method_14833() { return id; } // getId
    public float method_43044(float volume) { return staticDistance ? distanceToTravel : volume > 1.0F ? 16.0F * volume : 16.0F; } // getDistanceToTravel

    @Override public java.lang.String toString() { return "SoundEvent[" + id + "]"; }
}
