// Stand-in for the game (Yarn: util.shape.VoxelShape), written from the mod's callers.
package net.minecraft;

/** A block shape as a list of boxes (in block-local coordinates). */
public class class_265 {
    private final java.util.List<class_238> boxes;

    class_265(java.util.List<class_238> boxes) { this.boxes = java.util.List.copyOf(boxes); }

    public java.util.List<class_238> method_1090() { return boxes; } // getBoundingBoxes
    public boolean method_1110() { return boxes.isEmpty(); } // isEmpty

    public class_238 method_1107() { // getBoundingBox
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (class_238 b : boxes) {
            minX = Math.min(minX, b.field_1323); minY = Math.min(minY, b.field_1322); minZ = Math.min(minZ, b.field_1321);
            maxX = Math.max(maxX, b.field_1320); maxY = Math.max(maxY, b.field_1325); maxZ = Math.max(maxZ, b.field_1324);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public double method_1091(class_2350.class_2351 axis) { // getMin
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        class_238 b = method_1107();
        return axis == class_2350.class_2351.field_11048 ? b.field_1323 : axis == class_2350.class_2351.field_11052 ? b.field_1322 : b.field_1321;
    }

    public double method_1105(class_2350.class_2351 axis) { // getMax
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        class_238 b = method_1107();
        return axis == class_2350.class_2351.field_11048 ? b.field_1320 : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324;
    }

    public class_265 method_1096(double x, double y, double z) { // offset
        java.util.List<class_238> moved = new java.util.ArrayList<>();
        for (class_238 b : boxes) moved.add(b.method_989(x, y, z));
        return new class_265(moved);
    }

    /** The nearest hit of the segment on this shape placed at pos, or null. */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) { // raycast
        // The game returns null at once for an empty shape or a segment whose squared length is
        // under 1.0E-7, and if the point 0.001 of the way along lies inside the shape it returns
        // that point, with inside set and the face against travel; this stub does neither and
        // marks inside only when start is in the hit box.
        class_243 best = null;
        class_238 bestBox = null;
        for (class_238 local : boxes) {
            class_238 b = local.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
            java.util.Optional<class_243> hit = b.method_992(start, end);
            if (hit.isPresent() && (best == null || hit.get().method_1025(start) < best.method_1025(start))) {
                best = hit.get();
                bestBox = b;
            }
        }
        if (best == null) return null;
        boolean inside = bestBox.method_1006(start);
        return new class_3965(best, faceOf(bestBox, best, end.method_1020(start)), pos, inside);
    }

    private static class_2350 faceOf(class_238 b, class_243 p, class_243 dir) {
        double eps = 1.0E-7;
        if (Math.abs(p.field_1352 - b.field_1323) < eps && dir.field_1352 > 0) return class_2350.field_11039;
        if (Math.abs(p.field_1352 - b.field_1320) < eps && dir.field_1352 < 0) return class_2350.field_11034;
        if (Math.abs(p.field_1351 - b.field_1322) < eps && dir.field_1351 > 0) return class_2350.field_11033;
        if (Math.abs(p.field_1351 - b.field_1325) < eps && dir.field_1351 < 0) return class_2350.field_11036;
        if (Math.abs(p.field_1350 - b.field_1321) < eps && dir.field_1350 > 0) return class_2350.field_11043;
        if (Math.abs(p.field_1350 - b.field_1324) < eps && dir.field_1350 < 0) return class_2350.field_11035;
        return class_2350.method_10142(-dir.field_1352, -dir.field_1351, -dir.field_1350);
    }

    @Override public java.lang.String toString() { return "VoxelShape" + boxes; }
}
