/*
 * Runs the server side of the appearance creator and appearance sync: it opens the creator with a
 * fresh nonce-bearing edit session, checks confirmations and cancellations against that session,
 * saves through SkinRpManager and pushes per-player appearance state to clients. Incoming packets
 * are parsed inside the receiver lambdas, while every step that reads or changes EDIT_SESSIONS or
 * saved state is handed to server.execute. A confirmation saves only when its nonce matches the
 * player's live session, but re-sending the appearance already saved is answered with RESULT_OK
 * even without one. Sync packets carry a full snapshot on join, single entries on change and
 * removals on disconnect.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;
import fr.renrenix.rp.skin.SkinRpCodec;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.skin.SkinRpState;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class SkinRpPackets {
    public static final class_2960 OPEN_CREATOR = new class_2960("renrenix_rp", "skin_rp_open_creator");
    public static final class_2960 STATE = new class_2960("renrenix_rp", "skin_rp_state");
    public static final class_2960 CONFIRM = new class_2960("renrenix_rp", "skin_rp_confirm");
    public static final class_2960 RESULT = new class_2960("renrenix_rp", "skin_rp_result");
    public static final class_2960 CANCEL = new class_2960("renrenix_rp", "skin_rp_cancel");
    public static final class_2960 REQUEST_STATE = new class_2960("renrenix_rp", "skin_rp_request_state");

    /**
     * Result codes carried by RESULT packets; sendResult turns any code outside
     * RESULT_OK..RESULT_MAX into RESULT_INVALID.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_INVALID = 1;
    public static final int RESULT_EXPIRED = 2;
    public static final int RESULT_FORBIDDEN = 3;
    public static final int RESULT_SAVE_FAILED = 4;
    public static final int RESULT_MAX = 4;
    /**
     * Cap on entries in one STATE packet, applied both when sendFullState collects online players
     * and when sendState computes its entry count.
     */
    public static final int MAX_SYNC_PLAYERS = 150;

    /**
     * Ten minutes: a session opened at time t still accepts confirmations at exactly t + 600000 ms
     * and stops just after.
     */
    private static final long SESSION_LIFETIME_MILLIS = Duration.ofMinutes(10).toMillis();
    /**
     * Put in RESULT replies when the nonce could not be read or is null, so the reply layout stays
     * the same.
     */
    private static final UUID UNKNOWN_NONCE = new UUID(0L, 0L);
    /**
     * At most one edit session per player id, replaced whenever the creator is opened again.
     */
    private static final Map<UUID, EditSession> EDIT_SESSIONS = new LinkedHashMap<>();

    private SkinRpPackets() {
    }

    /**
     * Nothing is registered when runtime application is off; the confirm and cancel receivers also
     * need the creator GUI flag, while state requests and disconnect cleanup do not.
     */
    public static void registerServerReceivers() {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) return;
        if (SkinRpFeature.isCreatorGuiEnabled()) {
            ServerPlayNetworking.registerGlobalReceiver(CONFIRM, (server, player, handler, buffer,
                                                                  responseSender) -> readConfirmation(server, player, buffer));
            ServerPlayNetworking.registerGlobalReceiver(CANCEL, (server, player, handler, buffer,
                                                                 responseSender) -> readCancellation(server, player, buffer));
        }

        if (SkinRpFeature.isRuntimeApplicationEnabled()) {
            ServerPlayNetworking.registerGlobalReceiver(REQUEST_STATE, (server, player, handler, buffer,
                                                                        responseSender) -> {
                // A state request must have an empty body; any payload makes the request be
                // ignored.
                if (buffer.isReadable()) return;
                server.execute(() -> {
                    if (!OfficialServerAuth.isVerified(player)) return;
                    sendFullState(player);
                    // Unverified players get neither the state snapshot nor the first-connection
                    // continuation.
                    RenrenixPackets.continueFirstConnection(player);
                });
            });

            // On disconnect the player's session is dropped and every other online viewer is told
            // to remove the leaving player's entry.
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
                EDIT_SESSIONS.remove(handler.field_14140.method_5667());
                broadcastRemoval(server, handler.field_14140.method_5667());
            }));
        }
    }

    private static void readConfirmation(MinecraftServer server, class_3222 player, class_2540 buffer) {
        // Starts as UNKNOWN_NONCE so a rejection can still be sent if reading fails before the
        // nonce is read.
        UUID nonce = UNKNOWN_NONCE;
        Optional<SkinRpAppearance> appearance;
        try {
            int protocolVersion = buffer.method_10816();
            nonce = buffer.method_10790();
            if (!SkinRpCatalog.isSupportedProtocolVersion(protocolVersion)) {
                // Lambdas need effectively final values, hence the copies of nonce before work is
                // handed to the server thread.
                UUID responseNonce = nonce;
                server.execute(() -> rejectWithResult(player, responseNonce, RESULT_INVALID,
                                                      "Version du createur incompatible."));
                return;
            }
            appearance = SkinRpCodec.read(buffer);
            // Trailing bytes after the appearance make it empty, which handleConfirmation answers
            // with RESULT_INVALID once the session checks pass.
            if (buffer.isReadable()) appearance = Optional.empty();
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("Paquet Skin RP invalide recu de {}", player.method_5477().getString());
            UUID responseNonce = nonce;
            server.execute(() -> rejectWithResult(player, responseNonce, RESULT_INVALID,
                                                  "Donnees d'apparence invalides."));
            return;
        }

        Optional<SkinRpAppearance> validated = appearance;
        UUID confirmationNonce = nonce;
        server.execute(() -> handleConfirmation(player, confirmationNonce, validated));
    }

    private static void readCancellation(MinecraftServer server, class_3222 player, class_2540 buffer) {
        UUID nonce;
        try {
            // Cancellations with an unsupported version or trailing bytes are dropped silently,
            // with no result sent.
            if (!SkinRpCatalog.isSupportedProtocolVersion(buffer.method_10816())) return;
            nonce = buffer.method_10790();
            if (buffer.isReadable()) return;
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("Annulation Skin RP invalide recue de {}",
                                      player.method_5477().getString());
            return;
        }
        server.execute(() -> cancelSession(player, nonce));
    }

    /**
     * Removes the session only when the nonce matches it; expiry is not checked, and remove(key,
     * value) leaves in place a session that has already replaced this one.
     */
    private static void cancelSession(class_3222 player, UUID nonce) {
        if (player == null || nonce == null) return;
        UUID playerUuid = player.method_5667();
        EditSession current = EDIT_SESSIONS.get(playerUuid);
        if (current != null && current.matches(nonce)) {
            EDIT_SESSIONS.remove(playerUuid, current);
        }
    }

    private static void handleConfirmation(class_3222 player, UUID nonce,
                                           Optional<SkinRpAppearance> appearance) {
        // With the GUI disabled, an unverified player or an unfinished first join, the session is
        // discarded and RESULT_FORBIDDEN sent.
        if (!SkinRpFeature.isCreatorGuiEnabled()
            || !OfficialServerAuth.isVerified(player)
            || !RpDataManager.get(player).isFirstJoinCompleted()) {
            EDIT_SESSIONS.remove(player.method_5667());
            rejectWithResult(player, nonce, RESULT_FORBIDDEN,
                             "Termine d'abord la creation de ton identite RP.");
            return;
        }

        EditSession session = EDIT_SESSIONS.get(player.method_5667());
        long now = System.currentTimeMillis();
        SkinRpState currentState = SkinRpManager.get(player.method_5682(), player.method_5667());
        // Re-confirming the appearance already saved succeeds even with no session or an expired
        // one; the session is closed only if this nonce is still accepted, so a stale nonce cannot
        // close a newer session.
        if (appearance.isPresent()
            && currentState.hasAppearance()
            && currentState.appearance().equals(appearance.get())) {
            if (session != null && session.accepts(nonce, now)) {
                cancelSession(player, nonce);
            }
            sendResult(player, nonce, RESULT_OK);
            RenrenixPackets.continueFirstConnection(player);
            return;
        }

        // Example: with a live session for nonce A, a confirmation carrying B gets RESULT_EXPIRED
        // without reopening; with no session, or with A past its expiry, the creator is reopened
        // under a new nonce.
        if (session == null || !session.accepts(nonce, now)) {
            boolean expiredCurrent = session != null && session.isExpired(now);
            if (expiredCurrent) EDIT_SESSIONS.remove(player.method_5667(), session);
            boolean reopen = session == null || expiredCurrent;
            rejectWithResult(player, nonce, RESULT_EXPIRED,
                             reopen ? "Session de creation expiree. Le createur va etre rouvert."
                                    : "Cette session de creation n'est plus active.");
            if (reopen) openCreator(player);
            return;
        }

        // Checked after the session, so an invalid payload with a stale nonce reports
        // RESULT_EXPIRED rather than RESULT_INVALID.
        if (appearance.isEmpty()) {
            rejectWithResult(player, nonce, RESULT_INVALID,
                             "Cette combinaison d'apparence n'est pas autorisee.");
            return;
        }

        SkinRpManager.UpdateResult result = SkinRpManager.saveAppearance(
            player.method_5682(), player.method_5667(), appearance.get());
        switch (result) {
            // Both outcomes close the session, resync this player to every viewer, continue the
            // first connection and show the success message; only SAVED writes an audit line with
            // the new revision.
            case SAVED, UNCHANGED -> {
                cancelSession(player, nonce);
                broadcastOne(player.method_5682(), player.method_5667());
                sendResult(player, nonce, RESULT_OK);
                RenrenixPackets.continueFirstConnection(player);
                if (result == SkinRpManager.UpdateResult.SAVED) {
                    SkinRpState saved = SkinRpManager.get(player.method_5682(), player.method_5667());
                    StaffAuditLogger.log(player.method_5682(), "personnage",
                                         player.method_5477().getString(),
                                         "skinrp apparence sauvegardee uuid=" + player.method_5845()
                                         + " revision=" + saved.revision());
                }
                player.method_7353(RpText.success("Personnage Renrenix sauvegarde."), false);
            }
            // A failed or refused save leaves the session open, so the client can retry with the
            // same nonce until it expires.
            case FAILED -> rejectWithResult(player, nonce, RESULT_SAVE_FAILED,
                                            "Impossible de sauvegarder le personnage pour le moment.");
            case INVALID -> rejectWithResult(player, nonce, RESULT_INVALID,
                                             "Cette combinaison d'apparence n'est pas autorisee.");
        }
    }

    /**
     * Sends the joining player the full snapshot and announces that player's own state to every
     * online viewer, the player included.
     */
    public static void handleVerifiedJoin(class_3222 player) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled() || player == null
            || !OfficialServerAuth.isVerified(player)) {
            return;
        }
        sendFullState(player);
        broadcastOne(player.method_5682(), player.method_5667());
        RenrenixPackets.continueFirstConnection(player);
    }
    /**
     * Opens the creator only for verified players who finished the first join and still have no
     * appearance; a live session means the creator is already open, so nothing is sent.
     */
    public static void ensureFirstCreation(class_3222 player) {
        if (!SkinRpFeature.isCreatorGuiEnabled()) return;
        if (player == null || !OfficialServerAuth.isVerified(player)
            || !RpDataManager.get(player).isFirstJoinCompleted()) {
            return;
        }
        if (SkinRpManager.get(player.method_5682(), player.method_5667()).hasAppearance()) return;

        long now = System.currentTimeMillis();
        EditSession active = EDIT_SESSIONS.get(player.method_5667());
        if (active != null && !active.isExpired(now)) return;
        if (active != null) EDIT_SESSIONS.remove(player.method_5667(), active);
        openCreator(player);
    }

    public static boolean canOpenCreator(class_3222 player) {
        return SkinRpFeature.isCreatorGuiEnabled()
               && player != null
               && OfficialServerAuth.isVerified(player)
               && RpDataManager.get(player).isFirstJoinCompleted()
               && ServerPlayNetworking.canSend(player, OPEN_CREATOR);
    }

    /**
     * Each successful call replaces the player's session, so the previous nonce stops being
     * accepted; it also prunes expired sessions held for any player.
     */
    public static boolean openCreator(class_3222 player) {
        if (!canOpenCreator(player)) return false;

        long now = System.currentTimeMillis();
        EDIT_SESSIONS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis < now);
        EditSession session = new EditSession(UUID.randomUUID(), now + SESSION_LIFETIME_MILLIS);
        EDIT_SESSIONS.put(player.method_5667(), session);

        SkinRpState state = SkinRpManager.get(player.method_5682(), player.method_5667());
        class_2540 buffer = new class_2540(Unpooled.buffer());
        // The OPEN_CREATOR body is the leading value 2, the session nonce, a has-appearance flag,
        // then the current appearance when there is one.
        buffer.method_10804(2);
        buffer.method_10797(session.nonce);
        buffer.writeBoolean(state.hasAppearance());
        if (state.hasAppearance()) SkinRpCodec.write(buffer, state.appearance());
        ServerPlayNetworking.send(player, OPEN_CREATOR, buffer);
        return true;
    }

    /**
     * With 200 players online the loop stops after 150, so later players in iteration order are
     * left out; replace is true because this is the full snapshot.
     */
    public static void sendFullState(class_3222 viewer) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()
            || viewer == null
            || !ServerPlayNetworking.canSend(viewer, STATE)) {
            return;
        }
        Map<UUID, SkinRpState> entries = new LinkedHashMap<>();
        for (class_3222 online : viewer.method_5682().method_3760().method_14571()) {
            entries.put(online.method_5667(), SkinRpManager.get(viewer.method_5682(), online.method_5667()));
            if (entries.size() >= MAX_SYNC_PLAYERS) break;
        }
        sendState(viewer, true, entries, null);
    }

    public static void broadcastOne(MinecraftServer server, UUID playerUuid) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled() || server == null || playerUuid == null) {
            return;
        }
        SkinRpState state = SkinRpManager.get(server, playerUuid);
        for (class_3222 viewer : server.method_3760().method_14571()) {
            // Each viewer gets a one-entry packet with replace false, so the other entries it
            // already holds are kept.
            sendState(viewer, false, Map.of(playerUuid, state), null);
        }
    }

    private static void broadcastRemoval(MinecraftServer server, UUID playerUuid) {
        for (class_3222 viewer : server.method_3760().method_14571()) {
            // The departing player is skipped, as this runs only for the connection that is
            // closing.
            if (!viewer.method_5667().equals(playerUuid)) {
                sendState(viewer, false, Map.of(), playerUuid);
            }
        }
    }

    /**
     * Packet layout: leading 2, replace flag, entry count, then per entry the id followed by true
     * with enabled, has-appearance, revision and optional appearance, or the id followed by false
     * for a removal.
     */
    private static void sendState(class_3222 viewer, boolean replace,
                                  Map<UUID, SkinRpState> entries, UUID removal) {
        if (viewer == null || !ServerPlayNetworking.canSend(viewer, STATE)) return;
        // Example: one entry plus a removal gives count 2; with 150 entries and a removal, count
        // stays 150 and the removal is left out because written already equals count.
        int count = Math.min(MAX_SYNC_PLAYERS,
                             entries.size() + (removal == null ? 0 : 1));
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(2);
        buffer.writeBoolean(replace);
        buffer.method_10804(count);

        int written = 0;
        for (Map.Entry<UUID, SkinRpState> entry : entries.entrySet()) {
            if (written >= count) break;
            SkinRpState state = entry.getValue();
            buffer.method_10797(entry.getKey());
            buffer.writeBoolean(true);
            buffer.writeBoolean(state.enabled());
            buffer.writeBoolean(state.hasAppearance());
            buffer.method_10791(state.revision());
            if (state.hasAppearance()) SkinRpCodec.write(buffer, state.appearance());
            written++;
        }
        if (removal != null && written < count) {
            buffer.method_10797(removal);
            buffer.writeBoolean(false);
            written++;
        }
        // Only send when the announced entry count matches what was written
        if (written == count) ServerPlayNetworking.send(viewer, STATE, buffer);
    }

    private static void reject(class_3222 player, String message) {
        if (player != null) player.method_7353(RpText.error(message), false);
    }

    /**
     * Sends the coded RESULT packet first, then the chat error message.
     */
    private static void rejectWithResult(class_3222 player, UUID nonce, int resultCode,
                                         String message) {
        sendResult(player, nonce, resultCode);
        reject(player, message);
    }

    private static void sendResult(class_3222 player, UUID nonce, int resultCode) {
        if (player == null || !ServerPlayNetworking.canSend(player, RESULT)) return;
        // Example: a code of 7 or -1 is sent as RESULT_INVALID (1).
        int boundedCode = resultCode >= RESULT_OK && resultCode <= RESULT_MAX
                ? resultCode : RESULT_INVALID;
        SkinRpState state = SkinRpManager.get(player.method_5682(), player.method_5667());
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(2);
        buffer.method_10797(nonce == null ? UNKNOWN_NONCE : nonce);
        buffer.method_10804(boundedCode);
        // The revision is clamped to zero or more before it is written.
        buffer.method_10791(Math.max(0L, state.revision()));
        ServerPlayNetworking.send(player, RESULT, buffer);
    }

    /**
     * Drops every session, so an open creator's next confirmation gets RESULT_EXPIRED unless it
     * repeats the saved appearance.
     */
    public static void clearRuntime() {
        EDIT_SESSIONS.clear();
    }

    /**
     * A session accepts a confirmation only when the nonce matches and now is not past
     * expiresAtMillis; a match alone is enough for cancellation.
     */
    private record EditSession(UUID nonce, long expiresAtMillis) {
        boolean accepts(UUID candidate, long now) {
            return matches(candidate) && !isExpired(now);
        }

        boolean matches(UUID candidate) {
            return nonce != null && nonce.equals(candidate);
        }

        boolean isExpired(long now) {
            return now > expiresAtMillis;
        }
    }
}
