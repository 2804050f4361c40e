// Stand-in for Fabric API (fabric-renderer-api-v1: RendererAccess), written from the mod's callers.
package net.fabricmc.fabric.api.renderer.v1;

public final class RendererAccess {
    public static final RendererAccess INSTANCE = new RendererAccess();

    private RendererAccess() {
    }

    /** No renderer implementation is present: always null. */
    public Renderer getRenderer() {
        return null;
    }
}
