/*
 * Builds the styled chat components used for the mod's messages. Each public factory cleans its
 * inputs with chatSafe, wraps them in readable text pieces that carry a fixed font and optional
 * formatting, and appends them after a short icon piece. info and staff first try separatedInfo,
 * which splits a "title >> body" message. If that fails, they fall back to prefixed, which renders
 * the body through structured so that "|"-separated sections become bullet lines. The class holds
 * no mutable state, only constant font and icon values, so the methods can be called in any order.
 */
package fr.renrenix.rp.utils;

import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.data.MoneyManager;

import java.text.Normalizer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/**
 * Présentation commune des messages Renrenix.
 */
public final class RpText {
    /**
     * The font style applied to every piece built by readable; uniform uses a different constant
     * from the same selector instead.
     */
    private static final class_2960 READABLE_FONT = UniformFontSelector.UNIFORM_WITH_ICONS;
    /**
     * Each icon ends with a space so the following text never touches the glyph. A few icons share
     * the same glyph and are told apart only by the formatting passed alongside them.
     */
    private static final String INFO_ICON = "ℹ ";
    private static final String SUCCESS_ICON = "✔ ";
    private static final String ERROR_ICON = "✖ ";
    private static final String WARNING_ICON = "⚠ ";
    private static final String STAFF_ICON = "◆ ";
    private static final String RP_ICON = "✦ ";
    private static final String ACTION_ICON = "❖ ";
    private static final String WHISPER_ICON = "❧ ";
    private static final String SHOUT_ICON = "❯ ";
    private static final String HRP_ICON = "◇ ";
    private static final String ROLL_ICON = "⚄ ";
    private static final String COIN_ICON = "◈ ";
    private static final String SALARY_ICON = "✧ ";
    private static final String PROPAGANDA_ICON = "❯ ";
    private static final String MAGIC_ICON = "✦ ";
    private static final String MEDICAL_ICON = "✚ ";
    private static final String NPC_ICON = "♙ ";

    /**
     * Private constructor, since only the static factories are meant to be used.
     */
    private RpText() {
    }

    /**
     * A well-formed "title >> body" message gets the title/body layout. Any other message,
     * including one whose separator sits at the very start or end, gets the info icon and a
     * structured body.
     */
    public static class_5250 info(String message) {
        class_5250 separated = separatedInfo(message, class_124.field_1065, class_124.field_1054);
        if (separated != null) return separated;
        return prefixed(INFO_ICON, message, class_124.field_1065);
    }

    /**
     * Goes straight to prefixed, so "|" sections still become bullets, but a " >> " in the message
     * stays as plain text.
     */
    public static class_5250 error(String message) {
        return prefixed(ERROR_ICON, message, class_124.field_1061);
    }

    public static class_5250 success(String message) {
        return prefixed(SUCCESS_ICON, message, class_124.field_1060);
    }

    public static class_5250 warning(String message) {
        return prefixed(WARNING_ICON, message, class_124.field_1065);
    }

    /**
     * The cleaned message is one single piece after the icon; unlike prefixed, "|" separators are
     * not turned into bullets.
     */
    public static class_5250 rp(String message) {
        return icon(RP_ICON, class_124.field_1076).method_10852(readable(chatSafe(message), class_124.field_1076));
    }

    /**
     * Name and message are cleaned separately and then joined. readable does not trim, so a null
     * or blank name still leaves the result starting with " : ".
     */
    public static class_5250 rpSpeech(String name, String message) {
        return icon(RP_ICON, class_124.field_1076)
                .method_10852(readable(chatSafe(name) + " : " + chatSafe(message), class_124.field_1076));
    }

    /**
     * Name and message are joined by one space into a single piece, e.g. "Ana" and "ouvre la
     * porte" give "Ana ouvre la porte".
     */
    public static class_5250 action(String name, String message) {
        return icon(ACTION_ICON, class_124.field_1076)
                .method_10852(readable(chatSafe(name) + " " + chatSafe(message), class_124.field_1076));
    }

    /**
     * The name with its " : " label shares one formatting, and the message is a second appended
     * piece with a different formatting.
     */
    public static class_5250 npc(String name, String message) {
        return icon(NPC_ICON, class_124.field_1065)
                .method_10852(readable(chatSafe(name) + " : ", class_124.field_1065))
                .method_10852(readable(chatSafe(message), class_124.field_1054));
    }

