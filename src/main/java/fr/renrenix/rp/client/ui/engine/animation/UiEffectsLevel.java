package fr.renrenix.rp.client.ui.engine.animation;

/** Уровень UI-эффектов: задаёт масштаб времени анимаций и переходов. */
public enum UiEffectsLevel {
    FULL(1D),
    /**
     * Durations and delays shrink to 35%, so 1s becomes 350ms.
     */
    REDUCED(0.35D),
    /** Анимации применяются мгновенно. */
    OFF(0D);

    private final double timeScale;

    UiEffectsLevel(double timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * Масштабирует длительность или delay в наносекундах с сохранением знака.
     * {@link #OFF} и нулевое значение дают 0, переполнение long зажимается.
     */
    long scaleNanos(long nanos) {
        if (this == OFF || nanos == 0L) {
            return 0L;
        }
        // The product is computed in double. Results beyond the long range clamp to the long
        // limits.
        final double scaled = nanos * timeScale;
        if (scaled >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        if (scaled <= Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return Math.round(scaled);
    }
}
