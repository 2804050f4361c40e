/*
 * Splits text into pages of about 650 code points, and ends a page early at a paragraph break once
 * it is at least half full. volume first looks for a three-line cover (the title, an element line
 * and a rank line). If one is found, it keeps the last two lines as identity and paginates only
 * what follows.
 */
package fr.renrenix.rp.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GrimoirePages {
    private static final int PAGE_CODE_POINTS = 650;
    /**
     * Every character falls in some match, so joining the pages back together reproduces the
     * input.
     */
    private static final Pattern WORDS = Pattern.compile("\\s*\\S+\\s*|\\s+", Pattern.UNICODE_CHARACTER_CLASS);

    record Volume(String identity, String body, List<String> pages) {
    }

    private GrimoirePages() {
    }

    static Volume volume(String title, String content) {
        String body = Objects.requireNonNullElse(content, "");
        String identity = "";
        int separator = body.indexOf("\n\n");
        if (separator >= 0) {
            String[] cover = body.substring(0, separator).split("\n", -1);
            // The cover is removed only when the first paragraph has exactly these three lines in
            // this order; otherwise identity stays empty and all of the content is paginated.
            if (cover.length == 3
                    && cover[0].equals(title)
                    && cover[1].startsWith("Élément : ")
                    && cover[2].startsWith("Rang requis : ")) {
                identity = cover[1] + "\n" + cover[2];
                body = body.substring(separator + 2);
            }
        }
        return new Volume(identity, body, paginate(body));
    }

    static List<String> paginate(String source) {
        String content = Objects.requireNonNullElse(source, "");
        List<String> pages = new ArrayList<>();
        Matcher matcher = WORDS.matcher(content);
        StringBuilder current = new StringBuilder();
        int points = 0;
        while (matcher.find()) {
            String word = matcher.group();
            int length = word.codePointCount(0, word.length());
            // A word starts a new page only if the current page already has text, so a word longer
            // than 650 code points still fills a page alone.
            if (points > 0 && points + length > PAGE_CODE_POINTS) {
                pages.add(current.toString());
                current.setLength(0);
                points = 0;
            }
            current.append(word);
            points += length;
            // past half a page, a paragraph break also ends the page
            if (points >= PAGE_CODE_POINTS / 2 && word.contains("\n\n")) {
                // For example, at 400 code points, a match containing a blank line closes the
                // page, since 400 is at least 325.
                pages.add(current.toString());
                current.setLength(0);
                points = 0;
            }
        }
        // Null or empty input still yields exactly one empty page.
        if (!current.isEmpty() || pages.isEmpty()) {
            pages.add(current.toString());
        }
        return List.copyOf(pages);
    }
}
