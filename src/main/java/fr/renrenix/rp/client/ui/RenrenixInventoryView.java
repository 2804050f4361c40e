/*
 * Lays out and paints a custom inventory screen around a wrapped screen object, with a central
 * 310×180 panel and an optional side drawer for either a coin pouch or an arrow quiver. relayout()
 * is the hub: it recomputes the presentation from the screen width and the open drawer, recentres
 * the screen's background and inventory slots, and rebuilds the toggle buttons while trying to
 * keep keyboard focus. draw() then paints the panel, compartments, slot frames, player preview,
 * empty-equipment icons and the open drawer. All painting goes through one reused shape batch,
 * which is flushed before any text or texture is drawn. Quiver availability comes from
 * ArcherQuiverClient, which init() and tick() poll every 20 ticks.
 */
package fr.renrenix.rp.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ArcherQuiverClient;
import fr.renrenix.rp.client.LimitedInventoryClient;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.components.EngravedInventoryText;
import fr.renrenix.rp.client.ui.components.InventoryTextRenderer;
import fr.renrenix.rp.client.ui.engine.render.CssBoxShadow;
import fr.renrenix.rp.client.ui.engine.render.CssLinearGradient;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.archer.ArcherQuiverProtocol;
import fr.renrenix.rp.mixin.HandledScreenAccessor;
import fr.renrenix.rp.mixin.ScreenAccessor;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_490;

public final class RenrenixInventoryView {
    private static final int GOLD = 0xFFE1C47B;
    private static final int MUTED = 0xFFB9AFC9;
    private static final CssLinearGradient.Spec PANEL_PAINT = gradient("#21162f", "#120f1f");
    private static final CssLinearGradient.Spec BUTTON_PAINT = gradient("#352242", "#1d152c");
    private static final CssLinearGradient.Spec BUTTON_ACTIVE = gradient("#694482", "#352344");
    private static final CssLinearGradient.Spec BUTTON_HOVER = gradient("#553667", "#2d1e3c");
    private static final CssBoxShadow.Spec PANEL_SHADOW = new CssBoxShadow.Spec(0, 2, 7, 0, 0x50000000, false);
    /**
     * Created on the first paint() call, then reset and reused by every draw path, including
     * Control rendering.
     */
    private UiShapeBatch shapeBatch;

    private final class_490 screen;
    private final class_327 font;
    private final CustomNpcInventoryTabs customNpcTabs;
    private final List<Control> controls = new ArrayList<>();
    private RenrenixInventoryLayout.Drawer drawer = RenrenixInventoryLayout.Drawer.NONE;
    /**
     * Starts with width 0 until the first relayout() replaces it with the real screen width.
     */
    private RenrenixInventoryLayout.Presentation presentation =
            RenrenixInventoryLayout.presentation(0, RenrenixInventoryLayout.Drawer.NONE);
    /**
     * Counts ticks between quiver polls, wrapping back to 0 at 20.
     */
    private int queryTicks;
    private boolean archer;
    /**
     * Guards the one-time reset of archer, so later init() calls (for example on resize) keep the
     * quiver button if the server already enabled it.
     */
    private boolean initialized;
    private Control purseButton;
    private Control quiverButton;
    /**
     * Focus key saved by rememberFocusBeforeResize(). relayout() reads it once and clears it.
     */
    private String focusBeforeResize;

    public RenrenixInventoryView(class_490 screen) {
        this.screen = screen;
        this.font = new InventoryTextRenderer(class_310.method_1551().field_1772);
        this.customNpcTabs = new CustomNpcInventoryTabs(screen);
    }

    public RenrenixInventoryLayout.Presentation presentation() {
        return presentation;
    }

    public RenrenixInventoryLayout.Drawer drawer() {
        return drawer;
    }

    public void init() {
        if (!initialized) {
            archer = false;
            initialized = true;
        }
        relayout();
        // Polls quiver state immediately, so archer can become true through onQuiverStateChanged
        // without waiting for tick().
        ArcherQuiverClient.request(3, 0L, -1);
    }

    public void tick() {
        // Repeats the init() request every 20th tick, resetting the counter so the period stays
        // fixed.
        if (++queryTicks >= 20) {
            queryTicks = 0;
            ArcherQuiverClient.request(3, 0L, -1);
        }
    }

