// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api), written from the mod's callers.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** The voice chat API's view of a player on the server. */
public interface ServerPlayer {
    UUID getUuid();
}
