/*
 * Tracks each samurai's combat windows in a map of per-player state and resolves five actions
 * against them. execute checks ready() and the skill rank, then arms or performs an action.
 * tryParry and modifyDamage take an incoming damage source: tryParry resolves an armed parry into
 * a counter window, and a missed parry sets an exposure deadline that modifyDamage turns into
 * extra damage. tick expires parries, counters and meditation. All numbers come from
 * SamuraiTimingPolicy, and every deadline is an absolute server tick read through clock().
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5321;
import net.minecraft.class_8103;

/**
 * Per-player state for the samurai's parries, counters, dodges and meditation.
 */
public final class SamuraiCombatManager {
    /**
     * The five action ids this manager claims through handles(); execute's switch has a case for
     * each of them.
     */
    private static final Set<String> ACTIONS = Set.of(
            "parade-precise", "contre-du-samourai", "degaine-rapide",
            "esquive-samurai", "souffle-mesure");
    /**
     * Keyed by player UUID. An entry is created lazily by state() when an action runs. It is
     * removed by clear or clearAll, or by tick once valid() fails.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private SamuraiCombatManager() {
    }

    /**
     * Holds one player's windows as absolute tick deadlines. A deadline of 0, or one not later
     * than the current tick, means that window is closed.
     */
    private static final class State {
        final class_3222 owner;
        final class_5321<class_1937> dimension;
        /**
         * -1 means no parry is armed; otherwise it holds the tick the parry began, so elapsed
         * ticks are now minus this value.
         */
        long parryStart = -1L;
        long counterUntil;
        long exposedUntil;
        long returnUntil;
        long meditationUntil;
        /**
         * The only attacker contre-du-samourai may strike, set by a successful parry and cleared
         * once it is consumed, expires or is cancelled.
         */
        UUID counterTarget;
        /**
         * The stack held when a parry or meditation began. valid() and tick compare it by
         * reference, so switching to any other stack breaks the parry or the meditation.
         */
        class_1799 weapon = class_1799.field_8037;
        class_243 meditationPosition = class_243.field_1353;

        State(class_3222 owner) {
            this.owner = owner;
            // Captured once at creation; state() and valid() discard this State if the owner's
            // dimension later differs.
            this.dimension = owner.method_37908().method_27983();
        }
    }

    public static boolean handles(String id) {
        return ACTIONS.contains(id);
    }

