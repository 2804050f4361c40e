/*
 * Runs server-side lockpicking sessions, at most one per player, in two static maps keyed by
 * player UUID. begin checks the item, door, range, cooldown and client support, then creates four
 * random wards and opens the client screen. handleAttempt feeds each reported attempt through the
 * validator and advances the ward counter until the door opens, while tick enforces the
 * fifteen-second limit and revalidates each session. Every failure path goes through failSession,
 * which removes the session once, starts the door cooldown and destroys the tracked lockpick;
 * registerLifecycle must be called for timeouts, disconnect handling and shutdown cleanup to run.
 */
package fr.renrenix.rp.lockpicking;

import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.items.LockpickItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.network.LockpickingPackets;
import fr.renrenix.rp.utils.RpText;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Authoritative server session manager for door lockpicking.
 *
 * <p>Every client-supplied value is treated as untrusted input: the session, sequence, ward index,
 * elapsed time and cursor position are validated on the server before a ward counts as picked.</p>
 */
public final class LockpickingManager {
    public static final String FAILURE_MESSAGE = "Vous avez cassé votre crocheteur";

    /**
     * Squared distance, so players must stay within 5 blocks of the door block's centre, as
     * measured in withinRange.
     */
    private static final double MAX_DISTANCE_SQUARED = 25.0D;
    /**
     * Window after a start in which a repeated begin call for a player who already has a session
     * is answered with true and nothing else.
     */
    private static final long START_COOLDOWN_NANOS = TimeUnit.MILLISECONDS.toNanos(350L);
    /**
     * Shared source for both session identifiers and ward layouts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One active session per player; an entry exists from begin until success, failure, timeout or
     * the door being unregistered.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * System.nanoTime of each player's latest session start, read by begin's repeat-call window
     * and cleared whenever the session ends.
     */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();

    private LockpickingManager() {
    }

    /**
     * Must run once at startup. The tick handler drives timeouts and scheduled relocks, a
     * disconnect fails any running session so the cooldown still applies, and server stop drops
     * all runtime state without starting cooldowns.
     */
    public static void registerLifecycle() {
        ServerTickEvents.END_SERVER_TICK.register(LockpickingManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session session = SESSIONS.get(handler.field_14140.method_5667());
            if (session != null) failSession(server, handler.field_14140, session);
            LAST_START.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntime());
    }

