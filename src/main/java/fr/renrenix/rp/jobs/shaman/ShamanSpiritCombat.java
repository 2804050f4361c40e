/*
 * Decides whom a shaman's spirits may strike, support or cleanse, and applies those effects. The
 * targeting checks build on each other: canHarm filters out invalid or protected entities,
 * validThreat adds a reason to fight, and threat, nearbyThreats, healingTarget and cleanseTarget
 * search the owner's world with them. The action methods (hit, wave, etherHit, heal, protect,
 * cleanse) run their own gates again before acting, so a target chosen earlier can be passed in
 * safely. Damage is dealt inside ShamanSpiritDamageContext, and successful hits are recorded with
 * ShamanSpiritManager. availableSynergy picks a synergy id from the active spirit types, and
 * synergy carries it out.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicCombatPolicy;
import fr.renrenix.rp.magic.MagicRules;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1588;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4836;
import net.minecraft.class_5354;

import org.joml.Vector3f;

public final class ShamanSpiritCombat {
    private ShamanSpiritCombat() {
    }

    /**
     * True for the same player, for players on the same team (method_5722), or when the target's
     * player code is positive and belongs to one of the owner's factions. A code of zero or below
     * never matches a faction.
     */
    public static boolean allies(class_3222 owner, class_3222 target) {
        if (owner == target || owner.method_5722(target)) {
            return true;
        }
        int code = RpDataManager.get(target).getPlayerCode();
        return code > 0 && FactionManager.memberships(owner.method_5682(), RpDataManager.get(owner).getPlayerCode()).stream()
                .anyMatch(faction -> faction.hasMember(code));
    }

    /**
     * Rejects null, the owner, entities that fail method_5805 or pass method_31481, other worlds,
     * any spirit, NPCs that refuse combat, the owner's teammates, and entities where method_5782
     * holds.
     */
    public static boolean canHarm(class_3222 owner, class_1309 target) {
        if (target == null || target == owner || !target.method_5805() || target.method_31481()
                || target.method_37908() != owner.method_37908() || target instanceof ShamanSpiritEntity
                || !RenrenixNpcEntity.isCombatTargetAllowed(target) || target.method_5722(owner) || target.method_5782()) {
            return false;
        }
        // Horses where method_6727 holds and class_1321 entities where method_6181 holds are never
        // harmable, even when marked.
        if (target instanceof class_1496 horse && horse.method_6727()
                || target instanceof class_1321 tame && tame.method_6181()) {
            return false;
        }
        // Players must not be allies. MagicCombatPolicy then decides, given the server's
        // method_3852 value, whether the target is staff outside RP mode, whether they are
        // creative, spectating or downed, and the magic rules. Any other entity that reaches this
        // point is harmable.
        if (target instanceof class_3222 player) {
            return !allies(owner, player) && MagicCombatPolicy.hostilePlayerAllowed(owner.method_5682().method_3852(), false,
                    StaffManager.isStaff(player) && !StaffManager.isRpMode(player),
                    player.method_7337() || player.method_7325() || DeathManager.isDowned(player),
                    MagicRules.get(owner.method_5682()));
        }
        return true;
    }

    /**
     * A harmable target is a threat for up to four reasons. It attacked the owner within
     * combatMemorySeconds or is a mob aiming at the owner. It is ambient hostile. It is marked,
     * where a neutral-family entity counts as marked only while actively aggressive. Or it
     * threatens an ally. The final verdict comes from ShamanSpiritTactics.effectiveThreat.
     */
    public static boolean validThreat(class_3222 owner, class_1309 target) {
        if (!canHarm(owner, target)) {
            return false;
        }
        boolean ownerThreat = ShamanSpiritManager.recentAttacker(owner, ShamanSpiritManager.settings(owner).combatMemorySeconds) == target
                || target instanceof class_1308 mob && mob.method_5968() == owner;
        boolean hostile = ambientHostile(target);
        boolean marked = ShamanSpiritManager.isMarked(owner, target) && (!neutralFamily(target) || activelyAggressive(target));
        // The ally check runs only when no other reason applies. A player counts if they attacked
        // an ally within 10 blocks in the last 12 seconds. A mob counts if its method_5968 is an
        // allied player.
        boolean allyThreat = !ownerThreat && !hostile && !marked && (target instanceof class_3222
                ? alliedPlayers(owner, 10.0).stream()
                .anyMatch(ally -> ShamanSpiritManager.recentAttacker(ally, 12) == target)
                : target instanceof class_1308 mob && mob.method_5968() instanceof class_3222 player && allies(owner, player));
        return ShamanSpiritTactics.effectiveThreat(true, ownerThreat, allyThreat, hostile, marked);
    }

    /**
     * Marking is broader than validThreat: any harmable player, ambient hostile or aggressive
     * neutral can be marked before it becomes a threat. Short-circuiting means validThreat runs
     * only when the cheaper checks fail.
     */
    public static boolean canMark(class_3222 owner, class_1309 target) {
        return canHarm(owner, target) && (ambientHostile(target) || target instanceof class_3222
                || neutralFamily(target) && activelyAggressive(target) || validThreat(owner, target));
    }

    private static boolean neutralFamily(class_1309 target) {
        return target instanceof class_5354 || target instanceof class_4836;
    }

    /**
     * Aggressive means the mob has a living method_5968 target of any kind, not necessarily the
     * owner.
     */
    private static boolean activelyAggressive(class_1309 target) {
        return target instanceof class_1308 mob && mob.method_5968() != null && mob.method_5968().method_5805();
    }

    private static boolean ambientHostile(class_1309 target) {
        return ShamanSpiritTactics.ambientHostile(target instanceof class_1588, neutralFamily(target));
    }

    /**
     * The line-of-sight range is the exact distance from the start point to the target's
     * method_33571 point, so the check covers only that segment.
     */
    public static boolean visible(class_3222 owner, class_243 from, class_1309 target) {
        return target != null && MagicCastContext.hasClearLineOfSight(owner,
                owner.method_51469(), from, target.method_33571(), from.method_1022(target.method_33571()));
    }

    /**
     * Skips the owner, dead players, spectators and downed players. Squared distances are compared
     * with the squared radius, so radius 10 allows 100. Results are sorted nearest first and
     * capped at 8, which also bounds every ally loop below.
     */
    public static List<class_3222> alliedPlayers(class_3222 owner, double radius) {
        return owner.method_51469().method_18766(p -> p != owner && p.method_5805() && !p.method_7325()
                        && !DeathManager.isDowned(p) && p.method_5858(owner) <= radius * radius && allies(owner, p)).stream()
                .sorted(Comparator.comparingDouble(p -> p.method_5858(owner))).limit(8L).toList();
    }

    /**
     * Returns one target or null. The candidate box is the owner's bounding box grown by the
     * radius. Its corners reach past the sphere, hence the extra squared-distance test, and
     * candidates must be visible from the owner's eye. The ally search is capped at 10 blocks.
     */
    public static class_1309 threat(class_3222 owner) {
        double radius = ShamanSpiritManager.targetRadius(owner);
        class_1309 direct = ShamanSpiritManager.recentAttacker(owner, ShamanSpiritManager.settings(owner).combatMemorySeconds);
        List<class_3222> allies = alliedPlayers(owner, Math.min(10.0, radius));
        class_1309 marked = ShamanSpiritManager.markedTarget(owner);
        // The filter narrows valid threats to class_1588 entities, the direct attacker, the marked
        // target, mobs aiming at the owner, and attackers or mob hunters of nearby allies. The
        // winner has the lowest ShamanSpiritTactics.threatPriority, with ties going to the
        // nearest.
        return owner.method_51469().method_8390(class_1309.class, owner.method_5829().method_1014(radius),
                        target -> validThreat(owner, target) && target.method_5858(owner) <= radius * radius
                                && visible(owner, owner.method_33571(), target)).stream()
                .filter(target -> target instanceof class_1588 || target == direct || target == marked
                        || target instanceof class_1308 mob && mob.method_5968() == owner
                        || allies.stream().anyMatch(ally -> ShamanSpiritManager.recentAttacker(ally, 12) == target
                        || target instanceof class_1308 allyMob && allyMob.method_5968() == ally))
                .min(Comparator.comparingInt((class_1309 target) -> ShamanSpiritTactics.threatPriority(
                                target == direct || target instanceof class_1308 mob && mob.method_5968() == owner,
                                allies.stream().anyMatch(ally -> ShamanSpiritManager.recentAttacker(ally, 12) == target
                                        || target instanceof class_1308 allyMob && allyMob.method_5968() == ally),
                                ambientHostile(target), target == marked))
                        .thenComparingDouble(target -> target.method_5858(owner))).orElse(null);
    }

    /**
     * Trouve au plus trois ennemis proches et visibles de la zone ciblée, dans un rayon plafonné à six blocs.
     */
    public static List<class_1309> nearbyThreats(class_3222 owner, class_243 center, double radius) {
        // The radius is clamped to 0..6, so 9 becomes 6 and a negative radius becomes 0, which
        // reaches only entities whose box touches the point. Targets must also be within 24 blocks
        // of the owner and visible from 0.6 above the centre. At most three are returned, nearest
        // the centre first.
        double distance = Math.min(6.0, Math.max(0.0, radius));
        return owner.method_51469().method_8390(class_1309.class,
                new class_238(center, center).method_1014(distance), target -> validThreat(owner, target)
                        && target.method_5707(center) <= distance * distance && target.method_5858(owner) <= 24.0 * 24.0
                        && visible(owner, center.method_1031(0.0, 0.6, 0.0), target))
                .stream().sorted(Comparator.comparingDouble(t -> t.method_5707(center))).limit(3L).toList();
    }

    public static class_3222 healingTarget(class_3222 owner) {
        // The owner comes first, but only while hurt enough and in combat.
        if (ShamanSpiritTactics.needsHealing(owner.method_6032(), owner.method_6063()) && ShamanSpiritManager.inCombat(owner)) {
            return owner;
        }
        // Once the owner has been hit in the last 4 seconds or is critical, allies are not
        // considered and the result is null.
        if (ShamanSpiritManager.recentAttacker(owner, 4) != null || ShamanSpiritTactics.critical(owner.method_6032(), owner.method_6063())) {
            return null;
        }
        double radius = 7.0;
        // Picks the visible, wounded, in-combat ally within 7 blocks with the lowest health
        // fraction: 4/20 = 0.2 beats 10/20 = 0.5.
        return alliedPlayers(owner, radius).stream()
                .filter(p -> ShamanSpiritTactics.needsHealing(p.method_6032(), p.method_6063()) && ShamanSpiritManager.inCombat(p)
                        && visible(owner, owner.method_33571(), p))
                .min(Comparator.comparingDouble(p -> p.method_6032() / p.method_6063())).orElse(null);
    }

    /**
     * True if any one of the same five effects that cleanse removes is present.
     */
    public static boolean hasAilment(class_1309 target) {
        return target.method_6059(class_1294.field_5899) || target.method_6059(class_1294.field_5920)
                || target.method_6059(class_1294.field_5909) || target.method_6059(class_1294.field_5911)
                || target.method_6059(class_1294.field_5916);
    }

    /**
     * The owner is cleansed first even while under attack. Allies are considered only when the
     * owner has not been hit in the last 4 seconds. Because alliedPlayers sorts by distance,
     * findFirst takes the nearest visible afflicted ally within 6 blocks.
     */
    public static class_3222 cleanseTarget(class_3222 owner) {
        if (hasAilment(owner)) {
            return owner;
        }
        if (ShamanSpiritManager.recentAttacker(owner, 4) != null) {
            return null;
        }
        return alliedPlayers(owner, 6.0).stream().filter(ShamanSpiritCombat::hasAilment)
                .filter(p -> visible(owner, owner.method_33571(), p)).findFirst().orElse(null);
    }

    public static boolean cleanse(class_3222 owner, class_3222 target) {
        if (!supportAllowed(owner, target)) {
            return false;
        }
        boolean changed = false;
        // `|=` rather than a short-circuit OR makes every removal run. The result is true if any
        // one removal reported a change.
        for (class_1291 status : List.of(class_1294.field_5899, class_1294.field_5920, class_1294.field_5909,
                class_1294.field_5911, class_1294.field_5916)) {
            changed |= target.method_6016(status);
        }
        return changed;
    }

    /**
     * Support needs a living, non-spectating, non-downed ally in the same world, within 12 blocks
     * (144 squared), and visible from the owner's eye.
     */
    public static boolean supportAllowed(class_3222 owner, class_3222 target) {
        return target != null && target.method_5805() && !target.method_7325() && !DeathManager.isDowned(target)
                && target.method_37908() == owner.method_37908() && target.method_5858(owner) <= 12.0 * 12.0
                && allies(owner, target) && visible(owner, owner.method_33571(), target);
    }

    public static boolean heal(class_3222 owner, class_3222 target, float amount) {
        // Healing works only while the owner or the target is in combat.
        if (!supportAllowed(owner, target) || (!ShamanSpiritManager.inCombat(owner) && !ShamanSpiritManager.inCombat(target))) {
            return false;
        }
        float before = target.method_6032();
        // The amount is scaled by the owner's support aptitude, then shaped by
        // ShamanSpiritTactics.healing. The method returns true only if health actually rose, so a
        // target already at full health gives false.
        target.method_6025(ShamanSpiritTactics.healing(amount * (float) JobSkillManager.aptitudeSupportMultiplier(owner)));
        return target.method_6032() > before;
    }

    /**
     * No ally or distance check is done here; callers choose the target.
     */
    public static boolean protect(class_3222 target, int ticks, int amplifier) {
        if (target == null || !target.method_5805() || target.method_7325() || DeathManager.isDowned(target)) {
            return false;
        }
        // The amplifier is clamped to 0..1 and the duration to 20..240 ticks.
        int level = Math.max(0, Math.min(1, amplifier));
        int duration = Math.max(20, Math.min(240, ticks));
        class_1293 current = target.method_6112(class_1294.field_5907);
        // The effect is skipped when the current one is stronger, or equal with at least half the
        // new duration left. With duration 120 and an existing level-0 effect, 60 ticks left means
        // skip and 59 means refresh. A weaker existing effect is always replaced.
        if (current != null && (current.method_5578() > level || current.method_5578() == level && current.method_5584() >= duration / 2)) {
            return false;
        }
        return target.method_6092(new class_1293(class_1294.field_5907, duration, level, false, true, true));
    }

    public static boolean hit(class_3222 owner, ShamanSpiritEntity spirit, class_1309 target, float amount, ShamanSpiritType type) {
        // With no spirit (wave and synergies), sight is traced from the owner's eye instead of the
        // spirit's. Targets beyond 24 blocks of the owner are refused.
        if (!ShamanSpiritManager.validOwner(owner) || ShamanSpiritManager.dormant(owner)
                || !validThreat(owner, target) || target.method_5858(owner) > 24.0 * 24.0
                || !visible(owner, spirit == null ? owner.method_33571() : spirit.method_33571(), target)) {
            return false;
        }
        // The raw amount is scaled by the owner's damage aptitude, and ShamanSpiritTactics.damage
        // is told whether the target is a player. Only players then get the equipped custom magic
        // protection reduction.
        float damage = ShamanSpiritTactics.damage(amount * (float) JobSkillManager.aptitudeDamageMultiplier(owner), target instanceof class_3222);
        if (target instanceof class_3222) {
            damage = CustomMagicProtection.reduceEquipped(target, damage);
        }
        // The direct source is the spirit when present and the owner otherwise. The owner is
        // always the second entity.
        class_1282 source = owner.method_51469().method_48963().method_48815(spirit == null ? owner : spirit, owner);
        // A copy is needed because the lambda needs an effectively final value after damage was
        // reassigned.
        float finalDamage = damage;
        // The call is wrapped so the source is marked for this thread during the damage call. On
        // failure there are no side effects: no combat record, no status and no particles.
        boolean changed = ShamanSpiritDamageContext.damage(source, () -> target.method_5643(source, finalDamage));
        if (!changed) {
            return false;
        }
        ShamanSpiritManager.recordSpiritCombat(owner);
        if (type == ShamanSpiritType.FIRE) {
            target.method_5639(2);
        }
        if (type == ShamanSpiritType.WATER || type == ShamanSpiritType.EARTH) {
            // Water and earth apply the effect for 20 ticks on players and 50 on other entities,
            // at amplifier 0.
            target.method_6092(new class_1293(class_1294.field_5909, target instanceof class_3222 ? 20 : 50, 0));
        }
        burst(owner.method_51469(), target.method_19538().method_1031(0.0, 0.8, 0.0), type, 12);
        // Training dummies and spirit-less hits do not count as a meaningful spirit effect.
        if (spirit != null && !TrainingDummyManager.isDummy(target)) {
            ShamanSpiritManager.onMeaningfulEffect(owner, spirit, "impact");
        }
        return true;
    }

    /**
     * Frappe et repousse les menaces proches du point visé, puis affiche une gerbe de particules au centre.
     */
    public static boolean wave(class_3222 owner, class_243 center, double radius, float damage,
                               ShamanSpiritType element) {
        boolean changed = false;
        // Hits each of up to three nearby threats, then checks it again: a target the hit killed
        // or made invalid is not pushed.
        for (class_1309 target : nearbyThreats(owner, center, radius)) {
            if (damage > 0.0F) {
                changed |= hit(owner, null, target, damage, element);
            }
            if (!validThreat(owner, target)) {
                continue;
            }
            // The push strength is 0.45, with a direction taken from the centre's offset to the
            // target. The method reports a change for any pushed target, even with zero damage.
            target.method_6005(0.45, center.field_1352 - target.method_23317(), center.field_1350 - target.method_23321());
            target.field_6037 = true;
            changed = true;
        }
        // Particles are shown even when no target was found.
        burst(owner.method_51469(), center.method_1031(0.0, 0.6, 0.0), element, 26);
        return changed;
    }

    public static boolean etherHit(class_3222 owner, ShamanSpiritEntity spirit, class_1309 target, float amount) {
        // A non-finite or non-positive amount is refused. Eligibility is left to
        // ShamanEtherCombat.canTarget instead of validThreat.
        if (!Float.isFinite(amount) || amount <= 0.0F || !ShamanEtherCombat.canTarget(owner, spirit, target)) {
            return false;
        }
        // Players are capped at 4 damage before the protection reduction, and other entities at
        // 500. For example, 10 against a player becomes 4, then less if protected.
        float damage = target instanceof class_3222
                ? CustomMagicProtection.reduceEquipped(target, Math.min(4.0F, amount))
                : Math.min(500.0F, amount);
        // Protection can reduce the damage to 0, which counts as no hit.
        if (damage <= 0.0F) {
            return false;
        }
        class_1282 source = owner.method_51469().method_48963().method_48815(spirit, owner);
        boolean changed = ShamanSpiritDamageContext.damage(source, () -> target.method_5643(source, damage));
        // Unlike hit, success only records combat, with no status effects or particles.
        if (changed) {
            ShamanSpiritManager.recordSpiritCombat(owner);
        }
        return changed;
    }

    /**
     * Checks in a fixed priority order. brume needs water, healing and a heal target. ancetres
     * needs earth and healing, a hit in the last 4 seconds, and no field_5907 effect on the owner.
     * The offensive synergies need at least two threats within 5 blocks.
     */
    public static String availableSynergy(class_3222 owner, Set<ShamanSpiritType> types) {
        boolean water = types.contains(ShamanSpiritType.WATER), healing = types.contains(ShamanSpiritType.HEALING),
                earth = types.contains(ShamanSpiritType.EARTH), fire = types.contains(ShamanSpiritType.FIRE), lightning = types.contains(ShamanSpiritType.LIGHTNING);
        if (water && healing && healingTarget(owner) != null) {
            return "brume";
        }
        if (earth && healing && ShamanSpiritManager.recentAttacker(owner, 4) != null
                && !owner.method_6059(class_1294.field_5907)) {
            return "ancetres";
        }
        if (nearbyThreats(owner, owner.method_19538(), 5.0).size() < 2) {
            return "";
        }
        // An empty string means no synergy. With water, lightning and fire together, propagation
        // wins over decharge, and one nearby threat blocks all three.
        if (water && lightning) {
            return "propagation";
        }
        if (fire && earth) {
            return "fragments";
        }
        return fire && lightning ? "decharge" : "";
    }

    public static void synergy(class_3222 owner, String id) {
        // Unknown ids do nothing here but still play a sound below.
        switch (id) {
            case "brume" -> {
                // Each heal goes through its own gates, so out-of-combat or hidden allies are
                // silently skipped.
                heal(owner, owner, 2.0F);
                for (class_3222 ally : alliedPlayers(owner, 5.0)) {
                    heal(owner, ally, 2.0F);
                }
                burst(owner.method_51469(), owner.method_19538().method_1031(0.0, 1.0, 0.0), ShamanSpiritType.HEALING, 24);
            }
            case "ancetres" -> {
                // A base of 120 goes through protectionDuration, and protect then clamps the
                // result to 20..240 ticks.
                protect(owner, ShamanSpiritManager.protectionDuration(owner, 120), 0);
            }
            case "propagation" -> {
                for (class_1309 target : nearbyThreats(owner, owner.method_19538(), 5.0)) {
                    hit(owner, null, target, 2.0F, ShamanSpiritType.LIGHTNING);
                }
            }
            case "fragments" -> {
                for (class_1309 target : nearbyThreats(owner, owner.method_19538(), 5.0)) {
                    hit(owner, null, target, 3.0F, ShamanSpiritType.FIRE);
                }
            }
            case "decharge" -> {
                // Uses a fire-element wave: radius 4, damage 3, plus its push.
                wave(owner, owner.method_19538(), 4.0, 3.0F, ShamanSpiritType.FIRE);
            }
            default -> {
            }
        }
        // The sound element is water for brume, lightning for propagation and decharge, fire for
        // fragments, and earth for everything else, including ancetres and unknown ids.
        ShamanSpiritType type = switch (id) {
            case "brume" -> ShamanSpiritType.WATER;
            case "propagation", "decharge" -> ShamanSpiritType.LIGHTNING;
            case "fragments" -> ShamanSpiritType.FIRE;
            default -> ShamanSpiritType.EARTH;
        };
        ShamanSpiritType soundType = type;
        ShamanSpiritManager.playSound(owner.method_51469(), owner.method_19538(), soundType, "cast", 0.5F);
    }

    public static void burst(class_3218 world, class_243 center, ShamanSpiritType type, int count) {
        // The colour is unpacked as 0xRRGGBB into 0..1 channels, so 0xFF8000 gives (1.0, 0.502,
        // 0.0), for a dust of size 1.1.
        int color = type.color();
        class_2390 dust = new class_2390(new Vector3f(((color >> 16) & 255) / 255F,
                ((color >> 8) & 255) / 255F, (color & 255) / 255F), 1.1F);
        // The count is clamped to 1..32, with a 0.3 spread on each axis and a speed of 0.025.
        world.method_14199(dust, center.field_1352, center.field_1351, center.field_1350,
                Math.max(1, Math.min(32, count)), 0.3, 0.3, 0.3, 0.025);
    }
}
