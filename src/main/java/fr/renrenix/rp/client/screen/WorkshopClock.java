/*
 * Tracks two deadlines on an injectable time source: snapshot sets the stage and cooldown ends,
 * and throttle can only push the cooldown later. The queries compare both ends against now to give
 * the remaining time, readiness, a rounded-up display value and stage progress.
 */
package fr.renrenix.rp.client.screen;

import java.util.function.LongSupplier;

final class WorkshopClock {
    private final LongSupplier now;
    private long stageEnd;
    private long cooldownEnd;

    WorkshopClock() {
        this(System::currentTimeMillis);
    }

    WorkshopClock(LongSupplier now) {
        this.now = now;
    }

    void snapshot(long stageMillis, long cooldownMillis) {
        long instant = now.getAsLong();
        stageEnd = instant + Math.max(0L, stageMillis);
        cooldownEnd = instant + Math.max(0L, cooldownMillis);
    }

    void throttle(long delay) {
        // Never shortens the cooldown: with 500 left, throttle(200) keeps 500.
        cooldownEnd = Math.max(cooldownEnd, now.getAsLong() + Math.max(0L, delay));
    }

    long stageRemaining() {
        return Math.max(0L, stageEnd - now.getAsLong());
    }

    long cooldownRemaining() {
        return Math.max(0L, cooldownEnd - now.getAsLong());
    }

    /** Time left until both the stage and the cooldown have elapsed. */
    long remaining() {
        return Math.max(stageRemaining(), cooldownRemaining());
    }

    long displayTenths() {
        long remaining = remaining();
        // Rounds up in steps of 100; with the default millisecond clock these are tenths of a
        // second, so 1250 gives 13 and 1200 gives 12.
        return remaining / 100L + (remaining % 100L == 0L ? 0 : 1);
    }

    boolean ready() {
        return remaining() == 0L;
    }

    double stageProgress(long duration) {
        // A zero or negative duration yields 1 once the stage has ended and 0 before. Otherwise
        // duration 1000 with 250 remaining gives 0.75, clamped to the range 0 to 1.
        return duration <= 0L ? (stageRemaining() == 0L ? 1.0 : 0.0)
                : Math.max(0.0, Math.min(1.0, 1.0 - (double) stageRemaining() / duration));
    }
}
