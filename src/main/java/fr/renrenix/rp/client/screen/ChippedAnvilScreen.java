/*
 * Replaces the standard anvil screen with a dedicated repair view when the title is the chipped
 * anvil translation key, and falls back to the stock anvil screen for any other title. Each setup
 * builds a ChippedAnvilLayout from the window size, moves every handler slot to the layout's
 * points and adds one close medallion. The helpOpen flag picks between two render modes: the
 * workshop with slot labels, a status line and inventory wells, or a scrollable guide built from
 * GUIDE. Key presses set keyboardNavigation and move keyboardSlot between the close button and
 * visible slots, while mouse input clears it. Clicks and slot actions are blocked while the guide
 * is open and for slots LimitedInventoryClient hides.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.LimitedInventoryClient;
import fr.renrenix.rp.client.ui.ChippedAnvilClientAccess;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.components.ChippedAnvilPainter;
import fr.renrenix.rp.client.ui.components.ChippedAnvilTextRenderer;
import fr.renrenix.rp.client.ui.layout.ChippedAnvilLayout;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.items.ChippedAnvilRepairPolicy;
import fr.renrenix.rp.mixin.SlotAccessor;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_471;
import net.minecraft.class_5481;

public class ChippedAnvilScreen extends class_465<class_1706> {
    /**
     * Indexed by slot id 0 to 2; used for the labels under the station slots and as the tooltip of
     * an empty focused station slot.
     */
    private static final String[] SLOT_LABELS = {"Équipement", "Matériau", "Résultat"};
    /**
     * Each entry is wrapped on its own by drawGuide and followed by a blank line, so headings and
     * body paragraphs are separated only by that spacing.
     */
    private static final List<String> GUIDE = List.of(
            "RÉPARER SUR L’ENCLUME",
            "Placez l’équipement endommagé à gauche, puis son matériau au centre. Le résultat apparaît à droite lorsqu’une réparation est possible.",
            "Pierre de forge : armes, armures et boucliers. Corde de réparation : arcs et arbalètes. Pierre arcanique : bâtons et équipements arcaniques compatibles.",
            "Une réparation consomme un matériau et restaure jusqu’à 40 % de la durabilité maximale, sans dépasser l’état neuf. Aucune expérience n’est dépensée. Les bâtons indestructibles n’en ont pas besoin.",
            "Prenez le résultat pour terminer. Fermer l’enclume rend les objets encore déposés selon les règles habituelles de l’inventaire.",
            "CLAVIER ET INVENTAIRE",
            "Tab parcourt les commandes et les emplacements disponibles. Les flèches sélectionnent un emplacement voisin. Entrée prend ou dépose l’objet ; Maj + Entrée effectue le transfert rapide. Les raccourcis habituels de l’inventaire restent actifs.",
            "Cette enclume sert à réparer. La forge et les services du forgeron disposent de leurs propres ateliers."
    );

    /**
     * Rebuilt on every setup call, so a resize refreshes all positions; null until the first
     * setup.
     */
    private ChippedAnvilLayout geometry;
    private ChippedAnvilTextRenderer localTextRenderer;
    private class_4185 closeButton;
    /**
     * Handler slot index that holds keyboard focus, or -1 when the close button or the mouse is in
     * charge.
     */
    private int keyboardSlot = -1;
    private boolean helpOpen;
    /**
     * Set by any key press and cleared by mouse moves, clicks and wheel scrolls; it gates the
     * focus outline, the keyboard tooltip and the medallion highlight.
     */
    private boolean keyboardNavigation;
    /**
     * Pixel offset into the guide, kept within 0 and helpRange.
     */
    private double helpScroll;
    /**
     * Computed only inside drawGuide, so it stays 0 until the guide has been drawn once and key or
     * wheel scrolling has no room before that.
     */
    private double helpRange;

    /**
     * Opens the dedicated screen for the chipped anvil title and the vanilla
     * anvil screen for any other title.
     */
    public static class_465<class_1706> create(
            class_1706 handler,
            class_1661 inventory,
            class_2561 title) {
        // Every non-matching title gets the stock class_471 screen with the same handler and
        // inventory.
        return isDedicatedTitle(title)
                ? new ChippedAnvilScreen(handler, inventory, title)
                : new class_471(handler, inventory, title);
    }

    /** True only for the chipped anvil translation title. */
    public static boolean isDedicatedTitle(class_2561 title) {
        // Only translatable content with exactly this key matches; a literal text with the same
        // wording fails the instanceof test.
        return title.method_10851() instanceof class_2588 content
                && "container.renrenix_rp.chipped_anvil".equals(content.method_11022());
    }

    public ChippedAnvilScreen(class_1706 handler, class_1661 inventory, class_2561 title) {
        // The title is rebuilt from the key rather than reusing the given one. The cast below
        // assumes the handler implements ChippedAnvilClientAccess and throws ClassCastException
        // otherwise.
        super(handler, inventory,
                class_2561.method_43471("container.renrenix_rp.chipped_anvil"));
        ((ChippedAnvilClientAccess) handler).renrenix$useChippedAnvilPresentation();
    }

    @Override
    protected void method_25426() {
        geometry = ChippedAnvilLayout.at(this.field_22789, this.field_22790);
        // The layout's width and height are stored in the inherited size fields before the
        // superclass setup runs.
        this.field_2792 = geometry.width();
        this.field_2779 = geometry.height();
        super.method_25426();
        localTextRenderer = new ChippedAnvilTextRenderer(this.field_22793);

        // Assumes geometry.slots() holds at least one point per handler slot; a shorter list
        // throws IndexOutOfBoundsException.
        for (int index = 0; index < this.field_2797.field_7761.size(); index++) {
            ChippedAnvilLayout.Point point = geometry.slots().get(index);
            SlotAccessor slot = (SlotAccessor) this.field_2797.method_7611(index);
            slot.renrenixRp$setX(point.x());
            slot.renrenixRp$setY(point.y());
        }

        closeButton = this.method_37063(medallion(
                geometry.closeX(), "Fermer", button -> method_25419()));
        // After a resize, a focused slot that is now hidden or out of range loses focus.
        if (keyboardSlot >= 0 && !availableSlot(keyboardSlot)) keyboardSlot = -1;
        // With the guide open or no focused slot, focus goes to the close button; otherwise widget
        // focus is cleared so key presses reach the slot handling in method_25404.
        if (helpOpen) method_48265(closeButton);
        else if (keyboardSlot >= 0) method_25395(null);
        else method_48265(closeButton);
    }

    /**
     * The medallion is a 32 by 32 button at px on the controls row, painted from its centre (x +
     * 16, y + 16) and highlighted when hovered or when focused during keyboard navigation.
     */
    private class_4185 medallion(int px, String label, class_4185.class_4241 action) {
        return new class_4185(px, geometry.controlsY(), 32, 32, RpText.readable(label), action,
                supplier -> supplier.get()) {
            @Override
            protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
                ChippedAnvilPainter.medallion(context, method_46426() + 16,
                        method_46427() + 16, 32,
                        method_49606() || (keyboardNavigation && method_25370()));
            }
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // When the client reference or its field_1687 is null, the whole screen is first filled
        // with the overlay colour.
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            context.method_25294(0, 0, this.field_22789, this.field_22790,
                    RenrenixUiTokens.color("overlay"));
        }

        // Help mode skips the superclass render, so slots and items are not drawn; only the frame,
        // the guide and the close button appear.
        if (helpOpen) {
            drawFrame(context);
            drawGuide(context);
            closeButton.method_25394(context, mouseX, mouseY, delta);
        } else {
            super.method_25394(context, mouseX, mouseY, delta);
            // In keyboard mode the tooltip sits at the focused slot's lower right corner (slot
            // origin + 18, + 18): the stack tooltip when occupied, the station label for empty
            // slots 0 to 2, nothing for empty inventory slots.
            if (keyboardNavigation && keyboardSlot >= 0 && method_25399() == null) {
                class_1735 slot = this.field_2797.method_7611(keyboardSlot);
                if (slot.method_7681()) {
                    context.method_51446(localTextRenderer, slot.method_7677(),
                            this.field_2776 + slot.field_7873 + 18, this.field_2800 + slot.field_7872 + 18);
                } else if (keyboardSlot < 3) {
                    context.method_51438(localTextRenderer,
                            RpText.readable(SLOT_LABELS[keyboardSlot]),
                            this.field_2776 + slot.field_7873 + 18, this.field_2800 + slot.field_7872 + 18);
                }
            } else {
                this.method_2380(context, mouseX, mouseY);
            }
        }
    }

    @Override
    protected void method_2380(class_332 context, int mouseX, int mouseY) {
        // The hovered slot's tooltip is shown only while the cursor stack is empty, and it uses
        // the local text renderer.
        if (this.field_2797.method_34255().method_7960()
                && this.field_2787 != null
                && this.field_2787.method_7681()) {
            class_1799 stack = this.field_2787.method_7677();
            context.method_51437(localTextRenderer, this.method_51454(stack),
                    stack.method_32347(), mouseX, mouseY);
        }
    }

    private void drawFrame(class_332 context) {
        // Shared by both render modes; the title goes at the layout's header x, 15 pixels below
        // the panel top.
        ChippedAnvilPainter.frame(context, this.field_2776, this.field_2800, geometry);
        RenrenixNativePainter.text(context, this.field_22793,
                this.method_25440().getString(),
                this.field_2776 + geometry.headerTextX(), this.field_2800 + 15, 17,
                "ornament");
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        drawFrame(context);
        // The workshop art is told whether result slot 2 currently holds a stack.
        ChippedAnvilPainter.workshop(context, this.field_2776, this.field_2800, geometry,
                this.field_2797.method_7611(2).method_7681());

        // Each label is centred on its 16 pixel slot (x + 8); the result label uses the ornament
        // colour.
        for (int index = 0; index < 3; index++) {
            ChippedAnvilLayout.Point point = geometry.slots().get(index);
            int cx = this.field_2776 + point.x() + 8;
            RenrenixNativePainter.centered(context, this.field_22793, SLOT_LABELS[index], cx,
                    this.field_2800 + geometry.slotLabelY(), 13,
                    index == 2 ? "ornament" : "text");
        }

        ChippedAnvilLayout.Point first = geometry.slots().get(0);
        ChippedAnvilLayout.Point second = geometry.slots().get(1);
        ChippedAnvilLayout.Point third = geometry.slots().get(2);
        java.util.List<ChippedAnvilLayout.Rect> cards = geometry.stationCards();
        // The plus sign sits midway between card 0's right edge and card 1's left edge; for card 0
        // at x 10 with width 40 and card 1 at x 70, (10 + 40 + 70) / 2 = 60.
        RenrenixNativePainter.centered(context, this.field_22793, "+",
                this.field_2776
                        + (cards.get(0).x() + cards.get(0).width()
                        + cards.get(1).x()) / 2,
                this.field_2800 + first.y() + 1, 13, "accent");
        RenrenixNativePainter.centered(context, this.field_22793, "›",
                this.field_2776
                        + (cards.get(1).x() + cards.get(1).width()
                        + cards.get(2).x()) / 2,
                this.field_2800 + second.y() + 1, 17, "ornament");
        // The status line turns to the success colour as soon as slot 2 holds a result.
        RenrenixNativePainter.centered(context, this.field_22793, this.status(),
                this.field_2776 + this.field_2792 / 2,
                this.field_2800 + geometry.statusY(), 13,
                this.field_2797.method_7611(2).method_7681() ? "success"
                        : "text-secondary");
        RenrenixNativePainter.centered(context, this.field_22793, "Votre sac",
                this.field_2776 + this.field_2792 / 2,
                this.field_2800 + geometry.inventoryLabelY(), 13,
                "text-secondary");

        // Wells are drawn only for inventory slots (index 3 and up) that are not hidden; each 20
        // pixel well starts 2 pixels before the slot's 16 pixel area.
        for (int index = 3; index < this.field_2797.field_7761.size(); index++) {
            if (!availableSlot(index)) continue;
            ChippedAnvilLayout.Point point = geometry.slots().get(index);
            ChippedAnvilPainter.slotWell(context, this.field_2776 + point.x() - 2,
                    this.field_2800 + point.y() - 2, 20, false);
        }

        // The focus outline is 22 pixels square, 3 pixels outside the slot, and is drawn only when
        // no widget has focus.
        if (keyboardNavigation && keyboardSlot >= 0 && method_25399() == null) {
            ChippedAnvilLayout.Point point = geometry.slots().get(keyboardSlot);
            context.method_49601(this.field_2776 + point.x() - 3,
                    this.field_2800 + point.y() - 3, 22, 22,
                    RenrenixUiTokens.color("ornament"));
        }
    }

    /**
     * Checks run in a fixed order: result present, empty equipment slot, material NONE,
     * non-positive method_7919 value, wrong material. For example, an empty result, equipment
     * needing FORGE_STONE with method_7919 at 5 and an empty slot 1 gives "Requis : pierre de
     * forge".
     */
    private String status() {
        if (this.field_2797.method_7611(2).method_7681()) {
            return "Réparation prête · prenez le résultat";
        }
        class_1799 target = this.field_2797.method_7611(0).method_7677();
        if (target.method_7960()) return "Déposez l’équipement à réparer.";
        ChippedAnvilRepairPolicy.Material required =
                ChippedAnvilRepairPolicy.requiredMaterial(target);
        if (required == ChippedAnvilRepairPolicy.Material.NONE) {
            return "Cet objet ne se répare pas ici.";
        }
        if (target.method_7919() <= 0) return "Cet équipement est en bon état.";
        if (!ChippedAnvilRepairPolicy.matches(
                this.field_2797.method_7611(1).method_7677(), required)) {
            // The default branch covers NONE and any other constant, although NONE has already
            // returned above.
            String s = switch (required) {
                case FORGE_STONE -> "pierre de forge";
                case CORD -> "corde de réparation";
                case ARCANE_STONE -> "pierre arcanique";
                default -> "matériau adapté";
            };
            return "Requis : " + s;
        }
        // Reached when the material matches but slot 2 is still empty.
        return "Aucun résultat disponible pour le moment.";
    }

    private void drawGuide(class_332 context) {
        // The panel is inset 16 pixels on each side; the text box is inset a further 20, with 8
        // pixels of padding top and bottom.
        ChippedAnvilPainter.guide(context, this.field_2776 + 16, geometry.helpTop(),
                this.field_2792 - 32, geometry.helpHeight());
        int gx = this.field_2776 + 36;
        int gy = geometry.helpTop() + 8;
        int gw = this.field_2792 - 72;
        int gh = geometry.helpHeight() - 16;
        float scale = 1.4444444F;
        // Wrapping is done in unscaled units so that scaled lines fit gw - 10; with gw 200, 190 /
        // 1.4444444 floors to 131. It never drops below 1.
        int wrap = Math.max(1, (int) Math.floor((gw - 10) / scale));
        ArrayList<class_5481> lines = new ArrayList<>();
        for (String paragraph : GUIDE) {
            lines.addAll(this.field_22793.method_1728(RpText.readable(paragraph), wrap));
            // A blank line follows every paragraph, including the last.
            lines.add(class_2561.method_43473().method_30937());
        }

        // Each line takes 17 pixels; 30 lines in a 300 pixel box give a range of 510 - 300 = 210.
        // Scroll is re-clamped here so a resize or shorter text cannot leave it past the end.
        helpRange = Math.max(0, lines.size() * 17 - gh);
        helpScroll = Math.max(0.0d, Math.min(helpScroll, helpRange));
        context.method_44379(gx, gy, gx + gw, gy + gh);

        for (int index = 0; index < lines.size(); index++) {
            double py = gy + index * 17 - helpScroll;
            // Lines wholly above or below the text box are skipped; lines that partly overlap it
            // are still drawn.
            if (py + 17 < gy || py > gy + gh) continue;
            // Each line pushes a matrix, translates, scales and draws at the origin, then flushes
            // and pops, so the scale never accumulates from line to line.
            context.method_51448().method_22903();
            context.method_51448().method_22904(gx, py, 0.0);
            context.method_51448().method_22905(scale, scale, 1.0f);
            this.localTextRenderer.method_22942(lines.get(index), 0.0f, 0.0f,
                    RenrenixUiTokens.color("text"), false,
                    context.method_51448().method_23760().method_23761(),
                    context.method_51450(), class_327.class_6415.field_33993, 0, 15728880);
            context.method_51452();
            context.method_51448().method_22909();
        }
        context.method_44380();

        if (helpRange > 0.0d) {
            context.method_25294(gx + gw - 3, gy, gx + gw - 1, gy + gh,
                    RenrenixUiTokens.color("border-subtle"));
            // The thumb is proportional to the visible share, at least 12 pixels: with gh 300 and
            // range 210, 90000 / 510 gives 176, and a scroll of 105 puts it (124 * 105 / 210) = 62
            // pixels down.
            int thumb = Math.max(12, (int) ((double) gh * gh / (gh + helpRange)));
            int thumbY = gy + (int) ((gh - thumb) * helpScroll / helpRange);
            context.method_25294(gx + gw - 3, thumbY, gx + gw - 1, thumbY + thumb,
                    RenrenixUiTokens.color("accent"));
        }
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // The title is drawn with the frame; the default labels are not drawn.
    }

    private boolean availableSlot(int id) {
        // The range check also rejects -1 and indices left over from a larger handler.
        return id >= 0 && id < this.field_2797.field_7761.size()
                && !LimitedInventoryClient.isHiddenSlot(
                this.field_2797, this.field_2797.method_7611(id));
    }

    /**
     * Entry -1 stands for the close button and always comes first; slots are added only while the
     * guide is closed, in ascending index order.
     */
    private List<Integer> keyboardOrder() {
        ArrayList<Integer> order = new ArrayList<>();
        order.add(-1);
        if (!helpOpen) {
            for (int index = 0; index < this.field_2797.field_7761.size(); index++) {
                if (availableSlot(index)) order.add(index);
            }
        }
        return order;
    }

    /**
     * Focus moves to the close button both when opening and when closing the guide.
     */
    private void toggleHelp() {
        helpOpen = !helpOpen;
        method_25395(closeButton);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        keyboardNavigation = true;
        // Key 256 is consumed only to close the guide; with the guide closed it goes to the
        // superclass. Key 290 toggles the guide both ways.
        if (key == 256 && helpOpen) {
            toggleHelp();
            return true;
        }
        if (key == 290) {
            toggleHelp();
            return true;
        }

        // Tab cycling wraps with floorMod, and modifier bit 1 reverses direction. With order [-1,
        // 0, 1, 2, 5], moving forward from slot 2 reaches 5, and moving back from -1 reaches 5. A
        // current value missing from the order gives index -1, so forward lands on the close
        // button.
        if (key == 258) {
            List<Integer> order = keyboardOrder();
            int current = method_25399() == closeButton ? -1 : keyboardSlot;
            int next = order.get(Math.floorMod(order.indexOf(current)
                    + ((modifiers & 1) != 0 ? -1 : 1), order.size()));
            if (next >= 0) {
                keyboardSlot = next;
                method_25395(null);
            } else {
                method_25395(closeButton);
            }
            return true;
        }

        // Arrow keys move 34 pixels (two lines); page keys move the box height minus one line (gh
        // - 17). Keys that do not scroll go to the superclass.
        if (helpOpen) {
            switch (key) {
                case 265 -> helpScroll = Math.max(0.0d, helpScroll - 34.0d);
                case 264 -> helpScroll = Math.min(helpRange, helpScroll + 34.0d);
                case 266 -> helpScroll = Math.max(0.0d,
                        helpScroll - (geometry.helpHeight() - 16) + 17.0d);
                case 267 -> helpScroll = Math.min(helpRange,
                        helpScroll + (geometry.helpHeight() - 16) - 17.0d);
                case 268 -> helpScroll = 0.0d;
                case 269 -> helpScroll = helpRange;
                default -> {
                    return super.method_25404(key, scan, modifiers);
                }
            }
            return true;
        }

        // With no focused slot, any arrow jumps to slot 0 without checking that it is available;
        // otherwise geometry.nearest searches in the arrow's direction among available slots.
        if (key == 263 || key == 262 || key == 265 || key == 264) {
            keyboardSlot = keyboardSlot < 0 ? 0
                    : geometry.nearest(keyboardSlot,
                    key == 263 ? -1 : key == 262 ? 1 : 0,
                    key == 265 ? -1 : key == 264 ? 1 : 0,
                    this::availableSlot);
            method_25395(null);
            return true;
        }

        // Enter, keypad Enter and space click the focused slot with button 0, as a quick move when
        // modifier bit 1 is set. Other keys set field_2787 to the focused slot before the
        // superclass handles them; it is also the slot method_2380 reads for the tooltip.
        if (method_25399() == null && availableSlot(keyboardSlot)) {
            class_1735 slot = this.field_2797.method_7611(keyboardSlot);
            if (key == 257 || key == 335 || key == 32) {
                this.method_2383(slot, slot.field_7874, 0,
                        (modifiers & 1) != 0 ? class_1713.field_7794 : class_1713.field_7790);
                return true;
            }
            this.field_2787 = slot;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // A click leaves keyboard mode; with the guide open only the close button may receive it.
        keyboardNavigation = false;
        if (helpOpen) return closeButton.method_25402(mx, my, button);
        keyboardSlot = -1;
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_16014(double mx, double my) {
        keyboardNavigation = false;
        super.method_16014(mx, my);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // While the guide is open, releases and drags are swallowed so the slots underneath never
        // react.
        return helpOpen || super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return helpOpen || super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        keyboardNavigation = false;
        if (helpOpen) {
            // Each wheel unit scrolls 34 pixels; a positive amount scrolls towards the top.
            helpScroll = Math.max(0.0d, Math.min(helpRange, helpScroll - amount * 34.0d));
            return true;
        }
        return super.method_25401(mx, my, amount);
    }

    @Override
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        // A null slot is still passed through, but any slot action is dropped while the guide is
        // open or when the slot is hidden.
        if (!helpOpen && (slot == null || !LimitedInventoryClient.isHiddenSlot(this.field_2797, slot))) {
            super.method_2383(slot, slotId, button, actionType);
        }
    }
}