    /**
     * Returns true when a session now exists or already existed for this player, and false when
     * nothing was started. Refusals for range or door state, an active cooldown, missing client
     * support or a busy door also send the player a message.
     */
    public static boolean begin(class_3222 player, class_3218 world, class_2338 requestedDoorPos, int expectedDoorId, String doorName) {
        if ((player == null) || (world == null) || (requestedDoorPos == null)
                || player.method_7325() || !player.method_5805()) return false;

        int slot = player.method_31548().field_7545;
        class_1799 held = player.method_31548().method_5438(slot);
        // The stack in the selected slot must be the lockpick and must be the very same instance
        // as the main-hand stack.
        if (!held.method_31574(ModItems.CROCHETEUR) || player.method_6047() != held) return false;
        if (!withinRange(player, requestedDoorPos)
                || !GuildDoorManager.isRegisteredDoorClosed(player.method_5682(), world, requestedDoorPos, expectedDoorId)) {
            player.method_7353(RpText.error("Cette serrure ne peut pas être crochetée."), true);
            return false;
        }
        GuildDoorManager.LockpickCooldownInfo cooldown =
                GuildDoorManager.lockpickCooldownForDoor(player.method_5682(), expectedDoorId, System.currentTimeMillis());
        // A null cooldown lookup aborts without any message.
        if (cooldown == null) return false;
        if (cooldown.active()) {
            player.method_7353(RpText.warning(
                    "Cette serrure a récemment résisté à une tentative.\n"
                            + "Nouvelle tentative possible dans : "
                            + LockpickingCooldownPolicy.formatRemaining(cooldown.remainingMillis())),
                    false);
            player.method_17356(class_3417.field_14731, class_3419.field_15248, 0.65F, 0.8F);
            return false;
        }
        if (!LockpickingPackets.canOpen(player)) {
            player.method_7353(RpText.error("Votre client ne prend pas en charge le système de crochetage."), false);
            return false;
        }

        long now = System.nanoTime();
        Long lastStart = LAST_START.get(player.method_5667());
        Session current = SESSIONS.get(player.method_5667());
        // A player who already has a session is answered true without a new one being created,
        // whether or not the start window has passed.
        if (current != null && now - startOrZero(lastStart) < START_COOLDOWN_NANOS) {
            return true;
        }
        if (current != null) return true;

        // Only one attempt at a time per door.
        if (SESSIONS.values().stream().anyMatch(existing -> existing.doorId == expectedDoorId)) {
            player.method_7353(RpText.warning("Une tentative est déjà en cours sur cette serrure."), true);
            return false;
        }

        // Recorded before the worn-out check below, so a discarded lockpick still counts as a
        // start.
        LAST_START.put(player.method_5667(), now);
        // Bring the damage bar in line with the recorded successful openings before the session.
        LockpickItem.synchronizeDamageBar(held);
        int previousSuccesses = LockpickItem.successfulOpenings(held);
        // A lockpick with three recorded openings is removed from its slot here and no session
        // starts.
        if (previousSuccesses >= 3) {
            player.method_31548().method_5447(slot, class_1799.field_8037);
            return false;
        }
        UUID itemId = LockpickItem.identity(held);
        UUID sessionId = secureUuid();
        // Ward i uses the catalogue speed and half-width for index i, with a random target, start
        // and direction.
        List<LockpickingChallenge.Ward> wards = createWards();
        Session session = new Session(sessionId, player.method_5667(), world.method_27983(), requestedDoorPos.method_10062(),
                expectedDoorId, slot, itemId, previousSuccesses, wards, now);
        SESSIONS.put(player.method_5667(), session);
        // Tells the client how many uses remain (3 minus past successes) and how much time is
        // left, at least 1 ms.
        LockpickingPackets.sendOpen(player, sessionId, doorName, 3 - previousSuccesses,
                Math.max(1L, LockpickingChallenge.MAX_DURATION_MILLIS - elapsedMillis(session)), wards);
        return true;
    }

    /**
     * Sequence, ward index, elapsed time and cursor position all come from the client. A stale or
     * foreign session id is ignored without effect, while an invalid packet or a broken runtime
     * condition fails the session.
     */
    public static void handleAttempt(class_3222 player, UUID sessionId, int sequence, int wardIndex,
                                     long elapsedMillis, float cursorPosition, boolean invalidPacket) {
        Session session = sessionFor(player, sessionId);
        if (session == null) return;
        if (invalidPacket || !validRuntime(player, session)) {
            failSession(player.method_5682(), player, session);
            return;
        }
        long observedTimerElapsed = elapsedMillis(session);
        // Checked before validation so that an attempt arriving after the 15,000 ms limit fails
        // even if tick has not yet caught it.
        if (observedTimerElapsed >= LockpickingChallenge.MAX_DURATION_MILLIS) {
            failSession(player.method_5682(), player, session);
            return;
        }

        long timerElapsed = elapsedMillis(session);
        // The expected sequence is one above the last accepted one, so with lastSequence starting
        // at 0 the first attempt must carry 1. The expected ward index equals the number of wards
        // already completed.
        LockpickingAttemptValidator.Verdict verdict = LockpickingAttemptValidator.validate(
                session.wards.get(session.completedWards), session.lastSequence + 1, session.completedWards,
                session.previousServerElapsed, session.previousClientElapsed,
                sequence, wardIndex, timerElapsed, elapsedMillis, cursorPosition);
        // Rejected and missed verdicts both end the session as a failure.
        if (verdict == LockpickingAttemptValidator.Verdict.REJECTED) {
            failSession(player.method_5682(), player, session);
            return;
        }
        if (verdict == LockpickingAttemptValidator.Verdict.MISSED) {
            failSession(player.method_5682(), player, session);
            return;
        }

        // These stored values become the baseline for the next attempt's interval and jitter
        // checks.
        session.lastSequence = sequence;
        session.previousServerElapsed = timerElapsed;
        session.previousClientElapsed = elapsedMillis;
        session.completedWards++;
        // Pitch rises with progress, from 0.94 after the first ward to 1.21 after the fourth.
        player.method_17356(class_3417.field_24063, class_3419.field_15248,
                0.45F, 0.85F + session.completedWards * 0.09F);
        // Wards one to three only report progress; the fourth accepted ward goes on to open the
        // door.
        if (session.completedWards < LockpickingChallenge.WARD_COUNT) {
            LockpickingPackets.sendProgress(player, session.id, session.completedWards);
            return;
        }
        finishSuccess(player, session);
    }

