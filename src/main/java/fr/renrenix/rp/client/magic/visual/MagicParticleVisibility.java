package fr.renrenix.rp.client.magic.visual;

/** Decides whether particles of a shape should be shown. */
public final class MagicParticleVisibility {
    private MagicParticleVisibility() {
    }

    /** Hides phase shapes and particles attached to an invisible bearer. */
    public static boolean visible(String shape, boolean attached, boolean bearerInvisible) {
        // An unattached particle stays visible even when bearerInvisible is true.
        return !"phase".equals(shape) && (!attached || !bearerInvisible);
    }
}
