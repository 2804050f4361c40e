/*
 * Scales a fixed design-size layout down to fit the window and keeps mouse input in that same
 * design space. beginResponsiveRender computes the scale, opens a text-renderer frame, records the
 * layout audit, and pushes a pose that scales about the screen centre whenever the scale is below
 * 1. The render override undoes both pushes in a finally block, so the matrix stack and the text
 * frame stack stay balanced. The vanilla mouse hooks map each position back by dividing its offset
 * from the centre by the same scale. Scissor rectangles are mapped the other way, from design
 * space to screen space.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.RenrenixLayout;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.ExperimentalUi;
import fr.renrenix.rp.client.ui.GuiLayoutAudit;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Screen-bound UI fitted to the available viewport.
 *
 * <p>The chrome is drawn through a temporary GUI pose centered about the middle of the screen.
 * Vanilla mouse hooks are bridged into this same space, so layout and hit
 * testing remain coherent without duplicating scale math in every route.</p>
 */
public abstract class ResponsiveScreen extends class_437 {
    /**
     * Width and height fractions passed to RenrenixLayout.fitScale; package-visible so the same
     * limits reach scaleForViewport callers.
     */
    static final float MAX_VIEWPORT_WIDTH_FRACTION = 0.78f;
    static final float MAX_VIEWPORT_HEIGHT_FRACTION = 0.80f;
    /**
     * Margin passed as the last argument of fitScale.
     */
    private static final float EDGE_MARGIN = 16.0f;

    /**
     * The design size is clamped to at least 1 in the constructor, so a zero or negative size
     * never reaches fitScale.
     */
    private final int designWidth;
    private final int designHeight;
    /**
     * Scale captured at the start of each render; the mouse and scissor helpers recompute it from
     * the current window size instead.
     */
    private float activeScale = 1.0f;
    /**
     * True only while a pose has been pushed by beginResponsiveRender and not yet popped by the
     * render override.
     */
    private boolean responsiveTransformActive;
    /**
     * True while a RenrenixTextRenderer frame opened here is still open; guards against popping a
     * frame this screen never pushed.
     */
    private boolean adaptiveTextFrameActive;

    protected ResponsiveScreen(class_2561 title, int designWidth, int designHeight) {
        super(title);
        this.designWidth = Math.max(1, designWidth);
        this.designHeight = Math.max(1, designHeight);
    }

    protected final void beginResponsiveRender(class_332 ctx) {
        activeScale = responsiveScale();
        // If a previous frame was left open, it is popped first, so repeated calls never stack
        // frames.
        if (adaptiveTextFrameActive) {
            RenrenixTextRenderer.popFrame();
        }
        RenrenixTextRenderer.pushFrame(activeScale, field_22789, field_22790);
        adaptiveTextFrameActive = true;
        GuiLayoutAudit.record(
                getClass().getSimpleName(),
                field_22789,
                field_22790,
                designWidth,
                designHeight,
                activeScale);
        // Scales at or just below 1 (the 0.999 tolerance absorbs float error) draw without any
        // pose change.
        if (activeScale >= 0.999f) {
            responsiveTransformActive = false;
            return;
        }

        responsiveTransformActive = true;
        // Translating to the centre, scaling, then translating back scales about the middle. With
        // width 400 and scale 0.5, design x 100 lands at 200 + (100 - 200) * 0.5 = 150.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(field_22789 / 2.0f, field_22790 / 2.0f, 0.0f);
        ctx.method_51448().method_22905(activeScale, activeScale, 1.0f);
        ctx.method_51448().method_46416(-field_22789 / 2.0f, -field_22790 / 2.0f, 0.0f);
    }

    /**
     * Inverse of the render pose: with width 400 and scale 0.5, screen x 150 maps to 200 + (150 -
     * 200) / 0.5 = 100, rounded to the nearest int.
     */
    protected final int responsiveMouseX(double mouseX) {
        return (int) Math.round(field_22789 / 2.0 + (mouseX - field_22789 / 2.0) / responsiveScale());
    }

    protected final int responsiveMouseY(double mouseY) {
        return (int) Math.round(field_22790 / 2.0 + (mouseY - field_22790 / 2.0) / responsiveScale());
    }

    /**
     * Unrounded forms, used by the vanilla hook overrides below so sub-pixel positions survive.
     */
    protected final double responsiveMouseXD(double mouseX) {
        return field_22789 / 2.0 + (mouseX - field_22789 / 2.0) / responsiveScale();
    }

