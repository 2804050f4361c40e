/*
 * Decides which tooltip lines a player sees for an item stack and restyles those lines with the
 * mod's fonts. transform first merges an explicit rarity line when RpItemRarity has one. Then, in
 * the game mode checked by hidesTechnicalDetails, it strips technical lines such as registry ids,
 * NBT summaries, durability and attribute modifiers, and gives every remaining line either the
 * bitmap font or the uniform font. keepsRpDescription and hasRpDescriptionMarker tell callers
 * whether a stack carries a roleplay description, by item tag or by NBT keys, and keepNameOnly
 * cuts a tooltip down to its first line. Every list returned here is unmodifiable.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.items.RpItemRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class SurvivalItemTooltipPolicy {
    private static final String MOD_ID = "renrenix_rp";
    /**
     * Matches a whole stripped line that is only an attribute section header, in English or
     * French, ending in a colon, for example "When in Main Hand:". It is used both to drop that
     * line and to drop the blank line just before it.
     */
    private static final Pattern FLATTENED_ATTRIBUTE_HEADER =
            Pattern.compile("(?iu)^(?:when (?:in|on) (?:main hand|off hand|hand|head|body|legs|feet)|when held|dans (?:la )?main(?: principale| secondaire)?|sur (?:la )?(?:t[êe]te|corps|jambes|pieds))\\s*:$");
    /**
     * Matches durability shown as plain text, such as "Durability: 12 / 250", whatever follows the
     * two numbers.
     */
    private static final Pattern FLATTENED_DURABILITY =
            Pattern.compile("(?iu)^(?:durability|durabilit[ée])\\s*:?\\s*\\d+\\s*/\\s*\\d+.*$");
    /**
     * Matches one flattened modifier line: an optional sign (the Unicode minus included), a number
     * with either decimal separator, an optional percent, then a known attribute name. For example
     * "+7 Attack Damage" or "-0,5 vitesse d'attaque".
     */
    private static final Pattern FLATTENED_ATTRIBUTE_VALUE =
            Pattern.compile("(?iu)^[+\\-\\u2212]?\\s*\\d+(?:[.,]\\d+)?%?\\s+(?:attack damage|attack speed|armor|armor toughness|knockback resistance|max health|movement speed|flying speed|luck|d[ée]g[âa]ts d['’]attaque|vitesse d['’]attaque|armure|r[ée]sistance au recul|points de vie max(?:imaux)?|vitesse de d[ée]placement|chance)(?:\\s+.*)?$");

    /**
     * Public so the same id names the item tag built in Tags; items in that tag make
     * keepsRpDescription return true.
     */
    public static final class_2960 RP_TOOLTIP_DESCRIPTIONS_ID =
            new class_2960(MOD_ID, "rp_tooltip_descriptions");

    private SurvivalItemTooltipPolicy() {
    }

    /**
     * True only for the game mode constant field_9215; any other mode, null included, gives false.
     */
    public static boolean showsNameOnly(class_1934 gameMode) {
        return gameMode == class_1934.field_9215;
    }

    /**
     * Null or empty stacks never qualify. The item tag is checked before the stack's NBT
     * (method_7969), and a null NBT counts as no marker.
     */
    public static boolean keepsRpDescription(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (stack.method_31573(Tags.RP_TOOLTIP_DESCRIPTIONS)) {
            return true;
        }
        return hasRpDescriptionMarker(stack.method_7969());
    }

    /**
     * Each key counts only with the given NBT type id: 8 is a string, 10 a compound and 1 a byte.
     * && binds tighter than ||, so the "must read true" check applies to RenrenixMail alone.
     */
    static boolean hasRpDescriptionMarker(class_2487 nbt) {
        if (nbt == null) {
            return false;
        }
        return nbt.method_10573("RenrenixProof", 8)
                || nbt.method_10573("RenrenixTicket", 10)
                || nbt.method_10573("DocumentType", 8)
                || nbt.method_10573("RenrenixMail", 1) && nbt.method_10577("RenrenixMail")
                || nbt.method_10573("RenrenixKey", 10);
    }

    /**
     * Delegates to the package-visible overload, which compares the game mode with field_9215.
     */
    public static boolean hidesTechnicalDetails(class_1799 stack, class_1934 gameMode) {
        return hidesTechnicalDetails(isRenrenixItem(stack), gameMode);
    }

    static boolean hidesTechnicalDetails(boolean renrenixItem, class_1934 gameMode) {
        return gameMode == class_1934.field_9215;
    }

    public static List<class_2561> transform(class_1799 stack, List<class_2561> lines, class_1934 gameMode) {
        return transform(stack, lines, gameMode, 2.0D);
    }

    /**
     * The rarity is merged before filtering, so a merged line goes through the same technical-line
     * checks as every other line. A null or empty stack passes an empty item id, which turns off
     * the exact-id check in removeTechnicalLines.
     */
    public static List<class_2561> transform(class_1799 stack, List<class_2561> lines, class_1934 gameMode, double guiScale) {
        List<class_2561> withExplicitRarity = RpItemRarity.get(stack)
                .map(rarity -> RpItemRarity.mergeTooltip(lines, rarity))
                .orElse(lines);
        return transformLines(
                withExplicitRarity,
                hidesTechnicalDetails(stack, gameMode),
                isRenrenixItem(stack),
                stack == null || stack.method_7960()
                        ? ""
                        : class_7923.field_41178.method_10221(stack.method_7909()).toString(),
                guiScale
        );
    }

    /**
     * The shorter overloads fill in an empty item id and a GUI scale of 2.0, the same default that
     * transform's four-argument form uses.
     */
    static List<class_2561> transformLines(
            List<class_2561> lines,
            boolean hideTechnical,
            boolean styleAllLines
    ) {
        return transformLines(lines, hideTechnical, styleAllLines, "");
    }

    static List<class_2561> transformLines(
            List<class_2561> lines,
            boolean hideTechnical,
            boolean styleAllLines,
            String itemId
    ) {
        return transformLines(lines, hideTechnical, styleAllLines, itemId, 2.0D);
    }

    static List<class_2561> transformLines(
            List<class_2561> lines,
            boolean hideTechnical,
            boolean styleAllLines,
            String itemId,
            double guiScale
    ) {
        List<class_2561> visible = hideTechnical
                ? removeTechnicalLines(lines, itemId)
                : lines;
        // A missing or null first line means there is no name to show, so the whole tooltip
        // becomes an empty list instead of starting with some other line.
        if (visible == null || visible.isEmpty() || visible.get(0) == null) {
            return List.of();
        }

        List<class_2561> styled = new ArrayList<>(visible.size());
        // Null lines after the first are skipped, not copied. With the bitmap font each line is
        // rebuilt at every depth; otherwise a copy (method_27661) gets the uniform font set in its
        // style.
        for (int index = 0; index < visible.size(); index++) {
            class_2561 line = visible.get(index);
            if (line != null) {
                styled.add(CompactNativeText.usesBitmap(guiScale) ? withCompactFont(line)
                        : line.method_27661().method_10862(line.method_10866().method_27704(UniformFontSelector.UNIFORM_WITH_ICONS)));
            }
        }
        return List.copyOf(styled);
    }

    /**
     * Builds a copy that has the bitmap font at every level. Translatable content is recreated
     * from its key, fallback and arguments so that text arguments are converted too.
     */
    private static class_5250 withCompactFont(class_2561 line) {
        class_5250 copy;
        if (line.method_10851() instanceof class_2588 translated) {
            // The argument array is cloned, so replacing entries never writes into the source
            // line's own array.
            Object[] arguments = translated.method_11023().clone();
            for (int index = 0; index < arguments.length; index++) {
                if (arguments[index] instanceof class_2561 child) {
                    arguments[index] = withCompactFont(child);
                }
            }
            copy = class_2561.method_48322(translated.method_11022(), translated.method_48323(), arguments);
        } else {
            copy = line.method_27662();
        }
        // Les enfants sont reconstruits un par un pour recevoir eux aussi la police bitmap.
        copy.method_10862(line.method_10866().method_27704(CompactNativeText.BITMAP));
        for (class_2561 child : line.method_10855()) {
            copy.method_10852(withCompactFont(child));
        }
        return copy;
    }

    /**
     * For example, take the id "renrenix_rp:sword" and the lines ["Sword", "", "When in Main
     * Hand:", "+7 Attack Damage", "", "renrenix_rp:sword"]. The header is technical and takes back
     * the blank before it. The value line is technical, and the next blank is skipped because it
     * directly follows removed lines. The last line equals the id, which leaves ["Sword"].
     */
    static List<class_2561> removeTechnicalLines(List<class_2561> lines, String itemId) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }

        // A null id becomes empty and surrounding spaces are ignored; an empty id turns off the
        // exact-id test in isTechnicalLine.
        String expectedId = itemId == null ? "" : itemId.strip();
        List<class_2561> visible = new ArrayList<>(lines.size());
        boolean removedTechnicalSection = false;
        for (class_2561 line : lines) {
            if (line == null) {
                continue;
            }
            if (isTechnicalLine(line, expectedId)) {
                // Only an attribute header takes back the blank line just before it. A blank line
                // before any other technical line stays in place.
                if (isAttributeHeader(line) && !visible.isEmpty()
                        && visible.get(visible.size() - 1).getString().isBlank()) {
                    visible.remove(visible.size() - 1);
                }
                removedTechnicalSection = true;
                continue;
            }
            // Les détails retirés sont parfois séparés du reste du tooltip par une ligne vide
            // qui n’a plus de raison d’exister. On ne supprime ce blanc qu’immédiatement après
            // les détails.
            if (removedTechnicalSection && line.getString().isBlank()) {
                // Only one blank is absorbed; the flag resets here, so later blank lines are kept.
                removedTechnicalSection = false;
                continue;
            }
            removedTechnicalSection = false;
            visible.add(line);
        }
        return List.copyOf(visible);
    }

    /**
     * Tests run in order: the exact item id, then the translation key, then patterns on the
     * visible text. The first pattern catches any lowercase namespaced id such as
     * "minecraft:stone", not just the stack's own. The others catch id or NBT labels,
     * brace-wrapped text that starts with a key, tag counts like "3 NBT tags", and the flattened
     * durability and attribute patterns.
     */
    private static boolean isTechnicalLine(class_2561 line, String expectedId) {
        if (!expectedId.isBlank() && expectedId.equals(line.getString().strip())) {
            return true;
        }
        if (line.method_10851() instanceof class_2588 translatable) {
            String key = translatable.method_11022();
            if (isTechnicalTranslationKey(key)) {
                return true;
            }
        }

        String visible = line.getString().strip();
        return visible.matches("(?:[a-z0-9_.-]+):[a-z0-9_./-]+")
                || visible.matches("(?iu)(?:id|identifiant|namespace|registry(?: id)?)\\s*[:=]\\s*\\S+.*")
                || visible.matches("(?iu)(?:NBT|SNBT|données internes|debug)\\s*[:=]\\s*.*")
                || visible.matches("(?s)\\{\\s*[A-Za-z_][A-Za-z0-9_]*\\s*:.*}")
                || visible.matches("(?i)\\d+\\s+NBT\\s+(?:tag(?:s|\\(s\\))?|balise(?:s)?)")
                || visible.matches("(?i)NBT\\s*:\\s*\\d+\\s+(?:tag(?:s|\\(s\\))?|balise(?:s)?)")
                || FLATTENED_DURABILITY.matcher(visible).matches()
                || FLATTENED_ATTRIBUTE_HEADER.matcher(visible).matches()
                || FLATTENED_ATTRIBUTE_VALUE.matcher(visible).matches();
    }

    /**
     * Recognises a header both as translatable text with an item.modifiers. key and as text that
     * is already flattened.
     */
    private static boolean isAttributeHeader(class_2561 line) {
        if (line.method_10851() instanceof class_2588 translatable
                && translatable.method_11022().startsWith("item.modifiers.")) return true;
        return FLATTENED_ATTRIBUTE_HEADER.matcher(line.getString().strip()).matches();
    }

    private static boolean isTechnicalTranslationKey(String key) {
        if (key == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale; a null key is never
        // technical.
        String normalized = key.toLowerCase(Locale.ROOT);
        return normalized.startsWith("item.modifiers.")
                || normalized.startsWith("attribute.modifier.")
                || "item.durability".equals(normalized)
                || "item.unbreakable".equals(normalized)
                || "item.nbt_tags".equals(normalized)
                || "item.components".equals(normalized);
    }

    /**
     * True only when the namespace of the item's registry id equals MOD_ID; null and empty stacks
     * give false.
     */
    private static boolean isRenrenixItem(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && MOD_ID.equals(class_7923.field_41178.method_10221(stack.method_7909()).method_12836());
    }

    /**
     * Keeping the tag key in a nested class delays building it until Tags is first used, which is
     * the first keepsRpDescription call with a non-empty stack.
     */
    private static final class Tags {
        private static final class_6862<class_1792> RP_TOOLTIP_DESCRIPTIONS =
                class_6862.method_40092(class_7924.field_41197, RP_TOOLTIP_DESCRIPTIONS_ID);
    }

    /**
     * A null or empty list, or a null first line, gives an empty list.
     */
    public static List<class_2561> keepNameOnly(List<class_2561> lines) {
        return lines != null && !lines.isEmpty() && lines.get(0) != null ? List.of(lines.get(0)) : List.of();
    }
}
