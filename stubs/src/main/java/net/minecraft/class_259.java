// Stand-in for the game (Yarn: util.shape.VoxelShapes), written from the mod's callers.
package net.minecraft;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(java.util.List.of());
    private static final class_265 FULL_CUBE = new class_265(java.util.List.of(new class_238(0, 0, 0, 1, 1, 1)));

    public static class_265 method_1073() { return EMPTY; } // empty
    public static class_265 method_1077() { return FULL_CUBE; } // fullCube

    public static class_265 method_1078(class_238 box) { // cuboid
        boolean empty = box.field_1320 - box.field_1323 < 1.0E-7 || box.field_1325 - box.field_1322 < 1.0E-7 || box.field_1324 - box.field_1321 < 1.0E-7;
        return empty ? EMPTY : new class_265(java.util.List.of(box));
    }

    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) { // cuboid
        return method_1078(new class_238(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static class_265 method_1084(class_265 a, class_265 b) { // union
        if (a.method_1110()) return b;
        if (b.method_1110()) return a;
        // Boxes are only concatenated here, so overlaps stay as separate boxes in
        // getBoundingBoxes; the game merges the union into one simplified shape.
        java.util.List<class_238> all = new java.util.ArrayList<>(a.method_1090());
        all.addAll(b.method_1090());
        return new class_265(all);
    }

    public static class_265 method_17786(class_265 first, class_265... others) { // union
        class_265 out = first;
        for (class_265 s : others) out = method_1084(out, s);
        return out;
    }

    /** How far the box can move along the axis (up to maxDist, either sign) before touching one of the shapes. */
    public static double method_1085(class_2350.class_2351 axis, class_238 box, Iterable<class_265> shapes, double maxDist) { // calculateMaxOffset
        for (class_265 shape : shapes) {
            for (class_238 o : shape.method_1090()) {
                if (Math.abs(maxDist) < 1.0E-7) return 0.0D;
                double bMin, bMax, oMin, oMax;
                boolean overlap;
                switch (axis) {
                    case field_11048 -> { bMin = box.field_1323; bMax = box.field_1320; oMin = o.field_1323; oMax = o.field_1320;
                        overlap = o.field_1325 > box.field_1322 && o.field_1322 < box.field_1325 && o.field_1324 > box.field_1321 && o.field_1321 < box.field_1324; }
                    case field_11052 -> { bMin = box.field_1322; bMax = box.field_1325; oMin = o.field_1322; oMax = o.field_1325;
                        overlap = o.field_1320 > box.field_1323 && o.field_1323 < box.field_1320 && o.field_1324 > box.field_1321 && o.field_1321 < box.field_1324; }
                    default -> { bMin = box.field_1321; bMax = box.field_1324; oMin = o.field_1321; oMax = o.field_1324;
                        overlap = o.field_1320 > box.field_1323 && o.field_1323 < box.field_1320 && o.field_1325 > box.field_1322 && o.field_1322 < box.field_1325; }
                }
                if (!overlap) continue;
                if (maxDist > 0 && oMin >= bMax - 1.0E-7) maxDist = Math.min(maxDist, oMin - bMax);
                else if (maxDist < 0 && oMax <= bMin + 1.0E-7) maxDist = Math.max(maxDist, oMax - bMin);
            }
        }
        return maxDist;
    }
}
