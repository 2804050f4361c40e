// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api), written from the mod's callers.
package de.maxhenkel.voicechat.api.events;

/** An event handed to the plugins' handlers; a cancelled one is not acted on. */
public interface Event {
    boolean cancel();

    boolean isCancelled();
}
