/*
 * Shows a read-only calendar snapshot: fixed date fields plus a list of events paged two at a time
 * into fixed slots. A search query filters events, and changing it resets to the first page. The
 * action handlers change the view, page or query and then call refresh. refreshScreen recomputes
 * every slot, the empty message and the paging buttons from that state. On small layouts, only the
 * panel for the current view is shown.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.model.CalendarEvent;
import fr.renrenix.rp.client.ui.model.CalendarSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class CalendarMenuHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * bindScreen and refreshScreen both loop over this count, so the keys that are defined match
     * the keys that are later set.
     */
    private static final int EVENTS_PER_PAGE = 2;
    private final CalendarSnapshot snapshot;
    private String query = "";
    private String view = "today";
    private int page;

    public CalendarMenuHtmlScreen(CalendarSnapshot snapshot) {
        super("Calendrier RP", "ui/screens/calendar/calendar_menu.html");
        this.snapshot = Objects.requireNonNull(snapshot);
        status = "Date et annonces du calendrier · consultation seule.";
    }

    @Override
    protected void bindScreen(BindingContext b) {
        b.define("calendar.date", safe(snapshot.date())); b.define("calendar.year", safe(snapshot.year()));
        b.define("calendar.season", safe(snapshot.season())); b.define("calendar.weather", safe(snapshot.weather()));
        b.define("calendar.moon", safe(snapshot.moon())); b.define("calendar.hour", safe(snapshot.hour()));
        b.define("calendar.search", query); b.define("calendar.page", ""); b.define("calendar.count", ""); b.define("calendar.empty", "");
        // Defines empty keys for every slot, such as calendar.event.1.title, so refreshScreen only
        // ever sets keys that already exist.
        for (int i = 0; i < EVENTS_PER_PAGE; i++) for (String key : List.of("id", "date", "title", "message", "status")) b.define("calendar.event." + i + "." + key, "");
    }

    @Override protected void prepareScreen() { setInputValue("calendar-search", query); }

    @Override
    protected void refreshScreen() {
        // The layout counts as small when either dimension is at or below its limit; otherwise,
        // both panels stay visible whatever the view.
        boolean tiny = authoredWidth() <= 820 || authoredHeight() <= 360;
        hidden("calendar-panel-today", tiny && !view.equals("today"));
        hidden("calendar-panel-agenda", tiny && !view.equals("agenda"));
        selected("calendar-tab-today", view.equals("today")); selected("calendar-tab-agenda", view.equals("agenda"));
        List<CalendarEvent> visible = filtered();
        // Ceiling division with at least one page, then the page is clamped in case the filter
        // shrank the list. For example, 5 matches give 3 pages, and page 4 becomes page 2; no
        // matches give one page at index 0.
        int pages = Math.max(1, (visible.size() + EVENTS_PER_PAGE - 1) / EVENTS_PER_PAGE); page = Math.min(page, pages - 1);
        bindings().set("calendar.page", (page + 1) + " / " + pages);
        // The count covers every received event, not just the filtered ones.
        bindings().set("calendar.count", snapshot.events().size() + " annonces reçues");
        // Distinguishes a snapshot with no events at all from a search that excludes every event.
        bindings().set("calendar.empty", snapshot.events().isEmpty() ? "Aucun événement RP annoncé pour le moment." : "Aucun événement ne correspond à cette recherche.");
        for (int i = 0; i < EVENTS_PER_PAGE; i++) {
            // Slot i shows filtered item page * 2 + i; for example, page 1, slot 1 shows index 3.
            // Slots past the end are hidden and blanked.
            int index = page * EVENTS_PER_PAGE + i; boolean present = index < visible.size(); hidden("calendar-event-" + i, !present);
            CalendarEvent event = present ? visible.get(index) : null; bindings().set("calendar.event." + i + ".id", present ? "#" + event.id() : "");
            bindings().set("calendar.event." + i + ".date", present ? safe(event.date()) : ""); bindings().set("calendar.event." + i + ".title", present ? safe(event.title()) : "");
            bindings().set("calendar.event." + i + ".message", present ? safe(event.message()) : ""); bindings().set("calendar.event." + i + ".status", present ? (event.enabled() ? "Annoncé" : "Archivé") : "");
            setClass("calendar-event-" + i, "is-archived", present && !event.enabled());
        }
        hidden("calendar-empty", !visible.isEmpty()); disabled("calendar-previous", page == 0); disabled("calendar-next", page + 1 >= pages);
    }

    /**
     * Only the search field reacts. Typing returns to page 0, so the new results start from their
     * first page.
     */
    @Override protected void onDomInputChanged(UiElement e, String value) { if (e.id().equals("calendar-search")) { query = value; page = 0; refresh(); } }
    @UIAction("calendar.today") private void today() { view = "today"; refresh(); focus("calendar-today"); }
    @UIAction("calendar.agenda") private void agenda() { view = "agenda"; refresh(); focus("calendar-search"); }
    @UIAction("calendar.previous") private void previous() { if (page > 0) { page--; refresh(); focus("calendar-events"); } }
    /**
     * Recomputes the filter to check that one more page exists before advancing.
     */
    @UIAction("calendar.next") private void next() { if ((page + 1) * EVENTS_PER_PAGE < filtered().size()) { page++; refresh(); focus("calendar-events"); } }
    /**
     * Walks from the resized element up through its parents and switches the view to any panel it
     * passes through. If panels were nested, the outermost one would win.
     */
    @Override protected void resized(String id) { for (UiElement e = element(id).orElse(null); e != null; e = e.parent()) { if (e.id().equals("calendar-panel-today")) view = "today"; if (e.id().equals("calendar-panel-agenda")) view = "agenda"; } }
    /**
     * Case-insensitive substring match on title, date and message joined by spaces. A blank query
     * strips to an empty needle, which matches every event.
     */
    private List<CalendarEvent> filtered() { String needle = query.strip().toLowerCase(Locale.ROOT); return snapshot.events().stream().filter(e -> (safe(e.title()) + " " + safe(e.date()) + " " + safe(e.message())).toLowerCase(Locale.ROOT).contains(needle)).toList(); }
}