    public static class_5250 doRp(String message) {
        return icon(RP_ICON, class_124.field_1064).method_10852(readable(chatSafe(message), class_124.field_1064));
    }

    /**
     * The message piece gets two formatting codes at once through readable's varargs parameter.
     */
    public static class_5250 murmure(String name, String message) {
        return icon(WHISPER_ICON, class_124.field_1063)
                .method_10852(readable(chatSafe(name) + " : ", class_124.field_1080))
                .method_10852(readable(chatSafe(message), class_124.field_1063, class_124.field_1056));
    }

    /**
     * Here it is the name piece that receives two formatting codes, while the message keeps one.
     */
    public static class_5250 crie(String name, String message) {
        return icon(SHOUT_ICON, class_124.field_1061)
                .method_10852(readable(chatSafe(name) + " : ", class_124.field_1061, class_124.field_1067))
                .method_10852(readable(chatSafe(message), class_124.field_1061));
    }

    /**
     * The int is concatenated as is, outside chatSafe's reach for the name, e.g. name "Ana" and
     * roll 4 give "Ana a lancé les dés : 4".
     */
    public static class_5250 roll(String name, int roll) {
        return icon(ROLL_ICON, class_124.field_1065)
                .method_10852(readable(chatSafe(name) + " a lancé les dés : " + roll, class_124.field_1065));
    }

    public static class_5250 coin(String message) {
        return icon(COIN_ICON, class_124.field_1065).method_10852(readable(chatSafe(message), class_124.field_1065));
    }

    public static class_5250 salary(String message) {
        return icon(SALARY_ICON, class_124.field_1065).method_10852(readable(chatSafe(message), class_124.field_1065));
    }

    /**
     * Same rendering as the two-argument overload, with the formatting fixed here.
     */
    public static class_5250 magic(String message) {
        return icon(MAGIC_ICON, class_124.field_1076).method_10852(readable(chatSafe(message), class_124.field_1076));
    }

    /**
     * The caller's single formatting is used for both the icon and the text.
     */
    public static class_5250 magic(String message, class_124 color) {
        return icon(MAGIC_ICON, color).method_10852(readable(chatSafe(message), color));
    }

    /**
     * Icon and text share the formatting the caller chooses.
     */
    public static class_5250 medical(String message, class_124 color) {
        return icon(MEDICAL_ICON, color).method_10852(readable(chatSafe(message), color));
    }

    /**
     * The newline piece is passed to readable directly rather than through chatSafe, because
     * chatSafe would turn it into a space and the balance would no longer sit on its own line
     * under the header.
     */
    public static class_5250 money(long balance) {
        return header("Monnaie")
                .method_10852(readable("\n"))
                .method_10852(icon(COIN_ICON, class_124.field_1065))
                .method_10852(readable("Solde : ", class_124.field_1065))
                .method_10852(readable(chatSafe(MoneyManager.describeValue(balance)), class_124.field_1054));
    }

    /**
     * The icon is concatenated into the text, so the result is one single piece rather than an
     * icon with appended text.
     */
    public static class_5250 hrp(String message) {
        return readable(HRP_ICON + chatSafe(message), class_124.field_1080);
    }

    /**
     * Same routing as info, with different formatting for the title and the body.
     */
    public static class_5250 staff(String message) {
        class_5250 separated = separatedInfo(message, class_124.field_1075, class_124.field_1080);
        if (separated != null) return separated;
        return prefixed(STAFF_ICON, message, class_124.field_1075);
    }

    public static class_5250 propaganda(String message) {
        return icon(PROPAGANDA_ICON, class_124.field_1065)
                .method_10852(readable("Propagande : ", class_124.field_1065))
                .method_10852(readable(chatSafe(message), class_124.field_1054));
    }

    /**
     * Four pieces in a row: the icon, a fixed label, a " >> " marker and the cleaned message, each
     * with its own formatting.
     */
    public static class_5250 announcement(String message) {
        return icon(RP_ICON, class_124.field_1076)
                .method_10852(readable("Annonce", class_124.field_1065, class_124.field_1067))
                .method_10852(readable(" >> ", class_124.field_1063))
                .method_10852(readable(chatSafe(message), class_124.field_1068));
    }

