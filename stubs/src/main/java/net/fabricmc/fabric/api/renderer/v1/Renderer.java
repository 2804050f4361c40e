// Stand-in for Fabric API (fabric-renderer-api-v1: Renderer), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1;

/** A renderer implementation; none is present here. */
public interface Renderer {
}
