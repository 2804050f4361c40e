/*
 * Declares the per-screen hooks a provider can attach to a generated screen, built from a Context
 * that exposes the runtime's layout, styles, scrolling, metrics, viewport size and modifier keys.
 * Every hook has a default, so an implementation overrides only what it uses.
 * UiExtensions.createScreenExtension supplies a non-null Context and substitutes none() when a
 * factory returns null or throws.
 */
package fr.renrenix.rp.client.ui.engine.extension;

import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.event.UiScrollManager;
import fr.renrenix.rp.client.ui.engine.layout.LayoutResult;
import fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Optional presentation hooks attached while a generated screen is current.
 *
 * <p>The no-op implementation is {@link #none()}.</p>
 */
public interface UiScreenExtension {
    UiScreenExtension NONE = new UiScreenExtension() { };

    /**
     * Returns the single shared NONE instance rather than a new object on each call.
     */
    static UiScreenExtension none() {
        return NONE;
    }

    /** Runtime-owned state supplied to extension factories. */
    interface Context {
        class_327 textRenderer();
        LayoutResult layout();
        ResolvedStyles resolvedStyles();
        UiScrollManager scrollManager();
        UiFrameObserver frameObserver();
        UiRenderMetrics.Snapshot renderMetrics();
        int viewportWidth();
        int viewportHeight();
        boolean isControlDown();
        boolean isShiftDown();
        /**
         * Lets an extension ask the runtime to reload from resources for the given route.
         */
        void reloadFromResources(String route);
    }

    default void render(class_332 drawContext) {
        // Production no-op.
    }

    /**
     * The defaults for input hooks report false, meaning the extension does nothing with the
     * event.
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default void tick() {
        // Production no-op.
    }

    default void removed() {
        // Production no-op.
    }
}
