// Stand-in for the game (Yarn: world.chunk.WorldChunk), written from the mod's callers.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** A chunk of a live world: a view onto the world's blocks in its column. */
public class class_2818 extends class_2791 {
    private final class_1937 field_12858; // world

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.field_12858 = world;
    }

    public class_1937 method_12200() { return field_12858; } // getWorld

    @Override public class_2680 method_8320(class_2338 pos) { return field_12858.method_8320(pos); }

    @Override public class_3610 method_8316(class_2338 pos) { return field_12858.method_8316(pos); }

    @Override public class_2586 method_8321(class_2338 pos) { return field_12858.method_8321(pos); }

    @Override public int method_31605() { return field_12858.method_31605(); }

    @Override public int method_31607() { return field_12858.method_31607(); }

    @Override public void method_51525(Predicate<class_2680> predicate, BiConsumer<class_2338, class_2680> consumer) {
        field_12858.forEachBlockIn(field_34538, (pos, state) -> { if (predicate.test(state)) consumer.accept(pos, state); });
    }
}
