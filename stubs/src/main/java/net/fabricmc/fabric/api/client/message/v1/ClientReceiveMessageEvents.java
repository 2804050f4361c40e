// Stand-in for Fabric API (fabric-message-api-v1: ClientReceiveMessageEvents), written from the mod's callers.
// The signed message, sender profile and parameters (not used by the mod's listeners) are typed Object.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {
    }

    /** The message is shown only when every listener returns true. */
    public static final Event<AllowChat> ALLOW_CHAT = EventFactory.createArrayBacked(AllowChat.class,
            listeners -> (message, signedMessage, sender, params, receptionTimestamp) -> {
                for (AllowChat listener : listeners) {
                    if (!listener.allowReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp)) return false;
                }
                return true;
            });

    /** The message is shown only when every listener returns true. */
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class,
            listeners -> (message, overlay) -> {
                for (AllowGame listener : listeners) {
                    if (!listener.allowReceiveGameMessage(message, overlay)) return false;
                }
                return true;
            });

    @FunctionalInterface
    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params,
                Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
