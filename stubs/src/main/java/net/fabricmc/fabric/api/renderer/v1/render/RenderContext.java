// Stand-in for Fabric API (fabric-renderer-api-v1: render.RenderContext), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1.render;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;

public interface RenderContext {
    void pushTransform(QuadTransform transform);

    void popTransform();

    boolean hasTransform();

    /** Returns false to drop the quad. */
    @FunctionalInterface
    interface QuadTransform {
        boolean transform(MutableQuadView quad);
    }
}
