/*
 * Sends three recurring out-of-game chat notices to every connected player on the HRP channel: a
 * vote reminder, a resource-pack hint and a help hint. The server calls tick once per tick, but
 * the schedule is only checked every 20 calls. Deadlines are absolute System.nanoTime readings
 * kept in one shared ScheduleData. At most one notice goes out per check, and a five-minute gap
 * separates announcements, with other due notices pushed back one gap apart. While nobody is
 * online, due deadlines move forward without sending, and clearRuntime drops the schedule so the
 * next check starts fresh intervals.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;

import java.time.Duration;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/** Announces recurring survival HRP notices without a wall-clock scheduler dependency. */
public final class HrpAnnouncementManager {
    /**
     * Intervals are in nanoseconds so they can be added directly to System.nanoTime readings: vote
     * every 60 minutes, resource pack every 75, help every 90.
     */
    static final long VOTE_INTERVAL_NANOS = Duration.ofHours(1L).toNanos();
    static final long RESOURCE_PACK_INTERVAL_NANOS = Duration.ofMinutes(75L).toNanos();
    static final long HELPOP_INTERVAL_NANOS = Duration.ofMinutes(90L).toNanos();
    /**
     * Minimum spacing between two sent announcements, also used as the step when due notices are
     * staggered.
     */
    static final long COLLISION_GAP_NANOS = Duration.ofMinutes(5L).toNanos();
    static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Countdown shared across calls to tick; reset to 20 after each check and by initialize and
     * clearRuntime.
     */
    private static int ticksUntilCheck = CHECK_INTERVAL_TICKS;
    /**
     * Null before initialize and after clearRuntime; the next schedule check then rebuilds it.
     */
    private static ScheduleData runtimeSchedule;

    private HrpAnnouncementManager() {
    }

    public static void initialize(MinecraftServer server) {
        // Start with the full intervals counted from initialization.
        runtimeSchedule = ScheduleData.startingAt(System.nanoTime());
        ticksUntilCheck = CHECK_INTERVAL_TICKS;
    }

    /** Checks the schedule once every {@link #CHECK_INTERVAL_TICKS} ticks. */
    public static void tick(MinecraftServer server) {
        // Pre-decrement: from 20, calls 1 to 19 return here and the 20th call runs the check.
        if (--ticksUntilCheck > 0) {
            return;
        }
        ticksUntilCheck = CHECK_INTERVAL_TICKS;

        ScheduleData schedule = runtimeSchedule;
        if (schedule == null) {
            // Lazy start after clearRuntime; returning here means the first notices come only
            // after full intervals from this moment.
            initialize(server);
            return;
        }

        long now = System.nanoTime();
        boolean voteDue = isDue(schedule.nextVoteAtNanos, now);
        boolean resourcePackDue = isDue(schedule.nextResourcePackAtNanos, now);
        boolean helpopDue = isDue(schedule.nextHelpopAtNanos, now);
        if (!voteDue && !resourcePackDue && !helpopDue) {
            return;
        }

        // Snapshot of the online players, so sending iterates a fixed list.
        List<class_3222> players = List.copyOf(server.method_3760().method_14571());
        if (players.isEmpty()) {
            // With nobody online, nothing is sent and the gap timer is not touched.
            consumeEmptyDeadlines(schedule, voteDue, resourcePackDue, helpopDue, now);
            return;
        }

        // Keeps a minimum gap after the last announcement before sending another one.
        if (!hasCollisionGapElapsed(schedule, now)) {
            // Every due notice waits until last send plus the gap, then they are staggered: if
            // vote and help are due two minutes after a send, vote moves to five minutes after it
            // and help to ten.
            deferDueDeadlines(schedule, voteDue, resourcePackDue, helpopDue,
                    safeFutureDeadline(schedule.lastAnnouncementAtNanos, COLLISION_GAP_NANOS));
            return;
        }

        // Priority is vote, then resource pack, then help, and each branch returns, so one check
        // sends at most one notice.
        if (voteDue) {
            // Stays on the original grid: a vote due at minute 60 and checked at minute 67 next
            // falls due at minute 120, not 127.
            schedule.nextVoteAtNanos = nextFutureDeadline(schedule.nextVoteAtNanos, now, VOTE_INTERVAL_NANOS);
            sendOnce(players, voteMessage());
            markSent(schedule, now);
            // Any other notice due in this same check is pushed to one gap after now, then
            // staggered.
            deferDueDeadlines(schedule, false, resourcePackDue, helpopDue, safeFutureDeadline(now, COLLISION_GAP_NANOS));
            return;
        }

        if (resourcePackDue) {
            schedule.nextResourcePackAtNanos = nextFutureDeadline(schedule.nextResourcePackAtNanos, now, RESOURCE_PACK_INTERVAL_NANOS);
            sendOnce(players, resourcePackMessage());
            markSent(schedule, now);
            deferDueDeadlines(schedule, false, false, helpopDue, safeFutureDeadline(now, COLLISION_GAP_NANOS));
            return;
        }

        // Help is last in priority, so nothing else due remains to push back after it.
        if (helpopDue) {
            schedule.nextHelpopAtNanos = nextFutureDeadline(schedule.nextHelpopAtNanos, now, HELPOP_INTERVAL_NANOS);
            sendOnce(players, helpopMessage());
            markSent(schedule, now);
        }
    }

