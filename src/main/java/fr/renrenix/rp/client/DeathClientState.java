/*
 * Holds the client's downed status as process-wide static state. update records the active flag,
 * the staff flag and an absolute expiry time, and readers derive remaining time and self-revival
 * from the clock. Each update bumps a revision counter so observers can detect changes. A selected
 * slot can be locked for the length of one downed period.
 */
package fr.renrenix.rp.client;

import java.util.Locale;

public final class DeathClientState {
    private static boolean downed;
    private static long expiresAtMs;
    private static boolean staffAccount;
    private static int lockedSelectedSlot = -1;
    private static long revision;

    private DeathClientState() {
    }

    public static void update(boolean active, long remainingMillis, boolean staff) {
        boolean wasDowned = downed;
        downed = active;
        staffAccount = staff;
        // Remaining time becomes an absolute wall-clock deadline: negative input counts as zero,
        // and the inactive state stores 0.
        expiresAtMs = active ? System.currentTimeMillis() + Math.max(0L, remainingMillis) : 0L;
        revision++;

        // The lock survives only across updates that keep the player downed. Entering or leaving
        // the state resets it, so the next lockedSelectedSlot call captures a fresh slot.
        if (!active || !wasDowned) {
            lockedSelectedSlot = -1;
        }
    }

    public static void clear() {
        update(false, 0L, false);
    }

    public static boolean isDowned() {
        if (!downed) {
            return false;
        }

        // Auto-clears only 1500 ms after the deadline, lazily on read, which also bumps the
        // revision. remainingMillis already reports 0 during that window.
        if (expiresAtMs > 0L && System.currentTimeMillis() > expiresAtMs + 1500L) {
            clear();
            return false;
        }

        return true;
    }

    public static boolean isStaffAccount() {
        return staffAccount;
    }

    public static boolean canSelfRevive() {
        return downed && staffAccount && remainingMillis() > 0L;
    }

    public static long remainingMillis() {
        return downed ? Math.max(0L, expiresAtMs - System.currentTimeMillis()) : 0L;
    }

    public static long revision() {
        return revision;
    }

    /**
     * Partial seconds round up: 61001 ms gives 62 s, shown as 01:02. Zero or a negative value
     * gives 00:00.
     */
    public static String countdown(long remainingMillis) {
        long seconds = Math.max(0L, remainingMillis) / 1000L;
        if (remainingMillis > 0L && remainingMillis % 1000L != 0L) {
            seconds++;
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * The first call after a reset stores currentSlot; later calls return that stored value until
     * update resets it.
     */
    public static int lockedSelectedSlot(int currentSlot) {
        if (lockedSelectedSlot < 0) {
            lockedSelectedSlot = currentSlot;
        }

        return lockedSelectedSlot;
    }
}
