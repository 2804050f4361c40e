// Stand-in for Fabric API's runtime (what the game and loader would do), written from the mod's callers.
// The start example drives one process holding the server side and the client side, as in single player:
//   startServer / stopServer                            fire the lifecycle events (the server's tick fires the tick events);
//   registerCommands                                    fires CommandRegistrationCallback into a dispatcher;
//   playerJoined / playerLeft                           connect the player on both sides and fire the connection events;
//   setClientLogin / queryLogin                         the client side's login and its query phase (login queries);
//   setConnectedPlayer                                  only sets the server side's connected player;
//   startClient / tickClient / stopClient               fire the client lifecycle and tick events;
//   reloadResources                                     runs the reload listeners of one resource type.
// Packets: ServerPlayNetworking.send to the connected player goes to the client receiver of its channel, and
// ClientPlayNetworking.send goes to the server receiver with the connected player; each receiver gets its own copy.
// A game packet sent to the connected player is applied to the client side's network handler, and one sent by the
// client side to the connected player's server handler, on the server thread (its next tick), as the game does.
package net.fabricmc.fabric.impl;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3248;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public final class StandInHooks {
    /** Server side receivers (ServerPlayNetworking) and client side receivers (ClientPlayNetworking), by channel. */
    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private static volatile MinecraftServer server;
    private static volatile class_3222 connectedPlayer;
    private static volatile class_3244 serverHandler;
    private static volatile class_310 client;
    private static volatile class_634 clientHandler;
    private static volatile CommandDispatcher<FabricClientCommandSource> clientDispatcher;
    private static volatile class_3248 clientLogin;

    private StandInHooks() {
    }

    // ---- server lifecycle ----

    /** SERVER_STARTING then SERVER_STARTED. */
    public static void startServer(MinecraftServer started) {
        server = started;
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(started);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(started);
    }

    /** SERVER_STOPPING then SERVER_STOPPED. */
    public static void stopServer(MinecraftServer stopped) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(stopped);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(stopped);
        if (server == stopped) server = null;
    }

    /** Fires CommandRegistrationCallback into the server's dispatcher (registration environment: null). */
    public static void registerCommands(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, null);
    }

    // ---- client lifecycle ----

    public static void startClient(class_310 started) {
        client = started;
        started.loadResources();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(started);
    }

    /** One client tick: START_CLIENT_TICK, the client's tick, END_CLIENT_TICK. */
    public static void tickClient(class_310 ticked) {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(ticked);
        ticked.method_1574();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(ticked);
    }

    public static void stopClient(class_310 stopped) {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(stopped);
    }

    // ---- connection ----

    /**
     * The player of handler joins: it becomes the connected player of the server side and, when clientSide is not
     * null, the client side is connected too (a client command dispatcher is built and
     * ClientCommandRegistrationCallback fired). Then INIT (server, client) and JOIN (server, client) are fired.
     */
    public static void playerJoined(class_3244 handler, MinecraftServer joinedServer, class_634 clientSide, class_310 clientInstance) {
        server = joinedServer;
        serverHandler = handler;
        connectedPlayer = handler.field_14140;
        if (clientSide != null) {
            clientHandler = clientSide;
            if (clientInstance != null) client = clientInstance;
            CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
            clientDispatcher = dispatcher;
        }
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(handler, joinedServer);
        if (clientSide != null) ClientPlayConnectionEvents.INIT.invoker().onPlayInit(clientSide, client);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, toClient(connectedPlayer), joinedServer);
        if (clientSide != null) ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientSide, StandInHooks::deliverToServer, client);
    }

    /** The connected player leaves: client DISCONNECT, then server DISCONNECT; both sides are disconnected. */
    public static void playerLeft() {
        class_634 clientSide = clientHandler;
        class_3244 handler = serverHandler;
        if (clientSide != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientSide, client);
        if (handler != null) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        clientHandler = null;
        clientDispatcher = null;
        serverHandler = null;
        connectedPlayer = null;
    }

    /** The login through which the client side connects (single player's first player), set before its hello. */
    public static void setClientLogin(class_3248 login) {
        clientLogin = login;
    }

    /**
     * The query phase of a login, before its player is accepted: QUERY_START is fired, and each query sent goes to the
     * client side's login receiver of its channel, whose answer goes to the server's receiver of the channel
     * (understood when the client had a receiver and answered a payload). Only the client side's login has the phase:
     * the other players have no client here and connect alone.
     */
    public static void queryLogin(class_3248 login, MinecraftServer loginServer) {
        if (login != clientLogin) return;
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(login, loginServer, new PacketSender() {
            @Override
            public void sendPacket(class_2960 channel, class_2540 buf) {
                ClientLoginNetworking.LoginQueryRequestHandler query = ClientLoginNetworking.RECEIVERS.get(channel);
                class_2540 answer = query == null ? null : query.receive(client, null, copy(buf), listener -> {}).join();
                ServerLoginNetworking.LoginQueryResponseHandler receiver = ServerLoginNetworking.RECEIVERS.get(channel);
                if (receiver != null) receiver.receive(loginServer, login, answer != null, answer == null ? PacketByteBufs.create() : copy(answer), this);
            }
        });
    }

    /** Sets the server side's connected player without firing any event. */
    public static void setConnectedPlayer(class_3222 player) {
        connectedPlayer = player;
    }

    public static class_3222 connectedPlayer() {
        return connectedPlayer;
    }

    public static boolean isConnected(class_3222 player) {
        return player != null && player == connectedPlayer;
    }

    /** Whether the player is the connected one and its client side is connected (its game packets reach a client). */
    public static boolean hasClient(class_3222 player) {
        return clientHandler != null && isConnected(player);
    }

    public static CommandDispatcher<FabricClientCommandSource> clientCommandDispatcher() {
        return clientDispatcher;
    }

    // ---- packets ----

    /** Hands a packet sent to player to the client side's receiver of the channel, if the player is the connected one. */
    public static void deliverToClient(class_3222 player, class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.PlayChannelHandler receiver = CLIENT_RECEIVERS.get(channel);
        if (receiver == null || !isConnected(player)) return;
        class_310 clientInstance = client != null ? client : class_310.method_1551();
        class_634 handler = clientHandler != null ? clientHandler : clientInstance.method_1562();
        receiver.receive(clientInstance, handler, copy(buf), StandInHooks::deliverToServer);
    }

    /** Applies a game packet sent to player to the client side's network handler, if the player is the connected one. */
    @SuppressWarnings("unchecked")
    public static void deliverToClient(class_3222 player, class_2596<?> packet) {
        class_634 handler = clientHandler;
        if (handler != null && isConnected(player)) ((class_2596<class_2602>) packet).method_11054(handler);
    }

    /** Hands a packet sent by the client side to the server side's receiver of the channel, with the connected player. */
    public static void deliverToServer(class_2960 channel, class_2540 buf) {
        class_3222 player = connectedPlayer;
        ServerPlayNetworking.PlayChannelHandler receiver = SERVER_RECEIVERS.get(channel);
        if (receiver == null || player == null) return;
        MinecraftServer serverInstance = server != null ? server : player.method_5682();
        class_3244 handler = serverHandler != null && serverHandler.field_14140 == player ? serverHandler : player.field_13987;
        receiver.receive(serverInstance, player, handler, copy(buf), toClient(player));
    }

    /**
     * Applies a game packet sent by the client side to the server side's handler of the connected player, if sender is
     * the connected client: as the game does, the packet waits for the server thread (its next tick) and is applied if
     * the connection is still open.
     */
    @SuppressWarnings("unchecked")
    public static void deliverToServer(class_634 sender, class_2596<?> packet) {
        class_3222 player = connectedPlayer;
        if (player == null || sender != clientHandler) return;
        MinecraftServer serverInstance = server != null ? server : player.method_5682();
        class_3244 handler = serverHandler != null && serverHandler.field_14140 == player ? serverHandler : player.field_13987;
        serverInstance.execute(() -> {
            if (handler.method_48106()) ((class_2596<class_2792>) packet).method_11054(handler);
        });
    }

    private static PacketSender toClient(class_3222 player) {
        return (channel, buf) -> ServerPlayNetworking.send(player, channel, buf);
    }

    private static class_2540 copy(class_2540 buf) {
        return new class_2540(buf.copy());
    }

    // ---- resources ----

    /** Runs reload(manager) of every synchronous reload listener registered for the type, in order. */
    public static void reloadResources(class_3264 type, class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(type).reloadListeners) {
            if (listener instanceof SimpleSynchronousResourceReloadListener synchronous) synchronous.method_14491(manager);
        }
    }
}
