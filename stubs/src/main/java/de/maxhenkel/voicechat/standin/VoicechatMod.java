// Stand-in for the voice chat mod (Simple Voice Chat, its server side), which loads the "voicechat" entry points as its
// plugins and fires their events: a plain stand-in written from this mod's plugin (voicechat/RenrenixVoicechatPlugin)
// and the start's "NAME: !speak" line, doing its part for them and no more (no audio, no groups, no client part).
package de.maxhenkel.voicechat.standin;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

public final class VoicechatMod {
    /** The plugins' handlers by event class, in registration order. */
    private static final Map<Class<?>, List<Consumer<Event>>> HANDLERS = new ConcurrentHashMap<>();

    private VoicechatMod() {
    }

    /** The voicechat stage: each "voicechat" entry point is made by the loader, and its registerEvents called. */
    public static void start() {
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                HANDLERS.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add(event -> onEvent.accept(eventClass.cast(event)));
            }
        };
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.registerEvents(registration);
        }
    }

    /**
     * A microphone packet from the player: MicrophonePacketEvent is fired with the player's connection through the
     * handlers; then "[voice] NAME: sent" is printed, or "[voice] NAME: dropped" when a handler cancelled it.
     */
    public static void microphonePacket(class_3222 player) {
        UUID uuid = player.method_5667();
        ServerPlayer sender = () -> uuid;
        MicrophonePacket event = new MicrophonePacket(() -> sender);
        for (Consumer<Event> handler : HANDLERS.getOrDefault(MicrophonePacketEvent.class, List.of())) handler.accept(event);
        System.out.println("[voice] " + player.method_5820() + ": " + (event.isCancelled() ? "dropped" : "sent"));
    }

    private static final class MicrophonePacket implements MicrophonePacketEvent {
        private final VoicechatConnection sender;
        private boolean cancelled;

        MicrophonePacket(VoicechatConnection sender) {
            this.sender = sender;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
