/*
 * Static slots through which other code plugs in how an alchemy station is opened and how its busy
 * state is checked, so block code can call isBusy and open without knowing the handler. Each
 * register call replaces the previous handler and rejects null. The fields are volatile, and each
 * call reads them once into a local so the null check and the call see the same handler. Until a
 * busy handler is registered, isBusy answers false.
 */
package fr.renrenix.rp.blocks;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

/** Hooks légers pour ouvrir l'alambic et savoir s'il est occupé. */
public final class AlchemyStationHooks {
    private static volatile BiConsumer<class_3222, class_2338> openHandler;
    private static volatile BiPredicate<class_3222, class_2338> busyHandler;

    private AlchemyStationHooks() {}

    public static void registerOpenHandler(BiConsumer<class_3222, class_2338> handler) {
        openHandler = Objects.requireNonNull(handler, "handler");
    }

    public static void registerBusyHandler(BiPredicate<class_3222, class_2338> handler) {
        busyHandler = Objects.requireNonNull(handler, "handler");
    }

    public static boolean isBusy(class_3222 player, class_2338 position) {
        BiPredicate<class_3222, class_2338> handler = busyHandler;
        // Handlers always receive the immutable form of the position.
        return handler != null && handler.test(player, position.method_10062());
    }

    /** Retourne false si aucun gestionnaire d'ouverture n'est enregistré. */
    public static boolean open(class_3222 player, class_2338 position) {
        BiConsumer<class_3222, class_2338> handler = openHandler;
        if (handler == null) return false;
        handler.accept(player, position.method_10062());
        return true;
    }
}