    /**
     * Forgets all deadlines; after this the countdown runs again and the following check calls
     * initialize.
     */
    public static void clearRuntime() {
        runtimeSchedule = null;
        ticksUntilCheck = CHECK_INTERVAL_TICKS;
    }

    private static void sendOnce(List<class_3222> players, class_2561 message) {
        for (class_3222 player : players) {
            ChatChannelServerNetworking.send(player, ChatChannel.HRP, message);
        }
    }

    private static class_2561 voteMessage() {
        return hrpHeader("Vote")
                .method_10852(RpText.readable("Soutenez Renrenix avec ", class_124.field_1068))
                .method_10852(RpText.readable("/vote", class_124.field_1075, class_124.field_1067))
                .method_10852(RpText.readable(" : ", class_124.field_1068))
                .method_10852(RpText.readable("1 pièce d'argent par vote confirmé.", class_124.field_1065));
    }

    private static class_2561 helpopMessage() {
        return hrpHeader("Aide")
                .method_10852(RpText.readable("Un problème en jeu ? Utilisez ", class_124.field_1068))
                .method_10852(RpText.readable("/helpop <message>", class_124.field_1075, class_124.field_1067))
                .method_10852(RpText.readable(" pour contacter le staff.", class_124.field_1068));
    }

    private static class_2561 resourcePackMessage() {
        return hrpHeader("Ressources")
                .method_10852(RpText.readable(
                        "Si un rendu ou une ressource paraît bizarre, vérifiez que le pack de ressources du serveur est bien activé.",
                        class_124.field_1068));
    }

    private static class_5250 hrpHeader(String title) {
        return RpText.readable("(HRP) ", class_124.field_1080)
                .method_10852(RpText.readable(title, class_124.field_1065, class_124.field_1067))
                .method_10852(RpText.readable(" >> ", class_124.field_1063));
    }

    /**
     * Compares by subtraction rather than now >= deadline, so the result stays correct if nanoTime
     * values wrap past the long range.
     */
    static boolean isDue(long deadline, long now) {
        return now - deadline >= 0L;
    }

