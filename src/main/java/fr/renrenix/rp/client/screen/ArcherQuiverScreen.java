/*
 * Shows a paged list of arrow families from an ArcherQuiverProtocol.State, each as a button that
 * sends a request to ArcherQuiverClient, plus Auto, refresh and close buttons. method_25426
 * rebuilds every widget from the current state, layout and page, so update and page turns both go
 * through it. Rendering draws the panel, the status text and item icons from examples, matched to
 * rows by the same index. Mouse and key input set a flag that every button reads for keyboard
 * navigation.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ArcherQuiverClient;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.jobs.archer.ArcherQuiverProtocol;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;

public final class ArcherQuiverScreen extends class_437 {
    private ArcherQuiverProtocol.State state;
    private List<class_1799> examples;
    private ArcherQuiverLayout layout;
    /**
     * Zero-based page, re-clamped against the family count on every rebuild.
     */
    private int page;
    /**
     * Set by the last key press and cleared by the last mouse click.
     */
    private boolean keyboard;

    public ArcherQuiverScreen(ArcherQuiverProtocol.State state, List<class_1799> examples) {
        super(class_2561.method_43470("Carquois"));
        this.state = state;
        this.examples = List.copyOf(examples);
    }

    public void update(ArcherQuiverProtocol.State value, List<class_1799> items) {
        this.state = value;
        this.examples = List.copyOf(items);
        // A disabled state closes the screen, but only once field_22787 is set. Otherwise the
        // buttons are rebuilt from the new rows, keeping the current page where it still exists.
        if (!state.enabled() && field_22787 != null) {
            method_25419();
            return;
        }
        if (field_22787 != null) method_25426();
    }

    @Override
    protected void method_25426() {
        method_37067();
        layout = ArcherQuiverLayout.of(field_22789, field_22790);
        // Keeps the page in range when the list shrinks. With 5 rows and 12 families there are 3
        // pages, so a stored page 3 becomes 2.
        page = layout.clampPage(page, state.rows().size());
        int x = layout.x() + 12;
        int w = layout.width() - 24;
        for (int row = 0; row < layout.rows(); row++) {
            // Page 1 with 5 rows covers families 5 to 9; the loop stops early on the last, partial
            // page.
            int index = page * layout.rows() + row;
            if (index >= state.rows().size()) break;
            ArcherQuiverProtocol.Row family = state.rows().get(index);
            String label = (family.selected() ? "✓ " : "") + family.name() + " · " + family.count()
                    + (family.usable() ? "" : " · indisponible");
            // Rows are 28 pixels tall on a 30-pixel pitch starting at y + 78, matching the offsets
            // used for icons and hover in rendering. The label is trimmed to w - 48, but never
            // below 20, leaving room for the icon drawn at x + 18.
            RenrenixMenuButton button = button(x, layout.y() + 78 + row * 30, w, 28,
                    field_22793.method_27523(label, Math.max(20, w - 48)),
                    () -> ArcherQuiverClient.request(1, state.revision(), index));
            // Unusable families stay listed but their button is disabled.
            button.field_22763 = family.usable();
        }
        int navigation = layout.y() + layout.height() - 52;
        RenrenixMenuButton before = button(x, navigation, 34, 20, "‹", () -> turn(-1));
        before.field_22763 = page > 0;
        RenrenixMenuButton after = button(x + w - 34, navigation, 34, 20, "›", () -> turn(1));
        // Forward is enabled only while a later page exists.
        after.field_22763 = page + 1 < layout.pages(state.rows().size());
        // Three buttons share the width minus two 4-pixel gaps, and the last takes the remainder.
        // With w = 406, size is 132 and Fermer gets 406 - 272 = 134.
        int size = (w - 8) / 3;
        int bottom = layout.y() + layout.height() - 26;
        button(x, bottom, size, 20, "Auto", () -> ArcherQuiverClient.request(
                2, state.revision(), -1));
        // Unlike the other requests, refresh sends revision 0L rather than state.revision().
        button(x + size + 4, bottom, size, 20, "Actualiser", () -> ArcherQuiverClient.request(
                0, 0L, -1));
        button(x + (size + 4) * 2, bottom, w - (size + 4) * 2, 20, "Fermer", this::method_25419);
    }

    private RenrenixMenuButton button(int x, int y, int w, int h, String name, Runnable action) {
        // The flag is read through a supplier, so switching input affects existing buttons without
        // a rebuild.
        return method_37063(new RenrenixMenuButton(x, y, w, h, name, action)
                .withKeyboardNavigation(() -> keyboard));
    }

    private void turn(int direction) {
        // Labels and enabled flags depend on the page, so turning rebuilds every widget.
        page = layout.clampPage(page + direction, state.rows().size());
        method_25426();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x55000000);
        // The gold outer rectangle, overlaid by the dark one inset by 1 pixel, leaves a one-pixel
        // border.
        ShapeRenderer.roundedRect(context, layout.x(), layout.y(), layout.width(), layout.height(), 12, 0xFFE0BA63);
        ShapeRenderer.roundedRect(context, layout.x() + 1, layout.y() + 1, layout.width() - 2,
                layout.height() - 2, 11, 0xF20C1021);
        context.method_27534(field_22793, field_22785, field_22789 / 2, layout.y() + 12,
                0xF0D999);
        // The first true flag wins, in order: explicitHand, loaded, automatic, then the fallback
        // note.
        String note = state.explicitHand() ? "La flèche en main reste prioritaire."
                : state.loaded() ? "Choix au prochain chargement."
                : state.automatic() ? "Sélection automatique." : "Relais automatique si stock épuisé.";
        context.method_51440(field_22793, class_2561.method_43470(note), layout.x() + 12,
                layout.y() + 32, layout.width() - 24, 0xCBC7D6);
        // Panels narrower than 300 pixels get the shorter help line.
        String help = layout.width() < 300
                ? state.rows().size() + " familles · aide au survol"
                : state.rows().size() + " familles · effets et préparation au survol";
        context.method_25300(field_22793, help, field_22789 / 2, layout.y() + 59, 0xA7A0B8);
        if (state.rows().isEmpty()) {
            context.method_51440(field_22793, class_2561.method_43470("Aucune flèche dans votre inventaire."), layout.x() + 12,
                    layout.y() + 80, layout.width() - 24, 0xCBC7D6);
        }
        // Widgets draw after the panel, and icons draw after the widgets so they sit on top of the
        // buttons.
        super.method_25394(context, mouseX, mouseY, delta);
        int hover = -1;
        for (int row = 0; row < layout.rows(); row++) {
            int index = page * layout.rows() + row;
            if (index >= examples.size()) break;
            int y = layout.y() + 78 + row * 30;
            class_1799 item = examples.get(index);
            if (!item.method_7960()) context.method_51427(item, layout.x() + 18, y + 6);
            if (mouseX >= layout.x() + 12 && mouseX < layout.x() + layout.width() - 12
                    && mouseY >= y && mouseY < y + 28) hover = index;
        }
        context.method_25300(field_22793, (page + 1) + " / " + layout.pages(state.rows().size()),
                field_22789 / 2, layout.y() + layout.height() - 46, 0xE1CD94);
        // An item tooltip takes precedence. Otherwise, hovering the help band from y + 54 to y +
        // 72 shows the long explanation.
        if (hover >= 0 && !examples.get(hover).method_7960()) {
            context.method_51446(field_22793, examples.get(hover), mouseX, mouseY);
        } else if (mouseX >= layout.x() + 12 && mouseX < layout.x() + layout.width() - 12
                && mouseY >= layout.y() + 54 && mouseY < layout.y() + 72) {
            class_5250 explanation = RpText.readable("Toutes les pointes en réserve restent accessibles : dix-huit pointes d’Renrenix, dont quatre légendaires, et vos autres flèches. Les légendaires partagent six secondes de reprise. Dès le second degré de Réglage de tension, ouvrez le Carquois pendant la visée pour ranger votre pointe et en choisir une autre sans tirer.");
            // Wrap width is the viewport minus 24, held between 100 and 250. A viewport 200 pixels
            // wide wraps at 176.
            context.method_51447(field_22793,
                    field_22793.method_1728(explanation,
                            Math.min(250, Math.max(100, field_22789 - 24))), mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25401(double x, double y, double amount) {
        if (amount != 0.0) {
            // A positive scroll amount goes back a page and a negative one goes forward; turn
            // clamps at both ends.
            turn(amount > 0.0 ? -1 : 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        keyboard = false;
        return super.method_25402(x, y, button);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        keyboard = true;
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
