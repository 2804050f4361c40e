/*
 * Connects the quiver to the server: register() installs the REQUEST receiver, cleanup on
 * disconnect and on server stop, a periodic ArcherQuiverManager.tick() and the carquois command,
 * while send() encodes a State for players able to receive the STATE channel.
 */
package fr.renrenix.rp.jobs.archer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class ArcherQuiverPackets {
    /**
     * Set on the first register() call so repeated calls add no second set of receivers, tick
     * hooks or commands.
     */
    private static boolean registered;

    private ArcherQuiverPackets() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ServerPlayNetworking.registerGlobalReceiver(ArcherQuiverProtocol.REQUEST, (server, player, handler, buf, sender) -> {
            // Decoding runs in the receiver callback; only a request that decoded is handed to the
            // server thread through server.execute.
            var request = ArcherQuiverProtocol.readRequest(buf);
            if (request != null) {
                server.execute(() -> {
                    // By the time the task runs the connection may have changed, so the request is
                    // dropped unless the player's field_13987 is still this handler and
                    // method_31481() is false.
                    if (player.field_13987 == handler && !player.method_31481()) ArcherQuiverManager.request(player, request);
                });
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ArcherQuiverManager.clear(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ArcherQuiverManager.clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Limits the manager's tick to every tenth value of method_3780().
            if (server.method_3780() % 10 != 0) return;
            for (var player : server.method_3760().method_14571()) ArcherQuiverManager.tick(player);
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("carquois").executes(context -> {
                    // The command goes through the same path as a client OPEN, with revision 0 and
                    // row -1 as validRequest requires, so it is throttled in the same way.
                    ArcherQuiverManager.request(context.getSource().method_9207(), new ArcherQuiverProtocol.Request(ArcherQuiverProtocol.OPEN, 0L, -1));
                    return 1;
                })));
    }

    public static void send(class_3222 player, ArcherQuiverProtocol.State state) {
        // Players whose client cannot receive the STATE channel get nothing.
        if (!ServerPlayNetworking.canSend(player, ArcherQuiverProtocol.STATE)) return;
        var buf = PacketByteBufs.create();
        ArcherQuiverProtocol.writeState(buf, state);
        ServerPlayNetworking.send(player, ArcherQuiverProtocol.STATE, buf);
    }
}
