/*
 * Keeps a per-player on/off state, keyed by UUID, for an action-bar line naming the block the
 * player is looking at. An empty packet handled by registerNetworking schedules toggle on the
 * server thread. toggle disables at once, or enables only for creative players who are
 * administrators or operators. tick re-checks each enabled player, drops those who left or lost
 * access, keeps the status message up for ENABLED_FEEDBACK_TICKS, then resends the target line
 * when the block id changes or the countdown runs out.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side toggle that shows the id of the targeted block in the action bar.
 *
 * <p>The client packet is only a request. The server decides whether the overlay is enabled, whether
 * the player may use it, and periodically refreshes the target feedback.</p>
 */
public final class BlockIdentifierManager {
    public static final class_2960 TOGGLE = new class_2960("renrenix_rp", "toggle_block_identifier");

    static final double CREATIVE_TRACE_DISTANCE = 10.0D;
    static final int ENABLED_FEEDBACK_TICKS = 20;
    static final int TARGET_REFRESH_TICKS = 20;

    /**
     * Plain HashMap shared by toggle, tick and forget; network toggles reach it through
     * server.execute rather than from the network thread.
     */
    private static final Map<UUID, DisplayState> ENABLED = new HashMap<>();
    private static boolean networkingRegistered;

    private BlockIdentifierManager() {
    }

    public static synchronized void registerNetworking() {
        // The flag, read and set under the synchronized lock, keeps a second call from registering
        // the receiver again.
        if (networkingRegistered) {
            return;
        }
        networkingRegistered = true;
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE, (server, player, handler, buf, responseSender) -> {
            // A malformed payload must never participate in the gameplay toggle.
            if (buf.isReadable()) {
                return;
            }
            server.execute(() -> toggle(player));
        });
    }

    public static void toggle(class_3222 player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.method_5667();
        // Turning off needs no permission check, so a player who lost access can still disable it.
        if (ENABLED.remove(playerId) != null) {
            player.method_7353(status(false), true);
            return;
        }

        if (!canUse(player)) {
            player.method_7353(RpText.error("L'identificateur de blocs est réservé aux administrateurs et opérateurs en mode créatif."), true);
            return;
        }

        // Starts with the status held for 20 ticks and no last target, so the first target line
        // after that always differs and is sent at once.
        ENABLED.put(playerId, new DisplayState(ENABLED_FEEDBACK_TICKS, null, 0));
        player.method_7353(status(true), true);
    }

    public static void tick(MinecraftServer server) {
        if (server == null || ENABLED.isEmpty()) {
            return;
        }

        // Iterates over a copy because entries are removed inside the loop.
        for (UUID playerId : List.copyOf(ENABLED.keySet())) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                ENABLED.remove(playerId);
                continue;
            }
            if (!canUse(player)) {
                ENABLED.remove(playerId);
                player.method_7353(status(false), true);
                continue;
            }

            DisplayState displayState = ENABLED.get(playerId);
            if (displayState == null) {
                continue;
            }

            // Enabled at tick 0, the status counts 20 down to 0 over the next 20 ticks and the
            // target line first appears on the 21st.
            if (displayState.feedbackTicks() > 0) {
                ENABLED.put(playerId, displayState.withFeedbackTicks(displayState.feedbackTicks() - 1));
                continue;
            }

            TargetLine target = targetLine(player);
            // With an unchanged target the countdown runs from 20 down to 0 and the line is resent
            // on the following tick, so about every 21 ticks.
            if (shouldRefreshActionbar(target.key(), displayState.lastTargetKey(), displayState.refreshTicks())) {
                player.method_7353(target.text(), true);
                ENABLED.put(playerId, displayState.withTarget(target.key(), TARGET_REFRESH_TICKS));
            } else {
                ENABLED.put(playerId, displayState.withRefreshTicks(displayState.refreshTicks() - 1));
            }
        }
    }

    public static void forget(class_3222 player) {
        if (player != null) {
            ENABLED.remove(player.method_5667());
        }
    }

    public static void clearRuntime() {
        ENABLED.clear();
    }

    static boolean isAuthorized(boolean creative, boolean administrator, boolean operator) {
        return creative && (administrator || operator);
    }

    static boolean shouldRefreshActionbar(String targetKey, String lastTargetKey, int refreshTicks) {
        // Refresh when the target changes or when the refresh countdown has run out.
        return targetKey != null && (!targetKey.equals(lastTargetKey) || refreshTicks <= 0);
    }

    private static boolean canUse(class_3222 player) {
        // Operator status is looked up in the server's player list by profile; with no server the
        // player is not counted as an operator.
        boolean operator = player.method_5682() != null && player.method_5682().method_3760().method_14569(player.method_7334());
        return isAuthorized(player.method_7337(), RenrenixPermissions.isAdministrator(player), operator);
    }

    private static TargetLine targetLine(class_3222 player) {
        // Traces up to 10 blocks; only a result that is a block hit object and also reports a
        // block hit yields an id, anything else gives the fixed key none.
        class_239 hit = player.method_5745(CREATIVE_TRACE_DISTANCE, 1.0F, false);
        if (hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332) {
            class_2680 state = player.method_37908().method_8320(blockHit.method_17777());
            class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
            String blockId = id.toString();
            return new TargetLine(blockId, RpText.readable("ID du bloc : ", class_124.field_1080)
                    .method_10852(class_2561.method_43470(blockId).method_27692(class_124.field_1065)));
        }
        return new TargetLine("none", RpText.readable("ID du bloc : aucun bloc visé", class_124.field_1063));
    }

    private static class_5250 status(boolean enabled) {
        return RpText.readable("Identificateur de blocs : ", class_124.field_1080)
                .method_10852(class_2561.method_43470(enabled ? "ACTIVÉ" : "DÉSACTIVÉ")
                        .method_27695(enabled ? class_124.field_1060 : class_124.field_1061, class_124.field_1067));
    }

    private record DisplayState(int feedbackTicks, String lastTargetKey, int refreshTicks) {
        private DisplayState withFeedbackTicks(int ticks) {
            return new DisplayState(ticks, lastTargetKey, refreshTicks);
        }

        private DisplayState withTarget(String key, int ticks) {
            return new DisplayState(feedbackTicks, key, ticks);
        }

        private DisplayState withRefreshTicks(int ticks) {
            return new DisplayState(feedbackTicks, lastTargetKey, ticks);
        }
    }

    private record TargetLine(String key, class_2561 text) {
    }
}
