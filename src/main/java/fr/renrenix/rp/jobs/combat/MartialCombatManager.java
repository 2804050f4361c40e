/*
 * Runs the active combat skills of the chevalier and cuirasse jobs and sends samurai skill ids to
 * SamuraiCombatManager. It also hooks into shield blocks, per-tick updates, damage and resource
 * regeneration. execute starts skills and stores tick deadlines in a per-player State kept in the
 * static STATES map. tick keeps that state valid, expires timers and taunts, and syncs knockback
 * and speed attribute modifiers with the current posture. modifyDamage reads the same states to
 * cut incoming damage, either through the victim's own posture or through a nearby allied
 * cuirasse's shield, and pays for the cut from the guard's resource. clear must run when a
 * player's state should end, so that taunted mobs are released and the added attribute modifiers
 * are removed.
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillEquipmentPolicy;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.tree.MasteryTrees;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_8103;

/** Knight and cuirassier combat skills: strikes, parries, taunts and protective postures. */
public final class MartialCombatManager {
    /**
     * Skill ids run directly by this class; any id outside this set can still be accepted through
     * the samurai check in handles.
     */
    private static final Set<String> SKILLS = Set.of("coup-de-garde", "charge-du-chevalier",
            "frappe-disciplinee", "brise-garde", "cri-de-ralliement", "banniere-renrenix",
            "esquive-chevalier", "provocation", "defi", "protection-rapprochee",
            "ancrage-au-sol", "posture-forteresse", "dernier-rempart", "esquive-cuirasse",
            "interception-lourde");
    /**
     * Both modifier ids are name-based UUIDs built from a fixed key, so they are the same on every
     * run, and synchronizeModifiers can find and remove its own modifiers by id.
     */
    private static final UUID KNOCKBACK = id("cuirasse_stability_knockback");
    private static final UUID MOBILITY = id("cuirasse_stability_mobility");
    /**
     * Per-player combat state keyed by player UUID. state() creates entries and clear() removes
     * them. tick and modifyDamage read the entries, and modifyDamage scans every entry to find
     * nearby cuirasse guards.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private MartialCombatManager() {
    }

    public static boolean handles(String skillId) {
        return SKILLS.contains(skillId) || SamuraiCombatManager.handles(skillId);
    }

    /**
     * Creates the martialCombat section of the server config if it is absent and normalizes it on
     * every call. Callers therefore always get a non-null, normalized settings object, and that
     * shared object is changed in place.
     */
    public static MartialCombatSettings settings(class_3222 player) {
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (config.martialCombat == null) {
            config.martialCombat = new MartialCombatSettings();
        }
        config.martialCombat.normalize();
        return config.martialCombat;
    }

    /**
     * Returns true only when the skill actually took effect. Samurai skills are handled first,
     * before the null, enabled, job, method_5765 and equipment checks below, so those checks apply
     * only to the knight and cuirasse skills.
     */
    public static boolean execute(class_3222 player, JobSkillManager.SkillDefinition skill) {
        if (skill != null && SamuraiCombatManager.handles(skill.id())) {
            return SamuraiCombatManager.execute(player, skill);
        }
        if (player == null || skill == null || !handles(skill.id()) || !settings(player).enabled
                || !JobCombatSupport.active(player, skill.job()) || player.method_5765()
                || !JobSkillEquipmentPolicy.isSatisfied(player, skill.job(), skill.id())) {
            return false;
        }
        // state() may throw away an older state belonging to another job or dimension before
        // creating a fresh one for this job.
        State state = state(player, skill.job());
        MartialCombatSettings config = settings(player);
        long now = now(player);
        return switch (skill.id()) {
            // The numbers after the damage are range, knockback strength and slowness ticks.
            // Coup-de-garde reaches 3.5 blocks, pushes with 0.32 and slows for 25 ticks.
            case "coup-de-garde" -> strike(player, state, skill.id(),
                    modern(player) ? MartialMasteryPolicy.guardDamage(rank(player, skill.id())) : config.guardDamage,
                    3.5, 0.32, 25);
            case "charge-du-chevalier" -> lunge(player, state, config);
            case "frappe-disciplinee" -> riposte(player, state, config);
            // Brise-garde reaches slightly farther (3.75), pushes about twice as hard (0.65) and
            // slows for 45 ticks. strike also calls method_6075 on its target.
            case "brise-garde" -> strike(player, state, skill.id(),
                    modern(player) ? MartialMasteryPolicy.guardBreakDamage(rank(player, skill.id()))
                            : config.guardBreakDamage,
                    3.75, 0.65, 45);
            case "cri-de-ralliement" -> rally(player);
            // Opens the master window that extends the parry window in the non-modern path and
            // enables combo bonuses. The combo counter restarts from zero.
            case "banniere-renrenix" -> {
                state.masterUntil = now + config.masterDurationTicks;
                state.combo = 0;
                metallicCue(player, 18, 0.72f);
                message(player, "Maître d’Armes : parade élargie et enchaînements disciplinés.");
                yield true;
            }
            case "esquive-chevalier" -> JobCombatSupport.move(player, sideways(player),
                    modern(player) ? MartialMasteryPolicy.knightDodge(rank(player, skill.id())) : 2.5, skill.id());
            case "provocation" -> provoke(player, state, config);
            case "defi" -> charge(player, state, config);
            // Each posture skill first requires being on the ground with a shield. The posture is
            // only a deadline, and tick and modifyDamage read it later.
            case "protection-rapprochee" -> {
                if (!preparePosture(player)) {
                    yield false;
                }
                // Recording which skill opened the wall lets tick and reduction check that this
                // same skill is still available. interception-lourde sets another id here.
                state.wallSkill = skill.id();
                state.wallUntil = now + (modern(player)
                        ? MartialMasteryPolicy.wallTicks(rank(player, skill.id())) : config.wallDurationTicks);
                metallicCue(player, 12, 0.72f);
                message(player, "Mur d’Acier : levez le bouclier pour couvrir vos alliés derrière vous.");
                yield true;
            }
            case "ancrage-au-sol" -> {
                if (!preparePosture(player)) {
                    yield false;
                }
                state.anchorUntil = now + (modern(player)
                        ? MartialMasteryPolicy.anchorTicks(rank(player, skill.id())) : config.anchorDurationTicks);
                metallicCue(player, 10, 0.62f);
                yield true;
            }
            case "posture-forteresse" -> {
                if (!preparePosture(player)) {
                    yield false;
                }
                state.fortressUntil = now + config.fortressDurationTicks;
                metallicCue(player, 14, 0.65f);
                yield true;
            }
            case "dernier-rempart" -> {
                if (!preparePosture(player)) {
                    yield false;
                }
                state.bastionUntil = now + config.bastionDurationTicks;
                metallicCue(player, 24, 0.5f);
                message(player, "Bastion : tenez la ligne, bouclier levé. La Stabilité absorbe les impacts frontaux.");
                yield true;
            }
            // Backstep: moves the player against the look direction, 1.75 blocks in the non-modern
            // path. If the move succeeds, every posture deadline is cleared and the modifiers are
            // removed at once instead of waiting for the next resync in tick.
            case "esquive-cuirasse" -> {
                if (!JobCombatSupport.move(player, player.method_5828(1.0f).method_1021(-1.0),
                        modern(player) ? MartialMasteryPolicy.cuirasseDodge(rank(player, skill.id())) : 1.75, skill.id())) {
                    yield false;
                }
                state.wallUntil = state.fortressUntil = state.bastionUntil = state.anchorUntil = 0;
                synchronizeModifiers(player, false, 0.0, 0.0);
                yield true;
            }
            case "interception-lourde" -> intercept(player, state);
            default -> false;
        };
    }

