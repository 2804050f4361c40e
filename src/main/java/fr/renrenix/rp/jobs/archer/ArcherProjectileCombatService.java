/*
 * Routes projectile damage through archer rules. Projectiles without archer data go straight to
 * the target's damage call. Archer projectiles are first filtered by ammunition eligibility and
 * skill-shot target checks, then resolved into an Impact holding the shooter, headshot, charge and
 * a combined multiplier. The damage call runs inside an ArcherProjectileDamageContext scope so
 * damage code further down can read those modifiers. A health-plus-absorption comparison then
 * decides whether mastery XP, combat-manager hooks and ammunition effects fire, and the
 * projectile's pending hit position is cleared when damage returns or throws.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;
import fr.renrenix.rp.utils.RpText;

import java.util.Optional;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class ArcherProjectileCombatService {
    private ArcherProjectileCombatService() {}

    /**
     * Returns whether the target accepted the damage; a rejected ammunition or skill-shot check
     * returns false without calling the target at all.
     */
    public static boolean damage(class_1665 projectile, class_1297 target, class_1282 source, float vanillaDamage) {
        if (!(projectile instanceof ArcherProjectileData data)) {
            return target.method_5643(source, vanillaDamage);
        }
        try {
            ArcherShotState rawShot = data.renrenixRp$getArcherSkillShot();
            ArcherArrowType rawAmmunition = ArcherAmmunition.type(projectile);
            // Player-fired ammunition only hits living targets that ArcherAmmunition.eligible
            // accepts, so a non-living target rejects the hit outright.
            if (rawAmmunition != null && source.method_5529() instanceof class_3222 ammunitionOwner
                    && (!(target instanceof class_1309 ammunitionTarget)
                    || !ArcherAmmunition.eligible(ammunitionOwner, ammunitionTarget, rawAmmunition))) return false;
            // A concentration skill shot never deals damage through this path.
            if (rawShot != null && rawShot.skill.equals("concentration")) return false;
            // Any other skill shot needs a player owner and a living target accepted by
            // ArcherCombatManager.validShotTarget.
            if (rawShot != null && (!(source.method_5529() instanceof class_3222 shotOwner)
                    || !(target instanceof class_1309 shotTarget)
                    || !ArcherCombatManager.validShotTarget(shotOwner, shotTarget, rawShot))) return false;
            Impact impact = resolve(projectile, data, target, source);
            // Evaluated before the damage call, so the hostility check sees the target as it was
            // before the hit.
            boolean hostileImpact = impact.enhanced()
                    && JobCombatSupport.validHostile(impact.shooter(), impact.target());
            // Non-living targets record zero here, and the miss test below never counts them as
            // hit.
            float healthBefore = target instanceof class_1309 living ? living.method_6032() + living.method_6067() : 0.0F;
            // Aptitude only boosts charged shots, and the context clamps it to between 1 and 1.05.
            double skillAptitude = impact.charged() ? JobSkillManager.aptitudeDamageMultiplier(impact.shooter()) : 1.0D;
            // volee-celeste shots are capped by ultimateDamageCap and rain-arrow shots by
            // rainArrowDamage; every other shot is effectively uncapped. A cap needs a resolved
            // shooter, so a plain impact gets none.
            double damageLimit = rawShot != null && rawShot.skill.equals("volee-celeste") && impact.shooter() != null
                    ? RenrenixConfig.get(impact.shooter().method_5682()).archerWeapons.ultimateDamageCap
                    : rawShot != null && rawShot.skill.equals("rain-arrow") && impact.shooter() != null
                    ? RenrenixConfig.get(impact.shooter().method_5682()).archerWeapons.rainArrowDamage
                    : Float.MAX_VALUE;
            boolean applied;
            // Try-with-resources pops the frame even if the damage call throws, so no stale frame
            // stays on the thread's stack. Ammunition is only handed over for player-fired shots,
            // with the target's armor, undead and player flags feeding the ammunition damage
            // policy.
            try (ArcherProjectileDamageContext.Scope ignored = ArcherProjectileDamageContext.open(
                    source, impact.multiplier(), impact.headshot(), impact.charged(), skillAptitude, damageLimit,
                    source.method_5529() instanceof class_3222 ? rawAmmunition : null,
                    target instanceof class_1309 ammoTarget ? ammoTarget.method_6096() : 0,
                    target instanceof class_1309 ammoTarget && ammoTarget.method_5999(),
                    target instanceof class_1657)) {
                applied = target.method_5643(source, vanillaDamage);
            }
            // A hit counts only if it lowered health + absorption (training dummies always count).
            boolean damageMissed = !applied || !(vanillaDamage > 0.0F)
                    || !(target instanceof class_1309 living)
                    || !TrainingDummyManager.isDummy(living)
                    && !(living.method_6032() + living.method_6067() < healthBefore);
            // Only enhanced hits that really landed grant XP and notify both combat managers;
            // hostileImpact is passed on to the mastery side.
            if (applied && impact.enhanced() && !damageMissed) {
                grantImpactMastery(impact);
                ArcherCombatManager.successfulHit(impact.shooter(), impact.target(), rawShot,
                        rawAmmunition != null);
                ArcherMasteryCombat.successfulHit(impact.shooter(), impact.target(), projectile, hostileImpact);
            } else if (!damageMissed && rawShot != null
                    && rawShot.skill.equals("fleche-reperage") && target instanceof class_3222 marked
                    && source.method_5529() instanceof class_3222 markedOwner)
                ArcherCombatManager.successfulHit(markedOwner, marked, rawShot, rawAmmunition != null);
            // Ammunition effects and visuals run on every landed ammunition hit from a player,
            // whether or not the impact is enhanced.
            if (!damageMissed && rawAmmunition != null && target instanceof class_1309 status
                    && source.method_5529() instanceof class_3222 spendingOwner) {
                ArcherAmmunition.successfulHit(spendingOwner, status, rawAmmunition);
                ArcherElementalAmmunition.acceptedImpact(spendingOwner, status, projectile, rawAmmunition);
                ArcherTacticalAmmunition.acceptedImpact(spendingOwner, status, projectile, rawAmmunition);
                ArcherArrowVisualPackets.impact(projectile, status, rawAmmunition);
            }
            // The result reflects only the target's acceptance, so a hit that dealt no health loss
            // can still return true.
            return applied;
        } finally {
            // Clearing the pending position means a later hit never reuses this hit's position for
            // its headshot check.
            data.renrenixRp$clearPendingEntityHitPosition();
        }
    }

    /**
     * Falls back to Impact.normal unless every condition holds: the archer context was captured,
     * it is an archer shot, the target is a living non-player, the shooter is a server player, the
     * source's direct entity is this projectile and the shooter's combat job normalizes to archer.
     */
    private static Impact resolve(class_1665 projectile, ArcherProjectileData data, class_1297 target, class_1282 source) {
        if (!data.renrenixRp$isArcherContextCaptured() || !data.renrenixRp$isArcherShot()
                || target instanceof class_1657 || !(target instanceof class_1309 living)
                || !(source.method_5529() instanceof class_3222 shooter)
                || source.method_5526() != projectile
                || !"archer".equals(JobType.normalize(RpDataManager.get(shooter).getCombatJob())))
            return Impact.normal();
        RenrenixConfig.ArcherCombatSettings settings = RenrenixConfig.get(shooter.method_5682()).archerCombat;
        // Registry identifier of the target's type, used both for the reliable-headshot list and
        // for the XP identity.
        String type = class_7923.field_41177.method_10221(target.method_5864()).toString();
        boolean knownMorphology = settings.reliableHeadshotEntityTypes.contains(type);
        Optional<class_243> hit = data.renrenixRp$getPendingEntityHitPosition();
        class_238 box = living.method_5829();
        ArcherHeadshotPolicy.Rules headshotRules = new ArcherHeadshotPolicy.Rules(
                settings.headshotsEnabled, settings.headZoneStartRatio, settings.minimumReliableHeight,
                settings.maximumReliableWidthToHeightRatio, settings.headshotMultiplier,
                settings.chargedShotMultiplier, settings.maximumCombinedMultiplier);
        // Without a recorded hit position there is never a headshot. The policy receives the hit
        // height, the box bottom, the box height and the larger of the two horizontal extents.
        boolean headshot = hit.isPresent() && ArcherHeadshotPolicy.isHeadshot(
                hit.get().field_1351, box.field_1322, box.field_1325 - box.field_1322,
                Math.max(box.field_1320 - box.field_1323, box.field_1324 - box.field_1321),
                knownMorphology, headshotRules);
        boolean charged = data.renrenixRp$isChargedArcherShot();
        ArcherShotState skillShot = data.renrenixRp$getArcherSkillShot();
        // The charged bonus applies only when no skill shot is attached, so skill shots never
        // stack it.
        double chargedMultiplier = ArcherHeadshotPolicy.damageMultiplier(headshot, charged && skillShot == null, headshotRules);
        double passive = 1.0D;
        // Passives apply only while the archer job is active and the target counts as hostile.
        // Their inputs are the shooter's motion, the target's current and maximum health, and the
        // shooter's height above the target, which is negative when below.
        if (JobCombatSupport.active(shooter, "archer")
                && JobCombatSupport.validHostile(shooter, living)) {
            passive = ArcherPassivePolicy.multiplier(passiveRank(shooter, "tir-stable"),
                    passiveRank(shooter, "detection-points-faibles"),
                    passiveRank(shooter, "position-avantageuse"),
                    shooter.method_18798().method_37268(), living.method_6032(), living.method_6063(),
                    shooter.method_23318() - living.method_23318());
        }
        // The charge/headshot, skill-shot and passive multipliers are merged by combine with the
        // configured maximum passed in.
        double memories = ArcherCombatManager.shotMultiplier(shooter, living, skillShot);
        return new Impact(shooter, living, type, headshot, charged,
                ArcherPassivePolicy.combine(chargedMultiplier, memories, passive,
                        settings.maximumCombinedMultiplier),
                settings.successfulArrowHitMasteryXp, settings.headshotBonusMasteryXp,
                settings.chargedShotBonusMasteryXp);
    }

    /**
     * Returns 0 when the passive is neither ranked nor unlocked.
     */
    private static int passiveRank(class_3222 player, String selectedId) {
        // Without the mastery system, an unlocked legacy passive counts as rank 3.
        return ArcherMasteryCombat.enabled()
                ? ArcherMasteryCombat.rank(player, selectedId)
                : JobCombatSupport.passive(player, selectedId) ? 3 : 0;
    }

    private static void grantImpactMastery(Impact impact) {
        // Training dummies never grant mastery experience.
        if (TrainingDummyManager.isDummy(impact.target())) return;
        // Example: base 5, headshot bonus 3, charged bonus 2 gives 10 for a charged headshot and 5
        // for a plain hit.
        int gained = impact.baseXp()
                + (impact.headshot() ? impact.headshotBonusXp() : 0)
                + (impact.charged() ? impact.chargedBonusXp() : 0);
        if (gained <= 0) return;
        class_3222 shooter = impact.shooter();
        RpProfile profile = RpDataManager.get(shooter);
        // Groups hits by target type and 32-block cell of the target's x and z; floorDiv keeps
        // negatives aligned, so x = -1 maps to cell -1 while x = 31 maps to cell 0.
        String identity = impact.entityType() + "_"
                + Math.floorDiv(impact.target().method_31477(), 32) + "_"
                + Math.floorDiv(impact.target().method_31479(), 32);
        JobSkillManager.awardExperience(shooter, profile, gained, "tir-archer", identity);
        // The headshot message wins over the charged one when both apply.
        if (impact.headshot()) shooter.method_7353(RpText.success("Tir à la tête !"), true);
        else if (impact.charged()) shooter.method_7353(RpText.info("Flèche chargée : impact confirmé."), true);
    }

    private record Impact(class_3222 shooter, class_1309 target, String entityType, boolean headshot,
                          boolean charged, double multiplier, int baseXp, int headshotBonusXp,
                          int chargedBonusXp) {
        /**
         * No shooter or target, multiplier 1 and zero XP, so enhanced() is false and damage stays
         * vanilla.
         */
        private static Impact normal() { return new Impact(null, null, "", false, false, 1.0D, 0, 0, 0); }
        private boolean enhanced() { return shooter != null && target != null; }
    }
}
