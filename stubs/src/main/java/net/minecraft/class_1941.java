// Stand-in for the game (Yarn: world.CollisionView), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_1941 extends class_1922 {
    class_2784 method_8621(); // getWorldBorder

    /** The collision boxes of the blocks the box touches. */
    default Iterable<class_265> method_20812(class_1297 entity, class_238 box) { // getBlockCollisions
        List<class_265> shapes = new ArrayList<>();
        class_3726 context = entity == null ? class_3726.method_16194() : class_3726.method_16195(entity);
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.floor(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.floor(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.floor(box.field_1324);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 state = method_8320(pos);
            if (state.method_26215()) continue;
            class_265 shape = state.method_26194(this, pos, context);
            if (shape.method_1110()) continue;
            for (class_238 part : shape.method_1090()) {
                if (part.method_989(x, y, z).method_994(box)) { shapes.add(shape.method_1096(x, y, z)); break; }
            }
        }
        return shapes;
    }

    default boolean method_8587(class_1297 entity, class_238 box) { // isSpaceEmpty
        // Entity collisions are skipped, and the border applies even without an entity, unlike the
        // game.
        return !method_20812(entity, box).iterator().hasNext() && method_8621().method_11966(box);
    }

    default boolean method_18026(class_238 box) { return method_8587(null, box); } // isSpaceEmpty

    default boolean method_17892(class_1297 entity) { return method_8587(entity, entity.method_5829()); } // isSpaceEmpty

    /**
     * This is fixed to true, as is method_8628 below; the game checks entity boxes.
     */
    default boolean method_8606(class_1297 except) { return true; } // doesNotIntersectEntities

    default boolean method_8628(class_2680 state, class_2338 pos, class_3726 context) { return true; } // canPlace
}
