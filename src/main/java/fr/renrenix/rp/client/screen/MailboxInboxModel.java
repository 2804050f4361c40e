/*
 * Stores the inbox letters, search text, selected id, sort order and page index, and recomputes
 * the filtered, sorted and paged lists on every call. Mutators call clamp, so page stays between 0
 * and pages()-1. The selection is cleared when its letter leaves the list (accept) or leaves the
 * search results (search).
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.data.MailManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Inbox model with paging, ordering and search before rendering. */
final class MailboxInboxModel {
    static final int PAGE_SIZE = 6;
    enum Order { RECEIVED, SENDER, TITLE }
    private List<MailManager.MailSummary> source = List.of(); private String query = ""; private String selectedId = ""; private Order order = Order.RECEIVED; private int page;

    /**
     * The list is copied, and null becomes empty. A selected id no longer present is reset to "",
     * then the page is clamped to the new page count.
     */
    void accept(List<MailManager.MailSummary> letters) { source = letters == null ? List.of() : List.copyOf(letters); if (source.stream().noneMatch(v -> v.id().equals(selectedId))) selectedId = ""; clamp(); }
    void search(String text) { query = text == null ? "" : text; page = 0; if (filtered().stream().noneMatch(v -> v.id().equals(selectedId))) selectedId = ""; clamp(); }
    /**
     * Cycles RECEIVED, SENDER, TITLE, then back to RECEIVED. Resetting to page 0 makes a clamp
     * unnecessary.
     */
    void nextOrder() { order = Order.values()[(order.ordinal() + 1) % Order.values().length]; page = 0; }
    void move(int delta) { page += delta; clamp(); }
    void select(int row) { List<MailManager.MailSummary> list = visible(); if (row >= 0 && row < list.size()) selectedId = list.get(row).id(); }
    List<MailManager.MailSummary> filtered() {
        // The trimmed, lowercased query must appear in the joined title, sender name, sender code
        // and posted date, so an empty query matches every letter. RECEIVED keeps the source
        // order, and the stable sorts keep it for ties.
        String needle = query.toLowerCase(Locale.ROOT).trim(); Stream<MailManager.MailSummary> result = source.stream().filter(v -> (v.title() + " " + v.senderName() + " " + v.senderCode() + " " + v.postedAt()).toLowerCase(Locale.ROOT).contains(needle));
        if (order == Order.SENDER) result = result.sorted(Comparator.comparing(MailManager.MailSummary::senderName, String.CASE_INSENSITIVE_ORDER));
        if (order == Order.TITLE) result = result.sorted(Comparator.comparing(MailManager.MailSummary::title, String.CASE_INSENSITIVE_ORDER));
        return result.toList();
    }
    /**
     * With 8 matches on page 1, start is min(8, 6) = 6 and the end is min(8, 12) = 8, giving 2
     * rows.
     */
    List<MailManager.MailSummary> visible() { List<MailManager.MailSummary> all = filtered(); int start = Math.min(all.size(), page * PAGE_SIZE); return all.subList(start, Math.min(all.size(), start + PAGE_SIZE)); }
    /**
     * The lookup runs over the full source list, so the selected letter may lie outside the
     * visible page or the search results.
     */
    MailManager.MailSummary selected() { return source.stream().filter(v -> v.id().equals(selectedId)).findFirst().orElse(null); }
    /**
     * Ceiling division with a minimum of 1: 13 matches give (13+5)/6 = 3 pages, and 0 matches give
     * 1.
     */
    int pages() { return Math.max(1, (filtered().size() + PAGE_SIZE - 1) / PAGE_SIZE); } int page() { return page; } int count() { return source.size(); } String query() { return query; } String selectedId() { return selectedId; }
    String orderLabel() { return switch (order) { case RECEIVED -> "Ordre reçu"; case SENDER -> "Expéditeur"; case TITLE -> "Objet"; }; }
    private void clamp() { page = Math.max(0, Math.min(page, pages() - 1)); }
}
