// Stand-in for the Fabric loader (net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint), written from the mod's callers.
package net.fabricmc.loader.api.entrypoint;

@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