    public void onQuiverStateChanged() {
        boolean next = ArcherQuiverClient.enabled();
        // If quiver access is revoked while its drawer is open, the drawer is closed as well, and
        // that alone forces a relayout even when archer is already false.
        boolean close = !next && drawer == RenrenixInventoryLayout.Drawer.QUIVER;
        if (close) drawer = RenrenixInventoryLayout.Drawer.NONE;
        if (archer != next || close) {
            archer = next;
            relayout();
        }
    }

    public void openQuiver() {
        if (!ArcherQuiverClient.enabled()) return;
        archer = true;
        drawer = RenrenixInventoryLayout.Drawer.QUIVER;
        relayout();
    }

    public void toggle(RenrenixInventoryLayout.Drawer value) {
        // The quiver drawer cannot open without the quiver button. Choosing the already-open
        // drawer closes it, and choosing the other one switches directly.
        if (value == RenrenixInventoryLayout.Drawer.QUIVER && !archer) return;
        drawer = drawer == value ? RenrenixInventoryLayout.Drawer.NONE : value;
        if (drawer == RenrenixInventoryLayout.Drawer.QUIVER) {
            // Only opening the quiver sends request 4. Closing it, or opening the pouch, sends
            // nothing.
            ArcherQuiverClient.request(4, 0L, -1);
        }
        relayout();
    }

    private HandledScreenAccessor handled() {
        return (HandledScreenAccessor) screen;
    }

    public void rememberFocusBeforeResize() {
        // Captures the label of the focused control, if it is one of ours, so relayout() can
        // restore focus after the screen rebuilds its widgets.
        focusBeforeResize = screen.method_25399() instanceof Control control ? control.focusKey() : null;
    }

    public void relayout() {
        customNpcTabs.capture();
        String previousFocus;
        // A currently focused Control takes priority over the key saved before a resize.
        if (screen.method_25399() instanceof Control control) previousFocus = control.focusKey();
        else previousFocus = focusBeforeResize;
        focusBeforeResize = null;
        // The background size and position must be set before any control() call, because
        // control() offsets each button by the background's x and y.
        presentation = RenrenixInventoryLayout.presentation(screen.field_22789, drawer);
        HandledScreenAccessor handledAccess = handled();
        handledAccess.renrenixRp$setBackgroundWidth(presentation.width());
        // Height is fixed at 180, matching the panel drawn in draw(), and only the width varies
        // with the presentation.
        handledAccess.renrenixRp$setBackgroundHeight(180);
        handledAccess.renrenixRp$setX((screen.field_22789 - presentation.width()) / 2);
        handledAccess.renrenixRp$setY((screen.field_22790 - 180) / 2);
        LimitedInventoryClient.layoutRenrenixInventory(
                handledAccess.renrenixRp$getHandler(),
                handledAccess.renrenixRp$getX(), handledAccess.renrenixRp$getY());

        ScreenAccessor screenAccess = (ScreenAccessor) screen;
        // Clears all three widget lists and the focus before adding buttons, so repeated relayouts
        // never leave duplicate or stale buttons registered.
        screenAccess.renrenixRp$getChildren().clear();
        screenAccess.renrenixRp$getDrawables().clear();
        screenAccess.renrenixRp$getSelectables().clear();
        screen.method_25395(null);
        controls.clear();

        RenrenixLayout.Rect purse = RenrenixInventoryLayout.POUCH_BUTTON;
        // Without the quiver button, the purse is centred in the 310-wide panel. For example, a
        // 90-wide button would start at (310 - 90) / 2 = 110.
        purseButton = control(archer ? purse.x() : (310
                        - purse.width()) / 2,
                purse.y(), purse.width(), purse.height(), "Bourse",
                () -> toggle(RenrenixInventoryLayout.Drawer.POUCH),
                new class_1799(ModItems.PIECE_OR_ASTRAKANIEN));
        RenrenixLayout.Rect quiver = RenrenixInventoryLayout.QUIVER_BUTTON;
        quiverButton = archer ? control(quiver.x(), quiver.y(), quiver.width(),
                quiver.height(), "Carquois",
                () -> toggle(RenrenixInventoryLayout.Drawer.QUIVER),
                new class_1799(class_1802.field_8107)) : null;
        // Focus is matched by label text, and controls whose field_22764 or field_22763 flag is
        // false are skipped. If nothing matches, focus stays cleared.
        if (previousFocus != null) {
            for (Control match : controls) {
                if (!match.field_22764 || !match.field_22763) continue;
                if (match.focusKey().equals(previousFocus)) {
                    screen.method_25395(match);
                    break;
                }
            }
        }
    }

