package fr.renrenix.rp.client.ui.engine.animation;

/**
 * Animated values of one element for the current frame, read by the renderer. Only the animation
 * engine writes them.
 */
public final class AnimatedProperties {
    /** Shared, never written: full opacity, identity transform, no paint colors. */
    private static final AnimatedProperties IDENTITY = new AnimatedProperties();

    private double opacity = 1.0D;
    private final MotionTransform transform = new MotionTransform();
    private boolean hasPaintColors;
    private int backgroundColor;
    private int textColor;
    private int borderColor;

    public static AnimatedProperties identity() {
        return IDENTITY;
    }

    public double opacity() {
        return opacity;
    }

    public double translateX() {
        return transform.translateX;
    }

    public double translateY() {
        return transform.translateY;
    }

    public double scaleX() {
        return transform.scaleX;
    }

    public double scaleY() {
        return transform.scaleY;
    }

    /** Degrees. */
    public double rotation() {
        return transform.rotation;
    }

    /** True once the engine has supplied colors; the renderer then uses them over the authored ones. */
    public boolean hasPaintColors() {
        return hasPaintColors;
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public int textColor() {
        return textColor;
    }

    public int borderColor() {
        return borderColor;
    }

    void set(double opacity, MotionTransform transform) {
        this.opacity = opacity;
        this.transform.set(transform);
    }

    void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    void setTransform(MotionTransform transform) {
        this.transform.set(transform);
    }

    void setPaintColors(int backgroundColor, int textColor, int borderColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        hasPaintColors = true;
    }
}
