/*
 * Applies a DocumentVisualTheme.Theme to UI elements. apply writes CSS custom properties, type and
 * family data attributes, and a single document-kind class onto a target. artwork and emblem
 * choose texture resource paths from the theme.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.List;
import java.util.Locale;

/** Converts document themes into UI style variables, classes and resource paths. */
final class DocumentUiTheme {
    private DocumentUiTheme() {
    }

    static void apply(UiElement target, DocumentVisualTheme.Theme theme) {
        if (target == null) {
            return;
        }
        target.setAttribute("style", variables(theme));
        target.setAttribute("data-document-type", theme.key());
        target.setAttribute("data-document-family", theme.family().name().toLowerCase(Locale.ROOT));
        // Iterates over a copy, since setClass changes the class set during the loop; removing
        // every document-kind-* class leaves only the new theme's class after a type change.
        for (String value : List.copyOf(target.classes())) {
            if (value.startsWith("document-kind-")) {
                target.setClass(value, false);
            }
        }
        target.setClass("document-kind-" + theme.key(), true);
    }

    /**
     * Each color becomes a six-digit hex value, so paperColor 0xF5E6C8 yields
     * "--document-paper:#f5e6c8;" and the string always ends with ';'.
     */
    static String variables(DocumentVisualTheme.Theme theme) {
        return "--document-paper:" + hex(theme.paperColor())
                + ";--document-edge:" + hex(theme.paperEdge())
                + ";--document-accent:" + hex(theme.accent())
                + ";--document-ink:" + hex(theme.ink())
                + ";--document-muted:" + hex(theme.mutedInk())
                + ";--document-highlight:" + hex(theme.paperHighlight())
                + ";--document-chrome:" + hex(theme.chromeColor()) + ";";
    }

    static String artwork(DocumentVisualTheme.Theme theme) {
        // Uses the theme's reader texture when it has one, otherwise the letter paper texture.
        return theme.hasReaderRaster() ? theme.readerTexture().toString()
                : "renrenix_rp:textures/gui/document/letter_paper.png";
    }

    static String emblem(DocumentVisualTheme.Theme theme) {
        // Keys absent from this switch, "lettre" among them, fall through to the generic documents
        // icon.
        String icon = switch (theme.key()) {
            case "contrat" -> "icon_mini_guilds";
            case "certificat" -> "icon_title";
            case "permis" -> "icon_permits";
            case "permiscommerce" -> "icon_bank";
            case "permisarme" -> "icon_occupation";
            case "permisvoyage" -> "icon_journey_emblem";
            case "mandat" -> "icon_justice_emblem";
            case "mandatarret" -> "icon_prison";
            case "acte" -> "icon_property";
            case "actelocation" -> "icon_first_steps";
            case "actevente" -> "icon_purse";
            case "avisrecherche" -> "icon_wanted_reason";
            case "recu" -> "icon_pending_fines";
            case "rapport" -> "icon_description";
            case "decret" -> "icon_rank";
            default -> "";
        };
        return icon.isEmpty() ? "renrenix_rp:textures/gui/immersive/engraved/documents-icon.png"
                : "renrenix_rp:textures/gui/profile/v4/" + icon + ".png";
    }

    private static String hex(int color) {
        // The mask drops the alpha byte, so 0xFF112233 becomes "#112233", in lowercase because of
        // %x.
        return String.format(Locale.ROOT, "#%06x", color & 0xffffff);
    }
}
