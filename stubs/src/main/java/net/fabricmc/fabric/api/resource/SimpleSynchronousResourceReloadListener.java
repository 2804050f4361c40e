// Stand-in for Fabric API (fabric-resource-loader-v0: SimpleSynchronousResourceReloadListener), written from the mod's callers.
// Its reload is the game's SynchronousResourceReloader.reload (class_4013.method_14491).
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