    protected final double responsiveMouseYD(double mouseY) {
        return field_22790 / 2.0 + (mouseY - field_22790 / 2.0) / responsiveScale();
    }

    /**
     * Calls the base click handling directly with coordinates already in design space. An
     * overriding subclass can map once and then forward without mapping a second time.
     */
    protected final boolean mouseClickedInDesignSpace(double designMouseX, double designMouseY, int button) {
        return super.method_25402(designMouseX, designMouseY, button);
    }

    /**
     * Scissor bounds are in screen pixels, so the design rectangle is pushed forward through the
     * same centre scaling. The start is floored and the end ceiled, so rounding never cuts off an
     * edge pixel.
     */
    protected final void enableResponsiveScissor(class_332 context, int x1, int y1, int x2, int y2) {
        final float scale = responsiveScale();
        final int screenX1 = (int) Math.floor(field_22789 / 2.0f + (x1 - field_22789 / 2.0f) * scale);
        final int screenY1 = (int) Math.floor(field_22790 / 2.0f + (y1 - field_22790 / 2.0f) * scale);
        final int screenX2 = (int) Math.ceil(field_22789 / 2.0f + (x2 - field_22789 / 2.0f) * scale);
        final int screenY2 = (int) Math.ceil(field_22790 / 2.0f + (y2 - field_22790 / 2.0f) * scale);
        context.method_44379(screenX1, screenY1, screenX2, screenY2);
    }

    /**
     * Renders the field's text through the readable text style.
     */
    protected final <T extends class_342> T configureReadableField(T field) {
        // The formatter ignores the first-character index and styles each visible substring on its
        // own.
        field.method_1854((value, firstCharacterIndex) -> RpText.readable(value).method_30937());
        return field;
    }

    @Override
    public void method_25420(class_332 ctx) {
        // Nothing is drawn when both the client and its field_1687 are set.
        if (field_22787 != null && field_22787.field_1687 != null) {
            return;
        }
        if (!ExperimentalUi.isEnabled()) {
            super.method_25420(ctx);
        } else {
            RenrenixUi.backdrop(ctx, field_22789, field_22790);
        }
    }

    /**
     * Recomputed from the current window size on every call, so input mapping follows a resize
     * even before the next render.
     */
    private float responsiveScale() {
        return scaleForViewport(field_22789, field_22790, designWidth, designHeight);
    }

    protected final float responsiveScaleFactor() {
        return responsiveScale();
    }

    /**
     * Static and package-visible so a scale can be computed for any viewport without a screen
     * instance. The 1.0f argument goes to fitScale between the fractions and the margin.
     */
    static float scaleForViewport(int viewportWidth, int viewportHeight, int designWidth, int designHeight) {
        return RenrenixLayout.fitScale(
                viewportWidth,
                viewportHeight,
                designWidth,
                designHeight,
                MAX_VIEWPORT_WIDTH_FRACTION,
                MAX_VIEWPORT_HEIGHT_FRACTION,
                1.0f,
                EDGE_MARGIN);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Release, drag, scroll and move positions are all mapped into design space before the
        // vanilla dispatch sees them.
        return super.method_25406(responsiveMouseXD(mouseX), responsiveMouseYD(mouseY), button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        final float scale = responsiveScale();
        // Drag deltas are distances, not positions, so they are only divided by the scale and get
        // no centre offset. At scale 0.5, a 4-pixel drag becomes 8 design units.
        return super.method_25403(
                responsiveMouseXD(mouseX),
                responsiveMouseYD(mouseY),
                button,
                deltaX / scale,
                deltaY / scale);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // The scroll amount is passed on unscaled; only the pointer position is mapped.
        return super.method_25401(responsiveMouseXD(mouseX), responsiveMouseYD(mouseY), amount);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        super.method_16014(responsiveMouseXD(mouseX), responsiveMouseYD(mouseY));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The finally block pops the pose and closes the text frame even if a child render throws,
        // so later screens do not inherit a shifted matrix or a stale frame.
        try {
            super.method_25394(ctx, mouseX, mouseY, delta);
        } finally {
            if (responsiveTransformActive) {
                ctx.method_51448().method_22909();
                responsiveTransformActive = false;
            }
            if (adaptiveTextFrameActive) {
                RenrenixTextRenderer.popFrame();
                adaptiveTextFrameActive = false;
            }
        }
    }
}
