/*
 * Turns letter text into recipient, codes, subject, sender, body and a sealed flag, and supplies
 * the fixed rectangles for drawing it. Content is split into lines on newlines and '|'. A line of
 * the form "key: value" whose key, after accent removal and lowercasing, is one of six known keys
 * fills a field; every other line becomes body text. looksLikePostalContent uses the same line
 * parsing to recognise a letter without a declared type, and Layout.isContained checks the fixed
 * rectangles against the paper and against each other.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.RenrenixLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View model for postal letters.
 *
 * Lines with unknown metadata keys are kept as message text.
 */
final class LetterDocumentView {
    private static final String EMPTY_REFERENCE = "—";
    /**
     * Case-insensitive "code", then an optional colon and '#', then one to nine digits; for
     * example "Code : #123" yields 123.
     */
    private static final Pattern CODE = Pattern.compile("(?i)\\bcode\\s*:?\\s*#?(\\d{1,9})");
    /**
     * A value made only of digits, optionally prefixed with '#'; for example " #0042 " yields
     * "0042".
     */
    private static final Pattern BARE_CODE = Pattern.compile("^\\s*#?(\\d{1,9})\\s*$");
    /**
     * The key is one to 32 characters with no colon, so a line splits at its first colon; the
     * key's surrounding spaces and punctuation are removed later by normalizedKey.
     */
    private static final Pattern METADATA = Pattern.compile("^\\s*([^:]{1,32})\\s*:\\s*(.*)$");

    private LetterDocumentView() {
    }

    static boolean supports(String type) {
        // Compares the normalized type, so "Lettre", "LETTRE" and "lettré" all match.
        return "lettre".equals(normalizedKey(type));
    }

    static boolean supports(String type, String content) {
        return supports(type) || looksLikePostalContent(content);
    }

    /**
     * All three keys must appear; any two alone are not enough.
     */
    static boolean looksLikePostalContent(String content) {
        boolean recipient = false;
        boolean subject = false;
        boolean sender = false;
        for (String raw : normalizedLines(content)) {
            MetadataLine metadata = metadata(raw);
            if (metadata == null) {
                continue;
            }
            switch (metadata.key()) {
                case "destinataire" -> recipient = true;
                case "objet" -> subject = true;
                case "expediteur" -> sender = true;
                default -> { }
            }
        }
        return recipient && subject && sender;
    }

    static Parsed parse(String title, String content, String author, String signatures, String seals) {
        String recipient = "Destinataire inconnu";
        String recipientCode = EMPTY_REFERENCE;
        // The title and author are only fallbacks; matching content lines replace them.
        String subject = blankTo(title, "Sans objet");
        String sender = blankTo(author, "Expéditeur inconnu");
        String senderCode = EMPTY_REFERENCE;
        List<String> body = new ArrayList<>();

        for (String raw : normalizedLines(content)) {
            MetadataLine metadata = metadata(raw);
            if (metadata == null) {
                body.add(raw.strip());
                continue;
            }

            switch (metadata.key()) {
                case "destinataire" -> recipient = blankTo(metadata.value(), recipient);
                // Only the first code line that yields a digit code sets the recipient code; later
                // ones are ignored.
                case "code" -> {
                    if (EMPTY_REFERENCE.equals(recipientCode)) {
                        recipientCode = codeFrom(metadata.value(), recipientCode);
                    }
                }
                case "objet" -> subject = blankTo(metadata.value(), subject);
                // For "Expéditeur : Le greffe - code 12", the code becomes 12, and the name has
                // "code 12" and the trailing " - " removed, leaving "Le greffe".
                case "expediteur" -> {
                    String value = blankTo(metadata.value(), sender);
                    senderCode = codeFrom(value, senderCode);
                    sender = withoutCode(value, sender);
                }
                case "message" -> {
                    if (!metadata.value().isBlank()) {
                        body.add(metadata.value().strip());
                    }
                }
                // A signature line replaces the sender name; it changes the sender code only if a
                // code is found in it.
                case "signature" -> {
                    if (!metadata.value().isBlank()) {
                        senderCode = codeFrom(metadata.value(), senderCode);
                        sender = withoutCode(metadata.value(), sender);
                    }
                }
                default -> body.add(raw.strip());
            }
        }

        trimEmptyEdges(body);
        // The signatures argument is used only when neither an expediteur line nor a signature
        // line produced a code.
        if (EMPTY_REFERENCE.equals(senderCode)) {
            senderCode = codeFrom(signatures, senderCode);
        }
        return new Parsed(
                recipient,
                recipientCode,
                subject,
                sender,
                senderCode,
                String.join("\n", body),
                seals != null && !seals.isBlank()
        );
    }

