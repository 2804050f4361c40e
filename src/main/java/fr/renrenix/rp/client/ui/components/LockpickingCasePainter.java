/*
 * Paints the lockpicking screen: the outer panel, the housing around the track, the cursor, the
 * clasps and a check mark. Shapes come from the context's method_25294, given corner coordinates
 * and a colour, or from rounded, which draws through ShapeRenderer at four times the size under a
 * 0.25 pose scale. stroke rotates the pose so a line segment can be drawn as a thin rounded bar.
 * Colours are fixed ARGB literals picked by the active, complete, highlighted and primary flags.
 */
package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;
import fr.renrenix.rp.client.ui.layout.LockpickingLayout;

import net.minecraft.class_332;

import org.joml.Quaternionf;

/** Dessine le boîtier, le curseur et les fermoirs de l'interface de crochetage. */
public final class LockpickingCasePainter {
    private LockpickingCasePainter() {}

    public static void check(class_332 context, int x, int y, int color) {
        // The check is two strokes: a short one going down and right, then a longer one rising to
        // the right from the same joint.
        stroke(context, x - 5, y, x - 1, y + 4, color);
        stroke(context, x - 1, y + 4, x + 6, y - 5, color);
    }

    /**
     * Translates to the start point and rotates by the segment's angle, so the bar lies along +x.
     * It is 2 px thick and centred on the line, and overshoots each end by 1 px. From (x-1, y+4)
     * to (x+6, y-5) the length is about 11.4, so the bar is about 13.4.
     */
    private static void stroke(class_332 context, float x1, float y1, float x2, float y2, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        context.method_51448().method_22903();
        context.method_51448().method_46416(x1, y1, 0);
        context.method_51448().method_22907(new Quaternionf().rotationZ((float) Math.atan2(dy, dx)));
        UiShapeBatch batch = new UiShapeBatch(context);
        batch.roundedRect(-1, -1, (float) Math.hypot(dx, dy) + 2, 2, 1, color);
        batch.flush();
        // Pops the push above so the rotation does not affect later drawing.
        context.method_51448().method_22909();
    }

    public static void frame(class_332 context, LockpickingLayout g) {
        RenrenixNativePainter.panel(context, g.left(), g.top(), g.width(), g.height(), "surface-navy", "border");
    }

    /** Trace le rectangle en coordonnées quadruplées sous une échelle de 0,25. */
    public static void rounded(class_332 context, int x, int y, int width, int height, int radius, int color) {
        // Quadrupling gives ShapeRenderer four times the resolution for curves; for example,
        // radius 5 is passed as 20 and shrinks back to 5 under the 0.25 scale.
        context.method_51448().method_22903();
        context.method_51448().method_22905(0.25f, 0.25f, 1f);
        ShapeRenderer.roundedRect(context, x * 4, y * 4, width * 4, height * 4, radius * 4, color);
        context.method_51448().method_22909();
    }

    public static void housing(class_332 context, int x, int y, int width, int height, boolean active, boolean complete) {
        // Three rounded layers, each inset 1 px from the one before: dark outer edge, a border
        // that turns gold when active, and the inner body.
        rounded(context, x - 9, y - 4, width + 18, height + 8, 5, 0xEE070A11);
        rounded(context, x - 8, y - 3, width + 16, height + 6, 4, active ? 0xFFC9AC70 : 0xFF6E6351);
        rounded(context, x - 7, y - 2, width + 14, height + 4, 3, 0xFF252C33);
        context.method_25294(x, y, x + width, y + height, 0xFF060A10);
        context.method_25294(x, y, x + width, y + 1, 0xFF756144);
        context.method_25294(x, y + height - 1, x + width, y + height, 0xFFB89A5F);
        // Ticks every 12 px from 8; positions where tick % 24 == 8 (8, 32, 56) get 3 px ticks, the
        // others (20, 44) 2 px.
        for (int tick = 8; tick < width; tick += 12) {
            int length = tick % 24 == 8 ? 3 : 2;
            context.method_25294(x + tick, y + height - length, x + tick + 1, y + height - 1, 0xFF69614D);
        }
        // One rivet sits 4 px outside each side, centred vertically; its colour turns green-grey
        // when complete.
        for (int rivetX : new int[] {x - 4, x + width + 4}) {
            rounded(context, rivetX - 2, y + height / 2 - 2, 5, 5, 2, complete ? 0xFF98B49B : 0xFFA99164);
            context.method_25294(rivetX - 1, y + height / 2, rivetX + 2, y + height / 2 + 1, 0xFF463E31);
        }
    }

    public static void cursor(class_332 context, int x, int y, int height, boolean active, boolean complete) {
        // complete takes precedence over active when picking the metal colour.
        int metal = complete ? 0xFF98C5A1 : active ? 0xFFF1E4BA : 0xFF9B9C99;
        context.method_25294(x - 1, y - 4, x + 2, y + height + 4, 0xFF463723);
        context.method_25294(x, y - 3, x + 1, y + height + 3, metal);
        rounded(context, x - 4, y - 5, 9, 5, 2, 0xFFAE8D53);
        context.method_25294(x - 2, y - 4, x + 3, y - 2, metal);
        // Rows 1, 3 and 5 px wide below the shaft form a pointed tip.
        for (int i = 0; i < 3; i++) {
            context.method_25294(x - i, y + height + i, x + i + 1, y + height + i + 1, metal);
        }
    }

    public static void clasp(class_332 context, int x, int y, int width, int height, boolean active, boolean highlighted, boolean primary) {
        // highlighted overrides active for the border; the innermost fill checks highlighted
        // first, then primary.
        int border = highlighted ? 0xFFF2D88E : active ? 0xFFB7955F : 0xFF655A49;
        rounded(context, x, y, width, height, 5, border);
        rounded(context, x + 1, y + 1, width - 2, height - 2, 4, primary ? 0xFF312819 : 0xFF131B25);
        rounded(context, x + 3, y + 3, width - 6, height - 6, 3, highlighted ? 0xFF51442D : primary ? 0xFF29261F : 0xFF171F29);
        // Top and bottom lines are inset 12 px from each side, so they assume width is over 24.
        context.method_25294(x + 12, y + 3, x + width - 12, y + 4, highlighted ? 0xFFCFB271 : 0xFF71634B);
        context.method_25294(x + 12, y + height - 4, x + width - 12, y + height - 3, 0xFF463B2B);
    }
}
