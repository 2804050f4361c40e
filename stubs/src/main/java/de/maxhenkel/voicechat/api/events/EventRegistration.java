// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api), written from the mod's callers.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a plugin registers a handler for a kind of event. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
