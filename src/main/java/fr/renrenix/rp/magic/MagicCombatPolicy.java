/*
 * Pure static rules that turn spell definitions and configurable Settings into ceilings on damage,
 * healing, durations, area strength and who may be targeted. Settings.normalize migrates older
 * stored defaults and clamps every field, while the damage, healing and zone-duration helpers
 * clamp their settings again through finite, so they stay bounded even on settings that were never
 * normalised. Damage and healing ceilings are the smaller of a per-tier cap and the settings cap,
 * and the area and pulse helpers then divide that budget across targets and server ticks. Duration
 * helpers dispatch on the behavior and effect status strings of SpellDefinition.
 */
package fr.renrenix.rp.magic;

import net.minecraft.class_238;
import net.minecraft.class_243;

/** Pure anti-grief and balance decisions for player-level magic. */
public final class MagicCombatPolicy {
    private MagicCombatPolicy() {
    }

    /**
     * Public mutable fields whose defaults already sit inside the ranges normalize enforces,
     * except balanceVersion, which normalize raises to 3 and which gates the one-time migrations.
     */
    public static final class Settings {
        public boolean playerCombat = true;
        public boolean friendlyFire = false;
        public boolean affectStaffOutsideRp = false;
        public int balanceVersion = 0;
        public float maximumDamage = 40.0F;
        // A player hit reaches a maximum of 12 hearts.
        public float playerMaximumDamage = 24.0F;
        public float maximumHealing = 18.0F;
        public int playerControlTicks = 40;
        public int maximumZoneTicks = 600;
        public int maximumTargets = 16;
        public int maximumZonesPerPlayer = 3;
        public int maximumZonesPerWorld = 64;
        public double maximumRadius = 24.0;

        /**
         * The migrations run in order and compare exact old values, so any customised field skips
         * them; a version 0 file holding 14, 10, 240 and radius 8 first becomes 40, 24, 600 and
         * radius 12, then the second step sees that exact set and lifts the radius to 24.
         */
        public void normalize() {
            if (balanceVersion < 2 && maximumDamage == 14.0F && playerMaximumDamage == 10.0F && maximumZoneTicks == 240) {
                maximumDamage = 40.0F;
                playerMaximumDamage = 24.0F;
                maximumZoneTicks = 600;
                if (maximumHealing == 8.0F) maximumHealing = 18.0F;
                if (maximumRadius == 8.0) maximumRadius = 12.0;
            }
            if (balanceVersion < 3) {
                // Migrate the old factory defaults; a customised radius remains honoured.
                if (maximumRadius == 12.0 && maximumDamage == 40.0F && playerMaximumDamage == 24.0F && maximumZoneTicks == 600) {
                    maximumRadius = 24.0;
                }
            }
            // The version is written before clamping, so a later load skips both migrations even
            // when clamping has changed values back to old numbers.
            balanceVersion = 3;
            // finite turns NaN or infinity into the fallback and clamps anything else into the
            // range, so 100 becomes 40 and 0.5 becomes 1.
            maximumDamage = finite(maximumDamage, 40.0F, 1.0F, 40.0F);
            playerMaximumDamage = finite(playerMaximumDamage, 24.0F, 1.0F, 24.0F);
            maximumHealing = finite(maximumHealing, 18.0F, 1.0F, 18.0F);
            playerControlTicks = Math.max(1, Math.min(60, playerControlTicks));
            maximumZoneTicks = Math.max(20, Math.min(600, maximumZoneTicks));
            maximumTargets = Math.max(1, Math.min(32, maximumTargets));
            maximumZonesPerPlayer = Math.max(1, Math.min(6, maximumZonesPerPlayer));
            // The per-player cap is clamped first because it is the floor for the world cap; a
            // per-player cap of 6 with a world cap of 2 leaves the world cap at 6.
            maximumZonesPerWorld = Math.max(maximumZonesPerPlayer, Math.min(128, maximumZonesPerWorld));
            maximumRadius = Double.isFinite(maximumRadius) ? Math.max(1.0, Math.min(24.0, maximumRadius)) : 24.0;
        }
    }

