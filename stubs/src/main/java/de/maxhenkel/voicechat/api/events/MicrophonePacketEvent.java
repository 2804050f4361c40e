// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api), written from the mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A microphone packet received from a player; cancelling it drops the packet. */
public interface MicrophonePacketEvent extends Event {
    VoicechatConnection getSenderConnection();
}
