/*
 * Decides, for a fixed zone and local time of day, whether a warning is due before the daily
 * restart and when the next restart falls. The schedule holds only its configuration. The caller
 * passes back the date of the last trigger it acted on, which limits triggers to one per local
 * date.
 */
package fr.renrenix.rp.data;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

/**
 * Produces a single warning inside the short window immediately before the configured daily stop.
 */
public final class DailyRestartSchedule {

    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    public static final LocalTime DEFAULT_RESTART_TIME = LocalTime.of(5, 30);
    public static final Duration DEFAULT_COUNTDOWN = Duration.ofSeconds(30);

    /**
     * secondsRemaining must be at least 1, so every trigger carries a countdown to show.
     */
    public record Trigger(LocalDate date, Instant restartAt, int secondsRemaining) {

        public Trigger {
            Objects.requireNonNull(date, "date");
            Objects.requireNonNull(restartAt, "restartAt");
            if (secondsRemaining < 1) {
                throw new IllegalArgumentException("Secondes restantes invalides");
            }
        }
    }

    private final ZoneId zone;
    private final LocalTime restartTime;
    private final Duration countdown;

    public DailyRestartSchedule() {
        this(PARIS, DEFAULT_RESTART_TIME, DEFAULT_COUNTDOWN);
    }

    DailyRestartSchedule(ZoneId zone, LocalTime restartTime, Duration countdown) {
        this.zone = Objects.requireNonNull(zone, "zone");
        this.restartTime = Objects.requireNonNull(restartTime, "restartTime");
        this.countdown = Objects.requireNonNull(countdown, "countdown");
        // The countdown must be positive and at most 300 whole seconds; toSeconds truncates, so
        // 300.5 seconds is accepted.
        if (countdown.isZero() || countdown.isNegative() || countdown.toSeconds() > 300) {
            throw new IllegalArgumentException("Compte à rebours quotidien invalide");
        }
    }

    /**
     * Returns a trigger when now lies within the countdown before the day's restart and that day
     * has not already been triggered. At or after the restart time nothing is returned.
     */
    public Optional<Trigger> trigger(Instant now, LocalDate alreadyTriggeredDate) {
        Objects.requireNonNull(now, "now");
        ZonedDateTime localNow = now.atZone(zone);
        LocalDate date = localNow.toLocalDate();
        // A null alreadyTriggeredDate matches no date.
        if (date.equals(alreadyTriggeredDate)) {
            return Optional.empty();
        }
        ZonedDateTime restart = date.atTime(restartTime).atZone(zone);
        Instant restartInstant = restart.toInstant();
        Instant warningInstant = restartInstant.minus(countdown);
        // The window is half-open: with 05:30 and 30 seconds, 05:29:30 triggers and 05:30:00 does
        // not.
        if (now.isBefore(warningInstant) || !now.isBefore(restartInstant)) {
            return Optional.empty();
        }
        long remainingMillis = Duration.between(now, restartInstant).toMillis();
        // This is the ceiling of the remaining milliseconds: 30000 ms and 29001 ms both give 30,
        // and 1 ms gives 1. A remainder under one millisecond also gives 1.
        int remainingSeconds = Math.max(1,
                Math.toIntExact((remainingMillis - 1L) / 1000L + 1L));
        return Optional.of(new Trigger(date, restartInstant, remainingSeconds));
    }

    /** Returns the next restart strictly after the given instant. */
    public ZonedDateTime nextRestartAfter(Instant now) {
        Objects.requireNonNull(now, "now");
        ZonedDateTime localNow = now.atZone(zone);
        // Exactly at the restart instant the candidate is not strictly after now, so the next
        // day's restart is returned.
        ZonedDateTime candidate = localNow.toLocalDate().atTime(restartTime).atZone(zone);
        return now.isBefore(candidate.toInstant())
                ? candidate
                : localNow.toLocalDate().plusDays(1).atTime(restartTime).atZone(zone);
    }
}