    private Control control(int x, int y, int w, int h, String name, Runnable action,
                            class_1799 icon) {
        // Control coordinates are panel-relative, so they are converted to screen space here using
        // the background origin.
        Control button = new Control(handled().renrenixRp$getX() + x,
                handled().renrenixRp$getY() + y, w, h, name, action, icon);
        ScreenAccessor screenAccess = (ScreenAccessor) screen;
        screenAccess.renrenixRp$getChildren().add(button);
        screenAccess.renrenixRp$getDrawables().add(button);
        screenAccess.renrenixRp$getSelectables().add(button);
        controls.add(button);
        return button;
    }

    public void draw(class_332 graphics, int mouseX, int mouseY) {
        customNpcTabs.capture();
        int x = handled().renrenixRp$getX();
        int y = handled().renrenixRp$getY();
        UiShapeBatch batch = paint(graphics);
        panel(batch, x, y, new RenrenixLayout.Rect(0, 0,
                310,
                180));
        // Painting order matters: panel, compartments and frames go into the batch first and are
        // flushed before lettering and items, so text lands on top.
        section(batch, x, y, RenrenixInventoryLayout.EQUIPMENT_COMPARTMENT);
        RenrenixLayout.Rect p = RenrenixInventoryLayout.PLAYER_PREVIEW;
        batch.borderedRoundedRect(x + p.x(), y + p.y(), p.width(), p.height(),
                UiShapeBatch.CornerRadii.uniform(10), 0xFF21182F, 0.65F, 0xFF786443);
        if (presentation.bagVisible()) {
            section(batch, x, y, RenrenixInventoryLayout.STORAGE_COMPARTMENT);
            // Thin divider line inside the storage compartment.
            batch.roundedRect(x + 132, y + 110, 158, 1, 0.5F, 0x805E4C3A);
        }

        // Only slot ids below 46 are framed here. Ids 46–55 are framed by drawPouch and 56–65 by
        // drawQuiver, and only while that drawer is open.
        for (class_1735 slot : handled().renrenixRp$getHandler().field_7761) {
            if (LimitedInventoryClient.isHiddenSlot(
                    handled().renrenixRp$getHandler(), slot)) continue;
            if (slot.field_7874 < 46) {
                frame(batch, x + slot.field_7873, y + slot.field_7872, false);
            }
        }
        batch.flush();
        lettering(graphics, "inventaire", x + 91, y + 7, 128, 16, 128, 16);
        lettering(graphics, "equipement", x + 14, y + 35, 94, 12, 110, 14);
        if (presentation.bagVisible()) {
            lettering(graphics, "sac_de_voyage", x + 128, y + 34, 166, 14, 166, 14);
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            // Clips the entity preview to the preview box inset by 2 px so the model cannot spill
            // over its rounded border.
            HandledUiScale.enableScissor(graphics, screen,
                    x + p.x() + 2, y + p.y() + 2,
                    x + p.right() - 2, y + p.bottom() - 2);
            try {
                class_490.method_2486(graphics, x + p.x() + p.width() / 2,
                        y + p.bottom() - 3, 32, 5F, 0F, client.field_1724);
            } finally {
                // The call in finally pairs with the scissor enabled above, so it still runs if
                // entity rendering throws.
                graphics.method_44380();
            }
        }

        for (class_1735 slot : handled().renrenixRp$getHandler().field_7761) {
            if (LimitedInventoryClient.isHiddenSlot(
                    handled().renrenixRp$getHandler(), slot)) continue;
            // Maps slot ids 5–8 to 0–3 and slot 45 to 4, following the order of names in
            // equipmentIcon(). For example, slot 7 gives 2, which is leggings, and any other slot
            // gives -1.
            int equipment = slot.field_7874 >= 5 && slot.field_7874 <= 8 ? slot.field_7874 - 5
                    : slot.field_7874 == 45 ? 4 : -1;
            // The icon is drawn only when method_7681() is false, the same test tooltip() uses to
            // skip a slot.
            if (equipment >= 0 && !slot.method_7681()) {
                equipmentIcon(graphics, x + slot.field_7873, y + slot.field_7872, equipment);
            }
        }

        if (drawer != RenrenixInventoryLayout.Drawer.NONE) {
            RenrenixLayout.Rect r = presentation.drawerRect();
            if (drawer == RenrenixInventoryLayout.Drawer.POUCH) drawPouch(graphics, x, y, r);
            else drawQuiver(graphics, x, y, r);
        }
    }