    /**
     * Returns whether the shield block should count. When the policy requires timed blocking
     * (modern chevalier, with shield rank, creature and player-attacker inputs), the block holds
     * only if it is a perfect parry. Otherwise the block always holds and the perfect-parry check
     * runs only for its bonus effects. Null player or source leaves the block untouched.
     */
    public static boolean acceptShieldBlock(class_3222 player, class_1282 source) {
        if (player == null || source == null) {
            return true;
        }
        boolean creature = source.method_5529() instanceof class_1309 attacker
                && JobCombatSupport.validHostile(player, attacker);
        if (MartialCombatPolicy.requiresTimedShield(JobSkillManager.currentJob(RpDataManager.get(player)),
                modern(player) && settings(player).enabled && JobCombatSupport.active(player, "chevalier"),
                rank(player, "maitrise-bouclier"), creature, source.method_5529() instanceof class_3222)) {
            return tryPerfectParry(player, source);
        }
        onShieldBlock(player, source);
        return true;
    }

    /** Evaluates perfect parry and Riposte from the shield block event. */
    public static void onShieldBlock(class_3222 player, class_1282 source) {
        tryPerfectParry(player, source);
    }

    /**
     * Returns true on a successful perfect parry. The guard was raised at start = now - useTicks.
     * The policy judges useTicks against lastTick and compares start with the last successful
     * start. For example, in the non-modern path with perfectParryLastTick 4 and the
     * shield-mastery passive, lastTick becomes 6.
     */
    private static boolean tryPerfectParry(class_3222 player, class_1282 source) {
        if (player == null || source == null || !settings(player).enabled
                || !JobCombatSupport.active(player, "chevalier")
                || !JobSkillEquipmentPolicy.isSatisfied(player, "chevalier", "coup-de-garde")) {
            return false;
        }
        State state = state(player, "chevalier");
        long now = now(player);
        int useTicks = player.method_6048();
        int parryRank = rank(player, "maitrise-bouclier");
        // With mastery trees, no shield-mastery rank means perfect parries are impossible.
        if (modern(player) && parryRank == 0) {
            return false;
        }
        int lastTick = modern(player) ? MartialMasteryPolicy.knightParryLastTick(parryRank)
                : (state.masterUntil > now ? settings(player).masterParryLastTick : settings(player).perfectParryLastTick);
        if (!modern(player) && JobCombatSupport.passive(player, "maitrise-bouclier")) {
            lastTick += 2;
        }
        long start = now - useTicks;
        if (!MartialCombatPolicy.perfectParry(true, useTicks, lastTick, start, state.lastParryStart)) {
            return false;
        }
        // The modern path charges 12 resource per parry, or 6 with doctrine-garde. Both the policy
        // check and the actual spend must succeed, otherwise the parry fails and no state changes.
        if (modern(player)) {
            boolean hostile = source.method_5529() instanceof class_1309 attacker
                    && JobCombatSupport.validHostile(player, attacker);
            int cost = rank(player, "doctrine-garde") > 0 ? 6 : 12;
            if (!MartialMasteryPolicy.parryResource(true, JobCombatSupport.progress(player).getResource(), cost, hostile)
                    || !JobCombatSupport.progress(player).consumeResource(cost)) {
                return false;
            }
        }
        // Clearing the riposte data before the attacker check means a parry against a non-hostile
        // or non-living source still resets any earlier riposte window.
        state.lastParryStart = start;
        state.riposteUntil = 0;
        state.counterTarget = null;
        if (source.method_5529() instanceof class_1309 attacker && JobCombatSupport.validHostile(player, attacker)) {
            state.counterTarget = attacker.method_5667();
            // The riposte window opens only against a valid hostile living attacker.
            // doctrine-duelliste adds 10 ticks, so a configured 30 ticks would become 40.
            state.riposteUntil = now + settings(player).riposteWindowTicks
                    + (rank(player, "doctrine-duelliste") > 0 ? 10 : 0);
            // Stagger needs the attacker within 4 blocks (16 is the squared distance) and passing
            // the method_6057 check.
            if (attacker.method_5858(player) <= 16.0 && player.method_6057(attacker)) {
                stagger(player, attacker, 0.18, modern(player) ? MartialMasteryPolicy.knightStagger(parryRank) : 16);
            }
            // Training dummies never refund resource, so parrying them cannot be used to farm
            // resource.
            if (modern(player) && !TrainingDummyManager.isDummy(attacker)) {
                recover(player, MartialMasteryPolicy.knightRecovery(rank(player, "souffle-du-duelliste")));
            }
        }
        perfectParryCue(player, state.masterUntil > now);
        secondWind(player);
        return true;
    }

