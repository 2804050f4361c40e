// Stand-in for the game (Yarn: world.BlockView), written from the mod's callers.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_1922 extends class_5539 {
    class_2586 method_8321(class_2338 pos); // getBlockEntity

    class_2680 method_8320(class_2338 pos); // getBlockState

    class_3610 method_8316(class_2338 pos); // getFluidState

    default int method_8317(class_2338 pos) { return method_8320(pos).method_26213(); } // getLuminance

    /** The first block along the segment whose shape (by the context) the segment hits, or a miss at the end. */
    default class_3965 method_17742(class_3959 context) { // raycast
        return method_17744(context.method_17750(), context.method_17747(), context, (ctx, pos) -> {
            class_2680 state = method_8320(pos);
            class_265 shape = ctx.method_17748(state, this, pos);
            class_3965 hit = shape.method_1110() ? null : shape.method_1092(ctx.method_17750(), ctx.method_17747(), pos);
            // The game always tests the fluid's own shape through the context and keeps whichever
            // of the block hit and the fluid hit lies nearer the start. Here the fluid is checked
            // only when the block shape is missed, and it is treated as a full cube whatever its
            // height.
            if (hit == null && ctx.fluidHandlingAccepts(method_8316(pos))) {
                hit = class_259.method_1077().method_1092(ctx.method_17750(), ctx.method_17747(), pos);
            }
            return hit;
        }, ctx -> {
            class_243 d = ctx.method_17750().method_1020(ctx.method_17747());
            return class_3965.method_17778(ctx.method_17747(), class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350), class_2338.method_49638(ctx.method_17747()));
        });
    }

    /** Walks the blocks the segment crosses, in order, until the hit factory returns non-null. */
    static <T, C> T method_17744(class_243 start, class_243 end, C context, BiFunction<C, class_2338, T> blockHitFactory, Function<C, T> missFactory) { // raycast
        if (start.equals(end)) return missFactory.apply(context);
        double ex = end.field_1352, ey = end.field_1351, ez = end.field_1350;
        double sx = start.field_1352, sy = start.field_1351, sz = start.field_1350;
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        T first = blockHitFactory.apply(context, new class_2338(x, y, z));
        if (first != null) return first;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0D - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0D - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0D - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tMaxX <= 1.0D || tMaxY <= 1.0D || tMaxZ <= 1.0D) {
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; } else { z += stepZ; tMaxZ += tDeltaZ; }
            } else if (tMaxY < tMaxZ) {
                y += stepY; tMaxY += tDeltaY;
            } else {
                z += stepZ; tMaxZ += tDeltaZ;
            }
            T hit = blockHitFactory.apply(context, new class_2338(x, y, z));
            if (hit != null) return hit;
        }
        return missFactory.apply(context);
    }
}
