// Stand-in for the Fabric loader (net.fabricmc.api.ClientModInitializer), written from the mod's callers.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
