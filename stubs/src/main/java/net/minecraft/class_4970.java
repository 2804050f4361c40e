// Stand-in for the game (Yarn: block.AbstractBlock), written from the mod's callers.
package net.minecraft;

import java.util.Map;
import java.util.function.ToIntFunction;

/** The state-dependent behaviour of a block; its states call back here. Plain defaults: a full solid cube. */
public abstract class class_4970 {
    protected final class_4970.class_2251 field_23155; // settings
    protected final boolean field_23159; // collidable

    public class_4970(class_4970.class_2251 settings) {
        this.field_23155 = settings;
        this.field_23159 = settings.collidable;
    }

    /**
     * Gives null in this stub, whereas the game falls back to the air item when a block has no
     * item.
     */
    public class_1792 method_8389() { return null; } // asItem

    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) { // onStateReplaced
        if (state.method_31709() && !state.method_27852(newState.method_26204())) world.method_8544(pos);
    }

    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { // onUse
        return class_1269.field_5811;
    }

    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) { // getStateForNeighborUpdate
        return state;
    }

    public class_2680 method_9598(class_2680 state, class_2470 rotation) { return state; } // rotate

    public class_2680 method_9569(class_2680 state, class_2415 mirror) { return state; } // mirror

    public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) { return true; } // canPlaceAt

    public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) { // canPathfindThrough
        return type == class_10.field_48 ? !state.method_26227().method_15769() : !state.method_26234(world, pos);
    }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1077(); } // getOutlineShape

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { // getCollisionShape
        return field_23159 ? state.method_26172(world, pos, context) : class_259.method_1073();
    }

    public class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) { return state.method_26172(world, pos, class_3726.method_16194()); } // getCullingShape

    /**
     * Reads only the opaque setting, so the result is 15 or 0. The game gives its maximum light
     * level for opaque full cubes, 0 for transparent blocks and 1 for all others.
     */
    public int method_9505(class_2680 state, class_1922 world, class_2338 pos) { return field_23155.opaque ? 15 : 0; } // getOpacity

    public float method_9575(class_2680 state, class_1922 world, class_2338 pos) { return state.method_26234(world, pos) ? 0.2F : 1.0F; } // getAmbientOcclusionLightLevel

    public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {} // scheduledTick

    public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; } // getRenderType

    public class_3610 method_9545(class_2680 state) { return class_3611.EMPTY.method_15785(); } // getFluidState

    public class_3908 method_17454(class_2680 state, class_1937 world, class_2338 pos) { return null; } // createScreenHandlerFactory

    public boolean method_9616(class_2680 state, class_1750 context) { return field_23155.replaceable && !context.method_8041().method_31574(method_8389()); } // canReplace

    public void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {} // neighborUpdate

    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {} // onBlockAdded

    // block.AbstractBlock$Settings
    public static class class_2251 {
        boolean collidable = true;
        boolean opaque = true;
        boolean replaceable;
        boolean air;
        boolean dropsNothing;
        boolean blockBreakParticles = true;
        float hardness;
        float resistance;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_3619 pistonBehavior = class_3619.field_15974;
        class_3620 mapColor = class_3620.field_16008;
        class_4970.class_4973 solidBlockPredicate;
        class_4970.class_4973 suffocationPredicate;
        class_4970.class_4973 blockVisionPredicate;

        private class_2251() {}

        public static class_4970.class_2251 method_9637() { return new class_2251(); } // create

        public static class_4970.class_2251 method_9630(class_4970 block) { // copy
            class_2251 from = block.field_23155;
            class_2251 s = new class_2251();
            s.collidable = from.collidable;
            s.opaque = from.opaque;
            s.replaceable = from.replaceable;
            s.air = from.air;
            s.dropsNothing = from.dropsNothing;
            s.blockBreakParticles = from.blockBreakParticles;
            s.hardness = from.hardness;
            s.resistance = from.resistance;
            s.luminance = from.luminance;
            s.pistonBehavior = from.pistonBehavior;
            s.mapColor = from.mapColor;
            s.solidBlockPredicate = from.solidBlockPredicate;
            s.suffocationPredicate = from.suffocationPredicate;
            s.blockVisionPredicate = from.blockVisionPredicate;
            return s;
        }

        public class_4970.class_2251 method_9634() { collidable = false; opaque = false; return this; } // noCollision

        public class_4970.class_2251 method_22488() { opaque = false; return this; } // nonOpaque

        public class_4970.class_2251 method_26236(class_4970.class_4973 predicate) { solidBlockPredicate = predicate; return this; } // solidBlock

        public class_4970.class_2251 method_26243(class_4970.class_4973 predicate) { suffocationPredicate = predicate; return this; } // suffocates

        public class_4970.class_2251 method_26245(class_4970.class_4973 predicate) { blockVisionPredicate = predicate; return this; } // blockVision

        public class_4970.class_2251 method_42327() { dropsNothing = true; return this; } // dropsNothing

        public class_4970.class_2251 method_45477() { blockBreakParticles = false; return this; } // noBlockBreakParticles

        public class_4970.class_2251 method_50012(class_3619 behavior) { pistonBehavior = behavior; return this; } // pistonBehavior

        public class_4970.class_2251 method_9629(float hardness, float resistance) { this.hardness = hardness; this.resistance = Math.max(0.0F, resistance); return this; } // strength

        public class_4970.class_2251 method_9632(float strength) { return method_9629(strength, strength); } // strength

        public class_4970.class_2251 method_9631(ToIntFunction<class_2680> luminance) { this.luminance = luminance; return this; } // luminance

        public class_4970.class_2251 method_31710(class_3620 color) { mapColor = color; return this; } // mapColor

        public class_4970.class_2251 method_51371() { replaceable = true; return this; } // replaceable

        public class_4970.class_2251 method_26250() { air = true; return this; } // air
    }

    // block.AbstractBlock$ContextPredicate
    public interface class_4973 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos);
    }

    // block.AbstractBlock$AbstractBlockState
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> propertyMap) {
            super(block, propertyMap);
        }

        protected abstract class_2680 method_26233(); // asBlockState

        public class_2248 method_26204() { return field_24739; } // getBlock

        public boolean method_27852(class_2248 block) { return field_24739 == block; } // isOf

        public boolean method_26164(class_6862<class_2248> tag) { return field_24739.method_40142().method_40220(tag); } // isIn

        public boolean method_26215() { return field_24739.field_23155.air; } // isAir

        public boolean method_45474() { return field_24739.field_23155.replaceable; } // isReplaceable

        public boolean method_26166(class_1750 context) { return field_24739.method_9616(method_26233(), context); } // canReplace

        public class_2464 method_26217() { return field_24739.method_9604(method_26233()); } // getRenderType

        public int method_26213() { return field_24739.field_23155.luminance.applyAsInt(method_26233()); } // getLuminance

        public boolean method_31709() { return field_24739 instanceof class_2343; } // hasBlockEntity

        public class_3610 method_26227() { return field_24739.method_9545(method_26233()); } // getFluidState

        public boolean method_26184(class_4538 world, class_2338 pos) { return field_24739.method_9558(method_26233(), world, pos); } // canPlaceAt

        public class_2680 method_26186(class_2470 rotation) { return field_24739.method_9598(method_26233(), rotation); } // rotate

        public class_2680 method_26185(class_2415 mirror) { return field_24739.method_9569(method_26233(), mirror); } // mirror

        public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) { return field_24739.method_9530(method_26233(), world, pos, context); } // getOutlineShape

        public class_265 method_26218(class_1922 world, class_2338 pos) { return method_26172(world, pos, class_3726.method_16194()); } // getOutlineShape

        public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) { return field_24739.method_9549(method_26233(), world, pos, context); } // getCollisionShape

        public class_265 method_26220(class_1922 world, class_2338 pos) { return method_26194(world, pos, class_3726.method_16194()); } // getCollisionShape

        public class_3908 method_26196(class_1937 world, class_2338 pos) { return field_24739.method_17454(method_26233(), world, pos); } // createScreenHandlerFactory

        public class_3620 method_26205(class_1922 world, class_2338 pos) { return field_24739.field_23155.mapColor; } // getMapColor

        /**
         * With no predicate set, this stub requires the opaque and collidable settings and a block
         * that is not air. The game's default predicate instead tests whether the collision shape
         * is a full cube.
         */
        public boolean method_26212(class_1922 world, class_2338 pos) { // isSolidBlock
            class_4970.class_4973 p = field_24739.field_23155.solidBlockPredicate;
            return p != null ? p.test(method_26233(), world, pos) : field_24739.field_23155.opaque && field_24739.field_23155.collidable && !method_26215();
        }

        /**
         * Uses only the collidable and air settings and ignores any shape override. The game
         * checks whether the state's collision shape is a full cube.
         */
        public boolean method_26234(class_1922 world, class_2338 pos) { return field_24739.field_23155.collidable && !method_26215(); } // isFullCube

        /**
         * Ignores the direction and the shape of the face. The game tests the given side of the
         * collision shape.
         */
        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) { return method_26234(world, pos); } // isSideSolidFullSquare

        /**
         * Does nothing in this stub, whereas the game updates the states of the six neighbouring
         * positions.
         */
        public void method_30101(class_1936 world, class_2338 pos, int flags) {} // updateNeighbors

        class_1269 onUse(class_1937 world, class_1657 player, class_1268 hand, class_3965 hit) {
            return field_24739.method_9534(method_26233(), world, hit.method_17777(), player, hand, hit);
        }

        public class_2680 method_26191(class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) { // getStateForNeighborUpdate
            return field_24739.method_9559(method_26233(), direction, neighborState, world, pos, neighborPos);
        }

        public void method_26192(class_3218 world, class_2338 pos, class_5819 random) { field_24739.method_9588(method_26233(), world, pos, random); } // scheduledTick
    }
}
