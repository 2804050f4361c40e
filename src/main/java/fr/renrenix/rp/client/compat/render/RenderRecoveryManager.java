/*
 * Collects chunk-reload requests made on the client thread and releases them at the end of client
 * ticks through a shared RenderRecoverySchedule, which calls
 * ClientRenderStabilizer.requestRecovery when it fires. The static state is shared by all calls:
 * the world instance the pending request belongs to, the last reason, and the schedule's counters.
 * initialize must run before anything can fire, because only its tick listener drives the
 * schedule. Disconnecting, or a change of client.field_1687, wipes the whole state.
 */
package fr.renrenix.rp.client.compat.render;

import fr.renrenix.rp.client.ClientRenderStabilizer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Exécute les demandes de reconstruction sur le client thread, loin des hooks de rendu. */
public final class RenderRecoveryManager {
    private static final Logger LOG = LoggerFactory.getLogger("Renrenix/RenderSafety");
    private static final RenderRecoverySchedule SCHEDULE = new RenderRecoverySchedule();
    /**
     * Compared by identity with client.field_1687, so any new instance counts as another world.
     */
    private static class_638 requestedWorld;
    private static String reason = "";
    private static boolean registered;

    private RenderRecoveryManager() {}

    public static void initialize() {
        // Makes repeated calls harmless, so each listener is registered once.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(RenderRecoveryManager::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static boolean requestChunkReload(String cause) {
        class_310 client = class_310.method_1551();
        // Refuses calls for which client.method_18854() is false, instead of touching the static
        // state from another thread.
        if (!client.method_18854()) {
            throw new IllegalStateException("Recovery requests belong to the client thread");
        }
        // With no field_1687 nothing is scheduled and the caller gets false.
        if (client.field_1687 == null) return false;
        // A request for a different world first drops the counters, cooldown and pending flag kept
        // for the old one.
        if (requestedWorld != client.field_1687) reset();
        requestedWorld = client.field_1687;
        // A null cause becomes "diagnostic", and a 300-character cause keeps only its first 256
        // characters for the log line.
        reason = cause == null ? "diagnostic" : cause.substring(0, Math.min(cause.length(), 256));
        // Raises the request count even when a request is already pending, so several requests
        // before the next dispatch collapse into one rebuild.
        SCHEDULE.request();
        return true;
    }

    private static void tick(class_310 client) {
        // When the world has changed since the request, the reset drops it and the schedule is not
        // ticked this time.
        if (requestedWorld != null && requestedWorld != client.field_1687) {
            reset();
            return;
        }
        // Passing false here makes the schedule drop a pending request instead of holding it until
        // the world returns.
        boolean ready = client.field_1687 != null && client.field_1724 != null;
        boolean clear = client.method_18506() == null;
        if (SCHEDULE.tick(ready, clear)) {
            ClientRenderStabilizer.requestRecovery();
            LOG.info("Deferred mesh rebuild requested at client tick. Reason: {}. No buffer reset or entity removal.", reason);
        }
    }

    /**
     * The counts cover only the time since the last reset, meaning the current world or
     * connection.
     */
    public static String diagnostic() {
        return (SCHEDULE.pending() ? "en attente" : "prêt") +
                " ; demandes=" + SCHEDULE.requests() + ", transmises=" + SCHEDULE.dispatched();
    }

    private static void reset() {
        SCHEDULE.reset();
        requestedWorld = null;
        reason = "";
    }
}
