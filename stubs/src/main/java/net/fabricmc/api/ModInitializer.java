// Stand-in for the Fabric loader (net.fabricmc.api.ModInitializer), written from the mod's callers.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