    /** Runs a samurai action; returns whether it took effect. */
    public static boolean execute(class_3222 owner, JobSkillManager.SkillDefinition skill) {
        // ready() requires enabled martial settings, the active samurai job and a permitted sword.
        // Ids not in ACTIONS stop here, so the switch default is never the path they take.
        if (owner == null || skill == null || !handles(skill.id()) || !ready(owner)) {
            return false;
        }
        // Rank 0 means the skill is not learned, so the action is refused without any message.
        if (rank(owner, skill.id()) <= 0) {
            return false;
        }
        State state = state(owner);
        long now = clock(owner);
        return switch (skill.id()) {
            // Arms the parry by clearing any counter and meditation and recording the held weapon;
            // tryParry later resolves it, or tick expires it.
            case "parade-precise" -> {
                state.parryStart = now;
                state.counterTarget = null;
                state.counterUntil = 0L;
                state.meditationUntil = 0L;
                state.weapon = owner.method_6047();
                owner.method_23667(class_1268.field_5808, true);
                cue(owner, owner.method_33571().method_1019(owner.method_5828(1F).method_1021(0.6)), false);
                message(owner, "Parade armée : attendez l’impact de mêlée de face.");
                yield true;
            }
            case "contre-du-samourai" -> {
                class_1309 target = JobCombatSupport.target(owner, 3.5);
                // counter() requires the window to be still open and the target's UUID to equal
                // the stored attacker, so any other creature within 3.5 blocks is refused.
                if (target == null || !SamuraiTimingPolicy.counter(now, state.counterUntil,
                        state.counterTarget, target.method_5667())) {
                    yield refuse(owner, "Le Contre exige l’assaillant de votre dernière parade, encore à portée.");
                }
                // With doctrine-fil-du-rasoir, the base counter damage is multiplied by 1.35.
                float damage = SamuraiTimingPolicy.counterDamage(rank(owner, skill.id()),
                        rank(owner, "doctrine-fil-du-rasoir") > 0);
                if (!hit(owner, state, target, damage)) {
                    yield false;
                }
                // The window is consumed only after the hit lands, so a rejected hit leaves it
                // open for another try.
                state.counterTarget = null;
                state.counterUntil = 0L;
                // With doctrine-fluidite, a landed counter removes the dodge's cooldown.
                if (rank(owner, "doctrine-fluidite") > 0) {
                    JobCombatSupport.progress(owner).getCooldowns().remove("esquive-samurai");
                }
                stagger(owner, target, 12);
                yield true;
            }
            case "degaine-rapide" -> {
                if (!owner.method_24828()) {
                    yield refuse(owner, "Le Dégainé exige un appui au sol.");
                }
                class_1309 target = JobCombatSupport.target(owner, 5.0);
                if (target == null) {
                    yield refuse(owner, "Visez un adversaire visible à moins de 5 blocs.");
                }
                double allowed = SamuraiTimingPolicy.drawDistance(rank(owner, skill.id()));
                // The dash stops 1.6 blocks short of the target. For example, with the target 4.0
                // away and an allowed distance of 2.0, the gap is 2.4 and the dash covers 2.0.
                double gap = Math.max(0.0, owner.method_5739(target) - 1.6);
                double distance = Math.min(allowed, gap);
                // Gaps under 0.25 skip the dash but still attempt the strike. A dash that is
                // attempted and fails aborts the action with no exposure applied.
                boolean moved = distance >= 0.25 && JobCombatSupport.move(owner,
                        target.method_19538().method_1020(owner.method_19538()), distance, skill.id());
                if (distance >= 0.25 && !moved) {
                    yield false;
                }
                // 12.25 is 3.5 squared, the counter's reach, checked against the position after
                // the dash.
                boolean hit = target.method_5858(owner) <= 12.25
                        && owner.method_6057(target)
                        && hit(owner, state, target, SamuraiTimingPolicy.drawDamage(rank(owner, skill.id())));
                // Exposure follows any dash or strike, so dashing in and then missing still leaves
                // the guard open.
                if (moved || hit) {
                    state.exposedUntil = now + SamuraiTimingPolicy.exposedTicks(
                            rank(owner, "discipline-du-risque"));
                }
                yield moved || hit;
            }
            case "esquive-samurai" -> {
                class_243 look = owner.method_5828(1F);
                // This is the horizontal perpendicular to the look: (x, z) becomes (-z, 0, x),
                // normalized.
                class_243 side = new class_243(-look.field_1350, 0.0, look.field_1352).method_1029();
                // If current velocity already points against that side by more than 0.01, the
                // dodge goes the other way instead.
                if (owner.method_18798().method_1026(side) < -0.01) {
                    side = side.method_1021(-1.0);
                }
                if (!JobCombatSupport.move(owner, side,
                        SamuraiTimingPolicy.dodgeDistance(rank(owner, skill.id())), skill.id())) {
                    yield false;
                }
                // Dodging cancels an unfinished parry and meditation.
                state.parryStart = -1L;
                state.meditationUntil = 0L;
                // Opens a 30-tick window in which hit() adds the retour-de-lame bonus to the next
                // strike.
                state.returnUntil = now + 30L;
                cue(owner, owner.method_19538().method_1031(0.0, 1.0, 0.0), false);
                yield true;
            }
            case "souffle-mesure" -> {
                // 0.0025 is compared with the squared velocity, so the speed must be under 0.05
                // per tick.
                if (!owner.method_24828() || owner.method_18798().method_37268() >= 0.0025) {
                    yield refuse(owner, "Immobilisez-vous au sol pour reprendre votre souffle.");
                }
                state.parryStart = -1L;
                // Weapon and position are saved so that tick can interrupt the meditation if
                // either one changes.
                state.weapon = owner.method_6047();
                state.meditationPosition = owner.method_19538();
                state.meditationUntil = now + SamuraiTimingPolicy.meditationTicks(
                        rank(owner, skill.id()));
                message(owner, "Souffle mesuré : restez immobile ; un impact interrompt la préparation.");
                cue(owner, owner.method_19538().method_1031(0.0, 1.0, 0.0), false);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Resolves an armed parry against an incoming melee blow. A successful parry opens the
     * counter window against the attacker; a mistimed one exposes the samurai.
     */
    public static boolean tryParry(class_3222 owner, class_1282 source) {
        // Only an armed parry with an unchanged weapon and an equipped parry skill can resolve.
        // The source must not carry either tested tag, must have a living causing entity, and its
        // direct entity must not be a class_1676. The attacker must be a valid hostile within 4
        // blocks (16 squared) and pass the method_6057 check.
        State state = STATES.get(owner.method_5667());
        if (state == null || state.parryStart < 0L || !valid(state) || !available(owner, "parade-precise")
                || source == null || source.method_48789(class_8103.field_43116)
                || source.method_48789(class_8103.field_42242)
                || !(source.method_5529() instanceof class_1309 attacker)
                || source.method_5526() instanceof class_1676
                || !JobCombatSupport.validHostile(owner, attacker)
                || attacker.method_5858(owner) > 16.0 || !owner.method_6057(attacker)) {
            return false;
        }
        long now = clock(owner);
        long elapsed = now - state.parryStart;
        class_243 look = owner.method_5828(1F);
        class_243 toAttacker = attacker.method_19538().method_1020(owner.method_19538());
        // The cone test uses only the horizontal x and z components of the look and of the offset
        // to the attacker.
        boolean frontal = MartialCombatPolicy.inCone(look.field_1352, look.field_1350,
                toAttacker.field_1352, toAttacker.field_1350, 4.0, 0.65);
        // A blow is accepted only from elapsed tick 2 through lastTick. For example, rank 2
        // without Razor accepts ticks 2 to 5, so a blow on tick 1 or 6 exposes the samurai.
        // hostileMelee is passed as true because the guard above has already filtered the source.
        boolean accepted = SamuraiTimingPolicy.parry(elapsed, rank(owner, "parade-precise"),
                rank(owner, "doctrine-fil-du-rasoir") > 0, frontal, true, false);
        // Cleared on both outcomes, so one parry resolves at most one blow.
        state.parryStart = -1L;
        if (!accepted) {
            expose(state, now);
            return false;
        }
        // A success cancels any earlier exposure, and its counter window replaces any previous
        // one.
        state.exposedUntil = 0L;
        state.counterTarget = attacker.method_5667();
        state.counterUntil = now + SamuraiTimingPolicy.counterTicks(rank(owner, "lecture-du-rythme"));
        // Training dummies still open a counter and are staggered, but they give no resource.
        if (!TrainingDummyManager.isDummy(attacker)) {
            recover(owner, SamuraiTimingPolicy.calmRecovery(rank(owner, "calme-sous-pression")));
        }
        stagger(owner, attacker, 8);
        owner.method_23667(class_1268.field_5808, true);
        cue(owner, owner.method_33571().method_1019(look.method_1029().method_1021(0.7))
                .method_1031(0.0, -0.25, 0.0), true);
        message(owner, "Parade précise réussie : ouverture de Contre !");
        return true;
    }

    /**
     * Interrupts meditation on any damage and amplifies hostile hits taken while exposed.
     */
    public static float modifyDamage(class_3222 owner, class_1282 source, float amount) {
        State state = STATES.get(owner.method_5667());
        // Damage passes through unchanged when there is no State, when the State is invalid, or
        // when the amount is not finite or not positive.
        if (state == null || !valid(state) || !Float.isFinite(amount) || amount <= 0.0F) {
            return amount;
        }
        // Any positive damage interrupts meditation, whether it comes from a hostile or not.
        if (state.meditationUntil > 0L) {
            state.meditationUntil = 0L;
            message(owner, "Souffle interrompu par l’impact.");
        }
        // Only a valid hostile living attacker striking before the exposure deadline triggers the
        // multiplier.
        if (state.exposedUntil <= clock(owner) || !(source.method_5529() instanceof class_1309 attacker)
                || !JobCombatSupport.validHostile(owner, attacker)) {
            return amount;
        }
        boolean razor = rank(owner, "doctrine-fil-du-rasoir") > 0;
        // For example, 10 damage taken while exposed becomes 11.5, or 13.0 with Razor.
        return (float) (amount * SamuraiTimingPolicy.exposure(razor));
    }

    public static void tick(class_3222 owner) {
        State state = STATES.get(owner.method_5667());
        if (state == null) {
            return;
        }
        // A State that fails valid() is dropped entirely, and every open window is lost with it.
        if (!valid(state)) {
            clear(owner.method_5667());
            return;
        }
        long now = clock(owner);
        // A parry left unresolved past lastTick, or one whose skill is no longer equipped, counts
        // as a miss and exposes the samurai.
        if (state.parryStart >= 0L && (!available(owner, "parade-precise")
                || now - state.parryStart > SamuraiTimingPolicy.lastTick(
                rank(owner, "parade-precise"), rank(owner, "doctrine-fil-du-rasoir") > 0))) {
            state.parryStart = -1L;
            expose(state, now);
        }
        // The counter window closes on expiry or once the counter skill is no longer equipped.
        if (state.counterUntil <= now || !available(owner, "contre-du-samourai")) {
            state.counterTarget = null;
            state.counterUntil = 0L;
        }
        if (state.meditationUntil <= 0L) {
            return;
        }
        int rank = rank(owner, "souffle-mesure");
        // The displacement is the squared distance from the saved position. acceptedDamage is
        // passed as false because modifyDamage already ends meditation on impact.
        boolean still = available(owner, "souffle-mesure") && SamuraiTimingPolicy.stillMeditating(
                owner.method_24828(), owner.method_6047() == state.weapon,
                owner.method_19538().method_1025(state.meditationPosition), false);
        if (!still) {
            state.meditationUntil = 0L;
            message(owner, "Souffle interrompu : gardez votre position et votre lame.");
        } else if (now >= state.meditationUntil) {
            state.meditationUntil = 0L;
            recover(owner, SamuraiTimingPolicy.meditationRecovery(rank));
            cue(owner, owner.method_19538().method_1031(0.0, 1.0, 0.0), false);
            message(owner, "Souffle achevé : Concentration retrouvée.");
        }
    }

    private static boolean hit(class_3222 owner, State state, class_1309 target, float base) {
        // The return bonus applies only while the dodge's 30-tick window is still open.
        double bonus = state.returnUntil > clock(owner)
                ? SamuraiTimingPolicy.returnBonus(rank(owner, "retour-de-lame")) : 0.0;
        // The opening bonus applies when method_6032 is at least 80% of method_6063.
        if (target.method_6032() >= target.method_6063() * 0.8) {
            bonus += SamuraiTimingPolicy.openingBonus(rank(owner, "precision-du-tranchant"));
        }
        // The combined bonus is capped at 40% and the damage at 32. For example, a counter base of
        // 16 × 1.35 = 21.6 with 0.20 + 0.20 bonus gives 30.24.
        float amount = (float) Math.min(32.0, base * (1.0 + Math.min(0.4, bonus)));
        if (!JobCombatSupport.hit(owner, target, amount, true)) {
            return false;
        }
        // A landed hit spends the return window and ends any meditation.
        state.returnUntil = 0L;
        state.meditationUntil = 0L;
        owner.method_23667(class_1268.field_5808, true);
        JobCombatSupport.sound(owner.method_51469(), target.method_19538(),
                class_3417.field_14706, 0.65f, 1.25f);
        JobCombatSupport.particles(owner.method_51469(), class_2398.field_11205,
                target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0), 5, 0.13);
        return true;
    }

    private static void stagger(class_3222 owner, class_1309 target, int ticks) {
        // A target with method_6063 of at least 100 or width over 1.5 counts as a boss. Its
        // knockback strength drops from 0.16 to 0.025, its effect lasts at most 6 ticks, and its
        // navigation is left untouched.
        boolean boss = target.method_6063() >= 100.0f || target.method_17681() > 1.5f;
        class_243 away = target.method_19538().method_1020(owner.method_19538());
        target.method_6005(boss ? 0.025 : 0.16, -away.field_1352, -away.field_1350);
        target.method_37222(new class_1293(class_1294.field_5909, boss ? Math.min(6, ticks) : ticks, 0,
                false, false, true), owner);
        if (!boss && target instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
    }

    private static void expose(State state, long now) {
        // Sets the exposure deadline from discipline-du-risque and cancels any counter window, so
        // a miss cannot be followed by a counter.
        state.exposedUntil = now + SamuraiTimingPolicy.exposedTicks(
                rank(state.owner, "discipline-du-risque"));
        state.counterTarget = null;
        state.counterUntil = 0L;
        message(state.owner, "Timing manqué : garde ouverte brièvement.");
    }

    private static void recover(class_3222 owner, int amount) {
        RpProfile.JobSkillProgress progress = JobCombatSupport.progress(owner);
        // The resource is clamped to the samurai maximum, and negative amounts add nothing.
        progress.setResource(Math.min(JobSkillManager.resourceMaximum(owner, "samurai", progress),
                progress.getResource() + Math.max(0, amount)));
    }

    private static boolean ready(class_3222 owner) {
        class_1799 weapon = owner.method_6047();
        return MartialCombatManager.settings(owner).enabled
                && JobCombatSupport.active(owner, "samurai")
                && !owner.method_5765()
                && RoleEquipmentRules.classify(weapon) == RoleEquipmentRules.WeaponCategory.SWORD
                && !RoleEquipmentRules.isForbidden(owner, weapon,
                RoleEquipmentRules.UseContext.ATTACK_ENTITY)
                && !owner.method_6039();
    }

    private static boolean valid(State state) {
        // Adds two conditions to ready(): the owner is still in the captured dimension, and while
        // a parry is armed the same stack is still held.
        return ready(state.owner)
                && state.dimension.equals(state.owner.method_37908().method_27983())
                && (state.parryStart < 0L || state.owner.method_6047() == state.weapon);
    }

    private static State state(class_3222 owner) {
        State old = STATES.get(owner.method_5667());
        // A different player object under the same UUID, or a dimension change, discards the old
        // State before a fresh one is built.
        if (old != null && (old.owner != owner || !old.dimension.equals(owner.method_37908().method_27983()))) {
            clear(owner.method_5667());
        }
        return STATES.computeIfAbsent(owner.method_5667(), ignored -> new State(owner));
    }

    private static int rank(class_3222 owner, String id) {
        return JobSkillManager.skillRank(owner, id);
    }

    private static boolean available(class_3222 owner, String id) {
        // A skill counts as available only if it is learned and also in the player's equipped
        // active skills.
        return rank(owner, id) > 0 && JobCombatSupport.progress(owner).getEquippedActiveSkills().contains(id);
    }

    private static long clock(class_3222 owner) {
        // The server's tick counter, the single clock for every deadline in State.
        return owner.method_5682().method_3780();
    }

    private static void cue(class_3222 owner, class_243 pos, boolean success) {
        // Success plays a louder, higher-pitched sound and adds a second particle burst.
        JobCombatSupport.sound(owner.method_51469(), pos,
                success ? class_3417.field_15150 : class_3417.field_14706,
                success ? 0.85f : 0.35f, success ? 1.65f : 1.25f);
        JobCombatSupport.particles(owner.method_51469(), class_2398.field_11205,
                pos, success ? 3 : 2, 0.10);
        if (success) {
            JobCombatSupport.particles(owner.method_51469(), class_2398.field_29644, pos, 4, 0.10);
        }
    }

    private static void message(class_3222 owner, String message) {
        owner.method_7353(class_2561.method_43470(message), true);
    }

    /**
     * Returns false so switch cases can yield refuse(...) directly after showing the message.
     */
    private static boolean refuse(class_3222 owner, String message) {
        message(owner, message);
        return false;
    }

    public static void clear(java.util.UUID player) {
        STATES.remove(player);
    }

    public static void clearAll() {
        STATES.clear();
    }

    public static String debug(class_3222 owner) {
        State state = STATES.get(owner.method_5667());
        long now = clock(owner);
        // Remaining ticks are clamped at 0, while the parry shows elapsed ticks instead, or "non"
        // when none is armed.
        return state == null ? "Samouraï : aucune fenêtre active." :
                "Samouraï | parade=" + (state.parryStart < 0L ? "non" : now - state.parryStart)
                        + "t | contre=" + Math.max(0L, state.counterUntil - now)
                        + "t | exposition=" + Math.max(0L, state.exposedUntil - now)
                        + "t | souffle=" + Math.max(0L, state.meditationUntil - now) + "t";
    }
}
