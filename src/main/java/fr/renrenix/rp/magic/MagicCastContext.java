/*
 * Per-cast record of caster, world, spell, locked target and a random cast id. The three-argument
 * constructor locks a target once, by aiming a ray and then a looser cone search.
 * targetLivingEntity checks that lock again on every call (alive, same world, in range, in sight);
 * supportTarget and visualTargetPoint build on it. The area queries cap the radius with the
 * server's maximumRadius rule.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.entity.RenrenixNpcEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

/** Resolves only server-authoritative targets; the client's HUD target is never trusted. */
public record MagicCastContext(class_3222 caster, class_3218 world, MagicSpell spell,
        class_1309 lockedTarget, UUID castId) {
    public MagicCastContext(class_3222 caster, class_3218 world, MagicSpell spell) {
        // The aim search runs only here, at construction; later checks only revalidate that
        // entity.
        this(caster, world, spell, findLookTarget(caster, world, spell.range()), UUID.randomUUID());
    }

    public MagicCastContext(class_3222 caster, class_3218 world, MagicSpell spell,
            class_1309 target) {
        this(caster, world, spell, target, UUID.randomUUID());
    }

    public class_1309 targetLivingEntity() {
        // Squared distance against range squared, so range 12 compares with 144; sight is traced
        // between the two eye positions.
        if (lockedTarget == null || !lockedTarget.method_5805()
                || lockedTarget.method_37908() != world
                || lockedTarget.method_5858(caster) > (double) spell.range() * spell.range()
                || !hasClearLineOfSight(caster, world, caster.method_33571(),
                        lockedTarget.method_33571(), caster.method_33571().method_1022(
                                lockedTarget.method_33571()))) {
            return null;
        }
        return lockedTarget;
    }

    public class_1309 supportTarget() {
        class_1309 target = targetLivingEntity();
        // A non-player target makes support spells land on the caster.
        return target instanceof class_1657 ? target : caster;
    }

    public double scaledRadius(double baseRadius) {
        // Clamped to [0, maximumRadius]: base 8 with a maximum of 6 gives 6, and a negative base
        // gives 0.
        return Math.max(0.0D, Math.min(MagicRules.get(world.method_8503()).maximumRadius,
                baseRadius));
    }

    public List<class_1309> livingInArea(class_243 center, double baseRadius) {
        double radius = scaledRadius(baseRadius);
        // The cube of side 2r is trimmed to a sphere by the distance check, keeping only entities
        // allowed as combat targets.
        class_238 box = new class_238(center, center).method_1014(radius);
        return world.method_8390(class_1309.class, box, entity -> entity.method_5805()
                && entity.method_5707(center) <= radius * radius
                && RenrenixNpcEntity.isCombatTargetAllowed(entity));
    }

    /** Resolves player-only utility areas without expanding the hostile-target rule. */
    public List<class_3222> playersInArea(class_243 center, double baseRadius) {
        double radius = scaledRadius(baseRadius);
        double radiusSquared = radius * radius;

        // Unlike livingInArea, this scans the world's player list by distance alone, without the
        // combat-target filter.
        return world.method_18766(player -> player.method_5805()
                && player.method_5707(center) <= radiusSquared);
    }

    public static class_1309 findLookTarget(class_1657 viewer, class_1937 world,
            double requestedRange) {
        // NaN, infinite, zero or negative ranges lock nothing.
        if (!Double.isFinite(requestedRange) || requestedRange <= 0.0D) {
            return null;
        }
        // Range is held between 1 and 50 blocks.
        double range = Math.min(50.0D, Math.max(1.0D, requestedRange));
        class_243 start = viewer.method_5836(1.0F);
        class_243 direction = viewer.method_5828(1.0F).method_1029();
        class_243 requestedEnd = start.method_1019(direction.method_1021(range));
        class_239 obstruction = world.method_17742(new class_3959(start, requestedEnd,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
                        viewer));
        double visibleRange = range;
        // A block hit shortens the ray to 0.05 before the block, so entities behind it cannot be
        // picked.
        if (obstruction.method_17783() == class_239.class_240.field_1332) {
            visibleRange = Math.max(0.0D, Math.min(range, start.method_1022(
                    obstruction.method_17784()) - 0.05D));
        }

        // Under 0.4 blocks of clear sight, nothing is locked.
        if (visibleRange <= 0.4D) return null;

        class_243 end = start.method_1019(direction.method_1021(visibleRange));
        class_238 box = viewer.method_5829().method_18804(direction.method_1021(visibleRange))
                .method_1014(1.0D);
        // The last argument is the squared maximum hit distance.
        class_3966 hit = class_1675.method_18075(viewer, start, end, box, entity -> entity
                        instanceof class_1309 && entity.method_5805() && entity != viewer
                        && RenrenixNpcEntity.isCombatTargetAllowed(entity),
                visibleRange * visibleRange);
        if (hit != null && hit.method_17782() instanceof class_1309 target) {
            return target;
        }

        // The cone search works within the same shortened range.
        return fallbackTargetInCone(viewer, world, start, direction, visibleRange);
    }

    public class_243 visualTargetPoint(double fallbackRange) {
        class_1309 target = targetLivingEntity();
        if (target != null) {
            return target.method_19538()
                    .method_1031(0.0D, target.method_5751() * 0.45D, 0.0D);
        }

        // The fallback range is at least 4 but never beyond the spell's range, which is applied
        // last; fallback 2 with range 20 gives 4.
        double range = Math.min(Math.max(4.0D, fallbackRange), spell.range());
        class_243 start = caster.method_5836(1.0F);
        class_243 end = start.method_1019(caster.method_5828(1.0F).method_1029()
                .method_1021(range));
        class_239 blockHit = world.method_17742(new class_3959(start, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        // Any hit other than a miss ends the point at the block face.
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            return blockHit.method_17784();
        }

        return end;
    }

    /** Picks the visible living entity closest to the aim ray when the precise raycast misses. */
    private static class_1309 fallbackTargetInCone(class_1657 viewer, class_1937 world,
            class_243 start, class_243 direction, double range) {
        // The search box is grown by 2.25, wider than the raycast's 1.0, to catch near misses.
        class_238 searchBox = viewer.method_5829()
                .method_18804(direction.method_1021(range))
                .method_1014(2.25D);
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 entity : world.method_8390(class_1309.class, searchBox,
                candidate -> candidate.method_5805() && candidate != viewer
                        && RenrenixNpcEntity.isCombatTargetAllowed(candidate))) {
            class_243 targetPoint = entity.method_19538()
                    .method_1031(0.0D, entity.method_5751() * 0.5D, 0.0D);
            class_243 toTarget = targetPoint.method_1020(start);
            double distance = toTarget.method_1033();
            // Distance is measured to mid-height.
            if (distance <= 0.4D || distance > range) continue;

            double alongRay = toTarget.method_1026(direction);
            // Candidates behind the caster or past the range along the ray are dropped.
            if (alongRay <= 0.0D || alongRay > range) continue;

            double perpendicular = toTarget.method_1020(direction.method_1021(alongRay))
                    .method_1033();
            // The accepted offset grows with the entity's box size and is never under 0.95.
            double acceptedRadius = Math.max(0.95D, entity.method_5829().method_995()
                    * 0.70D + 0.45D);
            double facingScore = direction.method_1026(toTarget.method_1029());
            // Only candidates both too far off the ray and below a 0.965 facing cosine are
            // skipped.
            if (perpendicular > acceptedRadius && facingScore < 0.965D) continue;

            if (!hasClearLineOfSight(viewer, world, start, targetPoint, distance)) continue;

            // Sideways offset weighs four times more than distance: along 10 with offset 0.5
            // scores 12 and beats along 5 with offset 2, which scores 13.
            double score = alongRay + perpendicular * 4.0D;
            if (score < bestScore) {
                bestScore = score;
                best = entity;
            }
        }

        return best;
    }

    public static boolean hasClearLineOfSight(class_1657 viewer, class_1937 world,
            class_243 start, class_243 targetPoint, double targetDistance) {
        class_239 obstruction = world.method_17742(new class_3959(start, targetPoint,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, viewer));
        // Clear when the ray misses, or when the hit lies within 0.05 of the target distance,
        // which accepts hits at the target itself.
        return obstruction.method_17783() == class_239.class_240.field_1333
                || start.method_1022(obstruction.method_17784()) + 0.05D
                >= targetDistance;
    }
}
