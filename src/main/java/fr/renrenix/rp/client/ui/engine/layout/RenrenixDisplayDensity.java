package fr.renrenix.rp.client.ui.engine.layout;

/** Converts Minecraft GUI-scale values into the browser CSS pixel scale used by authored UI styles. */
public final class RenrenixDisplayDensity {
    private RenrenixDisplayDensity() {
    }

    /** Returns 2 / scale capped at 1; non-finite or non-positive scales give 1. */
    public static double cssPixelScale(double minecraftScale) {
        if (!Double.isFinite(minecraftScale) || minecraftScale <= 0.0D) return 1.0D;
        // Example: scale 4 gives 0.5, while scales 1 and 2 give 1 because of the cap.
        return Math.min(1.0D, 2.0D / minecraftScale);
    }

    /** Converts a logical on-screen measurement back to the authored px scale. */
    public static double authoredExtent(double logicalExtent, double minecraftScale) {
        // Example: 50 logical units at scale 4 give 100 authored px. The divisor is always
        // positive.
        return logicalExtent / cssPixelScale(minecraftScale);
    }
}
