/*
 * Tracks a stamina value for each player in a map keyed by UUID. Sprinting drains it and other
 * ticks refill it, and weapon uses and other costs are charged through consume. The server-wide
 * tick updates each player in the server's player list on every call. Per-player reads and writes
 * of State go through state(), which first recomputes the cap from maximum() and clips stamina to
 * it. Dropping to about zero sets an exhausted flag, which cancels sprinting, stops an active
 * combat item and makes denyCombatItemUse refuse combat items until stamina climbs back to 15. The
 * client receives a 0–100 percentage through RenrenixPackets, sent either at once by sync or
 * throttled by maybeSync.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.combat.weapon.CombatItemPolicy;
import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Endurance des joueurs, dont la réserve est modulée par les aptitudes de métier. */
public final class StaminaManager {
    public static final String DENIED_COMBAT_ITEM_MESSAGE = "Vous êtes trop essoufflé pour utiliser un objet de combat.";
    /**
     * This is the base cap, which maximum() scales by the job aptitude multiplier; for example, a
     * multiplier of 1.2 gives 120.
     */
    private static final double MAX_STAMINA = 100.0;
    private static final double MIN_STAMINA = 0.0;
    /**
     * Once set, exhaustion is cleared in tick only when stamina reaches this value. Because
     * sprinting is cancelled while exhausted, the player regenerates 0.065 per tick, so recovering
     * from 0 takes about 231 ticks.
     */
    private static final double EXHAUSTION_RECOVERY_STAMINA = 15.0;
    private static final double SPRINT_DRAIN = 0.12;
    private static final double SPRINT_JUMP_DRAIN = 0.28; // sauter en sprint coûte davantage
    private static final double REGEN = 0.065;            // récupération hors sprint
    private static final int SYNC_INTERVAL_TICKS = 5;     // délai de resynchronisation du HUD
    private static final long DENIAL_MESSAGE_COOLDOWN_TICKS = 20L; // évite le spam du message de refus
    /**
     * Runtime-only map keyed by UUID. state() creates entries lazily, and only forget and
     * clearRuntime remove them.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private StaminaManager() {
    }

    /**
     * The cap is 100 times JobSkillManager.aptitudeReserveMultiplier. state() calls this on every
     * access, so a changed multiplier takes effect on the next read.
     */
    public static double maximum(class_3222 player) {
        return MAX_STAMINA * JobSkillManager.aptitudeReserveMultiplier(player);
    }

