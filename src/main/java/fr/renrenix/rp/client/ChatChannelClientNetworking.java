/*
 * Wires the chat-channel feature to the network on the client. register installs receivers for
 * channel messages and staff-access updates, and resets ChatChannelState on both join and
 * disconnect. Incoming packets are checked on the receiving thread, then applied through
 * client.execute, which updates ChatChannelState before touching field_1705. submit sends a SUBMIT
 * packet when possible and otherwise sends the channel's compatibility command.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelPackets;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ChatChannelClientNetworking {
    /**
     * Keeps repeated register calls from adding duplicate receivers and listeners; it is never set
     * back to false.
     */
    private static boolean registered;

    private ChatChannelClientNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(ChatChannelPackets.MESSAGE,
                (client, handler, buffer, responseSender) -> receive(client, buffer));
        ClientPlayNetworking.registerGlobalReceiver(ChatChannelPackets.ACCESS,
                (client, handler, buffer, responseSender) -> receiveAccess(client, buffer));
        ClientPlayConnectionEvents.JOIN.register((ClientPlayConnectionEvents.Join) (
                handler, sender, client) -> ChatChannelState.resetSession());
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (
                handler, client) -> ChatChannelState.resetSession());
    }

    private static void receiveAccess(class_310 client, class_2540 buffer) {
        // The payload must be exactly the one boolean byte; a shorter or longer packet is ignored
        // and leaves state untouched.
        if (buffer.readableBytes() != 1) {
            return;
        }
        boolean authorized = buffer.readBoolean();
        client.execute(() -> {
            // updateStaffAccess reports a change only when access is revoked while STAFF is
            // active, so granting access never triggers a refresh.
            boolean changed = ChatChannelState.updateStaffAccess(authorized);
            if (changed && client.field_1705 != null) {
                ((ChatHudChannelBridge) client.field_1705.method_1743()).renrenixRp$refreshChannels();
            }
        });
    }

    private static void receive(class_310 client, class_2540 buffer) {
        try {
            // Needs at least one byte for the channel id and one for the text.
            if (buffer.readableBytes() < 2) {
                return;
            }
            ChatChannel channel = ChatChannel.fromWireId(buffer.readUnsignedByte()).orElse(null);
            if (channel == null) {
                return;
            }
            class_2561 message = buffer.method_10808();
            // Trailing bytes after the text mean the layout does not match, so the whole message
            // is dropped.
            if (buffer.isReadable()) {
                return;
            }
            client.execute(() -> {
                // When field_1705 is null, the message is discarded and no unread flag is set.
                if (client.field_1705 != null) {
                    ChatChannelState.received(channel);
                    client.field_1705.method_1743().method_1812(new ChannelTaggedText(channel, message));
                }
            });
        } catch (RuntimeException ignored) {
            // Malformed packets are dropped silently.
        }
    }

    public static void submit(class_634 handler, ChatChannel channel, String message) {
        if (handler == null || channel == null || message == null || message.isBlank()) {
            return;
        }
        try {
            if (ClientPlayNetworking.canSend(ChatChannelPackets.SUBMIT)) {
                class_2540 buffer = new class_2540(Unpooled.buffer());
                buffer.writeByte(channel.wireId());
                buffer.method_10788(message, 256);
                ClientPlayNetworking.send(ChatChannelPackets.SUBMIT, buffer);
                return;
            }
        } catch (IllegalStateException ignored) {
            // Falls back to the compatibility command below.
        }
        // Reached when SUBMIT cannot be sent or canSend threw; e.g. compatibilityCommand "cmd"
        // with message "hi" sends "cmd hi".
        handler.method_45730(channel.compatibilityCommand() + " " + message);
    }
}
