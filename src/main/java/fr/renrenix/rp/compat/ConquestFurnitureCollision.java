/*
 * Enlarges the collision shape of conquest-namespace blocks by classifying each block's registry
 * path as a furniture kind and merging the original shape with a fixed fallback shape for that
 * kind. The public ensure caches the kind per block in a concurrent map, so classification runs
 * once per block; the package-private overload classifies an id directly without caching.
 * Classification first rules out structural pieces by suffix, then checks the underscore-separated
 * words against the kinds in a fixed priority order.
 */
package fr.renrenix.rp.compat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Fallback collision shapes for Conquest furniture blocks, chosen from the words of their
 * registry path and merged with the block's own shape.
 */
public final class ConquestFurnitureCollision {
    /**
     * Words are matched whole after splitting on "_", so plurals such as "chairs" do not match,
     * unlike the plural forms listed for solid furniture.
     */
    private static final Set<String> SEAT_TOKENS = Set.of(
            "chair", "stool", "bench", "throne", "sofa", "couch", "pew");
    private static final Set<String> LOW_FURNITURE_TOKENS = Set.of("bed", "hammock");
    private static final Set<String> TABLE_TOKENS = Set.of("table", "desk");
    private static final Set<String> SOLID_TOKENS = Set.of(
            "cabinet", "cabinets", "cupboard", "cupboards", "wardrobe", "closet", "closets",
            "dresser", "drawer", "drawers", "bookcase", "bookshelf", "shelf", "shelves",
            "barrel", "barrels", "crate", "crates", "chest", "chests", "rack", "racks",
            "loom", "looms", "counter", "counters", "trunk", "trunks", "armoire", "armoires",
            "hutch", "hutches");
    /**
     * These suffixes are checked before any word matching, so "oak_table_top" is never treated as
     * a table.
     */
    private static final String[] STRUCTURAL_SUFFIXES = {
            "_vertical_slab", "_vertical_corner", "_vertical_quarter", "_table_top", "_table_slab"
    };
    private static final ConcurrentHashMap<class_2248, FurnitureKind> CACHE = new ConcurrentHashMap<>();

    private ConquestFurnitureCollision() {
    }

    public static class_265 ensure(class_2680 state, class_265 original) {
        // Null input is returned unchanged, and a null original stays null.
        if (state == null || original == null) return original;
        // computeIfAbsent classifies each block once, even under concurrent calls, because the
        // kind depends only on the block's registry id.
        FurnitureKind kind = CACHE.computeIfAbsent(state.method_26204(),
                block -> classify(class_7923.field_41175.method_10221(block)));
        return fallback(kind, original);
    }

    static class_265 ensure(class_2960 id, class_265 original) {
        // A null id needs no check here because classify maps it to NONE, which returns the
        // original.
        if (original == null) return original;
        return fallback(classify(id), original);
    }

    /**
     * Every kind except NONE adds its fallback volume while keeping the whole original shape, so a
     * shape is never made smaller.
     */
    private static class_265 fallback(FurnitureKind kind, class_265 original) {
        return switch (kind) {
            case SEAT -> class_259.method_1084(original, FallbackShapes.SEAT);
            case LOW_FURNITURE -> class_259.method_1084(original, FallbackShapes.LOW_FURNITURE);
            case TABLE -> class_259.method_1084(original, FallbackShapes.TABLE);
            case SOLID -> class_259.method_1084(original, FallbackShapes.SOLID);
            case NONE -> original;
        };
    }

    static FurnitureKind classify(class_2960 id) {
        if (id == null || !"conquest".equals(id.method_12836())) return FurnitureKind.NONE;
        String path = id.method_12832();
        for (String suffix : STRUCTURAL_SUFFIXES) {
            if (path.endsWith(suffix)) return FurnitureKind.NONE;
        }
        // Example: "oak_dining_table" splits into oak, dining and table and becomes TABLE, while
        // "bench_table" becomes SEAT because seat words are checked before table words.
        String[] tokens = path.split("_");
        if (containsAny(tokens, SEAT_TOKENS)) return FurnitureKind.SEAT;
        if (containsAny(tokens, LOW_FURNITURE_TOKENS)) return FurnitureKind.LOW_FURNITURE;
        if (containsAny(tokens, TABLE_TOKENS)) return FurnitureKind.TABLE;
        if (containsAny(tokens, SOLID_TOKENS)) return FurnitureKind.SOLID;
        return FurnitureKind.NONE;
    }

    private static boolean containsAny(String[] tokens, Set<String> accepted) {
        for (String token : tokens) if (accepted.contains(token)) return true;
        return false;
    }

    enum FurnitureKind { NONE, SEAT, LOW_FURNITURE, TABLE, SOLID }

    /**
     * The shapes sit in a nested class, so they are built only when a fallback is first needed.
     */
    private static final class FallbackShapes {
        private static final class_265 SEAT = class_2248.method_9541(1, 0, 1, 15, 10, 15);
        private static final class_265 LOW_FURNITURE = class_2248.method_9541(0, 0, 0, 16, 9, 16);
        /**
         * A top from height 11.5 to 15 rests on four corner legs, each 3 wide and 12 tall, so the
         * legs overlap the top by half a unit.
         */
        private static final class_265 TABLE = class_259.method_17786(
                class_2248.method_9541(0.5, 11.5, 0.5, 15.5, 15, 15.5),
                class_2248.method_9541(1, 0, 1, 4, 12, 4),
                class_2248.method_9541(12, 0, 1, 15, 12, 4),
                class_2248.method_9541(1, 0, 12, 4, 12, 15),
                class_2248.method_9541(12, 0, 12, 15, 12, 15));
        private static final class_265 SOLID = class_259.method_1077();
    }
}
