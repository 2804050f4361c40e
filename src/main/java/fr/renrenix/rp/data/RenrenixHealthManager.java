/*
 * Measures server tick durations in a 100-slot ring buffer and combines them with memory and data
 * counts into a Snapshot. register hooks the start and end tick events once: the start event
 * stamps the time, and the end event stores the elapsed nanoseconds at the cursor. snapshot reads
 * the average tick time and turns it into a TPS estimate capped at 20. clearRuntime empties the
 * buffer, and measuring resumes after the next tick start.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.util.Arrays;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/** Centralise runtime diagnostics. */
public final class RenrenixHealthManager {
    private static final int WINDOW_SIZE = 100;
    private static final long[] TICK_NANOS = new long[WINDOW_SIZE];

    private static long tickStartedAt;
    private static int tickCursor;
    private static int tickSamples;
    private static boolean registered;

    private RenrenixHealthManager() {}

    public static synchronized void register() {
        // The flag keeps a second call from registering the tick listeners twice.
        if (registered) return;
        registered = true;
        ServerTickEvents.START_SERVER_TICK.register(server -> tickStartedAt = System.nanoTime());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // A zero start time means no tick start has been seen since startup or clearRuntime,
            // so no sample is recorded.
            if (tickStartedAt <= 0L) return;
            // The measured time is clamped to at least 1 ns. Once the buffer is full, the cursor
            // wraps and overwrites the oldest sample.
            long elapsed = Math.max(1L, System.nanoTime() - tickStartedAt);
            TICK_NANOS[tickCursor] = elapsed;
            tickCursor = (tickCursor + 1) % WINDOW_SIZE;
            tickSamples = Math.min(WINDOW_SIZE, tickSamples + 1);
        });
    }

    public static Snapshot snapshot(MinecraftServer server) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        double averageTickMs = averageTickMillis();
        // With no samples, the estimate is 20 TPS. For example, an average of 40 ms gives 25,
        // which is capped to 20, while 100 ms gives 10.
        double tps = averageTickMs <= 0.0D ? 20.0D : Math.min(20.0D, 1000.0D / averageTickMs);
        ContentCatalogManager.Summary catalog = ContentCatalogManager.summary(server);
        return new Snapshot(
                used,
                runtime.totalMemory(),
                runtime.maxMemory(),
                averageTickMs,
                tps,
                SafeJsonStorage.cacheSize(),
                server.method_3788(),
                RpDataManager.storedProfileCount(server),
                NpcManager.list(server).size(),
                PropertyManager.list(server).size(),
                MobZoneManager.list(server).size(),
                MobZoneManager.listAllowedSpawns(server).size(),
                BoatManager.activeCrossingCount(server),
                BoatManager.activeTravelerCount(server),
                catalog
        );
    }

    /** Clears transient tick measurements. */
    public static synchronized void clearRuntime() {
        Arrays.fill(TICK_NANOS, 0L);
        tickStartedAt = 0L;
        tickCursor = 0;
        tickSamples = 0;
    }

    private static synchronized double averageTickMillis() {
        if (tickSamples == 0) return 0.0D;
        long total = 0L;
        // Summing slots 0 to tickSamples−1 matches the filled slots, because the cursor starts at
        // 0 and tickSamples reaches 100 only once every slot holds a sample.
        for (int i = 0; i < tickSamples; i++) total += TICK_NANOS[i];
        return (double) total / tickSamples / 1_000_000.0D;
    }

    public record Snapshot(
            long usedMemory,
            long committedMemory,
            long maxMemory,
            double averageTickMs,
            double tps,
            int jsonCacheEntries,
            int onlinePlayers,
            int storedProfiles,
            int npcs,
            int properties,
            int mobZones,
            int allowedMobZones,
            int activeCrossings,
            int activeTravelers,
            ContentCatalogManager.Summary catalog
    ) {
        public double memoryUsageRatio() {
            // Returns 0 when the JVM reports no positive maximum, so the division never uses zero.
            return maxMemory <= 0L ? 0.0D : usedMemory / (double) maxMemory;
        }
    }
}
