package fr.renrenix.rp.client.ui.engine.layout;

/**
 * Déclaration immuable du système de coordonnées CSS utilisé pour résoudre les unités de longueur.
 *
 * <p><b>Taille de police de base.</b> {@code baseFontSize} sert de référence aux unités
 * {@code rem} et {@code em}.</p>
 */
public record ResponsiveContext(
        double viewportWidth,
        double viewportHeight,
        double guiScale,
        double cssPixelScale,
        double baseFontSize
) {

    /** {@code baseFontSize} par défaut : 14 px. */
    public static final double DEFAULT_BASE_FONT_SIZE = 14.0;

    public ResponsiveContext(double viewportWidth, double viewportHeight) {
        this(viewportWidth, viewportHeight, 1.0, 1.0, DEFAULT_BASE_FONT_SIZE);
    }

    public ResponsiveContext(double viewportWidth, double viewportHeight, double guiScale) {
        this(viewportWidth, viewportHeight, guiScale, 1.0, DEFAULT_BASE_FONT_SIZE);
    }

    public ResponsiveContext(double viewportWidth, double viewportHeight,
                             double guiScale, double cssPixelScale) {
        this(viewportWidth, viewportHeight, guiScale, cssPixelScale, DEFAULT_BASE_FONT_SIZE);
    }

    /**
     * Every constructor and wither passes through here, so all five values are always finite and
     * strictly positive.
     */
    public ResponsiveContext {
        viewportWidth = positiveFinite(viewportWidth, "viewportWidth");
        viewportHeight = positiveFinite(viewportHeight, "viewportHeight");
        guiScale = positiveFinite(guiScale, "guiScale");
        cssPixelScale = positiveFinite(cssPixelScale, "cssPixelScale");
        baseFontSize = positiveFinite(baseFontSize, "baseFontSize");
    }

    public static ResponsiveContext fromPhysical(double physicalWidth, double physicalHeight, double guiScale) {
        // Physical pixels become scaled units: 1920x1080 at scale 2 gives a 960x540 viewport. A
        // non-positive physical size still fails in the constructor.
        double safeScale = positiveFinite(guiScale, "guiScale");
        return new ResponsiveContext(
                physicalWidth / safeScale,
                physicalHeight / safeScale,
                safeScale,
                1.0,
                DEFAULT_BASE_FONT_SIZE);
    }

    /**
     * Crée un contexte dérivé avec une échelle de pixel CSS différente.
     * La {@code baseFontSize} est préservée.
     */
    public ResponsiveContext withCssPixelScale(double scale) {
        return new ResponsiveContext(viewportWidth, viewportHeight, guiScale, scale, baseFontSize);
    }

    /**
     * Crée un contexte dérivé avec une {@code baseFontSize} différente.
     */
    public ResponsiveContext withBaseFontSize(double size) {
        return new ResponsiveContext(viewportWidth, viewportHeight, guiScale, cssPixelScale, size);
    }

    public double aspectRatio() {
        // Always defined, because viewportHeight is validated as positive.
        return viewportWidth / viewportHeight;
    }

    private static double positiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
        return value;
    }
}
