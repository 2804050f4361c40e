// Stand-in for the game (Yarn: entity.EntityType), written from the mod's callers.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

/** A kind of entity: how to make one, its spawn group and size; registered in the entity type registry. */
public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    /**
     * No type here sets a tracking range or interval, so each keeps the builder's 5 and 3, while
     * the game sets its own on many types, such as 32 and 2 for players and 6 and 20 for items.
     */
    public static final class_1299<class_3222> field_6097 = register("player", class_1299.class_1300.<class_3222>method_5902(class_1311.field_17715).method_5904().method_5901().method_17687(0.6F, 1.8F)); // PLAYER
    public static final class_1299<class_1542> field_6052 = register("item", class_1299.class_1300.<class_1542>method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25F, 0.25F)); // ITEM
    public static final class_1299<class_1303> field_6044 = register("experience_orb", class_1299.class_1300.<class_1303>method_5903(class_1303::new, class_1311.field_17715).method_17687(0.5F, 0.5F)); // EXPERIENCE_ORB
    public static final class_1299<class_1538> field_6112 = register("lightning_bolt", class_1299.class_1300.<class_1538>method_5903(class_1538::new, class_1311.field_17715).method_5904().method_17687(0.0F, 0.0F)); // LIGHTNING_BOLT
    public static final class_1299<class_1531> field_6131 = register("armor_stand", class_1299.class_1300.<class_1531>method_5903(class_1531::new, class_1311.field_17715).method_17687(0.5F, 1.975F)); // ARMOR_STAND
    public static final class_1299<class_1667> field_6122 = register("arrow", class_1299.class_1300.<class_1667>method_5903(class_1667::new, class_1311.field_17715).method_17687(0.5F, 0.5F)); // ARROW
    public static final class_1299<class_6335> field_33456 = register("marker", class_1299.class_1300.<class_6335>method_5903(class_6335::new, class_1311.field_17715).method_17687(0.0F, 0.0F)); // MARKER
    public static final class_1299<class_8150> field_42623 = register("interaction", class_1299.class_1300.<class_8150>method_5903(class_8150::new, class_1311.field_17715).method_17687(0.0F, 0.0F)); // INTERACTION
    public static final class_1299<class_8113.class_8123> field_42456 = register("text_display", class_1299.class_1300.<class_8113.class_8123>method_5903(class_8113.class_8123::new, class_1311.field_17715).method_17687(0.0F, 0.0F)); // TEXT_DISPLAY
    public static final class_1299<class_1642> field_6051 = register("zombie", class_1299.class_1300.<class_1642>method_5903(class_1642::new, class_1311.field_6302).method_17687(0.6F, 1.95F)); // ZOMBIE
    public static final class_1299<class_1613> field_6137 = register("skeleton", class_1299.class_1300.<class_1613>method_5903(class_1613::new, class_1311.field_6302).method_17687(0.6F, 1.99F)); // SKELETON
    public static final class_1299<class_1639> field_6076 = register("wither_skeleton", class_1299.class_1300.<class_1639>method_5903(class_1639::new, class_1311.field_6302).method_17687(0.7F, 2.4F)); // WITHER_SKELETON
    public static final class_1299<class_1628> field_6079 = register("spider", class_1299.class_1300.<class_1628>method_5903(class_1628::new, class_1311.field_6302).method_17687(1.4F, 0.9F)); // SPIDER
    public static final class_1299<class_1549> field_6084 = register("cave_spider", class_1299.class_1300.<class_1549>method_5903(class_1549::new, class_1311.field_6302).method_17687(0.7F, 0.5F)); // CAVE_SPIDER
    private final class_1299.class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final boolean saveable;
    private final boolean summonable;
    private final class_4048 dimensions;
    private final int maxTrackDistance;
    private final int trackTickInterval;
    private String translationKey;

    public class_1299(class_1299.class_4049<T> factory, class_1311 spawnGroup, boolean saveable, boolean summonable, class_4048 dimensions, int maxTrackDistance, int trackTickInterval) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.saveable = saveable;
        this.summonable = summonable;
        this.dimensions = dimensions;
        this.maxTrackDistance = maxTrackDistance;
        this.trackTickInterval = trackTickInterval;
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_1297> class_1299<T> register(String id, class_1299.class_1300<T> builder) {
        return (class_1299<T>) class_2378.method_10230(class_7923.field_41177, new class_2960(id), builder.method_5905(id));
    }

    public static class_2960 method_5890(class_1299<?> type) { return class_7923.field_41177.method_10221(type); } // getId

    @SuppressWarnings("unchecked")
    public static Optional<class_1299<?>> method_5898(String id) { // get
        class_2960 parsed = class_2960.method_12829(id);
        if (parsed == null || !class_7923.field_41177.method_10250(parsed)) return Optional.empty();
        return Optional.ofNullable((class_1299<?>) class_7923.field_41177.method_10223(parsed));
    }

    /** Makes an entity of the type named by the NBT's "id", reads the NBT into it, and passes it through the processor. */
    public static class_1297 method_17842(class_2487 nbt, class_1937 world, Function<class_1297, class_1297> entityProcessor) { // loadEntityWithPassengers
        // Only the entity itself is read: the game also loads the NBT's Passengers list and mounts
        // each rider on it, which this stub never does.
        Optional<class_1299<?>> type = method_5898(nbt.method_10558("id"));
        if (type.isEmpty()) return null;
        class_1297 entity = type.get().method_5883(world);
        if (entity == null) return null;
        entity.method_5651(nbt);
        return entityProcessor.apply(entity);
    }

    @SuppressWarnings("unchecked")
    @Override public T method_31796(class_1297 entity) { return entity.method_5864() == this ? (T) entity : null; } // downcast

    @Override public Class<? extends class_1297> method_31794() { return class_1297.class; } // getBaseClass

    /**
     * Gives null only when there is no factory, whereas the game also gives null when the type's
     * required features are not enabled in the world, which this stub does not check.
     */
    public T method_5883(class_1937 world) { return factory == null ? null : factory.create(this, world); } // create

    @SuppressWarnings("unchecked")
    public boolean method_20210(class_6862<class_1299<?>> tag) { return class_7923.field_41177.method_47983(this).method_40220((class_6862) tag); } // isIn

    public class_1311 method_5891() { return spawnGroup; } // getSpawnGroup

    public boolean method_5893() { return saveable; } // isSaveable

    public boolean method_5896() { return summonable; } // isSummonable

    public class_4048 method_18386() { return dimensions; } // getDimensions

    public float method_17685() { return dimensions.field_18067; } // getWidth

    public float method_17686() { return dimensions.field_18068; } // getHeight

    public int method_18387() { return maxTrackDistance; } // getMaxTrackDistance

    public int method_18388() { return trackTickInterval; } // getTrackTickInterval

    public String method_5882() { // getTranslationKey
        if (translationKey == null) {
            class_2960 id = method_5890(this);
            translationKey = id == null ? "entity.unregistered" : "entity." + id.method_12836() + "." + id.method_12832();
        }
        return translationKey;
    }

    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); } // getName

    @Override public String toString() { return method_5882(); }

    // entity.EntityType$EntityFactory
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    // entity.EntityType$Builder
    public static class class_1300<T extends class_1297> {
        private final class_1299.class_4049<T> factory;
        private final class_1311 spawnGroup;
        private boolean saveable = true;
        private boolean summonable = true;
        private int maxTrackingRange = 5;
        private int trackingTickInterval = 3;
        private class_4048 dimensions = class_4048.method_18384(0.6F, 1.8F);

        private class_1300(class_1299.class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1299.class_1300<T> method_5903(class_1299.class_4049<T> factory, class_1311 spawnGroup) { return new class_1300<>(factory, spawnGroup); } // create

        public static <T extends class_1297> class_1299.class_1300<T> method_5902(class_1311 spawnGroup) { return new class_1300<>((type, world) -> null, spawnGroup); } // create

        public class_1299.class_1300<T> method_17687(float width, float height) { dimensions = class_4048.method_18384(width, height); return this; } // setDimensions

        public class_1299.class_1300<T> method_5901() { summonable = false; return this; } // disableSummon

        public class_1299.class_1300<T> method_5904() { saveable = false; return this; } // disableSaving

        public class_1299.class_1300<T> method_27299(int maxTrackingRange) { this.maxTrackingRange = maxTrackingRange; return this; } // maxTrackingRange

        public class_1299.class_1300<T> method_27300(int trackingTickInterval) { this.trackingTickInterval = trackingTickInterval; return this; } // trackingTickInterval

        public class_1299<T> method_5905(String id) { // build
            return new class_1299<>(factory, spawnGroup, saveable, summonable, dimensions, maxTrackingRange, trackingTickInterval);
        }
    }
}
