/*
 * Draws a radial menu of emotes in pages of eight, lets the player pick one with the pointer,
 * number keys or arrow/Tab navigation, and passes the choice to an IntentTransport. Rendering
 * recomputes the layout from the current width and height on every frame and on every click, so
 * geometry is never cached. The fields page and keyboardSelection are shared by drawing,
 * hit-testing and input: emoteAt turns a slot on the current page into an emote. The resolved flag
 * makes the first of execute or clearEmote win, and both then call method_25419.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.RenrenixKeybinds;
import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.components.RenrenixNativeButton;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.layout.EmoteWheelLayout;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.emote.EmoteWheelGeometry;

import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/** Radial 8-sector emote wheel with keyboard and pointer support. */
public final class EmoteWheelScreen extends class_437 {
    /**
     * The atlas is a 256-pixel square cut into 64-pixel cells, four per row, so it holds a 4×4
     * grid of sixteen icons.
     */
    private static final class_2960 EMOTE_ICON_ATLAS = new class_2960("renrenix_rp", "textures/gui/emotes/emote_icons.png");
    private static final int ICON_ATLAS_SIZE = 256;
    private static final int ICON_GRID_COLUMNS = 4;
    private static final int ICON_CELL_SIZE = 64;
    private static final int ICON_DRAW_SIZE = 24;
    private static final int ENTRY_MEDALLION_SIZE = 32;
    /**
     * Per-ordinal pixel nudges added to each icon's draw position, indexed by emote ordinal; both
     * arrays have sixteen entries, one per atlas cell.
     */
    private static final int[] ICON_OFFSET_X = {-1, 0, 2, 2, -1, 1, 2, 1, 0, 1, 2, 2, -1, 1, 1, 1};
    private static final int[] ICON_OFFSET_Y = {-1, -1, -2, -2, 0, 1, -1, -1, 1, 0, -1, 2, 3, 3, 2, 3};
    private static final int ITEMS_PER_PAGE = 8;
    /**
     * Number of pages, rounded up so a partial last page counts; for example 13 emotes give 13/8 =
     * 1.625, which becomes 2 pages.
     */
    private static final int PAGE_COUNT = class_3532.method_15386(RenrenixEmote.values().length / (float) ITEMS_PER_PAGE);
    private static final double TAU = Math.PI * 2.0D;
    /**
     * Angular width of one slot: 2π/8, a quarter of π radians.
     */
    private static final double SEGMENT = TAU / ITEMS_PER_PAGE;

    private int page;
    /**
     * Slot index on the current page used by keyboard actions and the footer play button; pointer
     * hovering also overwrites it so the keyboard continues from the last pointed slot.
     */
    private int keyboardSelection;
    /**
     * True after any key press and false after any mouse move, click or scroll; it switches off
     * hover hit-testing and hover highlighting.
     */
    private boolean keyboardMode;
    private final IntentTransport transport;
    /**
     * Set by the first execute or clearEmote so a second click or key in the same frame cannot
     * start or clear twice.
     */
    private boolean resolved;

    /**
     * Receives the outcome of the wheel: start for a chosen emote, clear for the centre or
     * Delete/Backspace.
     */
    public interface IntentTransport {
        void start(RenrenixEmote emote);
        void clear();
    }

    /**
     * The default transport forwards to EmoteClientState; tests or the gallery can supply their
     * own through the private constructor.
     */
    public EmoteWheelScreen() {
        this(new IntentTransport() {
            @Override
            public void start(RenrenixEmote emote) {
                fr.renrenix.rp.client.EmoteClientState.start(class_310.method_1551(), emote);
            }

            @Override
            public void clear() {
                fr.renrenix.rp.client.EmoteClientState.clear();
            }
        });
    }

