package fr.renrenix.rp.client.magic.visual;

/** Allonge le plan lointain de la projection pendant les apparitions célestes. */
public final class CelestialRiftProjection {
    /** Distance minimale du plan lointain pendant une projection céleste. */
    public static final float CELESTIAL_FAR_PLANE = 640.0F;

    private CelestialRiftProjection() {
    }

    /**
     * The plane is only ever lengthened: 256 becomes 640, and 800 stays 800. Non-finite or tiny
     * planes are left as they are.
     */
    public static float farPlane(float original, boolean celestialProjectionActive, boolean shadowPass) {
        if (!celestialProjectionActive || shadowPass || !Float.isFinite(original)
                || original <= 0.05F)
            return original;
        return Math.max(original, CELESTIAL_FAR_PLANE);
    }
}