    /**
     * Every rectangle is placed relative to the paper, which sits 32 right and 54 down from the
     * panel origin and measures 476 by 298.
     */
    static Layout centered(int panelX, int panelY) {
        RenrenixLayout.Rect paper = new RenrenixLayout.Rect(panelX + 32, panelY + 54, 476, 298);
        RenrenixLayout.Rect recipient = new RenrenixLayout.Rect(paper.x() + 26, paper.y() + 16, 260, 32);
        RenrenixLayout.Rect date = new RenrenixLayout.Rect(paper.x() + 300, paper.y() + 16, 150, 14);
        RenrenixLayout.Rect recipientCode = new RenrenixLayout.Rect(paper.x() + 320, paper.y() + 30, 130, 14);
        RenrenixLayout.Rect subject = new RenrenixLayout.Rect(paper.x() + 42, paper.y() + 59, 392, 27);
        RenrenixLayout.Rect body = new RenrenixLayout.Rect(paper.x() + 34, paper.y() + 96, 408, 126);
        RenrenixLayout.Rect sender = new RenrenixLayout.Rect(paper.x() + 246, paper.y() + 234, 196, 42);
        RenrenixLayout.Rect seal = new RenrenixLayout.Rect(paper.x() + 36, paper.y() + 235, 46, 46);
        RenrenixLayout.Rect pagination = new RenrenixLayout.Rect(paper.x() + 186, paper.y() + 280, 104, 11);
        return new Layout(paper, recipient, date, recipientCode, subject, body, sender, seal, pagination);
    }

    private static List<String> normalizedLines(String content) {
        // '|' counts as a line break, so "Objet: Avis|Bonjour" becomes two lines. "\r\n" is
        // replaced before a lone '\r' so that a Windows line ending does not produce an extra
        // empty line.
        String normalized = (content == null ? "" : content)
                .replace('|', '\n')
                .replace("\r\n", "\n")
                .replace('\r', '\n');
        // The -1 limit keeps trailing empty strings, so blank lines reach trimEmptyEdges.
        return List.of(normalized.split("\n", -1));
    }

    private static MetadataLine metadata(String raw) {
        Matcher matcher = METADATA.matcher(raw == null ? "" : raw);
        if (!matcher.matches()) {
            return null;
        }
        // For example, "Expéditeur " normalizes to "expediteur".
        String key = normalizedKey(matcher.group(1));
        return switch (key) {
            case "destinataire", "code", "objet", "expediteur", "message", "signature" ->
                    new MetadataLine(key, matcher.group(2).trim());
            default -> null;
        };
    }

    /**
     * Looks for a CODE match anywhere first, then for a whole value made of digits, and returns
     * the fallback if neither is found.
     */
    private static String codeFrom(String value, String fallback) {
        String clean = value == null ? "" : value;
        Matcher matcher = CODE.matcher(clean);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = BARE_CODE.matcher(clean);
        return matcher.matches() ? matcher.group(1) : fallback;
    }

    private static String withoutCode(String value, String fallback) {
        // Removes the first code mention, then any trailing dashes and whitespace left before it.
        String clean = CODE.matcher(value == null ? "" : value).replaceFirst("")
                .replaceAll("[-–—\\s]+$", "").trim();
        return blankTo(clean, fallback);
    }

    private static String normalizedKey(String value) {
        // NFD followed by removing combining marks strips accents; then everything except a to z
        // is dropped.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z]", "");
    }

    private static void trimEmptyEdges(List<String> lines) {
        // Removes only leading and trailing blank lines; blank lines between paragraphs stay.
        while (!lines.isEmpty() && lines.get(0).isBlank()) {
            lines.remove(0);
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
    }

    private static String blankTo(String value, String fallback) {
        // Non-blank values are returned trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private record MetadataLine(String key, String value) {
    }

    record Parsed(
            String recipient,
            String recipientCode,
            String subject,
            String sender,
            String senderCode,
            String message,
            boolean sealed
    ) {
    }

    record Layout(
            RenrenixLayout.Rect paper,
            RenrenixLayout.Rect recipient,
            RenrenixLayout.Rect date,
            RenrenixLayout.Rect recipientCode,
            RenrenixLayout.Rect subject,
            RenrenixLayout.Rect message,
            RenrenixLayout.Rect sender,
            RenrenixLayout.Rect seal,
            RenrenixLayout.Rect pagination
    ) {
        /**
         * True only if every rectangle except the paper lies inside the paper and no two of them
         * overlap; each pair is checked once because other starts at index + 1.
         */
        boolean isContained() {
            List<RenrenixLayout.Rect> dynamic = List.of(
                    recipient,
                    date,
                    recipientCode,
                    subject,
                    message,
                    sender,
                    seal,
                    pagination
            );
            for (int index = 0; index < dynamic.size(); index++) {
                RenrenixLayout.Rect rect = dynamic.get(index);
                if (!paper.contains(rect)) {
                    return false;
                }
                for (int other = index + 1; other < dynamic.size(); other++) {
                    if (rect.overlaps(dynamic.get(other))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
