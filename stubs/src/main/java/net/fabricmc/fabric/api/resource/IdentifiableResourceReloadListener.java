// Stand-in for Fabric API (fabric-resource-loader-v0: IdentifiableResourceReloadListener), written from the mod's callers.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}
