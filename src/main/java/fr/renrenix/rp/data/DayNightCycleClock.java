package fr.renrenix.rp.data;

/** Cycle jour/nuit ralenti : le temps n'avance que deux ticks sur trois. */
public final class DayNightCycleClock {
    private int phase;

    /** Secondes réelles restantes (arrondies au supérieur) pour écouler les ticks donnés ; -1 si le cycle est figé. */
    public static long remainingSeconds(long celestialTicks, boolean daylightCycle) {
        if (celestialTicks <= 0) return 0L;
        if (!daylightCycle) return -1L;
        // 40 celestial ticks take 60 game ticks, which is 3 s; a remainder is rounded up. Example:
        // 41 ticks gives 3 + 1 = 4 s.
        return (celestialTicks / 40L) * 3L + (((celestialTicks % 40L) * 3L) + 39L) / 40L;
    }

    public long advance(long timeOfDay, boolean daylightCycle) {
        if (!daylightCycle) return timeOfDay;
        // Phase goes 1, 2, 0, so every third enabled call returns the time unchanged.
        phase = (phase + 1) % 3;
        return phase == 0 ? timeOfDay : timeOfDay + 1L;
    }
}