    /** Returns the first scheduled point strictly after {@code now}; never loops after long downtime. */
    static long nextFutureDeadline(long previousDeadline, long now, long interval) {
        if (interval <= 0L) {
            throw new IllegalArgumentException("interval must be positive");
        }
        // A non-positive deadline counts as unset and restarts one interval from now.
        if (previousDeadline <= 0L) {
            return now + interval;
        }
        if (!isDue(previousDeadline, now)) {
            return previousDeadline;
        }

        long overdue = now - previousDeadline; // The subtraction is safe when the deadline cannot be in the future.
        // Jumps over all missed slots at once: deadline 60, now 185, interval 60 gives overdue
        // 125, skip 125/60+1 = 3, result 240. When now equals the deadline, overdue is 0 and the
        // result is one interval later, still strictly after now.
        long intervalsToSkip = overdue / interval + 1L;
        try {
            // An overflowing sum saturates to Long.MAX_VALUE instead of wrapping negative.
            return Math.addExact(previousDeadline, Math.multiplyExact(intervalsToSkip, interval));
        } catch (ArithmeticException neverInPractice) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Saturating add: now plus delay, or Long.MAX_VALUE if the sum would overflow.
     */
    static long safeFutureDeadline(long now, long delay) {
        try {
            return Math.addExact(now, delay);
        } catch (ArithmeticException neverInPractice) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * True before any announcement, otherwise once the gap after the last send has passed.
     */
    static boolean hasCollisionGapElapsed(ScheduleData schedule, long now) {
        return !schedule.hasSentAnnouncement
                || isDue(safeFutureDeadline(schedule.lastAnnouncementAtNanos, COLLISION_GAP_NANOS), now);
    }

    /** Staggers the due notices one collision gap apart, starting at {@code firstAllowedAt}. */
    static void deferDueDeadlines(
            ScheduleData schedule,
            boolean voteDue,
            boolean resourcePackDue,
            boolean helpopDue,
            long firstAllowedAt
    ) {
        // Cursor advances one gap per due notice, in vote, resource, help order: resource and help
        // due with start F gives F and F plus five minutes.
        long cursor = firstAllowedAt;
        if (voteDue) {
            schedule.nextVoteAtNanos = cursor;
            cursor = safeFutureDeadline(cursor, COLLISION_GAP_NANOS);
        }
        if (resourcePackDue) {
            schedule.nextResourcePackAtNanos = cursor;
            cursor = safeFutureDeadline(cursor, COLLISION_GAP_NANOS);
        }
        if (helpopDue) {
            schedule.nextHelpopAtNanos = cursor;
        }
    }

    /** Advances due deadlines during solitude so those notices do not become a catch-up burst on a later join. */
    static void consumeEmptyDeadlines(
            ScheduleData schedule,
            boolean voteDue,
            boolean resourcePackDue,
            boolean helpopDue,
            long now
    ) {
        // Each due deadline jumps to its next future slot, so a player joining later does not get
        // a backlog of notices.
        if (voteDue) {
            schedule.nextVoteAtNanos = nextFutureDeadline(schedule.nextVoteAtNanos, now, VOTE_INTERVAL_NANOS);
        }
        if (resourcePackDue) {
            schedule.nextResourcePackAtNanos = nextFutureDeadline(schedule.nextResourcePackAtNanos, now, RESOURCE_PACK_INTERVAL_NANOS);
        }
        if (helpopDue) {
            schedule.nextHelpopAtNanos = nextFutureDeadline(schedule.nextHelpopAtNanos, now, HELPOP_INTERVAL_NANOS);
        }
    }

    /**
     * Only these calls set lastAnnouncementAtNanos, which anchors the collision gap.
     */
    private static void markSent(ScheduleData schedule, long now) {
        schedule.hasSentAnnouncement = true;
        schedule.lastAnnouncementAtNanos = now;
    }

    /**
     * Mutable deadlines held as nanoTime values; every field is read and written only by the
     * static methods above.
     */
    static final class ScheduleData {
        long nextVoteAtNanos;
        long nextResourcePackAtNanos;
        long nextHelpopAtNanos;
        long lastAnnouncementAtNanos;
        boolean hasSentAnnouncement;

        /**
         * Each notice first falls due one full interval after now.
         */
        static ScheduleData startingAt(long now) {
            ScheduleData schedule = new ScheduleData();
            schedule.nextVoteAtNanos = safeFutureDeadline(now, VOTE_INTERVAL_NANOS);
            schedule.nextResourcePackAtNanos = safeFutureDeadline(now, RESOURCE_PACK_INTERVAL_NANOS);
            schedule.nextHelpopAtNanos = safeFutureDeadline(now, HELPOP_INTERVAL_NANOS);
            return schedule;
        }
    }
}
