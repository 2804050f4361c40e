// Stand-in for Fabric API (fabric-renderer-api-v1: mesh.MutableQuadView), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface MutableQuadView extends QuadView {
}