    /**
     * The tier's canonical rank picks a fixed cap, which is then lowered by the clamped settings
     * cap; an ADEPTE with maximumDamage 20 gets min(24, 20) = 20.
     */
    public static float damageLimit(MagicTier rank, Settings settings) {
        float rankLimit = switch (rank.canonical()) {
            case NOVICE -> 12.0F;
            case APPRENTI -> 16.0F;
            case ADEPTE -> 24.0F;
            case MAITRE -> 32.0F;
            case ARCHIMAGE -> 40.0F;
        };
        return Math.min(rankLimit, finite(settings.maximumDamage, 40.0F, 1.0F, 40.0F));
    }

    /**
     * Non-players get 40 as the second bound, which equals the upper clamp, so only player targets
     * are lowered; an ARCHIMAGE hitting a player with default settings gets min(40, 24) = 24.
     */
    public static float damageLimit(MagicTier rank, Settings settings, boolean player) {
        return Math.min(
                damageLimit(rank, settings),
                player ? finite(settings.playerMaximumDamage, 24.0F, 1.0F, 24.0F) : 40.0F);
    }

    /**
     * Healing is bounded by the tier heal cap, by the non-player damage limit and by
     * maximumHealing; a MAITRE with maximumDamage 10 heals at most min(12, min(10, 18)) = 10.
     */
    public static float healingLimit(MagicTier rank, Settings settings) {
        float rankHealingLimit = switch (rank.canonical()) {
            case NOVICE -> 3.0F;
            case APPRENTI -> 5.0F;
            case ADEPTE -> 8.0F;
            case MAITRE -> 12.0F;
            case ARCHIMAGE -> 18.0F;
        };
        return Math.min(
                rankHealingLimit,
                Math.min(damageLimit(rank, settings), finite(settings.maximumHealing, 18.0F, 1.0F, 18.0F)));
    }

    /**
     * NaN or infinite input yields 0, and the result never drops below 0, even when the ceiling is
     * negative.
     */
    public static float boundedAmount(float requested, float ceiling) {
        if (!Float.isFinite(requested) || !Float.isFinite(ceiling)) return 0.0F;
        return Math.max(0.0F, Math.min(requested, ceiling));
    }

