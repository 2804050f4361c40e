// Stand-in for Fabric API (fabric-resource-loader-v0: ResourcePackActivationType), written from the mod's callers.
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
