// Stand-in for the game (Yarn: entity.projectile.ProjectileUtil), written from the mod's callers.
package net.minecraft;

import java.util.function.Predicate;

/** Finds what a moving entity would hit: the nearest entity whose box the segment crosses, else the block. */
public final class class_1675 {
    /** The entity (matching the predicate, in the box) whose grown box the segment enters first, within the squared distance. */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box, Predicate<class_1297> predicate, double maxDistance) { // raycast
        double best = maxDistance;
        class_1297 hitEntity = null;
        class_243 hitPos = null;
        for (class_1297 other : entity.method_37908().method_8333(entity, box, predicate)) {
            class_238 otherBox = other.method_5829().method_1014(other.method_5871());
            java.util.Optional<class_243> hit = otherBox.method_992(min, max);
            if (otherBox.method_1006(min)) {
                if (best >= 0.0D) { hitEntity = other; hitPos = hit.orElse(min); best = 0.0D; }
            } else if (hit.isPresent()) {
                double d = min.method_1025(hit.get());
                if (d < best || best == 0.0D) { hitEntity = other; hitPos = hit.get(); best = d; }
            }
        }
        return hitEntity == null ? null : new class_3966(hitEntity, hitPos);
    }

    /** The first entity (other than the one moving) the segment from start to end enters. */
    public static class_3966 method_18077(class_1937 world, class_1297 entity, class_243 start, class_243 end, class_238 box, Predicate<class_1297> predicate) { // getEntityCollision
        double best = Double.MAX_VALUE;
        class_1297 hitEntity = null;
        for (class_1297 other : world.method_8333(entity, box, predicate)) {
            java.util.Optional<class_243> hit = other.method_5829().method_1014(0.3D).method_992(start, end);
            if (hit.isPresent()) {
                double d = start.method_1025(hit.get());
                if (d < best) { hitEntity = other; best = d; }
            }
        }
        return hitEntity == null ? null : new class_3966(hitEntity);
    }

    /** What the entity would hit this tick moving by its velocity: a block, or an entity before it. */
    public static class_239 method_49997(class_1297 entity, Predicate<class_1297> predicate) { // getCollision
        class_243 velocity = entity.method_18798();
        class_1937 world = entity.method_37908();
        class_243 start = entity.method_19538();
        class_243 end = start.method_1019(velocity);
        class_239 hit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
        if (hit.method_17783() != class_239.class_240.field_1333) end = hit.method_17784();
        class_239 entityHit = method_18077(world, entity, start, end, entity.method_5829().method_18804(velocity).method_1014(1.0D), predicate);
        return entityHit != null ? entityHit : hit;
    }
}
