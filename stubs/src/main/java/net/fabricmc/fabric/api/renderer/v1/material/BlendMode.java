// Stand-in for Fabric API (fabric-renderer-api-v1: material.BlendMode), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.material;

public enum BlendMode {
    DEFAULT,
    SOLID,
    CUTOUT_MIPPED,
    CUTOUT,
    TRANSLUCENT
}