    /**
     * Runs once per player per server tick. Samurai ticking always runs. A martial state is
     * created here only for an active cuirasse holding a shield, or a chevalier with valid
     * equipment, so other players skip the rest.
     */
    public static void tick(class_3222 player) {
        SamuraiCombatManager.tick(player);
        State state = STATES.get(player.method_5667());
        if (state == null && settings(player).enabled) {
            if (JobCombatSupport.active(player, "cuirasse") && shield(player)) {
                state = state(player, "cuirasse");
            } else if (JobCombatSupport.active(player, "chevalier")
                    && JobSkillEquipmentPolicy.isSatisfied(player, "chevalier", "coup-de-garde")) {
                state = state(player, "chevalier");
            }
        }
        if (state == null) {
            return;
        }
        // An invalid state (job, settings, method_5765, dimension or equipment no longer valid) is
        // removed through clear, which also releases taunts and removes the modifiers.
        if (!validState(state)) {
            clear(player.method_5667());
            return;
        }
        long now = now(player);
        if (state.riposteUntil <= now) {
            state.counterTarget = null;
        }
        // A window whose skill is no longer ranked and equipped is cut to zero at once, so
        // unequipping a skill also ends its effect.
        if (!available(player, "banniere-renrenix")) {
            state.masterUntil = 0;
        }
        if (!available(player, "ancrage-au-sol")) {
            state.anchorUntil = 0;
        }
        if (!available(player, state.wallSkill)) {
            state.wallUntil = 0;
        }
        if (!available(player, "posture-forteresse")) {
            state.fortressUntil = 0;
        }
        if (!available(player, "dernier-rempart")) {
            state.bastionUntil = 0;
        }
        // The combo resets when its window lapses, and in the non-modern path also when the master
        // window is over.
        if (state.comboUntil <= now || (!modern(player) && state.masterUntil <= now)) {
            state.combo = 0;
        }
        if (!available(player, "provocation")) {
            releaseTaunts(state);
        } else {
            tickTaunts(state, now);
        }
        // The cuirasse counts as planted when grounded, passing method_6039, and moved less than
        // 0.05 blocks since the last tick (0.0025 is the squared distance). groundedTicks is
        // capped at 80. Thresholds of 20 and 40 are read elsewhere.
        boolean planted = "cuirasse".equals(state.job) && player.method_24828() && player.method_6039()
                && player.method_19538().method_1025(state.lastPosition) < 0.0025;
        state.lastPosition = player.method_19538();
        state.groundedTicks = planted ? Math.min(80, state.groundedTicks + 1) : 0;
        // Defensive also needs the player grounded, holding a shield and having resource above
        // zero, so an emptied reserve drops the posture bonuses even while the deadline is still
        // running.
        boolean defensive = defensive(state, now) && player.method_24828() && shield(player)
                && JobCombatSupport.progress(player).getResource() > 0;
        MartialCombatSettings config = settings(player);
        // Resistance scales with the reserve, capped at a full reserve of 120. For example, 60
        // resource gives a ratio of 0.5 and a factor of 0.55 + 0.225 = 0.775, so a configured 0.8
        // becomes 0.62. Bastion, or doctrine-bastion after 40 planted ticks, gives the full
        // configured value.
        double stabilityRatio = Math.min(1.0, JobCombatSupport.progress(player).getResource() / 120.0);
        double resistance = defensive ? config.knockbackResistance * (0.55 + 0.45 * stabilityRatio) : 0.0;
        if (state.bastionUntil > now && defensive) {
            resistance = config.knockbackResistance;
        }
        double penalty = rank(player, "doctrine-garde-mobile") > 0 ? 0.3 : config.movementPenalty;
        if (rank(player, "doctrine-bastion") > 0 && state.groundedTicks >= 40 && defensive) {
            resistance = config.knockbackResistance;
        }
        // Modifiers are resynced every 10 ticks, or at once when the defensive flag flips, so
        // reserve-driven changes are applied without rewriting attributes every tick.
        if (now % 10 == 0 || defensive != state.lastDefensive) {
            synchronizeModifiers(player, defensive, resistance, penalty);
        }
        state.lastDefensive = defensive;
        if (now % 12 == 0 && defensive && player.method_6039()) {
            guardOutline(player, state.bastionUntil > now);
        }
    }

    /**
     * Returns the resource regained per regeneration step. It is 2 by default. A cuirasse planted
     * for 20 or more ticks who passes method_6039 gets 6 plus the pieds-fermes bonus in the modern
     * path, or 8 with that passive in the non-modern path.
     */
    public static int resourceRegeneration(class_3222 player) {
        if (!JobCombatSupport.active(player, "cuirasse") || !settings(player).enabled) {
            return 2;
        }
        State state = STATES.get(player.method_5667());
        if (state != null && state.groundedTicks >= 20 && player.method_6039()) {
            return modern(player)
                    ? 6 + MartialMasteryPolicy.plantedRecovery(rank(player, "pieds-fermes"))
                    : JobCombatSupport.passive(player, "pieds-fermes") ? 8 : 6;
        }
        return 2;
    }

