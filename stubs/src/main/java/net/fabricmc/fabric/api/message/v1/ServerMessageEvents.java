// Stand-in for Fabric API (fabric-message-api-v1: ServerMessageEvents), written from the mod's callers.
// The signed message and its parameters (game types the mod never names) are typed Object.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerMessageEvents {
    private ServerMessageEvents() {
    }

    /** The message is sent only when every listener returns true. */
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
            handlers -> (message, sender, params) -> {
                for (AllowChatMessage handler : handlers) {
                    if (!handler.allowChatMessage(message, sender, params)) return false;
                }
                return true;
            });

    /** The message is sent only when every listener returns true. */
    public static final Event<AllowGameMessage> ALLOW_GAME_MESSAGE = EventFactory.createArrayBacked(AllowGameMessage.class,
            handlers -> (server, message, overlay) -> {
                for (AllowGameMessage handler : handlers) {
                    if (!handler.allowGameMessage(server, message, overlay)) return false;
                }
                return true;
            });

    @FunctionalInterface
    public interface AllowChatMessage {
        boolean allowChatMessage(Object message, class_3222 sender, Object params);
    }

    @FunctionalInterface
    public interface AllowGameMessage {
        boolean allowGameMessage(MinecraftServer server, class_2561 message, boolean overlay);
    }
}