    private void drawPouch(class_332 graphics, int x, int y, RenrenixLayout.Rect r) {
        UiShapeBatch batch = paint(graphics);
        panel(batch, x, y, r);
        // Totals are recounted every frame from the pouch slots 46–55.
        int gold = 0;
        int silver = 0;
        for (class_1735 slot : handled().renrenixRp$getHandler().field_7761) {
            if (slot.field_7874 < 46
                    || slot.field_7874 >= 56
                    || LimitedInventoryClient.isHiddenSlot(
                    handled().renrenixRp$getHandler(), slot)) continue;
            frame(batch, x + slot.field_7873, y + slot.field_7872, false);
            class_1799 s = slot.method_7677();
            // Only stacks matching PIECE_ARGENT_ASTRAKANIEN add to silver, and every other stack
            // in these slots adds its count to gold.
            if (s.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN)) silver += s.method_7947();
            else gold += s.method_7947();
        }
        batch.flush();
        engraved(graphics, "Bourse", x + r.x() + 10, y + r.y() + 7, r.width() - 20,
                16, GOLD);
        RenrenixNativePainter.centered(
                graphics, font, "Monnaies", x + r.x() + r.width() / 2, y + r.y() + 28, 9, "text-muted");
        RenrenixNativePainter.centered(graphics, font, gold + " or  ·  " + silver + " argent",
                x + r.x() + r.width() / 2, y + r.bottom() - 19, 9, "navigation-gold");
    }

    private void drawQuiver(class_332 graphics, int x, int y, RenrenixLayout.Rect r) {
        UiShapeBatch batch = paint(graphics);
        panel(batch, x, y, r);
        ArcherQuiverProtocol.State state = ArcherQuiverClient.state();
        for (class_1735 slot : handled().renrenixRp$getHandler().field_7761) {
            if (slot.field_7874 < 56
                    || slot.field_7874 >= 66
                    || LimitedInventoryClient.isHiddenSlot(
                    handled().renrenixRp$getHandler(), slot)) continue;
            final int slotId = slot.field_7874;
            // A slot is highlighted only when the quiver state has a selected row for that slot
            // id. With no state yet, nothing is highlighted.
            boolean selected = state != null && state.rows().stream()
                    .anyMatch(row -> row.slot() == slotId && row.selected());
            frame(batch, x + slot.field_7873, y + slot.field_7872, selected);
        }
        batch.flush();
        engraved(graphics, "Carquois", x + r.x() + 10, y + r.y() + 7, r.width() - 20,
                16, GOLD);
        RenrenixNativePainter.centered(
                graphics, font, "Flèches", x + r.x() + r.width() / 2, y + r.y() + 28, 9, "text-muted");
        // 106 is the hint row's total width used for centring. The 54-wide key box is followed by
        // the action text starting 62 px in.
        int hintX = x + r.x() + (r.width() - 106) / 2;
        hint(graphics, hintX, y + r.bottom() - 33, "Clic", "Choisir");
        hint(graphics, hintX, y + r.bottom() - 17, "Maj + clic", "Retirer");
    }

    private void hint(class_332 graphics, int x, int y, String key, String action) {
        UiShapeBatch batch = paint(graphics);
        batch.borderedRoundedRect(x, y, 54, 12, UiShapeBatch.CornerRadii.uniform(4),
                0xFF282034, 0.5F, 0xFF62506E);
        batch.flush();
        RenrenixNativePainter.centered(graphics, font, key, x + 27, y + 2, 9, "text-secondary");
        RenrenixNativePainter.text(graphics, font, action, x + 62, y + 2, 9, "text-muted");
    }

    /**
     * Reusing one batch means each caller must flush before drawing text or items, as every method
     * here does.
     */
    private UiShapeBatch paint(class_332 graphics) {
        if (shapeBatch == null) shapeBatch = new UiShapeBatch(graphics);
        else shapeBatch.reset(graphics);
        return shapeBatch;
    }

    public void drawSlotHighlight(class_332 graphics, int x, int y) {
        UiShapeBatch batch = paint(graphics);
        batch.roundedRect(x, y, 16, 16, 3.5F, 0x45D9B6FF);
        batch.flush();
    }

    public void tooltip(class_332 graphics, int mx, int my) {
        // Equipment tooltips are suppressed while method_34255() returns a non-empty stack.
        if (!handled().renrenixRp$getHandler().method_34255().method_7960()) return;
        String[] names = {"Casque", "Plastron", "Jambières", "Bottes", "Seconde main"};
        // Index 4 maps to slot 45 and indices 0–3 map to slots 5–8, in the same order as names.
        // Only the first matching slot shows a tooltip.
        for (int i = 0; i < 5; i++) {
            class_1735 slot = handled().renrenixRp$getHandler().method_7611(
                    i == 4 ? 45 : 5 + i);
            // Only slots that fail method_7681() and lie under the cursor get a tooltip.
            if (slot.method_7681() || !RenrenixInventoryLayout.isPointOverSlot(
                    mx, my, handled().renrenixRp$getX() + slot.field_7873,
                    handled().renrenixRp$getY() + slot.field_7872)) continue;
            graphics.method_51438(font, RpText.readable(names[i]), mx, my);
            return;
        }
    }

    private static void engraved(class_332 graphics, String text, int x, int y,
                                 int width, int height, int color) {
        EngravedInventoryText.draw(graphics, text, x, y, width, height, color);
    }

    private static class_2960 texture(String name) {
        return new class_2960("renrenix_rp", "textures/gui/inventory/engraved/" + name + ".png");
    }

    private static CssLinearGradient.Spec gradient(String top, String bottom) {
        // Throws at class load if a colour string fails to parse, since every gradient is a static
        // constant.
        return CssLinearGradient.parse("linear-gradient(180deg," + top + "," + bottom + ")")
                .orElseThrow();
    }

    private static void section(UiShapeBatch batch, int x, int y, RenrenixLayout.Rect r) {
        batch.borderedRoundedRect(x + r.x(), y + r.y(), r.width(), r.height(),
                UiShapeBatch.CornerRadii.uniform(10), 0xFF110E1B, 0.65F, 0xFF66543B);
    }

    private static void panel(UiShapeBatch batch, int x, int y, RenrenixLayout.Rect r) {
        int left = x + r.x();
        int top = y + r.y();
        // Layers are drawn shadow, gradient fill, outer gold border, then an inner border inset by
        // 2.5 px whose radius is 14 - 2.5 = 11.5, so the two outlines stay concentric.
        batch.roundedShadow(left, top, r.width(), r.height(), UiShapeBatch.CornerRadii.uniform(14),
                PANEL_SHADOW, 1.0);
        batch.roundedLinearGradient(left, top, r.width(), r.height(), UiShapeBatch.CornerRadii.uniform(14),
                PANEL_PAINT, 1.0);
        batch.borderedRoundedRect(left, top, r.width(), r.height(), UiShapeBatch.CornerRadii.uniform(14),
                0x00000000, 0.85F, 0xFFC2A367);
        batch.borderedRoundedRect(left + 2.5F, top + 2.5F, r.width() - 5, r.height() - 5,
                UiShapeBatch.CornerRadii.uniform(11.5F), 0x00000000, 0.5F, 0x80655044);
    }

    private static void lettering(class_332 graphics, String name, int x, int y,
                                  int w, int h, int nw, int nh) {
        // Lettering textures are stored at four times their nominal size.
        graphics.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            graphics.method_25293(texture("lettering/" + name),
                    x, y, w, h, 0, 0, nw * 4, nh * 4, nw * 4, nh * 4);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    private static void frame(UiShapeBatch batch, int x, int y, boolean selected) {
        // An 18×18 frame starting 1 px up and left surrounds a 16 px slot with a 1 px margin.
        // Selected frames get a brighter fill and a thicker border.
        batch.borderedRoundedRect(x - 1, y - 1, 18, 18,
                UiShapeBatch.CornerRadii.uniform(4.5F), selected ? 0xFF3C294D : 0xFF0D0B15,
                selected ? 1F : 0.65F, selected ? 0xFFE0BFF5 : 0xFF92784F);
    }

    private static void equipmentIcon(class_332 graphics, int x, int y, int index) {
        String[] names = {"helmet", "chestplate", "leggings", "boots", "offhand"};
        class_2960 icon = new class_2960("renrenix_rp", "textures/gui/equipment/engraved/"
                + names[index] + ".png");
        graphics.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Icons are tinted to 80 % alpha. The finally block restores full alpha and disables
        // blending so later draws are not faded.
        RenderSystem.setShaderColor(1F, 1F, 1F, 0.8F);
        try {
            // The full 256×256 texture is scaled down into a 16×16 slot.
            graphics.method_25293(icon, x, y, 16, 16, 0, 0, 256, 256, 256, 256);
        } finally {
            graphics.method_51452();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Inventory toggle button that paints its own gradient, borders, icon and engraved label, and
     * reads the view's drawer state to show whether it is active.
     */
    private final class Control extends class_4185 {
        private final class_1799 icon;

        Control(int x, int y, int w, int h, String text, Runnable action, class_1799 icon) {
            super(x, y, w, h, RpText.readable(text), button -> action.run(),
                    class_4185.field_40754);
            this.icon = icon;
        }

        String focusKey() {
            // The visible label doubles as the focus key, so two buttons with the same label would
            // be indistinguishable to focus restore.
            return method_25369().getString();
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
            // && binds tighter than ||, so this is true for the purse while the pouch is open, or
            // for the quiver while the quiver is open.
            boolean selected = this == purseButton
                    && drawer == RenrenixInventoryLayout.Drawer.POUCH
                    || this == quiverButton && drawer == RenrenixInventoryLayout.Drawer.QUIVER;
            // Emphasis covers both hover and keyboard focus. Focus additionally gets the inner
            // gold ring drawn below.
            boolean emphasized = method_49606() || method_25370();
            UiShapeBatch batch = paint(graphics);
            batch.roundedLinearGradient(method_46426(), method_46427(), field_22758, field_22759,
                    UiShapeBatch.CornerRadii.uniform(10),
                    selected ? BUTTON_ACTIVE : emphasized ? BUTTON_HOVER : BUTTON_PAINT,
                    field_22763 ? 1D : 0.5D);
            batch.borderedRoundedRect(method_46426(), method_46427(), field_22758, field_22759,
                    UiShapeBatch.CornerRadii.uniform(10), 0x00000000, 0.85F,
                    emphasized ? 0xFFFFE3A0 : selected ? 0xFFD9B8EC : 0xFFAA8B57);
            batch.borderedRoundedRect(method_46426() + 2, method_46427() + 2, field_22758 - 4, field_22759 - 4,
                    UiShapeBatch.CornerRadii.uniform(8), 0x00000000, 0.5F,
                    selected ? 0x807F5A95 : 0x405F466C);
            if (method_25370()) {
                batch.borderedRoundedRect(method_46426() + 1.5F, method_46427() + 1.5F, field_22758 - 3,
                        field_22759 - 3, UiShapeBatch.CornerRadii.uniform(8.5F), 0x00000000,
                        0.75F, 0xFFDEB963);
            }
            batch.flush();

            String label = method_25369().getString();
            int labelHeight = field_22759 - 8;
            // 22 px reserves room for the 16 px item plus a gap before the label.
            int iconSpace = icon.method_7960() ? 0 : 22;
            float measured = EngravedInventoryText.measure(label);
            // The label is fitted to the button width minus 40 and the height minus 8, and the
            // rounded-up scaled width is used for centring. For example, a 60 px label at scale
            // 0.5 gives 30.
            int labelWidth = (int) Math.ceil(measured * EngravedInventoryText.fittedScale(
                    measured, field_22758 - 40, labelHeight));
            graphics.method_51448().method_22903();
            try {
                // Centres the icon-plus-label group horizontally. The icon and label are then
                // drawn at local coordinates, and the push/pop keeps this translation from
                // leaking.
                graphics.method_51448().method_46416(
                        method_46426() + (field_22758 - labelWidth - iconSpace) / 2F,
                        method_46427(), 0F);
                if (!icon.method_7960()) graphics.method_51427(icon, 0, (field_22759 - 16) / 2);
                engraved(graphics, label, iconSpace, 4, labelWidth, labelHeight,
                        field_22763 ? GOLD : MUTED);
            } finally {
                graphics.method_51448().method_22909();
            }
        }
    }
}
