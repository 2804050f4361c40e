/*
 * Filters admin wiki entries and their usages by a search query and moves a keyboard selection
 * through the results, always working with indexes into the snapshot's lists rather than with the
 * entries themselves. entries builds a searchable text per entry and keeps the indexes that pass
 * the category filter and GuideSearch.matches, usages does the same inside one entry, and step
 * cycles through either returned index list. Results are returned as unmodifiable lists.
 */
package fr.renrenix.rp.client.ui.wiki;

import fr.renrenix.rp.client.ui.progression.GuideSearch;
import fr.renrenix.rp.wiki.AdminWikiSnapshot;

import java.util.ArrayList;
import java.util.List;

/** Wiki filtering and keyboard navigation. */
public final class WikiIndex {
    private WikiIndex() {
    }

    public static List<Integer> entries(AdminWikiSnapshot snapshot, String query, String category) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < snapshot.entries().size(); i++) {
            AdminWikiSnapshot.Entry entry = snapshot.entries().get(i);
            // A blank category turns the filter off; otherwise the category must match exactly and
            // case-sensitively.
            if (!category.isBlank() && !category.equals(entry.category())) continue;
            // The body combines the summary, the plain and slash-prefixed aliases, and every
            // usage's syntax, description, example and parameter names and descriptions; root and
            // title are passed separately as the first text.
            StringBuilder body = new StringBuilder().append(entry.summary()).append(' ')
                .append(aliases(entry));
            for (AdminWikiSnapshot.Usage usage : entry.usages()) {
                body.append(' ').append(usage.syntax())
                    .append(' ').append(usage.description())
                    .append(' ').append(usage.example());
                for (AdminWikiSnapshot.Parameter parameter : usage.parameters()) {
                    body.append(' ').append(parameter.name()).append(' ')
                        .append(parameter.description());
                }
            }
            if (GuideSearch.matches(query, entry.root() + " " + entry.title(), body.toString())) {
                result.add(i);
            }
        }
        return List.copyOf(result);
    }

    public static List<Integer> usages(AdminWikiSnapshot.Entry entry, String query) {
        List<Integer> result = new ArrayList<>();
        // If root, title or aliases match, every usage of the entry is kept without testing it
        // individually.
        boolean wholeEntry = GuideSearch.matches(
            query,
            entry.root() + " " + entry.title(),
            aliases(entry)
        );
        for (int i = 0; i < entry.usages().size(); i++) {
            AdminWikiSnapshot.Usage usage = entry.usages().get(i);
            if (wholeEntry || GuideSearch.matches(
                query,
                entry.root() + " " + usage.syntax(),
                usage.description() + " " + usage.example()
            )) {
                result.add(i);
            }
        }
        // When no usage matches, all of them are returned, so the list is empty only for an entry
        // that has no usages.
        if (result.isEmpty()) {
            for (int i = 0; i < entry.usages().size(); i++) result.add(i);
        }
        return List.copyOf(result);
    }

    /**
     * Wraps in both directions: with visible [2, 5, 9], current 9 and delta 1, position 2 + 1
     * floorMod 3 is 0, giving 2; from 2 with delta -1 it gives 9. A current index not in the list
     * selects the first entry, and an empty list returns -1.
     */
    public static int step(List<Integer> visible, int current, int delta) {
        if (visible.isEmpty()) return -1;
        int position = visible.indexOf(current);
        if (position < 0) return visible.get(0);
        return visible.get(Math.floorMod(position + delta, visible.size()));
    }

    /**
     * For aliases ["a", "b"] this yields "a b /a /b", so both the bare and the slash form appear
     * in the searched text.
     */
    private static String aliases(AdminWikiSnapshot.Entry entry) {
        return String.join(" ", entry.aliases()) + " "
            + String.join(" ", entry.aliases().stream().map(alias -> "/" + alias).toList());
    }
}