    /**
     * The drain and regen rates apply per call, so the caller's call frequency sets the real
     * speed.
     */
    public static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            tick(player);
        }
    }

    /**
     * Sends the percentage and exhausted flag at once, then resets the countdown so maybeSync
     * waits another 5 calls before its timed resend.
     */
    public static void sync(class_3222 player) {
        State state = state(player);
        RenrenixPackets.sendStaminaState(player, displayValue(state.stamina, state.maximum), state.exhausted);
        state.lastSent = displayValue(state.stamina, state.maximum);
        state.syncCooldown = SYNC_INTERVAL_TICKS;
    }

    /**
     * A later access recreates the State full and not exhausted.
     */
    public static void forget(class_3222 player) {
        STATES.remove(player.method_5667());
    }

    public static void clearRuntime() {
        STATES.clear();
    }

    /** Refuse l'usage d'un objet de combat à un joueur épuisé et interrompt son usage en cours. */
    public static boolean denyCombatItemUse(class_3222 player, class_1799 stack) {
        // Refuses only when the player is exhausted, which already excludes the method_7337 and
        // method_7325 states, and the stack is a combat item; in every other case it returns false
        // and the use goes ahead.
        if (!isExhausted(player) || !CombatItemPolicy.isCombatItem(stack)) return false;
        State state = state(player);
        // World time from method_8510 drives the message cooldown. The use is still denied and the
        // active combat item stopped when the message is suppressed.
        long now = player.method_37908().method_8510();
        if (shouldNotifyDeniedUse(state.lastDeniedUseMessageTick, now)) {
            state.lastDeniedUseMessageTick = now;
            player.method_7353(RpText.error(DENIED_COMBAT_ITEM_MESSAGE), true);
        }
        stopActiveCombatItem(player);
        return true;
    }

    public static boolean isExhausted(class_3222 player) {
        // Null players and players in the method_7337 or method_7325 state are never reported
        // exhausted; for the others, state() creates a State if none exists.
        return player != null && !player.method_7337() && !player.method_7325() && state(player).exhausted;
    }

    /**
     * Consumes the configured stamina cost of a weapon use.
     * A given player is charged at most once per server tick.
     */
    public static boolean consumeWeaponUse(class_3222 player, class_1799 weapon) {
        // A null or empty weapon, a missing or non-positive configured cost, and players in the
        // method_7337 or method_7325 state are all uncharged and return false.
        if (player == null || weapon == null || weapon.method_7960()) return false;
        OptionalDouble configuredCost = CustomWeaponProfile.staminaCost(weapon);
        if (configuredCost.isEmpty() || configuredCost.getAsDouble() <= 0.0
                || player.method_7337() || player.method_7325()) return false;
        State state = state(player);
        long now = player.method_37908().method_8510();
        // A second call in the same tick returns false without charging. The tick is recorded
        // before consume runs, so a charge that changes nothing still uses up this tick.
        if (!isNewWeaponUseTick(state.lastWeaponUseTick, now)) return false;
        state.lastWeaponUseTick = now;
        return consume(player, configuredCost.getAsDouble());
    }

    public static boolean consume(class_3222 player, double amount) {
        if (player == null || !CustomWeaponProfile.isValidStaminaCost(amount)
                || amount <= 0.0 || player.method_7337() || player.method_7325()) return false;
        State state = state(player);
        // If the result equals the current stamina, for example when stamina is already 0, nothing
        // is charged and the method returns false.
        double updated = remainingAfterCost(state.stamina, amount, state.maximum);
        if (Double.compare(updated, state.stamina) == 0) return false;
        state.stamina = updated;
        // Exhaustion starts here at once rather than on the next tick: method_5728(false) is
        // called and any active combat item is stopped.
        if (state.stamina <= MIN_STAMINA + 0.01) {
            state.exhausted = true;
            player.method_5728(false);
            stopActiveCombatItem(player);
        }
        // A successful charge always syncs, bypassing the maybeSync throttle.
        sync(player);
        return true;
    }

    static double remainingAfterCost(double stamina, double amount) {
        return remainingAfterCost(stamina, amount, MAX_STAMINA);
    }

    /**
     * The cap is clamped into the range 100 to 150, and a non-finite maximum gives 100. A
     * non-finite or non-positive amount leaves stamina unchanged but clamped, and non-finite
     * stamina becomes the cap. Example: stamina 10, amount 25, maximum 120 gives max(0, min(120,
     * -15)) = 0.
     */
    static double remainingAfterCost(double stamina, double amount, double maximum) {
        double cap = Double.isFinite(maximum)
                ? Math.max(MAX_STAMINA, Math.min(150.0, maximum))
                : MAX_STAMINA;
        if (!Double.isFinite(stamina) || !Double.isFinite(amount) || amount <= 0.0) {
            return Math.max(MIN_STAMINA, Math.min(cap, Double.isFinite(stamina) ? stamina : cap));
        }
        return Math.max(MIN_STAMINA, Math.min(cap, stamina - amount));
    }

    /** A weapon use is charged at most once per server tick. */
    static boolean isNewWeaponUseTick(long previousUseTick, long currentTick) {
        // The initial value Long.MIN_VALUE makes the first use always count.
        return previousUseTick != currentTick;
    }

    private static void tick(class_3222 player) {
        State state = state(player);
        // In these states stamina refills to the cap, exhaustion clears and maybeSync is forced to
        // send on every call.
        if (player.method_7337() || player.method_7325() || DeathManager.isDowned(player)) {
            state.stamina = state.maximum;
            state.exhausted = false;
            maybeSync(player, state, true);
            return;
        }

        boolean sprinting = player.method_5624();
        // An exhausted or empty player is stopped from sprinting before the drain is applied, so
        // this tick regenerates instead.
        if (sprinting && (state.exhausted || state.stamina <= MIN_STAMINA + 0.01)) {
            player.method_5728(false);
            sprinting = false;
        }
        // Per tick: a sprint costs 0.12, a sprint-jump 0.28, and any other tick adds 0.065. A full
        // 100 lasts about 834 ticks of flat sprinting.
        if (sprinting) state.stamina -= isSprintJumping(player) ? SPRINT_JUMP_DRAIN : SPRINT_DRAIN;
        else state.stamina += REGEN;
        state.stamina = Math.max(MIN_STAMINA, Math.min(state.maximum, state.stamina));

        // Entering exhaustion needs stamina at or below 0.01, but leaving it needs 15 or more, so
        // the flag does not flicker around zero.
        if (state.exhausted) {
            state.exhausted = state.stamina < EXHAUSTION_RECOVERY_STAMINA;
        } else if (state.stamina <= MIN_STAMINA + 0.01) {
            state.exhausted = true;
        }

        if (state.exhausted) {
            player.method_5728(false);
            stopActiveCombatItem(player);
            // Réapplique chaque tick un court malus tant que l'épuisement dure.
            player.method_6092(new class_1293(class_1294.field_5909, 15, 2, true, false, false));
        }

        maybeSync(player, state, false);
    }

    private static boolean isSprintJumping(class_3222 player) {
        // Either check alone is enough to charge the higher jump drain.
        return !player.method_24828() || player.method_18798().field_1351 > 0.08;
    }

    /**
     * Sends when forced, when the 5-call countdown hits zero, or when the integer percentage
     * changes at all; for example, going from lastSent 80 to 79 sends at once.
     */
    private static void maybeSync(class_3222 player, State state, boolean force) {
        int value = displayValue(state.stamina, state.maximum);
        if (state.syncCooldown > 0) state.syncCooldown--;
        if (force || state.syncCooldown <= 0 || Math.abs(value - state.lastSent) >= 1) {
            RenrenixPackets.sendStaminaState(player, value, state.exhausted);
            state.lastSent = value;
            state.syncCooldown = SYNC_INTERVAL_TICKS;
        }
    }

    static int displayValue(double stamina, double maximum) {
        // This is the percentage of the player's own cap, rounded and clamped to 0–100, for
        // example 60 of 120 gives 50. The divisor is at least 1, so a cap of 0 cannot divide by
        // zero.
        return Math.max(0, Math.min(100, (int) Math.round(stamina * 100.0 / Math.max(1.0, maximum))));
    }

    static boolean shouldNotifyDeniedUse(long previousTick, long currentTick) {
        // Notifies on the first denial, once 20 or more ticks have passed, or when world time is
        // lower than the stored tick, so the message cannot stay suppressed after time goes
        // backwards.
        return previousTick == Long.MIN_VALUE || currentTick < previousTick
                || currentTick - previousTick >= DENIAL_MESSAGE_COOLDOWN_TICKS;
    }

    private static void stopActiveCombatItem(class_3222 player) {
        // Only a combat item in active use is interrupted via method_6075; other items in use keep
        // going.
        if (player.method_6115() && CombatItemPolicy.isCombatItem(player.method_6030())) {
            player.method_6075();
        }
    }

    /**
     * Stamina is lowered when the cap shrinks but is not raised when the cap grows.
     */
    private static State state(class_3222 player) {
        double cap = maximum(player);
        State state = STATES.computeIfAbsent(player.method_5667(), id -> new State(cap));
        state.maximum = cap;
        state.stamina = Math.min(state.stamina, cap);
        return state;
    }

    private static final class State {
        private double stamina;
        private double maximum;

        /**
         * A new State starts full and unexhausted, and its syncCooldown of 0 makes the first
         * maybeSync send.
         */
        private State(double capacity) { this.maximum = capacity; this.stamina = capacity; }
        private int lastSent = 100;
        private int syncCooldown = 0;
        private boolean exhausted = false;
        /**
         * Long.MIN_VALUE means no use or message yet; isNewWeaponUseTick and shouldNotifyDeniedUse
         * rely on it.
         */
        private long lastWeaponUseTick = Long.MIN_VALUE;
        private long lastDeniedUseMessageTick = Long.MIN_VALUE;
    }
}