    private EmoteWheelScreen(IntentTransport transport) {
        super(class_2561.method_43470("Roue d'émotes"));
        this.transport = Objects.requireNonNull(transport);
        // Opens on the page and slot of the currently active emote, for example ordinal 10 gives
        // page 1, slot 2; with none active both stay at 0.
        RenrenixEmote active = fr.renrenix.rp.client.EmoteClientState.active();
        if (active != null) {
            page = active.ordinal() / ITEMS_PER_PAGE;
            keyboardSelection = active.ordinal() % ITEMS_PER_PAGE;
        }
    }

    /**
     * Throws unless running in a development environment with the system property
     * renrenix.ui.gallery.capture set to true.
     */
    public static EmoteWheelScreen createDevelopmentGalleryScreen(IntentTransport transport) {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Explicit development gallery required");
        }
        return new EmoteWheelScreen(transport);
    }

    @Override
    protected void method_25426() {
        // Footer buttons are laid out symmetrically around centerX: a 64-wide previous button
        // ending 84 px left of the 144-wide play button's right edge, mirrored by the next button.
        EmoteWheelLayout layout = EmoteWheelLayout.at(field_22789, field_22790);
        method_37063(new RenrenixNativeButton(layout.centerX() - 148, layout.footerY(), 64, "‹ Q",
                button -> changePage(-1), false, () -> keyboardMode));
        method_37063(new RenrenixNativeButton(layout.centerX() - 72, layout.footerY(), 144, "Jouer / Entrée",
                button -> execute(emoteAt(keyboardSelection)), true, () -> keyboardMode));
        method_37063(new RenrenixNativeButton(layout.centerX() + 84, layout.footerY(), 64, "E ›",
                button -> changePage(1), false, () -> keyboardMode));
        // Called with null after adding the buttons, matching the call made after Tab.
        method_25395(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The overlay fill is drawn only when field_22787 or its field_1687 is null.
        if (field_22787 == null || field_22787.field_1687 == null) context.method_25294(0, 0, field_22789, field_22790, RenrenixUiTokens.color("overlay"));
        EmoteWheelLayout layout = EmoteWheelLayout.at(field_22789, field_22790);
        int centerX = layout.centerX();
        int centerY = layout.centerY();
        int outerRadius = layout.outerRadius();
        int innerRadius = layout.innerRadius();
        // In keyboard mode hit-testing is skipped so a stationary pointer cannot steal the
        // selection.
        int hovered = keyboardMode ? -1
                : slotAt(mouseX, mouseY, centerX, centerY, innerRadius, outerRadius);
        if (hovered >= 0) keyboardSelection = hovered;
        int highlighted = hovered >= 0 ? hovered : keyboardSelection;
        // Clamps the highlight to the last existing slot, since a short last page may hold fewer
        // than eight entries.
        highlighted = Math.min(highlighted, pageItemCount() - 1);

        drawWheelShadow(context, centerX, centerY, innerRadius, outerRadius);
        for (int slot = 0; slot < pageItemCount(); slot++) {
            // Slot 0 is centred straight up at -π/2 and later slots advance by π/4 each; with
            // screen y pointing down this runs clockwise, so slot 2 sits at angle 0 on the right.
            double centerAngle = -Math.PI / 2 + slot * SEGMENT;
            // Each wedge is trimmed by 0.025 rad on both sides, leaving a visible gap between
            // neighbours.
            double gap = 0.025D;
            boolean selected = slot == hovered || (keyboardMode && slot == highlighted);
            // The fill starts 2 px outside the inner radius, and the second wedge paints a 2 px
            // rim at the outer edge in an accent or border colour.
            drawWedge(context, centerX, centerY, innerRadius + 2, outerRadius,
                    centerAngle - SEGMENT / 2 + gap, centerAngle + SEGMENT / 2 - gap,
                    RenrenixUiTokens.color(selected ? "surface-hover" : slot % 2 == 0 ? "indigo" : "surface-raised"));
            drawWedge(context, centerX, centerY, outerRadius - 2, outerRadius,
                    centerAngle - SEGMENT / 2 + gap, centerAngle + SEGMENT / 2 - gap,
                    RenrenixUiTokens.color(selected ? "accent-strong" : "border"));
            drawEntry(context, emoteAt(slot), centerX, centerY, innerRadius, outerRadius, centerAngle, selected, slot == hovered);
        }

        int centerSize = innerRadius * 2 - 6;
        double centerDx = mouseX - centerX;
        double centerDy = mouseY - centerY;
        RenrenixNativePainter.medallion(context, centerX, centerY, centerSize,
                !keyboardMode && centerDx * centerDx + centerDy * centerDy < innerRadius * innerRadius);
        RenrenixUi.fleurDeLys(context, centerX, centerY - 4, Math.min(24, innerRadius));
        RenrenixNativePainter.centered(context, field_22793, "×", centerX, centerY + 9, 13, "text");
        RenrenixNativePainter.centered(context, field_22793, "Gestes · " + (page + 1) + "/" + PAGE_COUNT,
                centerX, layout.titleY(), 18, "accent-strong");
        // highlighted is already clamped, and emoteAt clamps again, so this lookup stays within
        // the page.
        RenrenixEmote selected = emoteAt(highlighted);
        RenrenixNativePainter.centered(context, field_22793, selected.label(), centerX, layout.detailsY(), 13, "text");
        RenrenixNativePainter.centered(context, field_22793, selected.hint() + " · Centre : annuler",
                centerX, layout.detailsY() + 17, 13, "text-secondary");
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Always draws all eight shadow wedges, even on a short page, offset by (2, 3) and 3 px wider,
     * in translucent black.
     */
    private void drawWheelShadow(class_332 context, int centerX, int centerY, int innerRadius, int outerRadius) {
        for (int slot = 0; slot < ITEMS_PER_PAGE; slot++) {
            double centerAngle = -Math.PI / 2 + slot * SEGMENT;
            drawWedge(context, centerX + 2, centerY + 3, innerRadius, outerRadius + 3,
                    centerAngle - SEGMENT / 2 + 0.018D, centerAngle + SEGMENT / 2 - 0.018D, 0x76000000);
        }
    }

    private void drawEntry(class_332 context, RenrenixEmote emote, int centerX, int centerY,
            int innerRadius, int outerRadius, double angle, boolean selected, boolean hovered) {
        // Places the entry 57% of the way from inner to outer radius; with radii 40 and 120 that
        // is 40 + 80 × 0.57 = 85.6 px from the centre.
        float radius = innerRadius + (outerRadius - innerRadius) * 0.57F;
        int x = Math.round(centerX + (float) Math.cos(angle) * radius);
        int y = Math.round(centerY + (float) Math.sin(angle) * radius);
        // Smaller wheels, with outer radius under 100, get a 24 px medallion instead of 32.
        int medallion = outerRadius < 100 ? 24 : ENTRY_MEDALLION_SIZE;
        RenrenixNativePainter.medallion(context, x, y, medallion, selected || hovered);
        drawEmoteIcon(context, emote, x, y);
        // Marks the currently active emote with a small diamond above and to the right of its
        // medallion.
        if (fr.renrenix.rp.client.EmoteClientState.active() == emote) {
            diamond(context, x + 11, y - 12, 3, RenrenixUiTokens.color("success"));
        }
        // The shown number is ordinal modulo 8 plus 1, which equals the slot plus 1 because
        // emoteAt maps slot s to page × 8 + s; it therefore matches the 1 to 8 keys.
        int number = emote.ordinal() % ITEMS_PER_PAGE + 1;
        RenrenixNativePainter.centered(context, field_22793, Integer.toString(number), x, y + 14, 11,
                selected ? "text" : "text-secondary");
    }

    private static void drawEmoteIcon(class_332 context, RenrenixEmote emote, int x, int y) {
        int half = ICON_DRAW_SIZE / 2;
        context.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        // Picks the atlas cell by ordinal in a four-column grid, for example ordinal 5 gives
        // source (64, 64), and scales the 64 px cell down to 24 px.
        int sourceX = emote.ordinal() % ICON_GRID_COLUMNS * ICON_CELL_SIZE;
        int sourceY = emote.ordinal() / ICON_GRID_COLUMNS * ICON_CELL_SIZE;
        int offsetX = ICON_OFFSET_X[emote.ordinal()];
        int offsetY = ICON_OFFSET_Y[emote.ordinal()];
        context.method_25293(EMOTE_ICON_ATLAS, x - half + offsetX, y - half + offsetY,
                ICON_DRAW_SIZE, ICON_DRAW_SIZE, sourceX, sourceY,
                ICON_CELL_SIZE, ICON_CELL_SIZE, ICON_ATLAS_SIZE, ICON_ATLAS_SIZE);
        RenderSystem.disableBlend();
    }

    private static void diamond(class_332 context, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            // Each row's half-width shrinks by one pixel per row away from the centre; with radius
            // 3 the rows are 1, 3, 5, 7, 5, 3 and 1 pixels wide.
            int span = radius - Math.abs(offsetY);
            context.method_25294(centerX - span, centerY + offsetY, centerX + span + 1, centerY + offsetY + 1, color);
        }
    }

    private static void drawWedge(class_332 context, int centerX, int centerY, float innerRadius,
            float outerRadius, double startAngle, double endAngle, int color) {
        context.method_51452();
        // The colour is packed as ARGB; the unsigned shift keeps alpha correct when its top bit is
        // set, as in 0x76000000.
        float red = ((color >> 16) & 255) / 255f;
        float green = ((color >> 8) & 255) / 255f;
        float blue = (color & 255) / 255f;
        float alpha = ((color >>> 24) & 255) / 255f;
        // The arc is split into 12 sub-arcs, enough for smooth curves at these sizes.
        int steps = 12;
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(class_757::method_34540);
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        // Each sub-arc becomes a quad between the inner and outer arcs, emitted as two triangles
        // of three vertices each.
        for (int step = 0; step < steps; step++) {
            double angleA = class_3532.method_16436(step / (double) steps, startAngle, endAngle);
            double angleB = class_3532.method_16436((step + 1) / (double) steps, startAngle, endAngle);
            float innerAx = centerX + (float) Math.cos(angleA) * innerRadius;
            float innerAy = centerY + (float) Math.sin(angleA) * innerRadius;
            float outerAx = centerX + (float) Math.cos(angleA) * outerRadius;
            float outerAy = centerY + (float) Math.sin(angleA) * outerRadius;
            float innerBx = centerX + (float) Math.cos(angleB) * innerRadius;
            float innerBy = centerY + (float) Math.sin(angleB) * innerRadius;
            float outerBx = centerX + (float) Math.cos(angleB) * outerRadius;
            float outerBy = centerY + (float) Math.sin(angleB) * outerRadius;
            vertex(buffer, matrix, innerAx, innerAy, red, green, blue, alpha);
            vertex(buffer, matrix, outerBx, outerBy, red, green, blue, alpha);
            vertex(buffer, matrix, outerAx, outerAy, red, green, blue, alpha);
            vertex(buffer, matrix, innerAx, innerAy, red, green, blue, alpha);
            vertex(buffer, matrix, innerBx, innerBy, red, green, blue, alpha);
            vertex(buffer, matrix, outerBx, outerBy, red, green, blue, alpha);
        }
        class_286.method_43433(buffer.method_1326());
        // Depth testing was turned off only for this draw and is turned back on afterwards, along
        // with disabling blending.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void vertex(class_287 buffer, Matrix4f matrix, float x, float y,
            float red, float green, float blue, float alpha) {
        buffer.method_22918(matrix, x, y, 0.0F).method_22915(red, green, blue, alpha).method_1344();
    }

    /**
     * Delegates to EmoteWheelGeometry with the current page's item count; callers treat a negative
     * result as no slot.
     */
    private int slotAt(double mouseX, double mouseY, int centerX, int centerY, int innerRadius, int outerRadius) {
        return EmoteWheelGeometry.slotAt(mouseX, mouseY, centerX, centerY, innerRadius, outerRadius,
                ITEMS_PER_PAGE, pageItemCount());
    }

    private RenrenixEmote emoteAt(int slot) {
        // Out-of-range slots are clamped into the page, so a slot beyond a short page resolves to
        // its last emote.
        int index = page * ITEMS_PER_PAGE + class_3532.method_15340(slot, 0, pageItemCount() - 1);
        return RenrenixEmote.values()[index];
    }

    private int pageItemCount() {
        // For example, with 13 emotes page 1 holds min(8, 13 − 8) = 5 items.
        return Math.min(ITEMS_PER_PAGE, RenrenixEmote.values().length - page * ITEMS_PER_PAGE);
    }

    private void changePage(int direction) {
        // Pages wrap both ways, so going back from page 0 lands on the last page, and the
        // selection is clamped to the new page's size.
        page = Math.floorMod(page + direction, PAGE_COUNT);
        keyboardSelection = Math.min(keyboardSelection, pageItemCount() - 1);
        ClientUiSounds.click();
    }

    private void execute(RenrenixEmote emote) {
        // Returns early when field_22787 is null or the screen has already resolved.
        if (field_22787 == null || resolved) return;
        resolved = true;
        ClientUiSounds.click();
        transport.start(emote);
        method_25419();
    }

    private void clearEmote() {
        if (resolved) return;
        resolved = true;
        transport.clear();
        method_25419();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        keyboardMode = false;
        // Button 1 calls method_25419 without starting or clearing anything.
        if (button == 1) {
            method_25419();
            return true;
        }
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        EmoteWheelLayout layout = EmoteWheelLayout.at(field_22789, field_22790);
        int centerX = layout.centerX();
        int centerY = layout.centerY();
        int outerRadius = layout.outerRadius();
        int innerRadius = layout.innerRadius();
        // Footer buttons get the click first, and only unhandled left clicks fall through to the
        // wheel.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        int slot = slotAt(mouseX, mouseY, centerX, centerY, innerRadius, outerRadius);
        if (slot >= 0) {
            execute(emoteAt(slot));
            return true;
        }
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        if (dx * dx + dy * dy < innerRadius * innerRadius) {
            ClientUiSounds.click();
            clearEmote();
            return true;
        }
        // Left clicks in the empty area outside the wheel are still consumed.
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        keyboardMode = false;
        // A positive scroll amount goes back one page and anything else, including zero, goes
        // forward.
        changePage(amount > 0.0D ? -1 : 1);
        return true;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        keyboardMode = false;
        super.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        keyboardMode = true;
        // Pressing the emote keybind again dismisses the wheel without changing the emote.
        if (RenrenixKeybinds.matchesEmoteKey(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_8) {
            // Keys 1 to 8 map to slots 0 to 7; keys past the current page's size are consumed but
            // do nothing.
            int slot = keyCode - GLFW.GLFW_KEY_1;
            if (slot < pageItemCount()) {
                execute(emoteAt(slot));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Modifier bit 1 is GLFW's Shift flag, so Shift+Tab steps backwards and the selection
            // wraps within the page.
            keyboardSelection = Math.floorMod(keyboardSelection + ((modifiers & 1) != 0 ? -1 : 1), pageItemCount());
            method_25395(null);
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> {
                keyboardSelection = Math.floorMod(keyboardSelection - 1, pageItemCount());
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                keyboardSelection = Math.floorMod(keyboardSelection + 1, pageItemCount());
                return true;
            }
            case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                changePage(-1);
                return true;
            }
            case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                changePage(1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
                clearEmote();
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                execute(emoteAt(keyboardSelection));
                return true;
            }
            default -> { return super.method_25404(keyCode, scanCode, modifiers); }
        }
    }

    @Override
    public boolean method_25421() {
        // Returns false unconditionally.
        return false;
    }
}
