// Stand-in for the game (Yarn: block.DoorBlock), written from the mod's callers.
package net.minecraft;

/**
 * A two-block door: a lower and an upper half that share facing, hinge and open state; a hand opens and shuts it; its
 * shape is a 3/16 leaf along the side it closes on. (Every door here opens by hand: no block set types.)
 */
public class class_2323 extends class_2248 {
    public static final class_2753 field_10938 = class_2383.field_11177; // FACING
    public static final class_2746 field_10945 = class_2741.field_12537; // OPEN
    public static final class_2754<class_2750> field_10941 = class_2741.field_12520; // HINGE
    public static final class_2746 field_10940 = class_2741.field_12484; // POWERED
    public static final class_2754<class_2756> field_10946 = class_2741.field_12533; // HALF
    protected static final class_265 field_10939 = class_2248.method_9541(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 3.0D); // SOUTH_SHAPE
    protected static final class_265 field_10942 = class_2248.method_9541(0.0D, 0.0D, 13.0D, 16.0D, 16.0D, 16.0D); // NORTH_SHAPE
    protected static final class_265 field_10943 = class_2248.method_9541(13.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D); // WEST_SHAPE
    protected static final class_265 field_10944 = class_2248.method_9541(0.0D, 0.0D, 0.0D, 3.0D, 16.0D, 16.0D); // EAST_SHAPE

    public class_2323(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_10938, class_2350.field_11043).method_11657(field_10945, false)
                .method_11657(field_10941, class_2750.field_12588).method_11657(field_10940, false).method_11657(field_10946, class_2756.field_12607));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10946, field_10938, field_10945, field_10941, field_10940);
    }

    /** The leaf along the facing side when shut, along the hinge side's neighbour when open. */
    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { // getOutlineShape
        boolean shut = !state.method_11654(field_10945);
        boolean right = state.method_11654(field_10941) == class_2750.field_12586;
        return switch (state.method_11654(field_10938)) {
            case field_11035 -> shut ? field_10939 : right ? field_10944 : field_10943; // south
            case field_11039 -> shut ? field_10943 : right ? field_10939 : field_10942; // west
            case field_11043 -> shut ? field_10942 : right ? field_10943 : field_10944; // north
            default -> shut ? field_10944 : right ? field_10942 : field_10939; // east
        };
    }

    /** A half follows its other half (facing, open, hinge, powered) and goes when it goes. */
    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) { // getStateForNeighborUpdate
        class_2756 half = state.method_11654(field_10946);
        if (direction.method_10166() == class_2350.class_2351.field_11052 && (half == class_2756.field_12607) == (direction == class_2350.field_11036)) {
            if (!neighborState.method_27852(this) || neighborState.method_11654(field_10946) == half) return class_2246.field_10124.method_9564();
            return state.method_11657(field_10938, neighborState.method_11654(field_10938)).method_11657(field_10945, neighborState.method_11654(field_10945))
                    .method_11657(field_10941, neighborState.method_11654(field_10941)).method_11657(field_10940, neighborState.method_11654(field_10940));
        }
        return super.method_9559(state, direction, neighborState, world, pos, neighborPos);
    }

    /**
     * The stand-in world runs no shape updates of neighbours, so a door gives its other half the one the game would
     * when this half changes or goes.
     */
    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) { // onStateReplaced
        super.method_9536(state, world, pos, newState, moved);
        class_2350 toOther = state.method_11654(field_10946) == class_2756.field_12607 ? class_2350.field_11036 : class_2350.field_11033;
        class_2338 otherPos = pos.method_10093(toOther);
        class_2680 other = world.method_8320(otherPos);
        if (!other.method_27852(this)) return;
        class_2680 updated = method_9559(other, toOther.method_10153(), newState, world, otherPos, pos);
        if (updated != other) world.method_8652(otherPos, updated, 3);
    }

    /**
     * The lower half facing the way the player looks, if the block above can take the upper half. Its hinge is on the
     * player's left, unless that side holds a door of this kind facing the same way with its hinge on the left: then on
     * the right, so that the two make a double door.
     */
    @Override
    public class_2680 method_9605(class_1750 context) { // getPlacementState
        class_2338 pos = context.method_8037();
        if (!context.method_8045().method_8320(pos.method_10084()).method_26166(context)) return null;
        class_2350 facing = context.method_8042();
        class_2680 left = context.method_8045().method_8320(pos.method_10093(facing.method_10160()));
        boolean pair = left.method_27852(this) && left.method_11654(field_10938) == facing && left.method_11654(field_10941) == class_2750.field_12588;
        return method_9564().method_11657(field_10938, facing).method_11657(field_10941, pair ? class_2750.field_12586 : class_2750.field_12588);
    }

    /** Sets the upper half above. */
    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) { // onPlaced
        world.method_8652(pos.method_10084(), state.method_11657(field_10946, class_2756.field_12609), 3);
    }

    /** A hand opens or shuts it. */
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { // onUse
        state = state.method_11657(field_10945, !state.method_11654(field_10945));
        world.method_8652(pos, state, 10);
        world.method_33596(player, state.method_11654(field_10945) ? class_5712.field_28168 : class_5712.field_28169, pos);
        return class_1269.method_29236(world.field_9236);
    }
}
