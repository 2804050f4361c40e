/*
 * Splits document body text into blocks: labelled fields for lines that begin with a known label
 * and a colon, and paragraphs for the text between them. render turns those blocks into sheet
 * rows. Label matching and title comparison both go through key(), which strips accents,
 * lowercases and collapses whitespace. render stores the source text in a data attribute and skips
 * rebuilding when it is unchanged.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Splits document text into labelled fields and prose paragraphs for the sheet view. */
final class DocumentSheetContent {
    /**
     * Entries are accent-free and lowercase because they are compared with key() of the text
     * before the first colon; "Durée :" reduces to "duree" and matches.
     */
    private static final Set<String> LABELS = Set.of(
            "partie a", "partie b", "objet", "clauses", "duree", "engagement",
            "personne concernee", "code", "decision", "autorite", "titulaire",
            "droit accorde", "conditions", "validite", "commerce autorise", "commerce",
            "lieu", "arme autorisee", "arme", "limites", "destination", "motif", "ordre",
            "consigne", "proprietaire", "droits accordes", "locataire", "vendeur",
            "acheteur", "prix", "statut", "prime", "raison", "beneficiaire", "montant",
            "sujet", "faits observes", "temoins", "conclusion", "application",
            "mission", "prix convenu", "loyer");

    record Block(String label, String value) {
        boolean field() {
            return !label.isEmpty();
        }
    }

    private DocumentSheetContent() {
    }

    /**
     * CRLF and CR become LF, and the -1 limit keeps trailing empty lines. colon > 0 leaves a line
     * that starts with ':' as prose, and only the first colon splits, so "Prix: 10:30" gives the
     * value "10:30". For "Objet: Vente\nBonjour\nPrix:" the result is three blocks: Objet/Vente, a
     * paragraph "Bonjour", then Prix with an empty value.
     */
    static List<Block> blocks(String content) {
        List<Block> result = new ArrayList<>();
        StringBuilder prose = new StringBuilder();
        for (String line : Objects.requireNonNullElse(content, "").replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            int colon = line.indexOf(':');
            if (colon > 0 && LABELS.contains(key(line.substring(0, colon)))) {
                flush(result, prose);
                result.add(new Block(line.substring(0, colon).strip(), line.substring(colon + 1).strip()));
            } else {
                if (!prose.isEmpty()) {
                    prose.append('\n');
                }
                prose.append(line);
            }
        }
        flush(result, prose);
        return List.copyOf(result);
    }

    /**
     * Blank prose is dropped; otherwise the stripped text becomes one paragraph block, and the
     * buffer is cleared in both cases.
     */
    private static void flush(List<Block> result, StringBuilder prose) {
        if (!prose.toString().isBlank()) {
            result.add(new Block("", prose.toString().strip()));
        }
        prose.setLength(0);
    }

    static boolean repeatsTitle(String typeLabel, String title) {
        return key(typeLabel).equals(key(title));
    }

    private static String key(String text) {
        return Normalizer.normalize(Objects.requireNonNullElse(text, ""), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * A null target is ignored. Both checks must hold for the early return, so a target without
     * the attribute is always rebuilt, and a field with an empty value gets the is-unfilled class.
     */
    static void render(UiElement target, String content) {
        if (target == null) {
            return;
        }
        String source = Objects.requireNonNullElse(content, "");
        if (target.attribute("data-sheet-source").equals(source) && target.hasAttribute("data-sheet-source")) {
            return;
        }
        target.setAttribute("data-sheet-source", source);
        target.replaceChildren();
        for (Block block : blocks(source)) {
            UiElement row = node("div", block.field() ? "sheet-field" : "sheet-paragraph");
            if (block.field()) {
                UiElement label = node("p", "sheet-field-label");
                label.replaceText(block.label());
                row.appendChild(label);
            }
            UiElement value = node("p", "document-prose sheet-field-value");
            value.replaceText(block.value());
            value.setClass("is-unfilled", block.field() && block.value().isEmpty());
            row.appendChild(value);
            target.appendChild(row);
        }
    }

    private static UiElement node(String tag, String css) {
        return new UiElement(tag, Map.of("class", css), 1);
    }
}
