/*
 * Keeps one LoginAdmissionSchedule per server and forwards each admission request to it.
 */
package fr.renrenix.rp.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Login admission schedule kept per server instance. */
public final class LoginAdmissionQueue {
    /**
     * Weak keys let the schedule of a stopped server be collected; access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<MinecraftServer, LoginAdmissionSchedule> SCHEDULES = new WeakHashMap<>();

    private LoginAdmissionQueue() {}

    public static boolean tryAcquire(final MinecraftServer server, final long nowNanos) {
        if (server == null) return false;
        final LoginAdmissionSchedule schedule;
        synchronized (SCHEDULES) {
            schedule = SCHEDULES.computeIfAbsent(server, ignored -> new LoginAdmissionSchedule());
        }
        return schedule.tryAcquire(nowNanos);
    }

    public static void clear(final MinecraftServer server) {
        // Removing the entry makes the next tryAcquire start a fresh schedule.
        synchronized (SCHEDULES) { SCHEDULES.remove(server); }
    }
}