    /**
     * Any client cancellation of the current session counts as a failure, including the cooldown
     * and the broken lockpick.
     */
    public static void cancel(class_3222 player, UUID sessionId, boolean invalidPacket) {
        Session session = sessionFor(player, sessionId);
        if (session != null) failSession(player.method_5682(), player, session);
    }

    /**
     * Drops all sessions without applying cooldowns or touching items.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
        LAST_START.clear();
    }

    /**
     * True only for the lockpick bound to this player's running session, matched by its stored
     * identity.
     */
    public static boolean shouldBlockDrop(class_3222 player, class_1799 stack) {
        if ((player == null) || (stack == null) || stack.method_7960()) return false;
        Session session = SESSIONS.get(player.method_5667());
        return (session != null) && stack.method_31574(ModItems.CROCHETEUR) && LockpickItem.hasIdentity(stack, session.itemId);
    }

    public static boolean hasActiveSession(class_3222 player) {
        return (player != null) && SESSIONS.containsKey(player.method_5667());
    }

    /**
     * Relocks are ticked on every server tick, even when no session runs.
     */
    private static void tick(MinecraftServer server) {
        GuildDoorManager.tickScheduledRelocks(server);
        if (SESSIONS.isEmpty()) return;
        // Iterates over a copy because failSession and the removal below modify SESSIONS during
        // the loop.
        for (Session session : List.copyOf(SESSIONS.values())) {
            class_3222 player = server.method_3760().method_14602(session.playerId);
            // Timeout is checked first, so an expired session fails even when the player is
            // offline.
            if (elapsedMillis(session) >= LockpickingChallenge.MAX_DURATION_MILLIS) {
                failSession(server, player, session);
                continue;
            }
            if (player == null || !validRuntime(player, session)) {
                // If the door is still registered, a broken runtime condition fails the session.
                // An unregistered door instead ends it with close code 2 and no penalty.
                if (GuildDoorManager.isRegisteredDoor(server, session.doorId)) {
                    failSession(server, player, session);
                } else {
                    // The door is no longer registered: close the client screen without breaking
                    // the lockpick or starting a cooldown.
                    SESSIONS.remove(session.playerId, session);
                    LAST_START.remove(session.playerId);
                    if (player != null) LockpickingPackets.sendClose(player, session.id, 2);
                }
            }
        }
    }