    /**
     * Renders exactly as announcement does.
     */
    public static class_5250 hrpAnnouncement(String message) {
        return announcement(message);
    }

    /**
     * The bounty and coin type are turned into text by MoneyManager.describeCoins, and that text
     * is then cleaned like any other input.
     */
    public static class_5250 wantedNotice(String name, int bounty, String coinType) {
        return icon(ERROR_ICON, class_124.field_1079)
                .method_10852(readable(chatSafe(name), class_124.field_1065))
                .method_10852(readable(" est désormais recherché par la Guilde d'Renrenix pour une somme de : ", class_124.field_1054))
                .method_10852(readable(chatSafe(MoneyManager.describeCoins(bounty, coinType)), class_124.field_1065))
                .method_10852(readable(". Amenez-le en vie ou mort !", class_124.field_1054));
    }

    public static class_5250 wantedRemovedNotice(String name) {
        return icon(SUCCESS_ICON, class_124.field_1060)
                .method_10852(readable(chatSafe(name), class_124.field_1065))
                .method_10852(readable(" n'est plus recherché par la Guilde d'Renrenix.", class_124.field_1060));
    }

    /**
     * Title piece with two formatting codes, used by money as the first line of its panel.
     */
    public static class_5250 header(String title) {
        return readable(chatSafe(title), class_124.field_1065, class_124.field_1067);
    }

    /**
     * Label and value are separate pieces so each keeps its own formatting, e.g. ("Nom", "Ana")
     * renders "Nom : " followed by "Ana".
     */
    public static class_5250 field(String label, String value) {
        return readable(chatSafe(label) + " : ", class_124.field_1080)
                .method_10852(readable(chatSafe(value), class_124.field_1068));
    }

    /**
     * Same layout as field, except that both pieces share one formatting.
     */
    public static class_5250 codeField(String label, String value) {
        return readable(chatSafe(label) + " : ", class_124.field_1065)
                .method_10852(readable(chatSafe(value), class_124.field_1065));
    }

    /**
     * The icon and the first section of the body share the given formatting. structured does the
     * cleaning, so callers pass raw text.
     */
    private static class_5250 prefixed(String icon, String message, class_124 color) {
        return icon(icon, color).method_10852(structured(message, color));
    }

    /**
     * Returns null to signal the caller to fall back. Example: "Banque >> Solde : 5" has length 19
     * and its separator at index 6, which is above 0 and below 15. That gives the title "Banque"
     * and the body "Solde : 5". Only the first " >> " splits; any later one stays in the body.
     */
    private static class_5250 separatedInfo(String message, class_124 titleColor, class_124 bodyColor) {
        String clean = chatSafe(message);
        int separator = clean.indexOf(" >> ");
        // The index 0 case rejects a message that starts with the separator. The length check
        // rejects one with nothing after it.
        if (separator <= 0 || separator >= clean.length() - 4) return null;
        String title = clean.substring(0, separator).trim();
        String body = clean.substring(separator + 4).trim();
        // Spaces alone on either side also count as a failed split, after trimming.
        if (title.isBlank() || body.isBlank()) return null;
        return icon(INFO_ICON, titleColor)
                .method_10852(readable(title + " : ", titleColor))
                .method_10852(structured(body, bodyColor));
    }

    /**
     * Les formulations existantes sont conservées telles quelles ; seuls les séparateurs |
     * deviennent des puces lisibles. Le split est strictement local au rendu chat.
     */
    private static class_5250 structured(String message, class_124 color) {
        // Cleaning first means a "|" only ever splits text that has already had its line breaks
        // removed and its spaces collapsed.
        String clean = chatSafe(message);
        // The regex also consumes the spaces around each "|", e.g. "Compte | Solde : 5 | Rang : 2"
        // splits into "Compte", "Solde : 5" and "Rang : 2".
        String[] sections = clean.split("\\s*\\|\\s*");
        // The first section stays on the caller's line in the caller's formatting. The empty-array
        // case arises when the text is only separators, e.g. "|", because split drops all trailing
        // empty strings.
        class_5250 result = readable(sections.length == 0 ? "" : sections[0], color);
        for (int index = 1; index < sections.length; index++) {
            String section = sections[index].trim();
            // Adjacent separators such as "a || b" yield a blank section, which is skipped so no
            // empty bullet is drawn.
            if (section.isBlank()) continue;
            // Each later section starts a new line, indented and bulleted.
            result.method_10852(readable("\n  • ", class_124.field_1063));
            // Only a " : " after the first character splits a label from a value. "Solde : 5"
            // gives "Solde : " in the caller's formatting and "5" in the value formatting. A
            // section without one is shown whole in the value formatting.
            int separator = section.indexOf(" : ");
            if (separator <= 0) {
                result.method_10852(readable(section, class_124.field_1068));
            } else {
                result.method_10852(readable(section.substring(0, separator).trim() + " : ", color));
                result.method_10852(readable(section.substring(separator + 3).trim(), class_124.field_1068));
            }
        }
        // The first piece is returned, with every bullet line appended to it.
        return result;
    }

