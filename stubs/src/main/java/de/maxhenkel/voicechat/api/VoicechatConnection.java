// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api), written from the mod's callers.
package de.maxhenkel.voicechat.api;

/** A player's voice connection. */
public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