    private static void finishSuccess(class_3222 player, Session session) {
        // The runtime checks are rerun here, and a failure to open the door also counts as a
        // lockpick failure.
        if (!validRuntime(player, session)) {
            failSession(player.method_5682(), player, session);
            return;
        }
        class_3218 world = player.method_51469();
        if (!GuildDoorManager.openAfterLockpicking(player, world, session.doorPos, session.doorId)) {
            failSession(player.method_5682(), player, session);
            return;
        }
        // Removed before the item is touched, so the session no longer blocks drops or matches
        // later attempts.
        SESSIONS.remove(player.method_5667(), session);
        LAST_START.remove(player.method_5667());
        class_1799 held = player.method_31548().method_5438(session.inventorySlot);
        // When recording this opening reports the lockpick as used up, its slot is emptied.
        if (LockpickItem.recordSuccessfulOpening(held)) {
            player.method_31548().method_5447(session.inventorySlot, class_1799.field_8037);
            player.method_20236(class_1268.field_5808);
        }
        player.field_7512.method_7623();
        // Close code 0 is sent on success, 1 by failSession and 2 when the door is no longer
        // registered.
        LockpickingPackets.sendClose(player, session.id, 0);
    }

    /**
     * Accepts a null player for players who are offline: the cooldown still starts, but item
     * removal and the close packet are skipped.
     */
    private static void failSession(MinecraftServer server, class_3222 player, Session session) {
        // remove(key, value) succeeds only for the exact live session, so a second failure call
        // for the same or an older session does nothing and cannot start a second cooldown.
        if (session == null || !SESSIONS.remove(session.playerId, session)) return;
        LAST_START.remove(session.playerId);
        // The door goes on cooldown even if the player is no longer online.
        GuildDoorManager.startLockpickCooldown(server, session.doorId, System.currentTimeMillis());
        if (player != null) {
            breakLockpick(player, session);
            LockpickingPackets.sendClose(player, session.id, 1);
        }
    }

