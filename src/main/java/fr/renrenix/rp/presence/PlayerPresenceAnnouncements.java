/*
 * Links Minecraft network handlers to the presence registry so that each accepted connection
 * yields at most one leave announcement. accepted stores the player's leave text, after
 * method_27661, keyed by handler. disconnected and reconcile remove that session and, when an
 * announcement is due, push the text onto a shared queue that drainDeferredDepartures empties.
 * Both collections are static, so clearRuntime resets this state for the whole server.
 */
package fr.renrenix.rp.presence;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class PlayerPresenceAnnouncements {
    private static final PlayerPresenceConnectionRegistry<class_3244, class_2561> CONNECTIONS =
            new PlayerPresenceConnectionRegistry<>();
    private static final DeferredAnnouncementQueue<class_2561> DEFERRED_DEPARTURES =
            new DeferredAnnouncementQueue<>();

    private PlayerPresenceAnnouncements() {}

    public static boolean accepted(class_3244 handler, class_2561 leaveAnnouncement) {
        // Throws NullPointerException if the handler or its player field is null, before any
        // registry state changes.
        var player = Objects.requireNonNull(Objects.requireNonNull(handler, "handler").field_14140, "handler.player");
        return CONNECTIONS.accept(
                handler,
                player.method_5667(),
                Objects.requireNonNull(leaveAnnouncement, "leaveAnnouncement").method_27661()
        );
    }

    public static Departure disconnected(class_3244 handler) {
        var raw = CONNECTIONS.disconnect(Objects.requireNonNull(handler, "handler"));
        // The registry sets a payload only when it decides to announce, so a silent or unknown
        // disconnect maps to a null announcement here.
        var result = new Departure(raw.shouldAnnounce(), raw.payload() == null ? null : raw.payload().method_27661());
        if (result.shouldAnnounce()) {
            DEFERRED_DEPARTURES.offer(result.announcement().method_27661());
        }
        return result;
    }

    public static List<class_2561> drainDeferredDepartures() {
        return DEFERRED_DEPARTURES.drain();
    }

    public static void reconcile(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Takes the handler of each online player. Tracked handlers that are missing from this
        // list and whose method_48106 test returns false are disconnected, and their leave text is
        // queued.
        List<class_3244> online = server.method_3760().method_14571().stream()
                .map(player -> player.field_13987)
                .toList();
        for (var departure : CONNECTIONS.disconnectMissing(
                online,
                class_3244::method_48106)) {
            DEFERRED_DEPARTURES.offer(departure.payload().method_27661());
        }
    }

    public static void clearRuntime() {
        CONNECTIONS.clear();
        DEFERRED_DEPARTURES.clear();
    }

    /**
     * When shouldAnnounce is true the announcement must be non-null. A departure that announces
     * nothing may carry null.
     */
    public record Departure(boolean shouldAnnounce, class_2561 announcement) {
        public Departure {
            if (shouldAnnounce) {
                Objects.requireNonNull(announcement, "announcement");
            }
        }
    }
}