    /**
     * Returns the damage left after martial reductions. Non-finite or non-positive amounts, a
     * missing victim or source, sources the victim's method_5679 check rejects, sources tagged
     * class_8103.field_42242, and disabled settings are returned unchanged.
     */
    public static float modifyDamage(class_3222 victim, class_1282 source, float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0f || source == null || victim == null
                || victim.method_5679(source) || source.method_48789(class_8103.field_42242)
                || !settings(victim).enabled) {
            return amount;
        }
        // The samurai change applies first. All later multipliers and absorption work on its
        // result.
        amount = SamuraiCombatManager.modifyDamage(victim, source, amount);
        // Without an origin point the attack has no direction, so no frontal or rear check is
        // possible and no reduction applies.
        class_243 attackOrigin = origin(source, victim);
        if (attackOrigin == null) {
            return amount;
        }
        State self = STATES.get(victim.method_5667());
        State guard = null;
        double best = 0.0;
        MartialCombatSettings config = settings(victim);
        if (self != null && validState(self)) {
            // A chevalier with garde-renforcee who is blocking from the front takes 8% less
            // damage. The returning guard after a strike cuts further by the policy's fraction.
            if ("chevalier".equals(self.job) && victim.method_6039()
                    && JobCombatSupport.passive(victim, "garde-renforcee")
                    && front(victim, attackOrigin, config)) {
                amount *= 0.92f;
            }
            if ("chevalier".equals(self.job) && self.returnGuardUntil > now(victim)
                    && front(victim, attackOrigin, config)) {
                amount *= (float) (1.0 - MartialMasteryPolicy.knightReturnGuard(rank(victim, "garde-de-retour")));
            }
            // The victim's own cuirasse posture counts only against frontal hits while grounded
            // and blocking. It sets the starting best, which allied guards must strictly beat.
            double ownReduction = reduction(self, now(victim), false);
            if (ownReduction > 0.0 && victim.method_24828() && victim.method_6039()
                    && front(victim, attackOrigin, config)) {
                guard = self;
                best = ownReduction;
            }
        }
        // Candidate guards are cuirasse states in the same world within their own guard radius,
        // compared as squared distances. The nearest come first and at most 32 are checked.
        List<class_3222> candidates = STATES.values().stream()
                .filter(value -> "cuirasse".equals(value.job))
                .map(value -> value.owner)
                .filter(player -> player != victim && player.method_37908() == victim.method_37908()
                        && player.method_5858(victim) <= guardRadius(player) * guardRadius(player))
                .sorted(Comparator.comparingDouble(player -> player.method_5858(victim)))
                .limit(32)
                .toList();
        for (class_3222 candidate : candidates) {
            State candidateState = STATES.get(candidate.method_5667());
            if (candidateState == null || !validState(candidateState) || !candidate.method_6039()
                    || !candidate.method_24828() || !JobCombatSupport.allies(candidate, victim)
                    || !candidate.method_6057(victim) || Math.abs(candidate.method_23318() - victim.method_23318()) > 2.5) {
                continue;
            }
            // An ally's reduction is capped by what its reserve can pay, resource / (cost ×
            // damage). For example, 5 resource at cost 2 against 10 damage caps it at 0.25.
            double candidateReduction = Math.min(reduction(candidateState, now(victim), true),
                    JobCombatSupport.progress(candidate).getResource() / (stabilityCost(candidateState) * amount));
            if (candidateReduction <= best) {
                continue;
            }
            class_243 facing = candidate.method_5828(1.0f);
            class_243 rear = victim.method_19538().method_1020(candidate.method_19538());
            class_243 incoming = attackOrigin.method_1020(candidate.method_19538());
            // The guard must face the attack with the victim behind it, using only the horizontal
            // x and z parts of facing, rear and incoming vectors.
            if (MartialCombatPolicy.protectsRear(facing.field_1352, facing.field_1350, rear.field_1352, rear.field_1350,
                    incoming.field_1352, incoming.field_1350,
                    guardRadius(candidate), config.frontalMinimumDot, config.rearMinimumDot)) {
                guard = candidateState;
                best = candidateReduction;
            }
        }
        if (guard == null) {
            return amount;
        }
        RpProfile.JobSkillProgress reserve = JobCombatSupport.progress(guard.owner);
        // The policy splits the damage into what is absorbed and what remains. If the absorption
        // is free or the spend fails, the amount already adjusted above is returned with no
        // absorption.
        MartialCombatPolicy.Absorption absorbed = MartialCombatPolicy.absorb(amount, best,
                config.maximumReduction, reserve.getResource(), stabilityCost(guard));
        if (absorbed.stabilityCost() == 0 || !reserve.consumeResource(absorbed.stabilityCost())) {
            return amount;
        }
        // The Long.MIN_VALUE check is needed because now minus Long.MIN_VALUE overflows to a
        // negative number. Without it the first cue would never play. Later cues are at least 5
        // ticks apart.
        if (now(victim) - guard.lastImpactCue >= 5 || guard.lastImpactCue == Long.MIN_VALUE) {
            guard.lastImpactCue = now(victim);
            metallicCue(guard.owner, 6, 0.6f);
        }
        // Protection experience (2 points) is granted at most once every 100 ticks per guard,
        // however many hits it absorbs.
        if (guard.lastProtectionExperience == Long.MIN_VALUE
                || now(victim) - guard.lastProtectionExperience >= 100) {
            guard.lastProtectionExperience = now(victim);
            JobSkillManager.awardExperience(guard.owner, RpDataManager.get(guard.owner), 2,
                    "protection", source.method_5525());
        }
        return absorbed.remainingDamage();
    }

    /**
     * Ends every martial and samurai effect for the player. A missing state is a no-op, apart from
     * the samurai clear.
     */
    public static void clear(UUID playerId) {
        SamuraiCombatManager.clear(playerId);
        State state = STATES.remove(playerId);
        if (state == null) {
            return;
        }
        releaseTaunts(state);
        synchronizeModifiers(state.owner, false, 0.0, 0.0);
    }

    public static void clearAll() {
        // The keys are copied because clear removes entries from STATES while the loop runs.
        for (UUID id : Set.copyOf(STATES.keySet())) {
            clear(id);
        }
        SamuraiCombatManager.clearAll();
    }

    /**
     * Builds a one-line status string. Each "left" value is the ticks remaining, never below zero.
     */
    public static String debug(class_3222 player) {
        if (JobCombatSupport.active(player, "samurai")) {
            return SamuraiCombatManager.debug(player);
        }
        State state = STATES.get(player.method_5667());
        if (state == null) {
            return "Martial : aucun état actif ; réserve=" + JobCombatSupport.progress(player).getResource();
        }
        long now = now(player);
        return String.format(Locale.ROOT,
                "Martial %s | réserve=%d | riposte=%dt | maître=%dt | ancrage=%dt | mur=%dt | bastion=%dt | combo=%d | provocation=%d",
                state.job, JobCombatSupport.progress(player).getResource(), left(state.riposteUntil, now),
                left(state.masterUntil, now), left(state.anchorUntil, now), left(state.wallUntil, now),
                left(state.bastionUntil, now), state.combo, state.taunts.size());
    }

    /**
     * Hits the aimed target within range. It refuses with a message when there is no target, and
     * returns false without effects if the hit does not land.
     */
    private static boolean strike(class_3222 player, State state, String skill, float base,
            double range, double push, int slowTicks) {
        class_1309 target = JobCombatSupport.target(player, range);
        if (target == null) {
            return refuse(player, "Visez un adversaire visible à portée de votre arme.");
        }
        if (!JobCombatSupport.hit(player, target, damage(player, state, skill, base), true)) {
            return false;
        }
        if ("brise-garde".equals(skill)) {
            target.method_6075();
        }
        stagger(player, target, push, slowTicks);
        completeStrike(player, state, skill, target);
        return true;
    }

    /**
     * Dashes toward a target within 5.25 blocks and stops about 1.6 blocks short. For example, a
     * target 4 blocks away with a configured 3-block lunge moves min(3, 2.4) = 2.4 blocks.
     */
    private static boolean lunge(class_3222 player, State state, MartialCombatSettings config) {
        class_1309 target = JobCombatSupport.target(player, 5.25);
        if (target == null) {
            return refuse(player, "Visez un adversaire pour effectuer une fente.");
        }
        double distance = Math.min(modern(player)
                        ? MartialMasteryPolicy.lungeDistance(rank(player, "charge-du-chevalier"))
                        : config.fenteDistance,
                Math.max(0.0, player.method_5739(target) - 1.6));
        // Moves under 0.25 blocks are skipped rather than attempted. A failed move over that size
        // cancels the skill.
        boolean moved = distance >= 0.25 && JobCombatSupport.move(player,
                target.method_19538().method_1020(player.method_19538()), distance, "charge-du-chevalier");
        if (distance >= 0.25 && !moved) {
            return false;
        }
        // After moving, the hit needs the target within 3.5 blocks (12.25 squared) and passing
        // method_6057. If it is out of reach or the hit misses, the result is whether the player
        // moved, so a dash alone still counts.
        if (target.method_5858(player) > 12.25 || !player.method_6057(target)) {
            return moved;
        }
        float base = modern(player)
                ? MartialMasteryPolicy.lungeDamage(rank(player, "charge-du-chevalier")) : config.lungeDamage;
        if (!JobCombatSupport.hit(player, target, damage(player, state, "charge-du-chevalier", base), true)) {
            return moved;
        }
        completeStrike(player, state, "charge-du-chevalier", target);
        return true;
    }

    /**
     * Counterattack that works only on the attacker of a recent perfect parry, within 4 blocks,
     * while the window is open.
     */
    private static boolean riposte(class_3222 player, State state, MartialCombatSettings config) {
        class_1309 target = JobCombatSupport.target(player, 4.0);
        if (target == null || !MartialCombatPolicy.mayRiposte(now(player), state.riposteUntil, state.counterTarget,
                target.method_5667())) {
            return refuse(player, "La Riposte exige une parade parfaite récente : visez l’assaillant à moins de 4 blocs.");
        }
        float base = modern(player)
                ? MartialMasteryPolicy.riposteDamage(rank(player, "frappe-disciplinee")) : config.riposteDamage;
        if (!JobCombatSupport.hit(player, target, damage(player, state, "frappe-disciplinee", base), true)) {
            return false;
        }
        // A landed riposte closes the window, so one parry grants one riposte.
        state.riposteUntil = 0;
        state.counterTarget = null;
        stagger(player, target, 0.35, rank(player, "doctrine-duelliste") > 0 ? 36 : 24);
        completeStrike(player, state, "frappe-disciplinee", target);
        return true;
    }

    /**
     * Forward charge that needs the ground-and-shield posture first. A successful move ends
     * bastion, fortress and anchor but keeps the wall.
     */
    private static boolean charge(class_3222 player, State state, MartialCombatSettings config) {
        if (!preparePosture(player)) {
            return false;
        }
        if (!JobCombatSupport.move(player, player.method_5828(1.0f),
                modern(player) ? MartialMasteryPolicy.chargeDistance(rank(player, "defi"))
                        : config.chargeDistance, "defi")) {
            return false;
        }
        state.bastionUntil = state.fortressUntil = state.anchorUntil = 0;
        synchronizeModifiers(player, false, 0.0, 0.0);
        class_243 facing = player.method_5828(1.0f);
        // Hits up to 6 targets within 2.7 blocks. The cone test with a 0.05 dot keeps only those
        // roughly in front. Each landed hit staggers with strength 0.9 for 35 ticks.
        for (class_1309 target : JobCombatSupport.targets(player, player.method_19538(), 2.7, 6)) {
            class_243 delta = target.method_19538().method_1020(player.method_19538());
            if (!MartialCombatPolicy.inCone(facing.field_1352, facing.field_1350, delta.field_1352, delta.field_1350,
                    2.7, 0.05)) {
                continue;
            }
            if (JobCombatSupport.hit(player, target, modern(player)
                    ? MartialMasteryPolicy.chargeDamage(rank(player, "defi")) : config.chargeDamage, true)) {
                stagger(player, target, 0.9, 35);
            }
        }
        metallicCue(player, 10, 0.68f);
        return true;
    }

    /**
     * Forces nearby mobs to target the player. Invisible players (method_5767) are refused, as the
     * message says, and the call returns false when no mob was affected.
     */
    private static boolean provoke(class_3222 player, State state, MartialCombatSettings config) {
        if (player.method_5767()) {
            return refuse(player, "Rendez-vous visible pour provoquer vos adversaires.");
        }
        int changed = 0;
        int targets = modern(player) ? MartialMasteryPolicy.tauntTargets(rank(player, "provocation"))
                : config.tauntMaximumTargets;
        int duration = modern(player) ? MartialMasteryPolicy.tauntTicks(rank(player, "provocation"))
                : config.tauntDurationTicks;
        for (class_1309 target : JobCombatSupport.targets(player, player.method_19538(),
                config.tauntRadius, targets)) {
            // Mobs that pass the method_5987 check are skipped and never added to taunts.
            if (target instanceof class_1308 mob && !mob.method_5987()) {
                Taunt old = state.taunts.get(mob.method_5667());
                // Re-taunting keeps the target stored by the first taunt, so the mob is later
                // restored to its target from before the taunt, not to this player.
                UUID previous = old != null ? old.previousTarget
                        : mob.method_5968() == null ? null : mob.method_5968().method_5667();
                state.taunts.put(mob.method_5667(), new Taunt(player.method_51469(), previous,
                        now(player) + duration));
                mob.method_5980(player);
                changed++;
            }
        }
        if (changed == 0) {
            return refuse(player, "Aucun adversaire visible ne peut répondre à votre provocation.");
        }
        metallicCue(player, 8, 0.5f);
        message(player, "Provocation : " + changed + " adversaire(s) vous font face.");
        return true;
    }

    /**
     * Drops entries whose mob is gone or dead. It restores and drops entries that expired, stopped
     * being valid hostiles, are more than 16 blocks away (256 squared) or whose owner went
     * invisible. It re-applies the target every 10 ticks while the mob passes method_6057 toward
     * the owner.
     */
    private static void tickTaunts(State state, long now) {
        Iterator<Map.Entry<UUID, Taunt>> iterator = state.taunts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Taunt> entry = iterator.next();
            class_1297 found = entry.getValue().world.method_14190(entry.getKey());
            if (!(found instanceof class_1308 mob) || !mob.method_5805()) {
                iterator.remove();
                continue;
            }
            if (now >= entry.getValue().until || !JobCombatSupport.validHostile(state.owner, mob)
                    || mob.method_5858(state.owner) > 256.0 || state.owner.method_5767()) {
                restoreTarget(state, mob, entry.getValue());
                iterator.remove();
                continue;
            }
            // A mob that has switched to another target and fails method_6057 toward the owner is
            // left alone, but its entry is kept until expiry.
            if (mob.method_5968() != null && mob.method_5968() != state.owner && !mob.method_6057(state.owner)) {
                continue;
            }
            if (now % 10L == 0L && mob.method_6057(state.owner)) {
                mob.method_5980(state.owner);
            }
        }
    }

    /**
     * Restores every taunted mob that can still be found, then empties the map.
     */
    private static void releaseTaunts(State state) {
        state.taunts.forEach((id, taunt) -> {
            class_1297 found = taunt.world.method_14190(id);
            if (found instanceof class_1308 mob) {
                restoreTarget(state, mob, taunt);
            }
        });
        state.taunts.clear();
    }

    /**
     * Only mobs still targeting the owner are changed, so a mob that chose another target keeps
     * it. The previous target is handed back only if it is alive, passes the method_7325 check, is
     * not invisible, and the policy agrees. Otherwise the target is set to null.
     */
    private static void restoreTarget(State state, class_1308 mob, Taunt taunt) {
        if (mob.method_5968() != state.owner) {
            return;
        }
        class_1297 previous = taunt.previousTarget == null ? null : taunt.world.method_14190(taunt.previousTarget);
        class_1309 living = previous instanceof class_1309 candidate
                && candidate.method_5805() && !candidate.method_7325() && !candidate.method_5767()
                ? candidate : null;
        if (MartialCombatPolicy.restoreTaunt(mob.method_5968().method_5667(), state.owner.method_5667(), living != null)) {
            mob.method_5980(living);
        } else {
            mob.method_5980(null);
        }
    }

    /**
     * Gives the player and allies within 8 blocks (64 squared) that pass method_6057 a 180-tick
     * class_1294.field_5910 effect at amplifier 0. It always succeeds, even with no allies.
     */
    private static boolean rally(class_3222 player) {
        for (class_3222 ally : player.method_51469().method_18766(candidate -> candidate.method_5858(player) <= 64.0
                && player.method_6057(candidate)
                && (candidate == player || JobCombatSupport.allies(player, candidate)))) {
            ally.method_37222(new class_1293(class_1294.field_5910, 180, 0, false, false, true), player);
        }
        metallicCue(player, 14, 0.85f);
        return true;
    }

    /**
     * Heals only below 35% of max health. The 30-second cooldown is stored as a wall-clock
     * millisecond deadline in the profile's cooldowns, not in server ticks.
     */
    private static void secondWind(class_3222 player) {
        int rank = rank(player, "second-souffle");
        if (rank <= 0 || player.method_6032() >= player.method_6063() * 0.35f) {
            return;
        }
        Map<String, Long> cooldowns = JobCombatSupport.progress(player).getCooldowns();
        long now = System.currentTimeMillis();
        if (cooldowns.getOrDefault("martial:second-souffle", 0L) > now) {
            return;
        }
        cooldowns.put("martial:second-souffle", now + 30_000L);
        player.method_6025(modern(player) ? (float) MartialMasteryPolicy.ranked(rank, 2.0, 3.0, 3.0) : 3.0f);
    }

    /**
     * In the non-modern path the mastery level raises damage by 1.8% per level above 1, capped at
     * 19 levels. For example, level 11 gives 1.18 and level 20 or higher gives 1.342.
     */
    private static float damage(class_3222 player, State state, String skill, float base) {
        double multiplier = modern(player) ? 1.0
                : 1.0 + Math.min(19, Math.max(0, JobCombatSupport.progress(player).getMasteryLevel() - 1)) * 0.018;
        // Combo bonuses count only when the strike differs from the last one, with at most 3
        // stacks. The master-window bonus of 0.10 per stack adds on top of the modern combo bonus.
        if (modern(player) && state.comboUntil > now(player) && !skill.equals(state.lastStrike)) {
            multiplier += MartialMasteryPolicy.knightCombo(rank(player, "maitrise-enchainements"))
                    * Math.min(3, state.combo);
        }
        if (state.masterUntil > now(player) && state.comboUntil > now(player)
                && !skill.equals(state.lastStrike)) {
            multiplier += 0.10 * Math.min(3, state.combo);
        }
        return (float) (base * multiplier);
    }

    /**
     * The combo advances only during the master window or with maitrise-enchainements. Its window
     * lasts 60 ticks in the modern path and 100 otherwise. The returning guard lasts 30 ticks, or
     * 60 with doctrine-garde.
     */
    private static void completeStrike(class_3222 player, State state, String skill, class_1309 target) {
        if (state.masterUntil > now(player) || rank(player, "maitrise-enchainements") > 0) {
            state.combo = MartialMasteryPolicy.nextCombo(state.combo, !skill.equals(state.lastStrike),
                    state.comboUntil > now(player));
            state.comboUntil = now(player) + (modern(player) ? 60 : 100);
            state.lastStrike = skill;
        }
        if (rank(player, "garde-de-retour") > 0) {
            state.returnGuardUntil = now(player) + (rank(player, "doctrine-garde") > 0 ? 60 : 30);
        }
        player.method_23667(class_1268.field_5808, true);
        JobCombatSupport.particles(player.method_51469(), class_2398.field_11205,
                target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0), 6, 0.18);
        JobCombatSupport.sound(player.method_51469(), target.method_19538(),
                "brise-garde".equals(skill) ? class_3417.field_15239 : class_3417.field_14840,
                0.85f, "frappe-disciplinee".equals(skill) ? 1.35f : 0.95f);
    }

    /**
     * Heavy targets (100 or more max health, or width over 1.5) get 15% of the push and at most 12
     * slowness ticks. The push direction passes the negated away vector to method_6005, so the
     * target is driven away from the player.
     */
    private static void stagger(class_3222 player, class_1309 target, double strength, int slowTicks) {
        boolean heavy = target.method_6063() >= 100.0f || target.method_17681() > 1.5;
        class_243 away = target.method_19538().method_1020(player.method_19538());
        target.method_6005(heavy ? strength * 0.15 : strength, -away.field_1352, -away.field_1350);
        target.method_37222(new class_1293(class_1294.field_5909,
                heavy ? Math.min(12, slowTicks) : slowTicks, 0, false, false, true), player);
        // Only light mob targets get the extra method_5942 call.
        if (!heavy && target instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
    }

    /**
     * Returns the damage fraction a cuirasse state removes. It is zero for other jobs, without a
     * shield or with an empty reserve. The ally flag selects the wall value, otherwise the self
     * postures apply, and the result is capped at maximumReduction.
     */
    private static double reduction(State state, long now, boolean ally) {
        if (!"cuirasse".equals(state.job) || !shield(state.owner)
                || JobCombatSupport.progress(state.owner).getResource() <= 0) {
            return 0.0;
        }
        MartialCombatSettings c = settings(state.owner);
        if (modern(state.owner)) {
            double value = ally
                    ? (state.wallUntil > now && available(state.owner, state.wallSkill)
                        ? MartialMasteryPolicy.wallReduction(rank(state.owner, "protection-rapprochee")) : 0.0)
                    : (state.anchorUntil > now && available(state.owner, "ancrage-au-sol")
                        ? MartialMasteryPolicy.anchorReduction(rank(state.owner, "ancrage-au-sol")) : 0.0);
            if (!ally && value > 0.0) {
                value += MartialMasteryPolicy.reinforcedPlates(rank(state.owner, "plaques-renforcees"));
            }
            return Math.min(c.maximumReduction, value);
        }
        // In the non-modern path an active bastion overrides everything. Otherwise the ally case
        // uses the wall, and the self case uses the larger of anchor and fortress. Both passives
        // add 0.05 only to a self reduction that is already above zero, the second one below 40%
        // health.
        double reduction = state.bastionUntil > now && available(state.owner, "dernier-rempart")
                ? c.bastionReduction
                : ally
                ? (state.wallUntil > now && available(state.owner, state.wallSkill)
                    ? c.wallAllyReduction : 0.0)
                : Math.max(state.anchorUntil > now && available(state.owner, "ancrage-au-sol")
                        ? c.anchorReduction : 0.0,
                state.fortressUntil > now && available(state.owner, "posture-forteresse")
                        ? c.fortressReduction : 0.0);
        if (reduction > 0.0 && !ally && JobCombatSupport.passive(state.owner, "plaques-renforcees")) {
            reduction += 0.05;
        }
        if (reduction > 0.0 && !ally && JobCombatSupport.passive(state.owner, "inebranlable")
                && state.owner.method_6032() < state.owner.method_6063() * 0.4) {
            reduction += 0.05;
        }
        return Math.min(c.maximumReduction, reduction);
    }

    /**
     * Frontal test with unlimited range: only the angle between facing and the origin direction
     * matters, compared in the horizontal plane.
     */
    private static boolean front(class_3222 guard, class_243 origin, MartialCombatSettings c) {
        class_243 facing = guard.method_5828(1.0f);
        class_243 incoming = origin.method_1020(guard.method_19538());
        return MartialCombatPolicy.inCone(facing.field_1352, facing.field_1350, incoming.field_1352, incoming.field_1350,
                Double.MAX_VALUE, c.frontalMinimumDot);
    }

    /**
     * For a moving projectile the origin is placed 8 blocks behind the victim along the
     * projectile's flight path, so the direction follows its travel rather than its current
     * position. Otherwise the attacker's position is used, then the source's own position.
     */
    private static class_243 origin(class_1282 source, class_3222 victim) {
        if (source.method_5526() instanceof class_1676 projectile
                && projectile.method_18798().method_1027() > 0.0001) {
            return victim.method_19538().method_1020(projectile.method_18798().method_1029().method_1021(8.0));
        }
        if (source.method_5529() != null) {
            return source.method_5529().method_19538();
        }
        return source.method_5510();
    }

    private static boolean defensive(State state, long now) {
        return state.anchorUntil > now || state.wallUntil > now || state.fortressUntil > now
                || state.bastionUntil > now;
    }

    /**
     * A state stays valid only while the job is active, settings are enabled, the method_5765
     * check is false, the player is still in the recorded dimension, and the job's gear rule
     * holds.
     */
    private static boolean validState(State state) {
        return JobCombatSupport.active(state.owner, state.job) && settings(state.owner).enabled
                && !state.owner.method_5765() && state.dimension.equals(state.owner.method_37908().method_27983())
                && ("chevalier".equals(state.job)
                        ? JobSkillEquipmentPolicy.isSatisfied(state.owner, state.job, "coup-de-garde")
                        : shield(state.owner));
    }

    /**
     * Modern path: the skill needs a rank and must be equipped as an active skill or the ultimate.
     * Non-modern path: it must also be owned, and the player's mastery level must reach the
     * skill's required mastery for the current job.
     */
    private static boolean available(class_3222 player, String skillId) {
        RpProfile.JobSkillProgress progress = JobCombatSupport.progress(player);
        if (modern(player)) {
            return rank(player, skillId) > 0 && (progress.getEquippedActiveSkills().contains(skillId)
                    || progress.getEquippedUltimate().equals(skillId));
        }
        return progress.hasSkill(skillId) && (progress.getEquippedActiveSkills().contains(skillId)
                || progress.getEquippedUltimate().equals(skillId))
                && JobSkillManager.skill(JobCombatSupport.active(player, "cuirasse")
                        ? "cuirasse" : "chevalier", skillId)
                .map(s -> progress.getMasteryLevel() >= s.requiredMastery()).orElse(false);
    }

    /**
     * Treats a player as using mastery trees when their current job has a tree. Almost every
     * calculation here branches on this.
     */
    private static boolean modern(class_3222 player) {
        return MasteryTrees
                .forJob(JobSkillManager.currentJob(RpDataManager.get(player))).isPresent();
    }

    /**
     * In the non-modern path a passive counts as rank 3, so rank-based checks still work.
     */
    private static int rank(class_3222 player, String id) {
        return modern(player) ? JobSkillManager.skillRank(player, id)
                : (JobCombatSupport.passive(player, id) ? 3 : 0);
    }

    /**
     * The mastery-based radius can never exceed the configured guardRadius.
     */
    private static double guardRadius(class_3222 player) {
        return Math.min(settings(player).guardRadius,
                modern(player) ? MartialMasteryPolicy.guardRadius(rank(player, "couverture-etendue"))
                : settings(player).guardRadius);
    }

    private static double stabilityCost(State state) {
        return modern(state.owner) ? MartialMasteryPolicy.stabilityCost(
                rank(state.owner, "economie-de-garde"),
                rank(state.owner, "doctrine-bastion") > 0 && state.groundedTicks >= 40)
                : settings(state.owner).stabilityPerDamage;
    }

    private static void recover(class_3222 player, int amount) {
        if (amount <= 0) {
            return;
        }
        RpProfile.JobSkillProgress progress = JobCombatSupport.progress(player);
        progress.setResource(Math.min(JobSkillManager.resourceMaximum(player,
                        JobSkillManager.currentJob(RpDataManager.get(player)), progress),
                progress.getResource() + amount));
    }

    /**
     * Dashes toward an ally within 6 blocks (36 squared) that lies within about 26 degrees of the
     * look direction (dot above 0.9) and passes method_6057. The closest such ally is picked.
     */
    private static boolean intercept(class_3222 victim, State state) {
        if (!preparePosture(victim) || rank(victim, "protection-rapprochee") == 0) {
            return refuse(victim, "Apprenez le Mur d’acier et prenez votre bouclier.");
        }
        class_243 look = victim.method_5828(1.0f).method_1029();
        class_3222 ally = victim.method_51469().method_18766(candidate -> candidate != victim
                && JobCombatSupport.allies(victim, candidate) && candidate.method_5858(victim) <= 36.0
                && victim.method_6057(candidate)
                && look.method_1026(candidate.method_33571().method_1020(victim.method_33571()).method_1029()) > 0.9)
                .stream().min(Comparator.comparingDouble(candidate -> candidate.method_5858(victim))).orElse(null);
        if (ally == null) {
            return refuse(victim, "Visez un allié visible à moins de 6 blocs.");
        }
        // The dash is capped at 3 blocks, or 4 from rank 2, and stops 1.8 blocks short. Success
        // opens an 80-tick wall tied to this skill.
        double distance = Math.min(rank(victim, "interception-lourde") >= 2 ? 4.0 : 3.0,
                Math.max(0.0, victim.method_5739(ally) - 1.8));
        if (distance < 0.25 || !JobCombatSupport.move(victim, ally.method_19538().method_1020(victim.method_19538()),
                distance, "interception-lourde")) {
            return false;
        }
        state.wallUntil = now(victim) + 80L;
        state.wallSkill = "interception-lourde";
        metallicCue(victim, 5, 0.65f);
        message(victim, "Interception : levez le bouclier et placez votre allié derrière vous.");
        return true;
    }

    /**
     * An existing state is cleared and rebuilt when the player object, job or dimension differs.
     * This keeps owner, job and dimension fixed for the life of a state.
     */
    private static State state(class_3222 player, String job) {
        State existing = STATES.get(player.method_5667());
        if (existing != null && (existing.owner != player || !existing.job.equals(job)
                || !existing.dimension.equals(player.method_37908().method_27983()))) {
            clear(player.method_5667());
        }
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new State(player, job));
    }

    /**
     * Returns true when grounded with a usable shield. Otherwise it shows the refusal message and
     * returns false.
     */
    private static boolean preparePosture(class_3222 player) {
        return player.method_24828() && shield(player)
                || refuse(player, "Posez les pieds au sol et tenez un bouclier pour prendre cette posture.");
    }

    /**
     * A shield in either hand counts, unless the equipment rules forbid using it.
     */
    private static boolean shield(class_3222 player) {
        return (RoleEquipmentRules.isShield(player.method_6047())
                && !RoleEquipmentRules.isForbidden(player, player.method_6047(),
                RoleEquipmentRules.UseContext.USE_ITEM))
                || (RoleEquipmentRules.isShield(player.method_6079())
                && !RoleEquipmentRules.isForbidden(player, player.method_6079(),
                RoleEquipmentRules.UseContext.USE_ITEM));
    }

    /**
     * Knockback: the own modifier is removed first. Then the policy gets the base value, one plus
     * the sum of class_1322.class_1323.field_6330 modifiers and the product of field_6331
     * modifiers, and returns the amount to add as a field_6328 modifier, so the target resistance
     * is reached.
     */
    private static void synchronizeModifiers(class_3222 player, boolean active, double resistance, double penalty) {
        class_1324 knockback = player.method_5996(class_5134.field_23718);
        if (knockback != null) {
            if (knockback.method_6199(KNOCKBACK) != null) {
                knockback.method_6200(KNOCKBACK);
            }
            double baseScale = 1.0;
            for (class_1322 modifier : knockback.method_6193(class_1322.class_1323.field_6330)) {
                baseScale += modifier.method_6186();
            }
            double totalScale = 1.0;
            for (class_1322 modifier : knockback.method_6193(class_1322.class_1323.field_6331)) {
                totalScale *= 1.0 + modifier.method_6186();
            }
            double added = active ? MartialCombatPolicy.knockbackAddition(knockback.method_6194(),
                    baseScale, totalScale, resistance) : 0.0;
            if (added > 0.0) {
                knockback.method_26835(new class_1322(KNOCKBACK,
                        "renrenix_rp.cuirasse_stability", added, class_1322.class_1323.field_6328));
            }
        }
        class_1324 speed = player.method_5996(class_5134.field_23719);
        if (speed == null) {
            return;
        }
        class_1322 existing = speed.method_6199(MOBILITY);
        // The speed penalty is removed when inactive or when its value no longer equals -penalty.
        // It is added only if absent, so the same id is never added twice.
        if (existing != null && (!active || Double.compare(existing.method_6186(), -penalty) != 0)) {
            speed.method_6200(MOBILITY);
        }
        if (active && speed.method_6199(MOBILITY) == null) {
            speed.method_26835(new class_1322(MOBILITY, "renrenix_rp.cuirasse_anchor",
                    -penalty, class_1322.class_1323.field_6331));
        }
    }

    /**
     * Draws three particle points 0.5 apart across the view, 0.65 blocks in front at chest height.
     * Bastion uses 3 particles per point instead of 1.
     */
    private static void guardOutline(class_3222 player, boolean bastion) {
        class_243 look = player.method_5828(1.0f);
        class_243 right = new class_243(-look.field_1350, 0.0, look.field_1352).method_1029();
        class_243 center = player.method_19538().method_1031(0.0, 1.0, 0.0)
                .method_1019(new class_243(look.field_1352, 0.0, look.field_1350).method_1029().method_1021(0.65));
        for (int i = -1; i <= 1; i++) {
            JobCombatSupport.particles(player.method_51469(), class_2398.field_11205,
                    center.method_1019(right.method_1021(i * 0.5)), bastion ? 3 : 1, 0.07);
        }
    }

    /**
     * Places the parry effects 0.75 blocks ahead of the eyes and 0.35 lower. The master window
     * raises the second sound's pitch from 1.45 to 1.65.
     */
    private static void perfectParryCue(class_3222 player, boolean master) {
        class_243 forward = player.method_5828(1.0f).method_1029();
        class_243 contact = player.method_33571().method_1019(forward.method_1021(0.75)).method_1031(0.0, -0.35, 0.0);
        JobCombatSupport.sound(player.method_51469(), contact, class_3417.field_15150, 1.15f, 0.75f);
        JobCombatSupport.sound(player.method_51469(), contact, class_3417.field_14833,
                0.32f, master ? 1.65f : 1.45f);
        JobCombatSupport.particles(player.method_51469(), class_2398.field_17909, contact, 1, 0.0);
        JobCombatSupport.particles(player.method_51469(), class_2398.field_11205, contact, 5, 0.14);
        JobCombatSupport.particles(player.method_51469(), class_2398.field_29644, contact, 4, 0.12);
    }

    private static void metallicCue(class_3222 player, int particles, float pitch) {
        JobCombatSupport.sound(player.method_51469(), player.method_19538(), class_3417.field_15150,
                0.90f, pitch);
        JobCombatSupport.particles(player.method_51469(), class_2398.field_11205,
                player.method_19538().method_1031(0.0, 1.1, 0.0), particles, 0.25);
    }

    /**
     * Uses the horizontal right vector, switched to the left when current velocity already points
     * left (dot below -0.01). The dodge goes along that side.
     */
    private static class_243 sideways(class_3222 player) {
        class_243 look = player.method_5828(1.0f);
        class_243 right = new class_243(-look.field_1350, 0.0, look.field_1352).method_1029();
        return player.method_18798().method_1026(right) < -0.01 ? right.method_1021(-1.0) : right;
    }

    /**
     * Shows the message and returns false, so a refusal can be the return value of a skill.
     */
    private static boolean refuse(class_3222 player, String text) {
        message(player, text);
        return false;
    }

    private static void message(class_3222 player, String text) {
        player.method_7353(class_2561.method_43470(text), true);
    }

    /**
     * All deadlines in State are compared against this server tick counter.
     */
    private static long now(class_3222 player) {
        return player.method_5682().method_3780();
    }

    private static long left(long deadline, long now) {
        return Math.max(0L, deadline - now);
    }

    private static UUID id(String key) {
        return UUID.nameUUIDFromBytes(("renrenix_rp:" + key).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Mutable per-player combat state. Each *Until field is an absolute server-tick deadline,
     * active while it is greater than the current tick. owner, job and dimension are fixed for the
     * life of the instance.
     */
    private static final class State {
        final class_3222 owner;
        final String job;
        final class_5321<class_1937> dimension;
        long riposteUntil;
        long masterUntil;
        long anchorUntil;
        long wallUntil;
        long fortressUntil;
        long bastionUntil;
        long comboUntil;
        long returnGuardUntil;
        /**
         * Long.MIN_VALUE marks "never happened" for the throttled cue, experience and parry-start
         * checks.
         */
        long lastImpactCue = Long.MIN_VALUE;
        long lastProtectionExperience = Long.MIN_VALUE;
        UUID counterTarget;
        /**
         * Starts empty so the first strike always counts as a different skill from the last one.
         */
        String lastStrike = "";
        String wallSkill = "protection-rapprochee";
        int combo;
        int groundedTicks;
        boolean lastDefensive;
        class_243 lastPosition;
        long lastParryStart = Long.MIN_VALUE;
        final Map<UUID, Taunt> taunts = new HashMap<>();

        State(class_3222 owner, String job) {
            this.owner = owner;
            this.job = job;
            this.dimension = owner.method_37908().method_27983();
            this.lastPosition = owner.method_19538();
        }
    }

    /**
     * One taunt entry: the world used to look the mob up again, the mob's target before the first
     * taunt, and the expiry tick.
     */
    private record Taunt(class_3218 world, UUID previousTarget, long until) {
    }
}
