/*
 * Draws the spell selector overlay on each HUD frame. It uses the paladin model when paladin mode
 * is active, and the held wand's spell list otherwise, after MagicSpellHudLayout confirms the HUD
 * is visible. It draws a ringed school icon with the previous, current and next spell names, and
 * in paladin mode a charge ring and a mana line. All drawing happens under a pushed matrix scaled
 * by the viewport's drawScale, so layout numbers are in scaled units and outlines convert back to
 * physical pixels.
 */
package fr.renrenix.rp.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.DeathClientState;
import fr.renrenix.rp.client.IntroCinematicState;
import fr.renrenix.rp.client.combat.JobCombatClient;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/** HUD overlay showing the selected wand spell or paladin spell. */
public final class MagicSpellHud {
    private static final int IVORY = 0xFFF3E8CD;
    private static boolean registered;

    private MagicSpellHud() {
    }

    public static synchronized void register() {
        // Idempotent. The paladin client is registered before the HUD callback that queries it.
        if (registered) return;
        PaladinMagicClient.register();
        HudRenderCallback.EVENT.register(MagicSpellHud::render);
        registered = true;
    }

    public static void render(class_332 context, float delta) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) return;
        // The main hand wins over the off-hand; if neither holds a wand, the result is the empty
        // stack.
        class_1799 wand = heldWand(player.method_6047(), player.method_6079());
        // Paladin mode overrides the wand and makes the HUD eligible even without a wand or spell
        // authorization.
        boolean sacred = PaladinMagicClient.active(player);
        // Every other hiding rule, such as a downed player, a cinematic or an open screen, is
        // decided in MagicSpellHudLayout.visible from these inputs.
        if (!MagicSpellHudLayout.visible(sacred || MagicSpellHudState.authorized(), sacred || !wand.method_7960(),
            player.method_5805(), player.method_7325(), client.field_1690.field_1842,
            DeathClientState.isDowned(), BoatCinematicState.active() || IntroCinematicState.activePath() != null,
            client.field_1755 != null)) return;
        if (sacred) renderSacred(context, PaladinMagicClient.model());
        else renderWand(context, wand, MagicSpellHudState.etherAuthorized());
    }

    static class_1799 heldWand(class_1799 main, class_1799 off) {
        return main.method_7909() instanceof MagicWandItem ? main
            : off.method_7909() instanceof MagicWandItem ? off : class_1799.field_8037;
    }

    public static void renderWand(class_332 context, class_1799 wand, float sharedBusyProgress) {
        renderWand(context, wand, true);
    }

    private static void renderWand(class_332 context, class_1799 wand, boolean etherKnown) {
        // Ids with no registered spell map to null slots; a present slot carries the element
        // ordinal that later picks the school art.
        MagicSpellHudModel model = MagicSpellHudModel.read(wand.method_7969(), id -> {
            MagicSpell spell = MagicSpells.get(id);
            return spell == null ? null : new MagicSpellHudModel.Slot(spell.id(), spell.displayName(), spell.element().ordinal());
        }, etherKnown);
        renderModel(context, model);
    }

    public static void renderSacred(class_332 context, MagicSpellHudModel model) {
        renderModel(context, model, true);
    }

    private static void renderModel(class_332 context, MagicSpellHudModel model) {
        renderModel(context, model, false);
    }

    private static void renderModel(class_332 context, MagicSpellHudModel model, boolean sacred) {
        MagicSpellHudLayout.Viewport viewport = MagicSpellHudLayout.viewport(context.method_51421(),
            context.method_51443(), class_310.method_1551().method_22683().method_4495());
        // The pop in the finally block keeps the matrix stack balanced even if drawing throws.
        context.method_51448().method_22903();
        context.method_51448().method_22905(viewport.drawScale(), viewport.drawScale(), 1.0f);
        try { renderModel(context, model, viewport, sacred); }
        finally { context.method_51448().method_22909(); }
    }

    private static void renderModel(class_332 context, MagicSpellHudModel model, MagicSpellHudLayout.Viewport viewport, boolean sacred) {
        class_310 client = class_310.method_1551();
        MagicSpellHudLayout l = layoutFor(viewport, model, sacred);
        int width = l.titleWidth(), x = l.iconX(), size = l.iconSize(), iconY = l.iconY(), nameX = l.textX(), nameY = l.titleY();

        UiShapeBatch shapes = new UiShapeBatch(context);
        // Three nested squares inset by 0, 1 and 3 pixels, each with a radius of half its side,
        // form concentric discs; they are flushed before the sigil so the sigil draws on top.
        shapes.borderedRoundedRect(x, iconY, size, size, UiShapeBatch.CornerRadii.uniform(size / 2.0F),
            0xEE100D19, 1.0f, 0xFF8D6D37);
        shapes.borderedRoundedRect(x + 1, iconY + 1, size - 2, size - 2,
            UiShapeBatch.CornerRadii.uniform((size - 2) / 2.0F), 0xE61D142C, 1.0f, 0xFFCBB576);
        shapes.borderedRoundedRect(x + 3, iconY + 3, size - 6, size - 6,
            UiShapeBatch.CornerRadii.uniform((size - 6) / 2.0F), 0xFF100D19, 1.0f, 0xFF59426E);
        shapes.flush();
        // An out-of-range ordinal gives null, and the small empty inner disc below is drawn
        // instead.
        MagicSchoolArt art = MagicSchoolArt.fromLegacyIndex(model.current().elementIndex());
        if (art != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            try {
                // The atlas cell is column index % 4 and row index / 4; for example, ether at
                // index 6 samples u 192, v 96.
                context.method_25293(MagicSchoolArt.ATLAS, x + 3, iconY + 3, size - 6, size - 6,
                    (art.atlasIndex() % 4) * (float) MagicSchoolArt.CELL, (art.atlasIndex() / 4) * (float) MagicSchoolArt.CELL,
                    MagicSchoolArt.CELL, MagicSchoolArt.CELL, MagicSchoolArt.ATLAS_WIDTH, MagicSchoolArt.ATLAS_HEIGHT);
            } finally { RenderSystem.disableBlend(); }
        } else {
            UiShapeBatch empty = new UiShapeBatch(context);
            int inset = 12;
            empty.borderedRoundedRect(x + inset, iconY + inset, size - inset * 2, size - inset * 2,
                UiShapeBatch.CornerRadii.uniform(size / 2.0F), 0xFF0E0B16, 1.0f, 0xFF695773);
            empty.flush();
        }

        UiShapeBatch marker = new UiShapeBatch(context);
        // Uses the same nameScale as name(), so the marker bar matches the scaled current name.
        float selectedScale = MagicSpellHudLayout.nameScale(client.field_1772.method_27525(text(model.current().name())), width);
        // Applies name()'s centring, then moves up three scaled pixels: scale 1 gives nameY - 3,
        // and scale 0.5 gives nameY + 1.75.
        float selectedY = nameY + (MagicHudText.LINE_HEIGHT * (1.0f - selectedScale)) / 2.0f - 3.0f * selectedScale;
        marker.roundedRect(nameX - 4, selectedY, 2.0f, 12.0f * selectedScale,
            UiShapeBatch.CornerRadii.uniform(1.0f), IVORY);
        marker.flush();
        name(context, model.previous().name(), nameX, l.previousY(), width, 0xFFADA9A2, viewport.drawScale());
        name(context, model.current().name(), nameX, nameY, width, IVORY, viewport.drawScale());
        name(context, model.next().name(), nameX, l.nextY(), width, 0xFFADA9A2, viewport.drawScale());

        if (sacred && model.chargeKnown()) {
            renderSacredReserve(context, model, l, viewport);
        }
    }

    public static MagicSpellHudLayout layoutFor(MagicSpellHudLayout.Viewport viewport, MagicSpellHudModel model, boolean sacred) {
        // The widest of the model's names sizes the layout, so every line fits the same column.
        int widest = MagicSpellHudLayout.widestNameWidth(model,
            name -> class_310.method_1551().field_1772.method_27525(text(name)));
        MagicSpellHudLayout layout = MagicSpellHudLayout.forContent(viewport.width(), viewport.height(), widest);
        return sacred ? layout.withSacredReserve() : layout;
    }

    private static void renderSacredReserve(class_332 context, MagicSpellHudModel model, MagicSpellHudLayout l, MagicSpellHudLayout.Viewport viewport) {
        // The ring sits one pixel inside the icon's outer edge.
        float cx = l.iconX() + l.iconSize() / 2.0f, cy = l.iconY() + l.iconSize() / 2.0f, radius = l.iconSize() / 2.0f - 1.0f;
        UiShapeBatch ring = new UiShapeBatch(context);
        // 40 dots around the icon, lit in proportion to the charge
        int active = Math.round(40.0f * model.chargeRatio());
        // Starts at the top (-π/2) and runs clockwise because screen y points down; for example, a
        // ratio of 0.5 lights dots 0 to 19, the right half.
        for (int i = 0; i < 40; i++) {
            double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 40.0;
            ring.roundedRect(cx + (float) Math.cos(angle) * radius - 0.9f,
                cy + (float) Math.sin(angle) * radius - 0.9f, 1.8f, 1.8f,
                UiShapeBatch.CornerRadii.uniform(0.9f), i < active ? 0xFFF5E2A2 : 0xFF453647);
        }
        ring.flush();
        String amount = "M " + model.mana() + "/" + model.capacity(), fervor = JobCombatClient.fervorText();
        // A stacked layout puts mana and fervor on two outlined lines at l.x(); otherwise they
        // share one scaled line below the layout.
        if (l.stacked()) {
            outlined(context, text(amount).method_30937(), l.x(), l.iconY() + 1, IVORY, viewport.drawScale());
            outlined(context, text(fervor).method_30937(), l.x(), l.iconY() + MagicHudText.LINE_HEIGHT + 3,
                IVORY, viewport.drawScale());
        } else {
            name(context, amount + "  " + fervor, l.iconX(), l.y() + l.height() + 1, l.width(), IVORY,
                viewport.drawScale());
        }
    }

    private static void outlined(class_332 context, class_5481 text, int x, int y, int color, float drawScale) {
        class_310 client = class_310.method_1551();
        // The width of one physical pixel in the current units: GUI scale 2 with drawScale 0.5
        // gives 1.0.
        float pixel = 1.0f / ((float) client.method_22683().method_4495() * drawScale);
        context.method_51448().method_22903();
        // Dark copies are drawn shifted left, right, up and down to form an outline; the
        // translations add up, so each step also undoes the previous one.
        context.method_51448().method_46416(-pixel, 0.0f, 0.0f);
        context.method_51430(client.field_1772, text, x, y, 0xFF08060D, false);
        context.method_51448().method_46416(2.0f * pixel, 0.0f, 0.0f);
        context.method_51430(client.field_1772, text, x, y, 0xFF08060D, false);
        context.method_51448().method_46416(-pixel, -pixel, 0.0f);
        context.method_51430(client.field_1772, text, x, y, 0xFF08060D, false);
        context.method_51448().method_46416(0.0f, 2.0f * pixel, 0.0f);
        context.method_51430(client.field_1772, text, x, y, 0xFF08060D, false);
        // Popped before the coloured copy so it lands unshifted on top of the outline.
        context.method_51448().method_22909();
        context.method_51430(client.field_1772, text, x, y, color, false);
    }

    private static class_2561 text(String value) { return MagicHudText.literal(value); }

    private static void name(class_332 context, String value, int x, int y, int width, int color, float drawScale) {
        class_5481 line = text(value).method_30937();
        // The scale comes from the line's width compared with the available column width.
        float scale = MagicSpellHudLayout.nameScale(class_310.method_1551().field_1772.method_30880(line), width);
        context.method_51448().method_22903();
        try {
            // Centres the scaled line vertically within LINE_HEIGHT; for example, scale 0.5 moves
            // it down 3.25.
            context.method_51448().method_46416(x, y + (MagicHudText.LINE_HEIGHT * (1.0f - scale)) / 2.0f, 0.0f);
            context.method_51448().method_22905(scale, scale, 1.0f);
            // Passing drawScale * scale keeps the outline one physical pixel wide after the extra
            // scaling.
            outlined(context, line, 0, 0, color, drawScale * scale);
        } finally { context.method_51448().method_22909(); }
    }

}
