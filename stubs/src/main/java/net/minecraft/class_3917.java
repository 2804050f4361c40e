// Stand-in for the game (Yarn: screen.ScreenHandlerType), written from the mod's callers.
package net.minecraft;

/** A kind of screen handler, with the factory that makes the client-side copy. */
public class class_3917<T extends class_1703> {
    public static final class_3917<class_1707> field_18664 = register("generic_9x1", class_1707::method_19244); // GENERIC_9X1
    public static final class_3917<class_1707> field_18665 = register("generic_9x2", class_1707::method_19246); // GENERIC_9X2
    public static final class_3917<class_1707> field_17326 = register("generic_9x3", class_1707::method_19248); // GENERIC_9X3
    public static final class_3917<class_1707> field_18666 = register("generic_9x4", class_1707::method_19249); // GENERIC_9X4
    public static final class_3917<class_1707> field_18667 = register("generic_9x5", class_1707::method_19250); // GENERIC_9X5
    public static final class_3917<class_1707> field_17327 = register("generic_9x6", class_1707::method_19251); // GENERIC_9X6
    public static final class_3917<class_1706> field_17329 = register("anvil", class_1706::new); // ANVIL

    private final class_3917.class_3918<T> factory;

    public class_3917(class_3917.class_3918<T> factory, class_7699 requiredFeatures) { this.factory = factory; }

    /** A type whose handlers are made elsewhere (create answers null). */
    public class_3917() { this(null, class_7699.field_40173); }

    private static <T extends class_1703> class_3917<T> register(java.lang.String id, class_3917.class_3918<T> factory) {
        return class_2378.method_10230(class_7923.field_41187, new class_2960(id), new class_3917<>(factory, class_7699.field_40173));
    }

    public T method_17434(int syncId, class_1661 playerInventory) { return factory == null ? null : factory.create(syncId, playerInventory); } // create

    // screen.ScreenHandlerType$Factory
    @FunctionalInterface
    public interface class_3918<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