    /**
     * Clears every stack carrying this session's lockpick identity from the inventory, the carried
     * stack and each slot of the open screen, so a lockpick moved mid-session is still destroyed.
     * The failure message and sound play even when no stack was found.
     */
    private static void breakLockpick(class_3222 player, Session session) {
        boolean changed = false;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (trackedLockpick(stack, session)) { player.method_31548().method_5447(i, class_1799.field_8037); changed = true; }
        }
        // A carried stack may be outside the player inventory during a container/UI operation.
        if (trackedLockpick(player.field_7512.method_34255(), session)) {
            player.field_7512.method_34254(class_1799.field_8037); changed = true;
        }
        for (class_1735 slot : player.field_7512.field_7761) {
            if (trackedLockpick(slot.method_7677(), session)) { slot.method_48931(class_1799.field_8037); changed = true; }
        }
        if (changed) {
            player.method_20236(class_1268.field_5808);
            player.field_7512.method_7623();
        }
        player.method_7353(
                RpText.uniform(FAILURE_MESSAGE, class_124.field_1061), false);
        player.method_51469().method_8396(null, player.method_24515(),
                class_3414.method_47909(class_3417.field_14665.method_14833(), 6.0F),
                class_3419.field_15248, 0.22F, 1.25F);
    }

    private static boolean trackedLockpick(class_1799 stack, Session session) {
        return stack != null && stack.method_31574(ModItems.CROCHETEUR)
                && LockpickItem.hasIdentity(stack, session.itemId);
    }

    /**
     * Every condition of begin must still hold: same player, world and selected slot, still in
     * range, the door still registered and closed, the same lockpick identity with an unchanged
     * success count, and no active door cooldown.
     */
    private static boolean validRuntime(class_3222 player, Session session) {
        if ((player == null) || !player.method_5805() || player.method_7325()
                || !player.method_5667().equals(session.playerId)
                || !player.method_37908().method_27983().equals(session.worldKey)
                || player.method_31548().field_7545 != session.inventorySlot
                || !withinRange(player, session.doorPos)) return false;
        class_3218 world = player.method_51469();
        if (!world.method_22340(session.doorPos)
                || !GuildDoorManager.isRegisteredDoorClosed(player.method_5682(), world, session.doorPos, session.doorId)) return false;
        class_1799 held = player.method_31548().method_5438(session.inventorySlot);
        // A changed success count means the stack was altered since begin, which ends the session.
        if (!held.method_31574(ModItems.CROCHETEUR) || !LockpickItem.hasIdentity(held, session.itemId)
                || LockpickItem.successfulOpenings(held) != session.initialSuccessfulUses) return false;
        // The door must not have gone on cooldown meanwhile.
        GuildDoorManager.LockpickCooldownInfo cooldown =
                GuildDoorManager.lockpickCooldownForDoor(player.method_5682(), session.doorId, System.currentTimeMillis());
        return cooldown != null && !cooldown.active();
    }

    private static boolean withinRange(class_3222 player, class_2338 pos) {
        return player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) <= MAX_DISTANCE_SQUARED;
    }

    /**
     * Returns the player's session only when the client-supplied id equals its id, and null
     * otherwise.
     */
    private static Session sessionFor(class_3222 player, UUID sessionId) {
        if (player == null || sessionId == null) return null;
        Session session = SESSIONS.get(player.method_5667());
        return (session != null) && session.id.equals(sessionId) ? session : null;
    }

    /**
     * Uses the monotonic nanosecond clock captured at begin, so wall-clock changes do not shift
     * the 15-second limit.
     */
    private static long elapsedMillis(Session session) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - session.startedAtNanos);
    }

    private static long startOrZero(Long value) { return value == null ? 0L : value; }

    /**
     * Built from 128 random bits taken from the shared SecureRandom.
     */
    private static UUID secureUuid() { return new UUID(RANDOM.nextLong(), RANDOM.nextLong()); }

    /**
     * Returns an unmodifiable list of four wards.
     */
    private static List<LockpickingChallenge.Ward> createWards() {
        var wards = new ArrayList<LockpickingChallenge.Ward>(LockpickingChallenge.WARD_COUNT);
        for (int i = 0; i < LockpickingChallenge.WARD_COUNT; i++) {
            float target = RANDOM.nextFloat() * LockpickingChallenge.TRACK_LENGTH;
            float halfWidth = LockpickingChallenge.targetHalfWidthForWard(i);
            float start;
            do { start = RANDOM.nextFloat() * LockpickingChallenge.TRACK_LENGTH; }
            while (LockpickingChallenge.cyclicDistance(start, target) < halfWidth + 8.0F);
            float speed = LockpickingChallenge.speedForWard(i);
            int direction = RANDOM.nextBoolean() ? 1 : -1;
            wards.add(new LockpickingChallenge.Ward(start, speed, direction, target, halfWidth));
        }
        return List.copyOf(wards);
    }

    /**
     * State of one running session. The final fields pin what validRuntime compares against, and
     * the four counters below change only after an accepted attempt.
     */
    private static final class Session {
        private final UUID id;
        private final UUID playerId;
        private final class_5321<class_1937> worldKey;
        private final class_2338 doorPos;
        private final int doorId;
        private final int inventorySlot;
        private final UUID itemId;
        private final int initialSuccessfulUses;
        private final List<LockpickingChallenge.Ward> wards;
        private final long startedAtNanos;
        /**
         * Index of the next ward to pick, equal to the number already picked, from 0 to 4.
         */
        private int completedWards;
        private int lastSequence;
        private long previousServerElapsed;
        private long previousClientElapsed;

        private Session(UUID id, UUID playerId, class_5321<class_1937> worldKey,
                       class_2338 doorPos, int doorId, int inventorySlot, UUID itemId, int initialSuccessfulUses,
                       List<LockpickingChallenge.Ward> wards, long startedAtNanos) {
            this.id = id;
            this.playerId = playerId;
            this.worldKey = worldKey;
            this.doorPos = doorPos;
            this.doorId = doorId;
            this.inventorySlot = inventorySlot;
            this.itemId = itemId;
            this.initialSuccessfulUses = initialSuccessfulUses;
            this.wards = wards;
            this.startedAtNanos = startedAtNanos;
        }
    }
}
