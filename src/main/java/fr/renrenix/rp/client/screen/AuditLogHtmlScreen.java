/*
 * Shows one server-supplied page of audit log entries in an HTML-driven staff screen, and lets
 * staff page through, filter, search and ask for the log to be cleared. Each instance holds a
 * fixed snapshot of page, page count, total, category, search and entries. All outgoing requests
 * go through an ActionTransport and are gated by a UiRequestGate, which blocks further requests
 * while one is pending and turns an expired one into an unknown-result notice on tick.
 * onDocumentReady wires the DOM support and navigation and runs the first refreshes. After that,
 * action handlers change the view, category, selection and confirmation state and push it into
 * bindings and element flags.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.staff.StaffModuleNavigation;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.staff.StaffSensitiveScreen;
import fr.renrenix.rp.client.staff.StaffWorkspaceNavigation;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.model.AuditLogSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.staff.StaffCapability;

import io.netty.buffer.Unpooled;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AuditLogHtmlScreen extends WebRuntimeHtmlScreen implements StaffSensitiveScreen {
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/audit/audit_log.html");
    /**
     * Number of row slots the document offers. Entries past the eighth are never bound or shown,
     * and bindings for all eight slots are defined even when fewer entries arrive.
     */
    private static final int ENTRY_SLOTS = 8;
    /**
     * Accepted filter values. The empty string stands for no filter and maps to element id
     * audit-category-all. A DOM value outside this list falls back to the empty string in
     * selectCategory.
     */
    private static final List<String> CATEGORIES = List.of("", "admin", "achat", "economie",
            "progression", "justice", "guilde", "personnage", "pnj", "monde", "autre");
    /**
     * Formats in the JVM's default zone, so the same timestamp can print differently on clients in
     * different zones.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).withZone(ZoneId.systemDefault());
    /**
     * Default transport used by the public constructors. available checks that the clear or the
     * query channel can be sent, according to its flag.
     */
    private static final ActionTransport LIVE = new ActionTransport() {
        @Override
        public boolean available(boolean clear) {
            return ClientPlayNetworking.canSend(clear
                    ? RenrenixPackets.AUDIT_LOG_CLEAR
                    : RenrenixPackets.AUDIT_LOG_ACTION);
        }

        @Override
        public void query(int page, String category, String search) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            // The page is clamped to at least 1 before writing, and a null category or search goes
            // out as an empty string.
            buf.writeInt(Math.max(1, page));
            buf.method_10788(category == null ? "" : category, 24);
            buf.method_10788(search == null ? "" : search, 80);
            ClientPlayNetworking.send(RenrenixPackets.AUDIT_LOG_ACTION, buf);
        }

        @Override
        public void clear() {
            // Clear sends an empty buffer; the channel alone identifies the request.
            ClientPlayNetworking.send(RenrenixPackets.AUDIT_LOG_CLEAR,
                    new class_2540(Unpooled.buffer(0)));
        }
    };

    /**
     * The snapshot fields are final. Showing another page, category or search means sending a
     * query and building a new screen rather than mutating this one.
     */
    private final int page;
    private final int pageCount;
    private final int total;
    private final String category;
    private final String search;
    private final List<AuditLogSnapshot.Entry> entries;
    private final StaffScreenOrigin origin;
    private final ActionTransport transport;
    private final UiRequestGate request = new UiRequestGate();
    /**
     * query mirrors the live search box and selectedCategory the filter button choice. Both start
     * from the snapshot, and only applySearch sends them; refresh and paging reuse the snapshot's
     * category and search.
     */
    private String query;
    private String selectedCategory;
    private String notice = "Page reçue du registre serveur.";
    /**
     * A value of -1 means no entry is selected. view holds one of list, detail or filters.
     */
    private int selectedEntry = -1;
    private String view = "list";
    /**
     * Set while the clear confirmation modal is up. It blocks queries and further clear prompts,
     * and onDocumentReady reopens the modal if the document loads again.
     */
    private boolean clearConfirmationPending;
    private boolean noticeError;
    /**
     * Null until the first document is ready, which is why every use checks it first.
     */
    private RenrenixScreenSupport support;
    private final StaffWorkspaceNavigation staffNavigation = new StaffWorkspaceNavigation(
            StaffModuleNavigation.Destination.AUDIT);

    /**
     * Defaults the origin to COMMAND and the transport to LIVE.
     */
    public AuditLogHtmlScreen(int page, int pageCount, int total, String category, String search,
            List<AuditLogSnapshot.Entry> entries) {
        this(page, pageCount, total, category, search, entries, StaffScreenOrigin.COMMAND);
    }

    public AuditLogHtmlScreen(int page, int pageCount, int total, String category, String search,
            List<AuditLogSnapshot.Entry> entries, StaffScreenOrigin origin) {
        this(page, pageCount, total, category, search, entries, origin, LIVE);
    }

    /**
     * Normalizes the inputs: page and pageCount become at least 1, total at least 0, null strings
     * empty, and entries an immutable copy. For example, page 0 of 0 displays as "1 / 1". The
     * transport must not be null.
     */
    private AuditLogHtmlScreen(int page, int pageCount, int total, String category, String search,
                               List<AuditLogSnapshot.Entry> entries, StaffScreenOrigin origin, ActionTransport transport) {
        super(class_2561.method_43470("Journal d’audit Renrenix"), DOCUMENT);
        this.page = Math.max(1, page);
        this.pageCount = Math.max(1, pageCount);
        this.total = Math.max(0, total);
        this.category = category == null ? "" : category;
        this.search = search == null ? "" : search;
        this.query = this.search;
        this.selectedCategory = this.category;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        this.origin = origin == null ? StaffScreenOrigin.COMMAND : origin;
        this.transport = Objects.requireNonNull(transport);
    }

    /**
     * Throws unless running in a development environment with the system property
     * renrenix.ui.gallery.capture set to true. The caller supplies the transport, and the origin
     * is STANDALONE.
     */
    public static AuditLogHtmlScreen createDevelopmentGalleryScreen(AuditLogSnapshot snapshot,
            ActionTransport transport) {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Audit gallery is development-only");
        }
        return new AuditLogHtmlScreen(snapshot.page(), snapshot.pageCount(), snapshot.total(),
                snapshot.category(), snapshot.search(), snapshot.entries(),
                StaffScreenOrigin.STANDALONE, transport);
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected ScriptLimits scriptLimits() {
        return frameAlignedCallbackLimits();
    }

    @Override
    public StaffCapability requiredStaffCapability() {
        return StaffCapability.AUDIT_LOG;
    }

    @Override
    public StaffScreenOrigin staffScreenOrigin() {
        return origin;
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Journal d’audit indisponible"));
    }

    /**
     * A null origin counts as COMMAND. The same origin returns this; otherwise a new screen gets
     * the same snapshot and transport, but starts with fresh query, selection, view and notice
     * state.
     */
    public AuditLogHtmlScreen withOrigin(StaffScreenOrigin next) {
        StaffScreenOrigin resolved = next == null ? StaffScreenOrigin.COMMAND : next;
        return resolved == origin ? this : new AuditLogHtmlScreen(page, pageCount, total,
                category, search, entries, resolved, transport);
    }

    @Override
    protected void configureBindings(BindingContext b) {
        // Every key is defined once here. The entry slots and detail fields start empty and are
        // filled by refreshEntries.
        b.define("audit.total", total + " entrée(s)");
        b.define("audit.page", page + " / " + pageCount);
        b.define("audit.search", query);
        b.define("audit.notice", notice);
        b.define("audit.category", categoryLabel(selectedCategory));
        for (String field : List.of("date", "category", "actor", "action")) b.define("audit.detail." + field, "");
        for (int i = 0; i < ENTRY_SLOTS; i++) {
            for (String field : List.of("date", "category", "actor", "action")) {
                b.define(path(i, field), "");
            }
        }
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // Closes the support of a previously loaded document before replacing it.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document,
                this::revealFocusControl, this::blurDomElement,
                () -> activeDomElement().orElse(null));
        staffNavigation.mount(document, support, this::revealFocusControl, authoredWidth(), authoredHeight());
        StaffModuleNavigation.applyAvailability(document);
        // Entries are bound first, then section visibility, then button and notice state. A clear
        // prompt that was pending is reopened last, on top of that state.
        refreshEntries();
        refreshView();
        refreshRequest();
        if (clearConfirmationPending) openClearModal();
    }

    @Override
    protected void onDomInputChanged(UiElement field, String value) {
        // Only the search field is tracked. Its value is mirrored into query.
        if (!field.id().equals("audit-search")) return;
        query = value;
        bindings().set("audit.search", query);
    }

    @UIAction("staff.workspace.toggle")
    private void toggleStaffNavigation() {
        staffNavigation.toggle();
    }

    @UIAction("staff.nav.hub")
    private void hub() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.HUB);
    }

    @UIAction("staff.nav.tickets")
    private void tickets() {
        // Only the tickets destination receives this screen's origin.
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.TICKETS, origin);
    }

    @UIAction("staff.nav.audit")
    private void audit() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.AUDIT);
    }

    @UIAction("staff.nav.jobs")
    private void jobs() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JOBS);
    }

    @UIAction("staff.nav.map")
    private void map() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.MAP);
    }

    @UIAction("staff.nav.justice")
    private void justice() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JUSTICE);
    }

    @UIAction("audit.admin")
    private void admin() {
        StaffScreenNavigation.requestHub(field_22787);
    }

    @UIAction("audit.close")
    private void dismiss() {
        method_25419();
    }

    @UIAction("audit.view")
    private void selectView(UiActionContext context) {
        // "tools" toggles the staff navigation instead of switching sections. Missing or unknown
        // values leave the view unchanged.
        String next = context.source().attribute("data-view");
        if ("tools".equals(next)) {
            staffNavigation.toggle();
            return;
        }
        if (!List.of("list", "detail", "filters").contains(next)) return;
        view = next;
        refreshView();
    }

    @UIAction("audit.category")
    private void selectCategory(UiActionContext context) {
        String value = context.source().attribute("data-category");
        // Only updates the label and the highlighted button. Nothing is sent until a search is
        // applied.
        selectedCategory = CATEGORIES.contains(value) ? value : "";
        bindings().set("audit.category", categoryLabel(selectedCategory));
        refreshCategories();
    }

    @UIAction("audit.search")
    private void applySearch() {
        // A search always restarts from page 1, with the chosen category and the trimmed box text.
        sendQuery(1, selectedCategory, query.trim());
    }

    @UIAction("audit.refresh")
    private void refreshPage() {
        // Refresh, previous and next reuse the snapshot's category and search, not unsent edits.
        // On page 3 of 3, next does nothing, and refreshRequest also disables its button.
        sendQuery(page, category, search);
    }

    @UIAction("audit.previous")
    private void previous() {
        if (page > 1) sendQuery(page - 1, category, search);
    }

    @UIAction("audit.next")
    private void next() {
        if (page < pageCount) sendQuery(page + 1, category, search);
    }

    @UIAction("audit.detail")
    private void selectEntry(UiActionContext context) {
        // A missing or non-numeric index becomes -1. The index must fall within the received
        // entries, not merely within the slots.
        int index = parseIndex(context.source().attribute("data-index"));
        if (index < 0 || index >= entries.size()) return;
        selectedEntry = index;
        view = "detail";
        refreshEntries();
        refreshView();
        revealFocusControl("audit-detail-scroll");
    }

    @UIAction("audit.reset")
    private void confirmClearLogs() {
        // Ignored while a request is blocked or a prompt is already open.
        if (request.blocked() || clearConfirmationPending) return;
        clearConfirmationPending = true;
        openClearModal();
    }

    private void openClearModal() {
        // The modal is unhidden before support opens it, and the cancel element is passed along
        // with it.
        hidden("audit-confirm", false);
        if (support != null) {
            support.openModal(element("audit-confirm").orElse(null),
                    element("audit-confirm-cancel").orElse(null));
        }
    }

    @UIAction("audit.confirm.cancel")
    private void cancelClearConfirmation() {
        clearConfirmationPending = false;
        hidden("audit-confirm", true);
        if (support != null) support.closeModal();
    }

    @UIAction("audit.confirm.send")
    private void sendClearRequest() {
        // Availability is checked before the gate opens, so an unavailable channel never leaves a
        // request pending. The modal closes and the notice updates before sending. A thrown
        // exception marks the gate uncertain and shows the unknown-result notice, without
        // retrying.
        if (!clearConfirmationPending || request.blocked()) return;
        if (!transport.available(true)) {
            cancelClearConfirmation();
            showNotice("La suppression des logs n’est pas disponible.", true);
            return;
        }
        if (!request.begin(System.nanoTime())) return;
        cancelClearConfirmation();
        showNotice("Suppression demandée. En attente du registre actualisé…", false);
        refreshRequest();
        try {
            transport.clear();
        } catch (RuntimeException failure) {
            request.uncertain();
            showUnknown();
        }
    }

    /**
     * Follows the same order as sendClearRequest, and also refuses while the clear confirmation is
     * open.
     */
    private void sendQuery(int targetPage, String targetCategory, String targetSearch) {
        if (request.blocked() || clearConfirmationPending) return;
        if (!transport.available(false)) {
            showNotice("Le registre d’audit n’est pas disponible sur cette connexion.", true);
            return;
        }
        if (!request.begin(System.nanoTime())) return;
        showNotice("Chargement de la page demandée…", false);
        refreshRequest();
        try {
            transport.query(targetPage, targetCategory, targetSearch);
        } catch (RuntimeException failure) {
            request.uncertain();
            showUnknown();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Each tick asks the gate whether the pending request has timed out; if so, the
        // unknown-result notice replaces the waiting one.
        if (request.expire(System.nanoTime())) showUnknown();
    }

    private void showUnknown() {
        showNotice("Résultat inconnu. Vérifiez le registre en le rouvrant ; aucune demande n’a été renvoyée.", true);
        refreshRequest();
    }

    private void refreshRequest() {
        // Each control is disabled while the gate blocks. Previous is also disabled on the first
        // page and next on the last, so on page 1 of 1 both stay disabled.
        for (String id : List.of("audit-search-action", "audit-refresh", "audit-reset",
                "audit-previous", "audit-next")) {
            disabled(id, request.blocked()
                    || (id.equals("audit-previous") && page <= 1)
                    || (id.equals("audit-next") && page >= pageCount));
        }
        // The pending style applies only in the WAITING state; the error style follows the last
        // notice.
        setClass("audit-notice", "astra-notice--pending", request.state() == UiRequestGate.State.WAITING);
        setClass("audit-notice", "astra-notice--error", noticeError);
        bindings().set("audit.notice", notice);
    }

    private void refreshEntries() {
        for (int i = 0; i < ENTRY_SLOTS; i++) {
            // Slots past the entry count are hidden and skip binding, so their previous values
            // stay but are not visible.
            boolean present = i < entries.size();
            hidden("audit-entry-" + i, !present);
            if (!present) continue;
            AuditLogSnapshot.Entry entry = entries.get(i);
            bindings().set(path(i, "date"), DATE_FORMAT.format(Instant.ofEpochMilli(entry.timestamp())));
            bindings().set(path(i, "category"), categoryLabel(entry.category()));
            bindings().set(path(i, "actor"), clean(entry.actor(), "Inconnu"));
            // Rows show the shortened summary, while the detail panel below shows the full cleaned
            // action text.
            bindings().set(path(i, "action"), summary(entry.action()));
            boolean selected = i == selectedEntry;
            element("audit-entry-" + i).ifPresent(e -> PilotUiState.setSelected(e, selected));
        }
        hidden("audit-empty", !entries.isEmpty());
        // Drops a selection that points past the entry list, so the detail panel falls back to its
        // empty state.
        if (selectedEntry >= entries.size()) selectedEntry = -1;
        boolean present = selectedEntry >= 0;
        hidden("audit-detail-empty", present);
        hidden("audit-detail-content", !present);
        if (present) {
            AuditLogSnapshot.Entry entry = entries.get(selectedEntry);
            bindings().set("audit.detail.date", DATE_FORMAT.format(Instant.ofEpochMilli(entry.timestamp())));
            bindings().set("audit.detail.category", categoryLabel(entry.category()));
            bindings().set("audit.detail.actor", clean(entry.actor(), "Inconnu"));
            bindings().set("audit.detail.action", clean(entry.action(), "Action non renseignée"));
        }
        refreshCategories();
    }

    private void refreshCategories() {
        for (String category : CATEGORIES) {
            element(categoryId(category)).ifPresent(e -> PilotUiState.setSelected(
                    e, category.equals(selectedCategory)));
        }
    }

    private void refreshView() {
        for (String section : List.of("list", "detail", "filters")) {
            boolean active = section.equals(view);
            hidden("audit-" + section + "-view", !active);
            element("audit-view-" + section).ifPresent(e -> PilotUiState.setSelected(e, active));
        }
        // Wide layouts show the list and the detail side by side.
        if (authoredWidth() > 1040.0 && (view.equals("list") || view.equals("detail"))) {
            hidden("audit-list-view", false);
            hidden("audit-detail-view", false);
        }
        // The pager shows in the list and detail views; the filter actions show only in the
        // filters view.
        hidden("audit-pages", !view.equals("list") && !view.equals("detail"));
        hidden("audit-filter-actions", !view.equals("filters"));
    }

    private void hidden(String id, boolean value) {
        element(id).ifPresent(e -> PilotUiState.setHidden(e, value));
        // Each change of flag invalidates styles so the new state is restyled.
        invalidateStyles();
    }

    private void disabled(String id, boolean value) {
        element(id).ifPresent(e -> PilotUiState.setDisabled(e, value));
        invalidateStyles();
    }

    /**
     * Stores the text and error flag so later refreshRequest calls re-bind them, then updates
     * button and notice styling.
     */
    private void showNotice(String text, boolean error) {
        notice = text;
        noticeError = error;
        bindings().set("audit.notice", notice);
        refreshRequest();
    }

    /**
     * Integer.parseInt throws NumberFormatException for both null and non-numeric text, and both
     * map to -1.
     */
    private static int parseIndex(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException failure) {
            return -1;
        }
    }

    private static String path(int slot, String field) {
        return "audit.entry." + slot + "." + field;
    }

    private static String categoryId(String category) {
        // A blank category maps to the "all" button id.
        return "audit-category-" + (category.isBlank() ? "all" : category);
    }

    private static String clean(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String summary(String value) {
        // Runs of line breaks and pipes become " · ". Text longer than 96 code points is cut to 95
        // plus an ellipsis, so 120 code points give 96. Counting code points keeps surrogate pairs
        // whole.
        String text = clean(value, "Action non renseignée").replaceAll("[\\r\\n|]+", " · ");
        int count = text.codePointCount(0, text.length());
        return count <= 96 ? text : text.substring(0, text.offsetByCodePoints(0, 95)) + "…";
    }

    private static String categoryLabel(String value) {
        // Null is treated as empty. Any unknown value, and "autre" itself, labels as Autre.
        return switch (value == null ? "" : value) {
            case "" -> "Toutes les catégories";
            case "admin" -> "Administration";
            case "achat" -> "Achats";
            case "economie" -> "Économie";
            case "progression" -> "Progression";
            case "justice" -> "Justice";
            case "guilde" -> "Guildes";
            case "personnage" -> "Personnages";
            case "pnj" -> "PNJ";
            case "monde" -> "Monde";
            default -> "Autre";
        };
    }

    @Override
    public void method_25419() {
        // Closing unwinds one layer at a time: open staff navigation first, then a pending clear
        // prompt. Only after both does it play a click and navigate back toward the origin, and it
        // does nothing when field_22787 is null.
        if (staffNavigation.closeIfOpen()) return;
        if (clearConfirmationPending) {
            cancelClearConfirmation();
            return;
        }
        if (field_22787 != null) {
            ClientUiSounds.click();
            StaffScreenNavigation.back(field_22787, origin, null);
        }
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Key 256 closes the navigation or the clear prompt, like the close path. Key 257 or 335
        // while the search box is active applies the search. Otherwise support gets the key before
        // super.
        if (key == 256 && staffNavigation.closeIfOpen()) return true;
        if (key == 256 && clearConfirmationPending) {
            cancelClearConfirmation();
            return true;
        }
        if ((key == 257 || key == 335)
                && activeDomElement().map(e -> e.id().equals("audit-search")).orElse(false)) {
            applySearch();
            return true;
        }
        return (support != null && support.keyPressed(key, scan, modifiers))
                || super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before super rebuilds the layout. Navigation may
        // then replace the focus id, and both are restored after the view refresh.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        focus = staffNavigation.resize(authoredWidth(), authoredHeight(), focus);
        refreshView();
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int x, int y, float delta) {
        if (support != null) support.renderTooltips(context, x, y);
    }

    @Override
    public void method_25432() {
        // Support is closed before super runs.
        if (support != null) support.close();
        super.method_25432();
    }

    /**
     * Reads the snapshot and builds the screen through the public constructor, so it gets the
     * COMMAND origin and the LIVE transport.
     */
    public static AuditLogHtmlScreen read(class_2540 buf) {
        AuditLogSnapshot state = AuditLogSnapshot.read(buf);
        return new AuditLogHtmlScreen(state.page(), state.pageCount(), state.total(),
                state.category(), state.search(), state.entries());
    }

    /**
     * Outgoing requests go through this interface. available(true) checks the clear channel and
     * available(false) the query channel. Any RuntimeException thrown by query or clear is caught
     * by the screen and reported as an unknown result.
     */
    public interface ActionTransport {
        boolean available(boolean clear);
        void query(int page, String category, String search);
        void clear();
    }
}
