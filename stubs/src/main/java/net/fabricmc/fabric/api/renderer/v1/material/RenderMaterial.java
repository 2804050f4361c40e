// Stand-in for Fabric API (fabric-renderer-api-v1: material.RenderMaterial), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.material;

public interface RenderMaterial {
    BlendMode blendMode();

    boolean disableColorIndex();

    boolean emissive();
}
