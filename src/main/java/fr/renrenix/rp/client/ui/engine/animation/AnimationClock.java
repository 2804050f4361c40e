package fr.renrenix.rp.client.ui.engine.animation;

/** Source de temps injectee dans le moteur d'animation. */
@FunctionalInterface
public interface AnimationClock {
    /**
     * Nanoseconds from an arbitrary origin; only differences between samples matter.
     */
    long nanoTime();

    static AnimationClock system() {
        return System::nanoTime;
    }
}
