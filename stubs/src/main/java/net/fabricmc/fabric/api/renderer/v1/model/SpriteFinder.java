// Stand-in for Fabric API (fabric-renderer-api-v1: model.SpriteFinder), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.model;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadView;
import net.minecraft.class_1058;
import net.minecraft.class_1059;

@FunctionalInterface
public interface SpriteFinder {
    /** No atlas is laid out here, so the finder finds no sprite. */
    static SpriteFinder get(class_1059 atlas) {
        return quad -> null;
    }

    class_1058 find(QuadView quad);
}
