// Stand-in for the game (Yarn: block.entity.BlockEntityType), written from the mod's callers.
package net.minecraft;

import java.util.Set;

/** A kind of block entity: how to make one and on which blocks it may stand. */
public class class_2591<T extends class_2586> {
    private final class_2591.class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    /** The last argument stands for the data-fixer type, which the stand-in does not use. */
    public class_2591(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks, Object type) {
        this.factory = factory;
        this.blocks = Set.copyOf(blocks);
    }

    public T method_11032(class_2338 pos, class_2680 state) { return factory.create(pos, state); } // instantiate

    public boolean method_20526(class_2680 state) { return blocks.contains(state.method_26204()); } // supports

    public static class_2960 method_11033(class_2591<?> type) { return class_7923.field_41181.method_10221(type); } // getId

    // block.entity.BlockEntityType$BlockEntityFactory
    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }

    // block.entity.BlockEntityType$Builder
    public static final class class_2592<T extends class_2586> {
        private final class_2591.class_5559<? extends T> factory;
        private final Set<class_2248> blocks;

        private class_2592(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks) {
            this.factory = factory;
            this.blocks = blocks;
        }

        public static <T extends class_2586> class_2591.class_2592<T> method_20528(class_2591.class_5559<? extends T> factory, class_2248... blocks) { // create
            return new class_2592<>(factory, Set.of(blocks));
        }

        public class_2591<T> method_11034(Object type) { return new class_2591<>(factory, blocks, type); } // build
    }
}
