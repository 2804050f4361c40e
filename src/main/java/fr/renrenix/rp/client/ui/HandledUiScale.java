/*
 * Shrinks managed screens around the window centre so that a fixed design size fits the scaled
 * window. It also maps mouse positions, drag deltas and scissor boxes between window space and
 * that shrunk space. Only a class_490 screen while LimitedInventoryClient.usesLimitedInventory()
 * is true goes through fit; every other screen gets 1.0. begin and end must be paired around
 * rendering: begin pushes a RenrenixTextRenderer frame on every call and reports whether it also
 * pushed a matrix, and end pops accordingly.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.LimitedInventoryClient;
import fr.renrenix.rp.client.font.RenrenixTextRenderer;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

/** Échelle automatique centrée sur la fenêtre pour les écrans gérés. */
public final class HandledUiScale {
    private static final float EDGE_MARGIN = 8.0F;
    private static final float INVENTORY_WIDTH_FRACTION = 1.0F;
    private static final float INVENTORY_HEIGHT_FRACTION = 1.0F;
    /**
     * These sizes are used when the screen does not implement InventoryCompanionHost. The height
     * applies in both cases.
     */
    private static final int INVENTORY_WIDTH = 310;
    private static final int INVENTORY_HEIGHT = 180;

    private HandledUiScale() {
    }

    public static boolean begin(class_332 context, Object screen) {
        float scale = scaleFor(screen);
        int width = scaledWidth();
        int height = scaledHeight();
        RenrenixTextRenderer.pushFrame(scale, width, height);
        // A scale within 0.001 of 1 skips the matrix, but the frame is already pushed, so end must
        // still be called, with false.
        if (scale >= 0.999F) {
            return false;
        }
        context.method_51448().method_22903();
        // Translate to the centre, scale, then translate back, so the window centre stays fixed
        // while everything else moves toward it.
        context.method_51448().method_46416(width / 2.0F, height / 2.0F, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51448().method_46416(-width / 2.0F, -height / 2.0F, 0.0F);
        return true;
    }

    public static void end(class_332 context, boolean transformed) {
        // The finally block pops the text frame even if the matrix pop throws, keeping the frame
        // stack balanced.
        try {
            if (transformed) {
                context.method_51448().method_22909();
            }
        } finally {
            RenrenixTextRenderer.popFrame();
        }
    }

    public static int mouseX(Object screen, double mouseX) {
        return (int) Math.round(mouseXD(screen, mouseX));
    }

    public static int mouseY(Object screen, double mouseY) {
        return (int) Math.round(mouseYD(screen, mouseY));
    }

    public static double mouseXD(Object screen, double mouseX) {
        float scale = scaleFor(screen);
        int width = scaledWidth();
        // This is the inverse of the render transform. For a width of 400 and a scale of 0.5, a
        // mouse x of 100 maps to 200 + (100-200)/0.5 = 0.
        return width / 2.0 + (mouseX - width / 2.0) / scale;
    }

    public static double mouseYD(Object screen, double mouseY) {
        float scale = scaleFor(screen);
        int height = scaledHeight();
        return height / 2.0 + (mouseY - height / 2.0) / scale;
    }

    public static double delta(Object screen, double value) {
        // A delta is a difference between two points, so the centre offset cancels and only the
        // division remains.
        return value / scaleFor(screen);
    }

    /** Convertit les bornes demandées en espace d'écran pour une zone logique. */
    public static void enableScissor(class_332 context, Object screen, int x1, int y1, int x2, int y2) {
        float scale = scaleFor(screen);
        int width = scaledWidth();
        int height = scaledHeight();
        // This is the forward transform. Start edges are floored and end edges ceiled, so the clip
        // covers partly scaled pixels.
        int screenX1 = (int) Math.floor(width / 2.0F + (x1 - width / 2.0F) * scale);
        int screenY1 = (int) Math.floor(height / 2.0F + (y1 - height / 2.0F) * scale);
        int screenX2 = (int) Math.ceil(width / 2.0F + (x2 - width / 2.0F) * scale);
        int screenY2 = (int) Math.ceil(height / 2.0F + (y2 - height / 2.0F) * scale);
        context.method_44379(screenX1, screenY1, screenX2, screenY2);
    }

    public static float scaleFor(Object screen) {
        if (screen instanceof class_490 && LimitedInventoryClient.usesLimitedInventory()) {
            int designWidth = screen instanceof InventoryCompanionHost host
                    ? host.renrenixRp$inventoryView().presentation().width()
                    : INVENTORY_WIDTH;
            // The design width comes from the host's view presentation when available, and the
            // height is always INVENTORY_HEIGHT.
            return fit(designWidth, INVENTORY_HEIGHT);
        }
        return 1.0F;
    }

    private static float fit(int designWidth, int designHeight) {
        return fit(designWidth, designHeight, 1.0F, 1.0F);
    }

    static float fit(int designWidth, int designHeight, float widthFraction, float heightFraction) {
        return fitForViewport(scaledWidth(), scaledHeight(), designWidth, designHeight, widthFraction, heightFraction);
    }

    static float fitForViewport(
            int viewportWidth,
            int viewportHeight,
            int designWidth,
            int designHeight,
            float widthFraction,
            float heightFraction
    ) {
        // Both fractions are passed on with the trailing bounds 1.0 and 4.0, and the result is
        // returned unchanged.
        return RenrenixLayout.fitScale(
                viewportWidth,
                viewportHeight,
                designWidth,
                designHeight,
                widthFraction,
                heightFraction,
                1.0F,
                4.0F
        );
    }

    /**
     * The client's scaled window size is read on every call, so results follow resizes without
     * caching.
     */
    private static int scaledWidth() {
        return class_310.method_1551().method_22683().method_4486();
    }

    private static int scaledHeight() {
        return class_310.method_1551().method_22683().method_4502();
    }
}