    /**
     * Icon pieces are plain readable pieces and are not cleaned, so icon strings must already be
     * chat-ready.
     */
    private static class_5250 icon(String value, class_124 color) {
        return readable(value, color);
    }

    /**
     * NFC normalisation composes a base letter followed by a combining accent into one character,
     * so the font draws a single glyph. A null value becomes empty text. Formatting codes are
     * applied on top of the font style only when some are given. No chatSafe cleaning happens
     * here, so line breaks survive.
     */
    public static class_5250 readable(String value, class_124... formatting) {
        String normalized = value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFC);
        class_5250 text = class_2561.method_43470(normalized)
                .method_10862(class_2583.field_24360.method_27704(READABLE_FONT));
        if (formatting != null && formatting.length > 0) text.method_27695(formatting);
        return text;
    }

    /**
     * Flattens the component to its plain string, dropping its own styling, then restyles it with
     * the readable font and no formatting.
     */
    public static class_5250 readable(class_2561 value) {
        return readable(value == null ? "" : value.getString());
    }

    /**
     * Same steps as readable, but with the vanilla uniform font.
     */
    public static class_5250 uniform(String value, class_124... formatting) {
        String normalized = value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFC);
        class_5250 text = class_2561.method_43470(normalized)
                .method_10862(class_2583.field_24360.method_27704(UniformFontSelector.VANILLA_UNIFORM));
        if (formatting != null && formatting.length > 0) text.method_27695(formatting);
        return text;
    }

    /**
     * Contrôle final de lisibilité du chat : aucun retour à la ligne, unicode stable,
     * accents normalisés et libellés métier harmonisés sans réécrire le sens du message.
     */
    public static String chatSafe(String message) {
        // Null and blank input both give the empty string, so callers never receive null.
        if (message == null || message.isBlank()) return "";
        // Control characters become spaces first. A fixed chain of literal replacements then runs
        // in order, each step seeing the output of the ones before it, so moving an entry can
        // change what later entries match. Readable examples are "maî tre" becoming "maître" and
        // "Premi er" becoming "Premier". Last, runs of two or more spaces collapse to one and the
        // ends are trimmed, so "a\n\nb" becomes "a b".
        return message
                .replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
                .replace("\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u201c", "\u0153")
                .replace("\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2", "\u0152")
                .replace("\u00c3\u00a9", "\u00e9").replace("\u00c3\u00a8", "\u00e8").replace("\u00c3\u00aa", "\u00ea")
                .replace("\u00c3\u00ab", "\u00eb").replace("\u00c3\u00a0", "\u00e0").replace("\u00c3\u00a2", "\u00e2")
                .replace("\u00c3\u00a7", "\u00e7").replace("\u00c3\u00b4", "\u00f4").replace("\u00c3\u00b9", "\u00f9")
                .replace("\u00c3\u00bb", "\u00fb").replace("\u00c3\u00ae", "\u00ee").replace("\u00c3\u00af", "\u00ef")
                .replace("\u00c3\u00b6", "\u00f6").replace("\u00c3\u00bc", "\u00fc").replace("\u00c3\u0089", "\u00c9")
                .replace("\u00c3\u0088", "\u00c8").replace("\u00c3\u008a", "\u00ca").replace("\u00c3\u0080", "\u00c0")
                .replace("\u00c3\u0082", "\u00c2").replace("\u00c3\u0087", "\u00c7").replace("\u00c3\u0094", "\u00d4")
                .replace("\u00c3\u0099", "\u00d9").replace("\u00c3\u009b", "\u00db")
                .replace("\u00c3\u0192\u00c2\u00a9", "\u00e9").replace("\u00c3\u0192\u00c2\u00a8", "\u00e8")
                .replace("\u00c3\u0192\u00c2\u00aa", "\u00ea").replace("\u00c3\u0192\u00c2\u00ab", "\u00eb")
                .replace("\u00c3\u0192\u00c2\u00a0", "\u00e0").replace("\u00c3\u0192\u00c2\u00a2", "\u00e2")
                .replace("\u00c3\u0192\u00c2\u00a7", "\u00e7").replace("\u00c3\u0192\u00c2\u00b4", "\u00f4")
                .replace("\u00c3\u0192\u00c2\u00b9", "\u00f9").replace("\u00c3\u0192\u00c2\u00bb", "\u00fb")
                .replace("\u00c3\u0192\u00c2\u00ae", "\u00ee").replace("\u00c3\u0192\u00c2\u00af", "\u00ef")
                .replace("\u00c3\u0192\u00e2\u20ac\u00b0", "\u00c9")
                .replace("\u00c3\u0192\u00e2\u20ac\u00a1", "\u00c7")
                .replace("\u00c3\u0192\u00e2\u201a\u00ac", "\u00c0").replace("\u00c5\u201c", "\u0153")
                .replace("\u00c5\u2019", "\u0152").replace("\u00c3\u2026\u00e2\u20ac\u0153", "\u0153")
                .replace("\u00c3\u2026\u00e2\u20ac\u2122", "\u0152")
                .replace("\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u201c", "\u0153")
                .replace("\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2", "\u0152")
                .replace("n\u00c3\u2026\u00e2\u20ac\u0153ud", "n\u0153ud")
                .replace("N\u00c3\u2026\u00e2\u20ac\u0153ud", "N\u0153ud")
                .replace("n\u00c3\u2026\u00e2\u20ac\u0153ud", "n\u0153ud")
                .replace("N\u00c3\u2026\u00e2\u20ac\u0153ud", "N\u0153ud").replace("n\u00c5\u201cud", "n\u0153ud")
                .replace("N\u00c5\u201cud", "N\u0153ud").replace("cl\u00c3\u00b4ture", "cl\u00f4ture")
                .replace("Cl\u00c3\u00b4ture", "Cl\u00f4ture").replace("cl\u00c3\u00b4tures", "cl\u00f4tures")
                .replace("Cl\u00c3\u00b4tures", "Cl\u00f4tures").replace("cl\u00f4 ture", "cl\u00f4ture")
                .replace("Cl\u00f4 ture", "Cl\u00f4ture").replace("cl\u00f4 tures", "cl\u00f4tures")
                .replace("Cl\u00f4 tures", "Cl\u00f4tures")
                .replace("Premi er", "Premier").replace("premi er", "premier")
                .replace("\u00e2\u0080\u0099", "'").replace("\u00e2\u0080\u0098", "'")
                .replace("\u00e2\u0080\u009c", "\"").replace("\u00e2\u0080\u009d", "\"")
                .replace("\u00e2\u0080\u0094", "-").replace("\u00e2\u0080\u0093", "-")
                .replace("\u00c2\u00bb", "\u00bb").replace("\u00c2\u00ab", "\u00ab").replace("\u00c2\u00a0", " ")
                .replace("\ufe0f", "").replace("\u200d", "")
                .replace("\u2705", "\u2714").replace("\u2611", "\u2714")
                .replace("\u274c", "\u2716").replace("\u274e", "\u2716")
                .replace("\u2728", "\u2727").replace("\u2764", "\u2665")
                .replace("\u00c3\u00a9", "\u00e9").replace("\u00c3\u00a8", "\u00e8").replace("\u00c3\u00aa", "\u00ea")
                .replace("\u00c3\u00ab", "\u00eb").replace("\u00c3\u00a0", "\u00e0").replace("\u00c3\u00a2", "\u00e2")
                .replace("\u00c3\u00a7", "\u00e7").replace("\u00c3\u00b4", "\u00f4").replace("\u00c3\u00b9", "\u00f9")
                .replace("\u00c3\u00bb", "\u00fb").replace("\u00c3\u00ae", "\u00ee").replace("\u00c3\u00af", "\u00ef")
                .replace("\u00c3\u2030", "\u00c9").replace("\u00c3\u02c6", "\u00c8").replace("\u00c3\u0160", "\u00ca")
                .replace("\u00c3\u20ac", "\u00c0").replace("\u00c3\u201a", "\u00c2").replace("\u00c3\u2021", "\u00c7")
                .replace("\u00c3\u201d", "\u00d4").replace("\u00c3\u2122", "\u00d9").replace("\u00c3\u203a", "\u00db")
                .replace("\u00e2\u20ac\u2122", "'").replace("\u00e2\u20ac\u02dc", "'")
                .replace("\u00e2\u20ac\u0153", "\"").replace("\u00e2\u20ac\u009d", "\"")
                .replace("\u00e2\u20ac\u201d", "-").replace("\u00e2\u20ac\u201c", "-")
                .replace("\u00c2\u00bb", "\u00bb").replace("\u00c2\u00ab", "\u00ab").replace("\u00c2 ", " ")
                .replace("\u00e2\u0098\u0085", "\u25c6").replace("\u00e2\u009c\u0094", "\u2714").replace("\u00e2\u009c\u0096", "\u2716")
                .replace("\u00e2\u009c\u00a6", "\u25c6").replace("\u00e2\u009c\u00a7", "\u25c6").replace("\u00e2\u009a\u0082", "\u2685")
                .replace("\u2666", "\u2666").replace("\u2605", "\u25c6").replace("\u269c", "\u25c6")
                .replace("\u269c", "\u25c6").replace("\u269a", "\u25c6").replace("\u26a1", "\u25c6")
                .replace("\u2620", "\u2716").replace("\u2726", "\u25c6").replace("\u2727", "\u25c6")
                .replace("\u2756", "\u25c6").replace("\ud83c\udfb2", "\u2685")
                .replace("\ud83c\udfad", "\u2726").replace("\ud83c\udf1f", "\u2727").replace("\ud83d\udcb0", "\u00a4")
                .replace("\ud83d\udcb5", "\u00a4").replace("\ud83e\ude99", "\u00a4").replace("\ud83d\udc8e", "\u25c6")
                .replace("\ud83d\udcac", "\u25c6").replace("\ud83d\udde8", "\u25c6").replace("\ud83d\udce2", "\u203c")
                .replace("\ud83d\udce3", "\u203c").replace("\ud83d\udc80", "\u2716").replace("\ud83e\ude84", "\u2727")
                .replace("maî tre", "maître").replace("Maî tre", "Maître")
                .replace("mé tier", "métier").replace("Mé tier", "Métier")
                .replace("ré putation", "réputation").replace("Ré putation", "Réputation")
                .replace("Piè ce", "Pièce").replace("piè ce", "pièce")
                .replace("dé jà", "déjà").replace("Dé jà", "Déjà")
                .replace("cré é", "créé").replace("Cré é", "Créé")
                .replace("ré initialis", "réinitialis").replace("Ré initialis", "Réinitialis")
                .replace("dé sactiv", "désactiv").replace("Dé sactiv", "Désactiv")
                .replace("activé e", "activée").replace("Activé e", "Activée")
                .replace("maî trise", "maîtrise").replace("Maî trise", "Maîtrise")
                .replace("maî trisé es", "maîtrisées").replace("Maî trisé es", "Maîtrisées")
                .replace("maî trisé", "maîtrisé").replace("Maî trisé", "Maîtrisé")
                .replace("maî trisés", "maîtrisés").replace("Maî trisés", "Maîtrisés")
                .replace("bâ ton", "bâton").replace("Bâ ton", "Bâton")
                .replace("bâ tons", "bâtons").replace("Bâ tons", "Bâtons")
                .replace("sortilè ge", "sortilège").replace("Sortilè ge", "Sortilège")
                .replace("dé jà", "déjà").replace("Dé jà", "Déjà")
                .replace("reç u", "reçu").replace("Reç u", "Reçu")
                .replace("versé e", "versée").replace("Versé e", "Versée")
                .replace("libé ré", "libéré").replace("Libé ré", "Libéré")
                .replace("Maî tre", "Maître").replace("maî tre", "maître")
                .replace("Mé tiers", "Métiers").replace("mé tiers", "métiers")
                .replace("maî trisé es", "maîtrisées").replace("Maî trisé es", "Maîtrisées")
                .replaceAll(" {2,}", " ")
                .trim();
    }
}
