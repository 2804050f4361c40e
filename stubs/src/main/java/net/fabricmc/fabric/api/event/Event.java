// Stand-in for Fabric API (fabric-api-base: net.fabricmc.fabric.api.event.Event), written from the mod's callers.
package net.fabricmc.fabric.api.event;

/** Keeps its listeners; {@link #invoker()} calls them in registration order. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
