/*
 * Geometry rules for barrier spells: which spell ids are solid, building the wall box in front of
 * the caster, deciding which creatures the wall stops, and clipping a movement vector against
 * barrier boxes. blockedContact and intersection both reuse these pieces, and finite guards every
 * vector they accept. clip resolves the vertical axis first, then the horizontal axes one at a
 * time, moving the body box after each step.
 */
package fr.renrenix.rp.magic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;

/** Keeps solid and passive barriers coherent in Minecraft's movement and pathfinding systems. */
public final class MagicBarrierPolicy {
    /** Barrier spells that physically block movement; other screens remain passive. */
    private static final Set<String> SOLID = Set.of("mur_de_glace", "mur_de_pierre",
            "rempart_de_pierre", "sacre_mur_lumiere");
    public static final double HEIGHT = 3.0D;
    public static final double HALF_THICKNESS = 0.35D;

    private MagicBarrierPolicy() {
    }

    public static boolean solid(String spell) {
        return SOLID.contains(spell);
    }

    public static class_238 wall(class_243 base, class_243 look, double radius) {
        // A look mostly along x gives a wall thin in x and 2 * radius long in z, otherwise thin in
        // z; equal magnitudes take the z-thin branch. Radius 2 with look (1, 0, 0.3) spans x
        // ±0.35, z ±2 and 3 blocks up.
        return Math.abs(look.field_1352) > Math.abs(look.field_1350)
                ? new class_238(base.field_1352 - HALF_THICKNESS, base.field_1351,
                base.field_1350 - radius, base.field_1352 + HALF_THICKNESS,
                base.field_1351 + HEIGHT, base.field_1350 + radius)
                : new class_238(base.field_1352 - radius, base.field_1351,
                base.field_1350 - HALF_THICKNESS, base.field_1352 + radius,
                base.field_1351 + HEIGHT, base.field_1350 + HALF_THICKNESS);
    }

    public static boolean blocksCreature(boolean monster, boolean threateningProtectedPlayer,
            boolean protectedCreature, boolean allied) {
        // Protection and alliance override everything, so a protected or allied monster passes.
        return !protectedCreature && !allied
                && (monster || threateningProtectedPlayer);
    }

    public static class_243 clip(class_238 body, class_243 movement, List<class_238> barriers) {
        // Nothing to clip, a zero vector, or NaN or infinite parts all return the input unchanged.
        if (barriers.isEmpty() || movement.method_1027() == 0 || !finite(movement)) return movement;

        List<class_265> shapes = new ArrayList<>(barriers.size());
        // The body stretched along the whole movement, grown by 1.0E-7, keeps only barriers the
        // motion could reach.
        class_238 swept = body.method_18804(movement).method_1014(1.0E-7D);
        for (class_238 barrier : barriers) {
            if (swept.method_994(barrier)) shapes.add(class_259.method_1078(barrier));
        }

        if (shapes.isEmpty()) return movement;
        double x = movement.field_1352;
        double y = movement.field_1351;
        double z = movement.field_1350;
        // Each resolved axis shifts the body, so later axes are tested from the already clipped
        // position.
        if (y != 0.0D) {
            y = class_259.method_1085(class_2350.class_2351.field_11052, body, shapes, y);
            body = body.method_989(0.0D, y, 0.0D);
        }

        // The larger horizontal component is resolved before the smaller one.
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0D) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, body, shapes, z);
            body = body.method_989(0.0D, 0.0D, z);
        }
        if (x != 0.0D) {
            x = class_259.method_1085(class_2350.class_2351.field_11048, body, shapes, x);
            body = body.method_989(x, 0.0D, 0.0D);
        }
        // The last axis needs no body shift because the body is not used again.
        if (!zFirst && z != 0.0D) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, body, shapes, z);
        }
        return new class_243(x, y, z);
    }

    /** Detects controller contact without letting that contact freeze the swept simulation. */
    public static boolean blockedContact(class_238 body, class_243 requested,
            class_243 resolved, class_238 wall) {
        // A movement that was not reduced (squared gap at most 1.0E-12) is not reported as
        // contact.
        if (!finite(requested) || !finite(resolved)
                || requested.method_1025(resolved) <= 1.0E-12D) {
            return false;
        }

        // The body at the resolved position, grown by 1.0E-6, must touch this wall, and clipping
        // against this wall alone must also change the request.
        if (!body.method_997(resolved).method_1014(1.0E-6D).method_994(wall)) return false;
        return clip(body, requested, List.of(wall)).method_1025(requested) > 1.0E-12D;
    }

    public static Optional<class_243> intersection(class_238 wall, class_243 start, class_243 end) {
        if (!finite(start) || !finite(end)) return Optional.empty();
        // A segment starting inside the wall reports its start point as the hit.
        if (wall.method_1006(start)) return Optional.of(start);
        return wall.method_992(start, end);
    }

    public static boolean finite(class_243 value) {
        // Null counts as non-finite.
        return value != null
                && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351)
                && Double.isFinite(value.field_1350);
    }
}
