// Stand-in for Fabric API (fabric-networking-api-v1: ClientLoginNetworking), written from the mod's callers.
// The game's login handler type is not among the stand-ins (the mod never names it), so it is typed Object here.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientLoginNetworking {
    /** Receivers by channel; a login query on a channel goes to its receiver. */
    public static final Map<class_2960, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryRequestHandler queryHandler) {
        return RECEIVERS.putIfAbsent(channelName, queryHandler) == null;
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        CompletableFuture<class_2540> receive(class_310 client, Object handler, class_2540 buf,
                Consumer<GenericFutureListener<? extends Future<? super Void>>> listenerAdder);
    }
}
