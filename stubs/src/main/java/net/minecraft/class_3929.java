// Stand-in for the game (Yarn: client.gui.screen.ingame.HandledScreens), written from the host's needs and the
// mod's screen registrations (through Fabric's ScreenRegistry).
package net.minecraft;

/** The screen that each screen handler type opens on the client; the game's own types map to its screens. */
public final class class_3929 {
    private static final java.util.Map<class_3917<?>, class_3929.class_3930<?, ?>> field_17409 = new java.util.HashMap<>(); // PROVIDERS

    static {
        method_17542(class_3917.field_18664, class_476::new);
        method_17542(class_3917.field_18665, class_476::new);
        method_17542(class_3917.field_17326, class_476::new);
        method_17542(class_3917.field_18666, class_476::new);
        method_17542(class_3917.field_18667, class_476::new);
        method_17542(class_3917.field_17327, class_476::new);
        method_17542(class_3917.field_17329, class_471::new);
    }

    private class_3929() {}

    /** Opens the screen registered for the type (nothing when none is). */
    public static <T extends class_1703> void method_17541(class_3917<T> type, class_310 client, int id, class_2561 name) { // open
        class_3929.class_3930<T, ?> provider = method_17540(type);
        if (provider != null) provider.method_17543(name, type, client, id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_1703> class_3929.class_3930<T, ?> method_17540(class_3917<T> type) { // getProvider
        return (class_3929.class_3930<T, ?>) field_17409.get(type);
    }

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3929.class_3930<M, U> provider) { // register
        field_17409.put(type, provider);
    }

    // client.gui.screen.ingame.HandledScreens$Provider
    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        /** Makes the client's handler from the type's factory, makes it the player's current one and shows the screen. */
        default void method_17543(class_2561 name, class_3917<T> type, class_310 client, int id) { // open
            class_1661 inventory = client.field_1724.method_31548();
            T handler = type.method_17434(id, inventory);
            U screen = create(handler, inventory, name);
            client.field_1724.field_7512 = handler;
            client.method_1507(screen);
        }

        U create(T handler, class_1661 inventory, class_2561 title);
    }
}
