// Stand-in for Fabric API (fabric-renderer-api-v1: mesh.QuadView), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.minecraft.class_1058;
import net.minecraft.class_777;

public interface QuadView {
    RenderMaterial material();

    class_777 toBakedQuad(class_1058 sprite);
}