    /** Prevents a large AOE packet from carrying the full balancing of a precise one on every target. */
    public static double areaFactor(double distance, double radius, int targets) {
        // Anything outside the radius, or with a non-finite or non-positive radius, scores 0;
        // otherwise strength falls linearly from 1 at the centre to 0.65 at the edge and is
        // divided by sqrt(targets / 3) once more than three targets are hit, so distance 6, radius
        // 12 and 12 targets give 0.825 / 2 = 0.4125.
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0.0 || distance > radius) return 0.0;
        double linear = 1.0 - 0.35 * Math.max(0.0, distance) / radius;
        double dilution = Math.max(1.0, Math.sqrt(Math.max(1, targets) / 3.0));
        return linear / dilution;
    }

    /** Distance from a body's exterior to a point; interior points have a zero-distance contact. */
    public static double distanceToBody(class_243 point, class_238 body) {
        // On each axis the gap is how far the point lies below the box's lower bound or above its
        // upper bound, or 0 inside that span; gaps of 2 on x and 1 on y give sqrt(5).
        double x = Math.max(0.0, Math.max(body.field_1323 - point.field_1352, point.field_1352 - body.field_1320));
        double y = Math.max(0.0, Math.max(body.field_1322 - point.field_1351, point.field_1351 - body.field_1325));
        double z = Math.max(0.0, Math.max(body.field_1321 - point.field_1350, point.field_1350 - body.field_1324));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** A stable server-tick cadence for instantaneous effects carried through the area duration. */
    public static int pulseCount(int durationTicks) {
        // One pulse for each started block of 20 ticks after clamping to 0..1200, and at least
        // one, so 50 ticks give (50 + 19) / 20 = 3 and 0 ticks give 1.
        return Math.max(1, (Math.max(0, Math.min(1200, durationTicks)) + 19) / 20);
    }

    /** Front-loads instantaneous damage while guaranteeing that all pulses sum to the one-cast budget. */
    public static double pulseShare(int pulses, int successfulPulseIndex) {
        // The first pulse takes 70 percent and the rest split 30 percent evenly, so four pulses
        // give 0.70 + 3 × 0.10 = 1.0; an index outside 0..count-1 contributes nothing.
        int count = Math.max(1, pulses);
        if (successfulPulseIndex < 0 || successfulPulseIndex >= count) return 0.0;
        if (count == 1) return 1.0;
        return successfulPulseIndex == 0 ? 0.70 : 0.30 / (count - 1);
    }

    /** Heals recover a lower opening share than damage while still accumulating exactly to the cast budget. */
    public static double healingPulseShare(int pulses, int successfulPulseIndex) {
        // Same scheme as pulseShare with a 60/40 split; five pulses give 0.60 + 4 × 0.10 = 1.0.
        int count = Math.max(1, pulses);
        if (successfulPulseIndex < 0 || successfulPulseIndex >= count) return 0.0;
        if (count == 1) return 1.0;
        return successfulPulseIndex == 0 ? 0.60 : 0.40 / (count - 1);
    }

    /** Drain regains only half of the currently removed health and never more than two hearts per firing. */
    public static float drainHealing(float healthRemoved) {
        // Half the removed health capped at 4, so removing 10 returns 4 and removing 5 returns
        // 2.5; negative or non-finite input returns 0.
        return Float.isFinite(healthRemoved) ? Math.max(0.0F, Math.min(4.0F, healthRemoved * 0.5F)) : 0.0F;
    }

    /** A Burn consumes at most one third of the already-bounded direct budget and never exceeds what remains. */
    public static float burnReserve(float directBudget, float remainingBudget) {
        // The cap is what is left after the direct hit; direct 9 with 12 remaining gives min(3, 3)
        // = 3, and with 10 remaining gives 1.
        return boundedAmount(directBudget / 3.0F, Math.max(0.0F, remainingBudget - directBudget));
    }

    public static boolean silentSupport(SpellDefinition definition) {
        return "PHASE".equals(definition.behavior()) || definition.hasEffect("veil");
    }

    /** The longest observable effect of a spell. */
    public static int gameplayDurationTicks(SpellDefinition definition, Settings settings) {
        // Effects are measured as if applied to a player, so control statuses use the player caps
        // here; the final value is kept within 0..2400.
        int result = durationTicks(definition, settings);
        for (SpellDefinition.Effect effect : definition.effects()) result = Math.max(result, effectDurationTicks(definition, effect, true, settings));
        return Math.max(0, Math.min(2400, result));
    }

    public static boolean pulsedDamage(SpellDefinition definition) {
        // PULL counts as pulsed only when it lasts longer than one second, matching the duration
        // rule that gives short pulls no lasting area.
        return definition.damage() > 0.0F && !definition.healing() && switch (definition.behavior()) {
            case "ZONE", "WALL", "RIFT", "DASH" -> true;
            case "PULL" -> definition.durationTicks() > 20;
            default -> false;
        };
    }

    public static int zoneDurationTicks(int requested, Settings settings) {
        // The request is clamped between 20 and the stored zone cap, itself re-clamped to 20..600;
        // with defaults a request of 900 becomes 600 and a request of 5 becomes 20.
        return Math.max(20, Math.min(requested, Math.max(20, Math.min(600, settings.maximumZoneTicks))));
    }

    public static int durationTicks(SpellDefinition definition, Settings settings) {
        // A result of 0 means the behaviour leaves no lasting area; PHASE and DETECT bypass the
        // zone cap with their own ranges, LIFT allows up to 200 ticks only when both range and
        // radius are zero and 40 otherwise, and SHIELD takes the longer of its damaging zone and
        // its longest effect.
        return switch (definition.behavior()) {
            case "ZONE", "WALL", "RIFT" -> zoneDurationTicks(definition.durationTicks(), settings);
            case "PULL", "HEAL" -> definition.durationTicks() > 20 ? zoneDurationTicks(definition.durationTicks(), settings) : 0;
            case "DASH" -> definition.damage() > 0.0F ? zoneDurationTicks(definition.durationTicks(), settings) : 0;
            case "PHASE" -> Math.max(1, Math.min(1200, definition.durationTicks()));
            case "DETECT" -> Math.min(600, Math.max(20, definition.durationTicks()));
            case "LIFT" -> Math.min(definition.range() == 0 && definition.radius() == 0.0 ? 200 : 40, Math.max(1, definition.durationTicks()));
            case "SHIELD" -> Math.max(
                    definition.damage() > 0.0F && definition.radius() > 0.0 ? zoneDurationTicks(definition.durationTicks(), settings) : 0,
                    definition.effects().stream().mapToInt(effect -> effectDurationTicks(definition, effect, true, settings)).max().orElse(0));
            case "LIGHT", "CLEANSE" -> definition.effects().stream()
                    .mapToInt(effect -> effectDurationTicks(definition, effect, true, settings)).max().orElse(0);
            default -> 0;
        };
    }

    public static int effectDurationTicks(
            SpellDefinition definition,
            SpellDefinition.Effect effect,
            boolean player,
            Settings settings) {
        // burn and drain ignore the requested length, light is raised to at least 220 ticks, and
        // any status not listed is treated as a control effect with the control caps.
        return switch (effect.status()) {
            case "protection" -> Math.min(2400, effect.durationTicks());
            case "wet" -> Math.min(100, effect.durationTicks());
            case "mark" -> Math.min(600, effect.durationTicks());
            case "burn" -> 40;
            case "drain" -> 0;
            case "veil" -> Math.min(1200, effect.durationTicks());
            case "light" -> Math.max(220, Math.min(2400, effect.durationTicks()));
            default -> controlTicks(effect.status(), effect.durationTicks(), player, settings);
        };
    }

    public static boolean hostilePlayerAllowed(
            boolean serverPvp,
            boolean sameTeam,
            boolean protectedStaff,
            boolean downedOrSpectator,
            Settings settings) {
        // Every condition must hold; teammates are blocked unless friendlyFire is on, and
        // protected staff are blocked unless affectStaffOutsideRp is on.
        return serverPvp
                && settings.playerCombat
                && !downedOrSpectator
                && (!sameTeam || settings.friendlyFire)
                && (!protectedStaff || settings.affectStaffOutsideRp);
    }

    /** Caps movement range at 16 for Éther and 8 for the other schools. */
    public static int movementRange(SpellDefinition definition) {
        return Math.min(definition.school() == MagicElement.ETHER ? 16 : 8, definition.range());
    }

    public static boolean supportPlayerAllowed(
            boolean caster,
            boolean ally,
            boolean downedOrSpectator) {
        return (caster || ally) && !downedOrSpectator;
    }

    public static int controlTicks(String status, int requested, boolean player, Settings settings) {
        // The player cap is read as stored, without the re-clamping the damage limits apply, and
        // non-players are capped at 120; a player hit by shadow requesting 100 ticks with the
        // default cap of 40 gets 20, and any request below 1 becomes 1.
        int maximum = player ? settings.playerControlTicks : 120;
        if (player && ("shadow".equals(status) || "electrified".equals(status))) {
            // These two statuses last at most one second on players.
            maximum = Math.min(maximum, 20);
        }
        return Math.max(1, Math.min(Math.max(1, requested), maximum));
    }

    private static float finite(float value, float fallback, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }
}
