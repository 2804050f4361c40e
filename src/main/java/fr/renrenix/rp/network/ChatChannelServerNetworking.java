/*
 * Receives chat submissions from clients, checks them, and passes them to ChatChannelService on
 * the server thread. Outgoing messages go through send, which uses the MESSAGE packet when the
 * client supports it and plain chat otherwise. broadcast and sendRadius only choose recipients and
 * call send for each. On join, each player is told whether they have staff access.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.commands.chat.ChatChannelService;
import fr.renrenix.rp.data.StaffManager;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ChatChannelServerNetworking {
    private static boolean registered;

    private ChatChannelServerNetworking() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ServerPlayNetworking.registerGlobalReceiver(ChatChannelPackets.SUBMIT, (server, player, handler, buffer, responseSender) ->
                receive(server, player, buffer));
        // The sync is queued onto the server thread instead of running inside the join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> syncAccess(handler.field_14140)));
    }

    private static void receive(MinecraftServer server, class_3222 player, class_2540 buffer) {
        try {
            // At least one channel byte plus the string length prefix is needed.
            if (buffer.readableBytes() < 2) return;
            ChatChannel channel = ChatChannel.fromWireId(buffer.readUnsignedByte()).orElse(null);
            if (channel == null) return;
            String message = buffer.method_10800(ChatChannelPackets.MAX_MESSAGE_LENGTH);
            // Any trailing bytes after the message reject the whole packet.
            if (buffer.isReadable()) return;
            server.execute(() -> ChatChannelService.submit(player, channel, message));
        } catch (RuntimeException ignored) {
            // Malformed packets are silently dropped.
        }
    }

    public static void send(class_3222 player, ChatChannel channel, class_2561 message) {
        if (player == null || channel == null || message == null) return;
        if (!ServerPlayNetworking.canSend(player, ChatChannelPackets.MESSAGE)) {
            // Fallback sends a copy of the text as ordinary chat, not the action bar.
            player.method_7353(message.method_27661(), false);
            return;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        // Wire format is one channel byte followed by the text component.
        buffer.writeByte(channel.wireId());
        buffer.method_10805(message);
        ServerPlayNetworking.send(player, ChatChannelPackets.MESSAGE, buffer);
    }

    public static void syncAccess(class_3222 player) {
        if (player == null || !ServerPlayNetworking.canSend(player, ChatChannelPackets.ACCESS)) return;
        class_2540 buffer = PacketByteBufs.create();
        // The payload is a single boolean: whether the player is staff.
        buffer.writeBoolean(StaffManager.isStaff(player));
        ServerPlayNetworking.send(player, ChatChannelPackets.ACCESS, buffer);
    }

    public static void broadcast(MinecraftServer server, ChatChannel channel, class_2561 message) {
        if (server == null || channel == null || message == null) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            send(player, channel, message);
        }
    }

    public static void sendRadius(class_3222 sender, double radius, ChatChannel channel, class_2561 message) {
        if (sender == null || channel == null || message == null) return;
        // Compared squared, so a radius of 10 means a squared distance of 100.
        double maxDistanceSquared = radius * radius;
        for (class_3222 target : sender.method_5682().method_3760().method_14571()) {
            // Only players in the sender's world; the sender is included because their distance is
            // 0.
            if (target.method_37908() == sender.method_37908() && target.method_5858(sender) <= maxDistanceSquared) {
                send(target, channel, message);
            }
        }
    }
}
