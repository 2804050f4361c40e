/*
 * Pure geometry helpers for boundary walls, with no state of their own. Two selected block
 * positions become a box whose upper bounds are exclusive. Movement is tested by shrinking the
 * player's body to its feet point and growing the wall by the body's half width, half depth and
 * height, so point and segment tests stand in for a body-versus-box test. Exit points are built
 * the same way, one just beyond each face, and returned nearest first.
 */
package fr.renrenix.rp.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class BoundaryWallGeometry {
    // Keep the corrected feet a measurable distance outside the wall so
    // floating-point positions do not immediately intersect on the next tick.
    static final double EJECTION_MARGIN = 0.125;

    private BoundaryWallGeometry() {
    }

    /**
     * Adding one to each maximum makes the box cover both selected blocks: positions (3,64,-2) and
     * (1,70,5) give min (1,64,-2) and max (4,71,6).
     */
    public static class_238 fromSelection(class_2338 first, class_2338 second) {
        int minX = Math.min(first.method_10263(), second.method_10263());
        int minY = Math.min(first.method_10264(), second.method_10264());
        int minZ = Math.min(first.method_10260(), second.method_10260());
        int maxX = Math.max(first.method_10263(), second.method_10263()) + 1;
        int maxY = Math.max(first.method_10264(), second.method_10264()) + 1;
        int maxZ = Math.max(first.method_10260(), second.method_10260()) + 1;
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static boolean intersectsMovement(class_238 wall, class_238 currentBody, class_243 previousFeet,
            class_243 currentFeet) {
        // Negative extents from an inverted body box are clamped to zero, so the wall is never
        // shrunk.
        double halfWidth = Math.max(0.0, (currentBody.field_1320 - currentBody.field_1323) * 0.5);
        double halfDepth = Math.max(0.0, (currentBody.field_1324 - currentBody.field_1321) * 0.5);
        double height = Math.max(0.0, currentBody.field_1325 - currentBody.field_1322);
        // The wall is grown downward by the full body height because feet below the wall's bottom
        // can still leave the head inside it; a 0.6 by 1.8 body against wall x 0..4, y 64..71
        // gives x -0.3..4.3 and y 62.2..71.
        class_238 feetCollisionVolume = new class_238(
                wall.field_1323 - halfWidth,
                wall.field_1322 - height,
                wall.field_1321 - halfDepth,
                wall.field_1320 + halfWidth,
                wall.field_1325,
                wall.field_1324 + halfDepth
        );
        // The segment test between the two feet positions catches a move that crosses the wall
        // within one tick, where neither endpoint lies inside.
        return feetCollisionVolume.method_1006(previousFeet)
                || feetCollisionVolume.method_1006(currentFeet)
                || feetCollisionVolume.method_992(previousFeet, currentFeet).isPresent();
    }

    /**
     * Each candidate keeps the feet's other two coordinates and puts the body EJECTION_MARGIN past
     * one face; wall maxX 4 with half width 0.3 gives an east candidate at x 4.425.
     */
    public static List<class_243> outsideCandidates(class_238 wall, class_238 currentBody, class_243 currentFeet) {
        double halfWidth = Math.max(0.0, (currentBody.field_1320 - currentBody.field_1323) * 0.5);
        double halfDepth = Math.max(0.0, (currentBody.field_1324 - currentBody.field_1321) * 0.5);
        double height = Math.max(0.0, currentBody.field_1325 - currentBody.field_1322);

        List<class_243> candidates = new ArrayList<>(6);
        // West face
        candidates.add(new class_243(
                wall.field_1323 - halfWidth - EJECTION_MARGIN,
                currentFeet.field_1351,
                currentFeet.field_1350
        ));
        // East face
        candidates.add(new class_243(
                wall.field_1320 + halfWidth + EJECTION_MARGIN,
                currentFeet.field_1351,
                currentFeet.field_1350
        ));
        // North face
        candidates.add(new class_243(
                currentFeet.field_1352,
                currentFeet.field_1351,
                wall.field_1321 - halfDepth - EJECTION_MARGIN
        ));
        // South face
        candidates.add(new class_243(
                currentFeet.field_1352,
                currentFeet.field_1351,
                wall.field_1324 + halfDepth + EJECTION_MARGIN
        ));
        // Bottom face
        candidates.add(new class_243(
                currentFeet.field_1352,
                wall.field_1322 - height - EJECTION_MARGIN,
                currentFeet.field_1350
        ));
        // Top face
        candidates.add(new class_243(
                currentFeet.field_1352,
                wall.field_1325 + EJECTION_MARGIN,
                currentFeet.field_1350
        ));

        // Sorting by the feet's method_1025 measure puts the smallest displacement first; the
        // returned copy cannot be modified.
        candidates.sort(Comparator.comparingDouble(currentFeet::method_1025));
        return List.copyOf(candidates);
    }
}
