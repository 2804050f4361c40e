/*
 * Bundles the framebuffer and logical viewport sizes, the GUI and CSS pixel scales, the derived
 * physical-pixel ratios and a responsive breakpoint. Every number is checked to be finite and
 * positive. calculate derives the ratios from the sizes and picks the breakpoint from the logical
 * size alone. Two densities with the same logical viewport therefore share a breakpoint whatever
 * their framebuffer size.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import java.util.Locale;

/**
 * Describes how authored pixels map to framebuffer pixels and how responsive CSS breakpoints are evaluated.
 *
 * <p>Breakpoints are calculated from the logical viewport.</p>
 */
public record RenrenixUiDensity(
        Breakpoint breakpoint,
        double framebufferWidth,
        double framebufferHeight,
        double logicalWidth,
        double logicalHeight,
        double minecraftGuiScale,
        double cssPixelScale,
        double physicalPixelsPerLogicalPixel,
        double physicalPixelsPerCssPixel) {

    public enum Breakpoint { COMPACT, MEDIUM, DESKTOP, WIDE;

        /** Derives responsive design widths from logical coordinates, independent from the physical GUI scale. */
        public static Breakpoint forViewport(double logicalWidth, double logicalHeight) {
            requirePositive(logicalWidth, "logicalWidth");
            requirePositive(logicalHeight, "logicalHeight");
            // Checks run from the smallest breakpoint upward, and a small value on either
            // dimension demotes the result. For example, 1000x350 is MEDIUM because its height is
            // under 440, even though its width would qualify for DESKTOP. Height is not consulted
            // beyond 440.
            if (logicalWidth < 560 || logicalHeight < 300) return COMPACT;
            if (logicalWidth < 820 || logicalHeight < 440) return MEDIUM;
            if (logicalWidth < 1180) return DESKTOP;
            return WIDE;
        }
    }

    /**
     * The constructor repeats the positivity checks, so records built directly rather than through
     * calculate obey the same rule; the breakpoint is not rechecked against the sizes.
     */
    public RenrenixUiDensity {
        if (breakpoint == null) throw new IllegalArgumentException("breakpoint is required");
        requirePositive(framebufferWidth, "framebufferWidth");
        requirePositive(framebufferHeight, "framebufferHeight");
        requirePositive(logicalWidth, "logicalWidth");
        requirePositive(logicalHeight, "logicalHeight");
        requirePositive(minecraftGuiScale, "minecraftGuiScale");
        requirePositive(cssPixelScale, "cssPixelScale");
        requirePositive(physicalPixelsPerLogicalPixel, "physicalPixelsPerLogicalPixel");
        requirePositive(physicalPixelsPerCssPixel, "physicalPixelsPerCssPixel");
    }

    /** Computes the density and media breakpoint from actual framebuffer and GUI coordinate spaces. */
    public static RenrenixUiDensity calculate(double framebufferWidth, double framebufferHeight,
            double logicalWidth, double logicalHeight, double minecraftGuiScale, double cssPixelScale) {
        // Validating before dividing makes a zero logical size fail with a named message instead
        // of producing infinite ratios.
        requirePositive(framebufferWidth, "framebufferWidth");
        requirePositive(framebufferHeight, "framebufferHeight");
        requirePositive(logicalWidth, "logicalWidth");
        requirePositive(logicalHeight, "logicalHeight");
        requirePositive(minecraftGuiScale, "minecraftGuiScale");
        requirePositive(cssPixelScale, "cssPixelScale");
        double ratioX = framebufferWidth / logicalWidth;
        double ratioY = framebufferHeight / logicalHeight;
        // The two axes are averaged. For example, a 1920x1080 framebuffer over a 960x540 logical
        // viewport gives 2, and with a cssPixelScale of 0.5 one CSS pixel then spans 1 physical
        // pixel.
        double physicalRatio = (ratioX + ratioY) / 2.0D;
        return new RenrenixUiDensity(Breakpoint.forViewport(logicalWidth, logicalHeight), framebufferWidth,
                framebufferHeight, logicalWidth, logicalHeight, minecraftGuiScale, cssPixelScale, physicalRatio,
                physicalRatio * cssPixelScale);
    }

    /**
     * Lowercasing with Locale.ROOT keeps the label the same whatever the default locale is.
     */
    public String debugLabel() { return breakpoint.name().toLowerCase(Locale.ROOT); }

    private static void requirePositive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0D) throw new IllegalArgumentException(name + " must be finite and positive");
    }
}
