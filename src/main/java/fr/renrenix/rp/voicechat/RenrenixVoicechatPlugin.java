/*
 * Hooks into the voice chat API to drop microphone packets from voice-muted players:
 * registerEvents subscribes onMicrophonePacket, which cancels any packet whose sender's UUID the
 * mute predicate accepts.
 */
package fr.renrenix.rp.voicechat;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import fr.renrenix.rp.data.MuteManager;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public final class RenrenixVoicechatPlugin implements VoicechatPlugin {
    private final Predicate<UUID> voiceMuted;

    public RenrenixVoicechatPlugin() {
        this(MuteManager::isVoiceMuted);
    }

    /**
     * Package-private so that a mute test other than MuteManager can be supplied; a null predicate
     * fails here at construction instead of on the first packet.
     */
    RenrenixVoicechatPlugin(Predicate<UUID> voiceMuted) {
        this.voiceMuted = Objects.requireNonNull(voiceMuted, "voiceMuted");
    }

    @Override
    public String getPluginId() {
        return "renrenix_rp";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
    }

    void onMicrophonePacket(MicrophonePacketEvent event) {
        // Packets with no sender connection pass through untouched.
        VoicechatConnection sender = event.getSenderConnection();
        // Le mute vocal est vérifié par UUID, sans dépendre du pseudonyme.
        if (sender != null && voiceMuted.test(sender.getPlayer().getUuid())) {
            event.cancel();
        }
    }
}
