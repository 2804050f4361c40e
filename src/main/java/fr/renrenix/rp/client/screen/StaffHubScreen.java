/*
 * Shows a staff dashboard built from a server snapshot, rendered through an authored HTML
 * document. `read` decodes the snapshot from a packet buffer into `State`. `configureBindings`
 * defines every binding path from that snapshot. `onDocumentReady` wires focus support and
 * navigation, then replays the persisted tab, page and notice onto the DOM. After that,
 * `@UIAction` handlers switch tabs, page and filter the diagnostics, open other screens or send
 * commands, with capability checks going through `allows`. Each tick polls the refresh gate for
 * expiry and re-applies ticket and map access only when those flags change.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.AdminMapClientState;
import fr.renrenix.rp.client.RenrenixKeybinds;
import fr.renrenix.rp.client.HelpopClientState;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.client.staff.StaffHubRuntimeTrace;
import fr.renrenix.rp.client.staff.StaffModuleNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.staff.StaffSensitiveScreen;
import fr.renrenix.rp.client.staff.StaffWorkspaceNavigation;
import fr.renrenix.rp.client.ui.GuiLayoutAudit;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntime;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.staff.StaffCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Reports itself as a staff-sensitive screen opened from the hub and gated by the `STAFF_HUB`
 * capability.
 */
public final class StaffHubScreen extends WebRuntimeHtmlScreen implements StaffSensitiveScreen {
    /**
     * Authored document handed to the superclass constructor; its string form is also logged once
     * the document is ready.
     */
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/staff/staff_hub.html");
    /**
     * Issue rows per diagnostics page; binding paths `staff.issue.0` to `staff.issue.5` exist for
     * them, and paging divides by this, so 13 matching issues make 3 pages.
     */
    private static final int ISSUE_SLOTS = 6;

    private final State state;
    /**
     * Active tab index, always clamped to 0..3 by `selectTab`, matching the sections state, data,
     * diagnostics and tools.
     */
    private int tab;
    /**
     * Raw search text from the diagnostics field; it is trimmed and lowercased only when
     * filtering.
     */
    private String diagnosticQuery = "";
    /**
     * Kept in a field so `onDocumentReady` can show it again after the document is rebuilt.
     */
    private String notice = "";
    private boolean noticeError;
    /**
     * Created anew on each document ready (closing the previous one) and closed again when the
     * screen is removed.
     */
    private RenrenixScreenSupport support;
    private final StaffWorkspaceNavigation staffNavigation =
            new StaffWorkspaceNavigation(StaffModuleNavigation.Destination.HUB);
    /**
     * Gate that decides whether a refresh may start and when an unanswered one counts as lapsed.
     */
    private final UiRequestGate refreshRequest = new UiRequestGate();
    /**
     * `System.nanoTime` deadline before which `executeCommand` ignores new commands.
     */
    private long commandCooldownUntil;
    private int diagnosticPage;
    private boolean refreshPending;
    private long refreshPendingSinceNanos;
    /**
     * Each Known flag starts false so the first `refreshHelpopAccess` call applies its matching
     * cached value to the DOM even if unchanged.
     */
    private boolean helpopAccessKnown;
    private boolean helpopAuthorized;
    private boolean adminMapAccessKnown;
    private boolean adminMapAuthorized;
    /**
     * Reset when a runtime activates, so the first rendered frame after that is traced exactly
     * once.
     */
    private boolean authoredMountReported;
    /**
     * Last runtime rejection, passed to the trace when the fallback screen is chosen; cleared when
     * a runtime activates.
     */
    private Throwable rejectedRuntimeFailure;

    public StaffHubScreen(State state) {
        super(class_2561.method_43470("Panel admin Renrenix"), DOCUMENT);
        this.state = state;
    }

    /**
     * Decodes fields in a fixed order that must match the writer: three longs, two doubles,
     * nineteen ints, the issues, then an optional flag.
     */
    public static State read(class_2540 buf) {
            long usedMemory = buf.readLong();
            long committedMemory = buf.readLong();
            long maxMemory = buf.readLong();
            double averageTickMs = buf.readDouble();
            double tps = buf.readDouble();
            int jsonCacheEntries = buf.readInt();
            int onlinePlayers = buf.readInt();
            int storedProfiles = buf.readInt();
            int npcs = buf.readInt();
            int properties = buf.readInt();
            int mobZones = buf.readInt();
            int allowedMobZones = buf.readInt();
            int activeCrossings = buf.readInt();
            int activeTravelers = buf.readInt();
            int quests = buf.readInt();
            int spells = buf.readInt();
            int dialogues = buf.readInt();
            int rewards = buf.readInt();
            int catalogIssues = buf.readInt();
            int errors = buf.readInt();
            int warnings = buf.readInt();
            // The declared issue count is clamped to 0..64, so -5 reads no issues and 1000 reads
            // 64.
            int issueCount = Math.min(64, Math.max(0, buf.readInt()));
            List<Issue> issues = new ArrayList<>(issueCount);
            for (int index = 0; index < issueCount; index++) {
                // Severity, code and message are read as length-bounded strings of at most 24, 96
                // and 512 characters.
                issues.add(new Issue(buf.method_10800(24), buf.method_10800(96), buf.method_10800(512)));
            }
            // Map access is a trailing field; a payload that ends after the issues decodes with it
            // as false.
            boolean adminMapAccess = buf.isReadable() && buf.readBoolean();
            return new State(usedMemory, committedMemory, maxMemory, averageTickMs, tps,
                    jsonCacheEntries, onlinePlayers, storedProfiles, npcs, properties,
                    mobZones, allowedMobZones, activeCrossings, activeTravelers,
                    quests, spells, dialogues, rewards, catalogIssues,
                    errors, warnings, adminMapAccess, List.copyOf(issues));
        }

    @Override
    protected boolean preferAuthoredRuntime() { return true; }

    @Override
    protected ScriptLimits scriptLimits() { return frameAlignedCallbackLimits(); }

    @Override public StaffScreenOrigin staffScreenOrigin() { return StaffScreenOrigin.STAFF_HUB; }

    @Override
    public StaffCapability requiredStaffCapability() { return StaffCapability.STAFF_HUB; }

    @Override
    protected void configureBindings(BindingContext bindings) {
        bindings.define("staff.server.tps", String.format(Locale.ROOT, "%.1f TPS", state.tps()));
        bindings.define("staff.server.tick", String.format(Locale.ROOT, "%.2f ms", state.averageTickMs()));
        bindings.define("staff.server.players", Integer.toString(state.onlinePlayers()));
        bindings.define("staff.memory.used", memory(state.usedMemory()));
        bindings.define("staff.memory.committed", memory(state.committedMemory()));
        bindings.define("staff.memory.max", memory(state.maxMemory()));
        // For example, 1.5 GiB used of 4 GiB gives "38 % utilisé".
        bindings.define("staff.memory.percent", memoryPercent(state.usedMemory(), state.maxMemory()) + " % utilisé");
        bindings.define("staff.activity.crossings", Integer.toString(state.activeCrossings()));
        bindings.define("staff.activity.travelers", Integer.toString(state.activeTravelers()));
        bindings.define("staff.activity.cache", Integer.toString(state.jsonCacheEntries()));
        bindings.define("staff.data.profiles", Integer.toString(state.storedProfiles()));
        bindings.define("staff.data.npcs", Integer.toString(state.npcs()));
        bindings.define("staff.data.properties", Integer.toString(state.properties()));
        // For example, 3 controlled and 1 allowed zone render as "3 contrôlées / 1 autorisée".
        bindings.define("staff.data.mobZones",
                countWithAdjective(state.mobZones(), "contrôlée", "contrôlées")
                        + " / " + countWithAdjective(state.allowedMobZones(), "autorisée", "autorisées"));
        // Shows "Sain" only when the snapshot has no errors, otherwise an error count such as "2
        // erreurs".
        bindings.define("staff.data.health", state.errors() == 0 ? "Sain" : countLabel(state.errors(), "erreur", "erreurs"));
        bindings.define("staff.data.warnings", Integer.toString(state.warnings()));
        bindings.define("staff.data.guiSamples", Integer.toString(GuiLayoutAudit.sampleCount()));
        bindings.define("staff.data.keyWarnings", Integer.toString(RenrenixKeybinds.warnings().size()));
        bindings.define("staff.catalog.quests", Integer.toString(state.quests()));
        bindings.define("staff.catalog.spells", Integer.toString(state.spells()));
        bindings.define("staff.catalog.dialogues", Integer.toString(state.dialogues()));
        bindings.define("staff.catalog.rewards", Integer.toString(state.rewards()));
        bindings.define("staff.catalog.issues", Integer.toString(state.catalogIssues()));
        bindings.define("staff.management.players", state.onlinePlayers() + " / " + state.storedProfiles());
        bindings.define("staff.management.properties", Integer.toString(state.properties()));
        bindings.define("staff.status.errors", countLabel(state.errors(), "erreur", "erreurs"));
        bindings.define("staff.status.warnings", countLabel(state.warnings(), "alerte", "alertes"));
        // Tickets use the live helpop state; map, audit and jobs use the snapshot's map-access
        // flag as the legacy fallback; justice passes true as its fallback.
        bindings.define("staff.access.tickets", accessStatus(HelpopClientState.authorized()));
        bindings.define("staff.access.map", accessStatus(adminMapAllowed(state)));
        bindings.define("staff.access.audit", accessStatus(allows(StaffCapability.AUDIT_LOG, state.adminMapAccess())));
        bindings.define("staff.access.jobs", accessStatus(allows(StaffCapability.JOB_ADMIN, state.adminMapAccess())));
        bindings.define("staff.access.justice", accessStatus(allows(StaffCapability.JUSTICE, true)));
        bindings.define("staff.diagnostic.summary", diagnosticSummary());
        bindings.define("staff.diagnostic.count", countLabel(state.issues().size(), "alerte", "alertes"));
        bindings.define("staff.diagnostic.page", diagnosticPageLabel());
        bindings.define("staff.diagnostic.client", clientWarningSummary());
        bindings.define("staff.notice", notice);
        bindings.define("staff.diagnostic.query", diagnosticQuery);
        bindings.define("staff.tab", "Vue d’ensemble");
        // Blank slot values; `refreshIssues` writes only the slots that hold an issue.
        for (int slot = 0; slot < ISSUE_SLOTS; slot++) {
            bindings.define(issuePath(slot, "severity"), "");
            bindings.define(issuePath(slot, "code"), "");
            bindings.define(issuePath(slot, "message"), "");
        }
    }

    /**
     * Traces which runtime rejection, possibly none, led to the recovery screen before returning
     * it.
     */
    @Override protected class_437 createFallbackScreen() {
        StaffHubRuntimeTrace.fallbackSelected(rejectedRuntimeFailure);
        return new PilotRecoveryScreen(class_2561.method_43470("Panel staff indisponible"));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document,
                target -> revealFocusControl(target),
                target -> blurDomElement(target),
                () -> activeDomElement().orElse(null));
        staffNavigation.mount(document, support, target -> revealFocusControl(target),
                authoredWidth(), authoredHeight());
        refreshIssues();
        selectTab(tab);
        // Keeps the refresh button disabled while the gate still blocks a new request.
        setDisabled("staff-refresh", refreshRequest.blocked());
        showNotice(notice, noticeError);
        setClass("staff-status-errors", "is-clear", state.errors() == 0);
        setClass("staff-status-warnings", "is-clear", state.warnings() == 0);
        element("staff-overview-warning-count").ifPresent(e ->
                PilotUiState.setHidden(e, state.warnings() == 0));
        setDisabled("staff-nav-audit", !allows(StaffCapability.AUDIT_LOG, state.adminMapAccess()));
        setDisabled("staff-nav-jobs", !allows(StaffCapability.JOB_ADMIN, state.adminMapAccess()));
        setDisabled("staff-nav-justice", !allows(StaffCapability.JUSTICE, true));
        // Adds a class such as `memory-70` for 73 % usage; see `memoryBucket`.
        setClass("staff-memory-fill", "memory-" + memoryBucket(state.usedMemory(), state.maxMemory()), true);
        refreshHelpopAccess();
        StaffHubRuntimeTrace.authoredLoaded(DOCUMENT.toString());
    }

    @Override
    protected void onJavaScriptRuntimeActivated(JsRuntime active) {
        rejectedRuntimeFailure = null;
        authoredMountReported = false;
    }

    @Override
    protected void onJavaScriptRuntimeRejected(Throwable failure) {
        rejectedRuntimeFailure = failure;
        StaffHubRuntimeTrace.runtimeRejected(failure);
    }

    @Override
    protected void afterSuccessfulRenderFrame() {
        // Reported once per activated runtime, on its first rendered frame.
        if (!authoredMountReported) {
            authoredMountReported = true;
            StaffHubRuntimeTrace.authoredMounted();
        }
    }

    @UIAction("staff.workspace.toggle")
    private void toggleStaffNavigation() { staffNavigation.toggle(); }

    /**
     * Tab actions pass fixed indices 0 to 3 in the same order as the section names in `selectTab`.
     */
    @UIAction("staff.tab.state") private void stateTab() { selectTab(0); }
    @UIAction("staff.tab.data") private void dataTab() { selectTab(1); }
    @UIAction("staff.tab.diagnostics") private void diagnosticsTab() { selectTab(2); }
    @UIAction("staff.tab.tools") private void toolsTab() { selectTab(3); }

    /**
     * Paging actions may ask for -1 or one past the end; `setDiagnosticPage` clamps and ignores
     * no-op moves.
     */
    @UIAction("staff.diagnostics.previous") private void previousDiagnosticPage() {
        setDiagnosticPage(diagnosticPage - 1);
    }
    @UIAction("staff.diagnostics.next") private void nextDiagnosticPage() {
        setDiagnosticPage(diagnosticPage + 1);
    }
    /**
     * Opening tickets needs both a client and the `HELPOP` capability, with the live helpop
     * authorization as fallback; otherwise an error notice is shown.
     */
    @UIAction("staff.open.tickets") private void openTickets() {
        if (field_22787 != null && allows(StaffCapability.HELPOP, HelpopClientState.authorized()))
            field_22787.method_1507(new HelpopTicketScreen(StaffScreenOrigin.STAFF_HUB));
        else showNotice("Accès aux tickets non confirmé par le serveur.", true);
    }

    @UIAction("staff.open.logs") private void openLogs() {
        if (allows(StaffCapability.AUDIT_LOG, state.adminMapAccess())) executeCommand("logs");
        else showNotice("Accès au journal non confirmé par le serveur.", true);
    }

    /**
     * Profile, observer and inventory tools only open an editable command line ending in a space,
     * leaving the target for the staff member to type.
     */
    @UIAction("staff.tool.profiles") private void profiles() {
        prepareCommand("/personnage see ");
    }
    @UIAction("staff.tool.justice") private void justice() {
        if (allows(StaffCapability.JUSTICE, true)) executeCommand("renrenix panel justice");
        else showNotice("Accès à la justice non confirmé par le serveur.", true);
    }
    @UIAction("staff.tool.properties") private void properties() {
        executeCommand("propriete list");
    }
    @UIAction("staff.tool.quests") private void quests() {
        executeCommand("questadmin list");
    }
    @UIAction("staff.tool.jobs") private void jobs() {
        if (allows(StaffCapability.JOB_ADMIN, state.adminMapAccess())) executeCommand("jobadmin");
        else showNotice("Accès aux métiers non confirmé par le serveur.", true);
    }
    /**
     * Incidents reuse the audit-log action, including its capability check.
     */
    @UIAction("staff.tool.incidents") private void incidents() { openLogs(); }
    @UIAction("staff.tool.observer") private void observer() {
        prepareCommand("/observer ");
    }
    @UIAction("staff.tool.inventory") private void inventory() {
        prepareCommand("/invsee ");
    }

    @UIAction("staff.footer.backups") private void backups() {
        executeCommand("renrenix sauvegarde liste");
    }
    @UIAction("staff.footer.diagnostic") private void diagnostic() {
        executeCommand("renrenix diagnostic");
    }
    @UIAction("staff.footer.map") private void map() {
        // Re-checks access at click time rather than relying on the disabled state of the map
        // button.
        if (!adminMapAllowed(state)) {
            showNotice("Accès à la carte non confirmé par le serveur.", true);
            return;
        }
        AdminMapClientState.requestOpen();
    }

    /**
     * Three guards apply in order: a refresh already pending, no player connection, and the gate
     * refusing to begin. Only when all pass is the button disabled and `renrenix panel` sent as a
     * command. If sending throws, the gate is marked uncertain and the user is told the outcome is
     * unknown.
     */
    @UIAction("staff.footer.refresh") private void requestRefresh() {
        if (refreshPending) return;
        if (!hasPlayerConnection()) { showNotice("Impossible d'actualiser le panel sur cette connexion.", true); return; }
        if (!refreshRequest.begin(System.nanoTime())) return;
        refreshPending = true;
        refreshPendingSinceNanos = System.nanoTime();
        setDisabled("staff-refresh", true);
        showNotice("Actualisation demandée au serveur…", false);
        try { field_22787.field_1724.field_3944.method_45730("renrenix panel"); }
        catch (RuntimeException failure) { refreshRequest.uncertain(); showNotice("Résultat inconnu. Rouvrez le panel pour consulter son état.", true); }
    }

    /**
     * Setting no screen closes this panel.
     */
    @UIAction("staff.close") private void dismiss() { if (field_22787 != null) field_22787.method_1507(null); }

    @Override
    public void method_25393() {
        super.method_25393();
        if (refreshRequest.expire(System.nanoTime()))
            showNotice("Résultat inconnu. Rouvrez le panel pour consulter un nouveau snapshot ; aucune demande n’a été renvoyée.", true);
        refreshHelpopAccess();
    }
    /**
     * Matches only this hub type, not other staff screens.
     */
    public static boolean isStaffSurface(class_437 screen) {
        return screen instanceof StaffHubScreen;
    }

    /**
     * Single entry point for capability checks; the second argument is the fallback value handed
     * to `StaffCapabilityClientState`.
     */
    private static boolean allows(StaffCapability capability, boolean legacyAllowed) {
        return StaffCapabilityClientState.allowsOrLegacy(capability, legacyAllowed);
    }

    /**
     * Map access is resolved from the `ADMIN_MAP` capability, with the snapshot's map flag as
     * fallback.
     */
    static boolean adminMapAllowed(State state) {
        return allows(StaffCapability.ADMIN_MAP, state.adminMapAccess());
    }

    /**
     * Clamps the request, so -1 selects 0 and 4 selects 3. It updates the tab label and the
     * previous/next buttons. It then toggles hidden, selected and ARIA attributes on each section
     * and tab by index, and invalidates styles once at the end.
     */
    private void selectTab(int requested) {
        tab = Math.max(0, Math.min(3, requested));
        bindings().set("staff.tab", new String[]{
                "Vue d’ensemble", "Données", "Diagnostics", "Outils"}[tab]);
        setDisabled("staff-section-previous", tab == 0);
        setDisabled("staff-section-next", tab == 3);
        String[] sections = {"state", "data", "diagnostics", "tools"};
        for (int index = 0; index < sections.length; index++) {
            boolean active = tab == index;
            String name = sections[index];
            element("staff-section-" + name).ifPresent(e -> PilotUiState.setHidden(e, !active));
            element("staff-tab-" + name).ifPresent(e -> PilotUiState.setSelected(e, active));
            element("staff-section-" + name).ifPresent(element -> element.setAttribute("aria-hidden", Boolean.toString(!active)));
            element("staff-tab-" + name).ifPresent(element -> element.setAttribute("aria-selected", Boolean.toString(active)));
        }
        invalidateStyles();
    }

    /**
     * Clamps the page to the current filtered count before computing the first row. For example,
     * 13 issues on page 2 start at index 12, so slot 0 is filled and slots 1 to 5 are hidden.
     * Hidden slots keep their old bindings but are not shown.
     */
    private void refreshIssues() {
        int pageCount = diagnosticPageCount();
        diagnosticPage = Math.max(0, Math.min(pageCount - 1, diagnosticPage));
        int firstIssue = diagnosticPage * ISSUE_SLOTS;
        List<Issue> displayed = filteredIssues();
        for (int slot = 0; slot < ISSUE_SLOTS; slot++) {
            int issueIndex = firstIssue + slot;
            boolean present = issueIndex < displayed.size();
            int itemSlot = slot;
            element("staff-issue-" + itemSlot).ifPresent(e -> PilotUiState.setHidden(e, !present));
            if (present) {
                Issue issue = displayed.get(issueIndex);
                bindings().set(issuePath(slot, "severity"), severityLabel(issue.severity()));
                bindings().set(issuePath(slot, "code"), safe(issue.code(), "DIAGNOSTIC"));
                bindings().set(issuePath(slot, "message"), safe(issue.message(), "Anomalie sans détail"));
                // The error class is toggled only for filled slots, matching severity "ERROR"
                // without regard to case.
                setClass("staff-issue-" + slot, "is-error", "ERROR".equalsIgnoreCase(issue.severity()));
            }
        }
        bindings().set("staff.diagnostic.page", diagnosticPageLabel());
        // Pagination is hidden when everything fits on one page.
        element("staff-diagnostic-pagination").ifPresent(e -> PilotUiState.setHidden(e, pageCount <= 1));
        setDisabled("staff-diagnostic-previous", diagnosticPage <= 0);
        setDisabled("staff-diagnostic-next", diagnosticPage >= pageCount - 1);
        element("staff-diagnostic-empty").ifPresent(e -> PilotUiState.setHidden(e, !displayed.isEmpty()));
        element("staff-client-warning")
                .ifPresent(e -> PilotUiState.setHidden(e, RenrenixKeybinds.warnings().isEmpty()));
    }

    /**
     * Returns early when clamping yields the current page, so repeated clicks at an edge cause no
     * re-render.
     */
    private void setDiagnosticPage(int requestedPage) {
        int nextPage = Math.max(0, Math.min(diagnosticPageCount() - 1, requestedPage));
        if (nextPage == diagnosticPage) return;
        diagnosticPage = nextPage;
        refreshIssues();
        invalidateStyles();
    }

    /**
     * Ceiling division with a floor of 1. For example, 0 issues gives 1 page, 6 gives 1 and 7
     * gives 2, so the label never reads "1 / 0".
     */
    private int diagnosticPageCount() {
        return Math.max(1, (filteredIssues().size() + ISSUE_SLOTS - 1) / ISSUE_SLOTS);
    }

    private String diagnosticPageLabel() {
        return (diagnosticPage + 1) + " / " + diagnosticPageCount();
    }

    /**
     * Opens a `class_408` screen holding the given text in place of this panel, and only when a
     * player connection exists.
     */
    private void prepareCommand(String command) {
        if (!hasPlayerConnection()) {
            showNotice("Aucun joueur connecté pour préparer cette commande.", true);
            return;
        }
        field_22787.method_1507(new class_408(command));
    }

    /**
     * Sends the command without a leading slash. Presses within 650 ms of the last accepted one
     * are dropped silently, with no notice. For example, a command at time t blocks further
     * commands until t + 0.65 s.
     */
    private void executeCommand(String command) {
        if (!hasPlayerConnection()) {
            showNotice("Aucun joueur connecté pour exécuter cette commande.", true);
            return;
        }
        long now = System.nanoTime();
        if (now < commandCooldownUntil) return;
        commandCooldownUntil = now + 650_000_000L;
        field_22787.field_1724.field_3944.method_45730(command);
        showNotice("Commande transmise au serveur ; consultez le résultat dans le chat.", false);
    }

    /**
     * Needs the client, its player and the player's network handler, since every command path goes
     * through that handler.
     */
    private boolean hasPlayerConnection() {
        return field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.field_3944 != null;
    }

    /**
     * Compares live ticket and map access with the cached values and updates only what changed.
     * The restricted class on the permissions block is recomputed whenever either flag changed,
     * and is set when either is denied.
     */
    private void refreshHelpopAccess() {
        boolean authorized = HelpopClientState.authorized();
        boolean adminMapAuthorized = adminMapAllowed(state);
        boolean helpopChanged = !helpopAccessKnown || helpopAuthorized != authorized;
        boolean adminMapChanged = !adminMapAccessKnown || this.adminMapAuthorized != adminMapAuthorized;
        if (!helpopChanged && !adminMapChanged) return;
        if (helpopChanged) {
            helpopAccessKnown = true; helpopAuthorized = authorized;
            bindings().set("staff.access.tickets", accessStatus(authorized));
            setDisabled("staff-tickets-tab", !authorized);
            setDisabled("staff-tool-tickets", !authorized);
            setDisabled("staff-nav-tickets", !authorized);
        }
        if (adminMapChanged) {
            adminMapAccessKnown = true; this.adminMapAuthorized = adminMapAuthorized;
            bindings().set("staff.access.map", accessStatus(adminMapAuthorized));
            setDisabled("staff-map", !adminMapAuthorized);
        }
        setClass("staff-permissions", "is-restricted", !authorized || !adminMapAuthorized);
    }

    private static String accessStatus(boolean allowed) { return allowed ? "Autorisé" : "Refusé"; }

    /**
     * Stores a trimmed message, using an empty string for null, so it can be replayed later. The
     * notice element is hidden when the message is null or blank, and the error class follows the
     * flag.
     */
    private void showNotice(String message, boolean error) {
        notice = safe(message, "");
        noticeError = error;
        bindings().set("staff.notice", notice);
        element("staff-notice").ifPresent(e -> PilotUiState.setHidden(e, message == null || message.isBlank()));
        setClass("staff-notice", "astra-notice--error", error);
    }

    /**
     * Does nothing when the element is absent or already in the requested state, so styles are
     * invalidated only on a real change.
     */
    private void setDisabled(String id, boolean disabled) {
        UiElement control = element(id).orElse(null);
        if (control == null || control.disabled() == disabled) return;
        if (disabled) control.setAttribute("disabled", "disabled");
        else control.removeAttribute("disabled");
        invalidateStyles();
    }

    /**
     * Returns the all-clear text only when both errors and warnings are zero; otherwise it returns
     * both counts, for example "1 erreur · 0 avertissements".
     */
    private String diagnosticSummary() {
        if (state.errors() == 0 && state.warnings() == 0) return "Aucune incohérence bloquante détectée.";
        return countLabel(state.errors(), "erreur", "erreurs") + " · "
                + countLabel(state.warnings(), "avertissement", "avertissements");
    }

    /**
     * Zero and counts above one use the plural, one uses the singular: "0 erreurs", "1 erreur", "4
     * erreurs".
     */
    private static String countLabel(int count, String singular, String plural) {
        if (count == 0) return "0 " + plural;
        return count + " " + (count == 1 ? singular : plural);
    }

    /**
     * Picks the singular only for exactly one, as in "1 autorisée" against "0 autorisées".
     */
    private static String countWithAdjective(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    /**
     * Lists at most the first three local key warnings, joined with a middle dot.
     */
    private static String clientWarningSummary() {
        List<String> warnings = RenrenixKeybinds.warnings();
        return warnings.isEmpty() ? "Aucune alerte de touche locale."
                : String.join(" · ", warnings.subList(0, Math.min(3, warnings.size())));
    }

    /**
     * For example, slot 2 and field "message" give "staff.issue.2.message".
     */
    private static String issuePath(int slot, String field) { return "staff.issue." + slot + "." + field; }

    /**
     * Any severity other than "ERROR" (ignoring case), including null or unknown values, is
     * labelled as a warning.
     */
    private static String severityLabel(String severity) {
        return "ERROR".equalsIgnoreCase(severity) ? "ERREUR" : "AVERTISSEMENT";
    }

    /**
     * Divides by 2^30, so 3221225472 bytes render as "3.0 Gio".
     */
    private static String memory(long bytes) {
        return String.format(Locale.ROOT, "%.1f Gio", bytes / 1_073_741_824D);
    }

    /**
     * Returns 0 when the maximum is zero or negative; otherwise it rounds and clamps to 0..100, so
     * 1.5 GiB of 4 GiB (37.5) becomes 38.
     */
    private static int memoryPercent(long used, long maximum) {
        if (maximum <= 0) return 0;
        return (int) Math.max(0, Math.min(100, Math.round(used * 100.0D / maximum)));
    }

    /**
     * Rounds the percentage to the nearest ten, with halves going up: 73 becomes 70, 75 becomes 80
     * and 100 stays 100.
     */
    private static int memoryBucket(long used, long maximum) {
        int percent = memoryPercent(used, maximum);
        return Math.min(100, Math.max(0, ((percent + 5) / 10) * 10));
    }

    /**
     * Blank or null values give the fallback; any other value is returned trimmed.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Previous and next section buttons step the tab index, relying on `selectTab` to clamp at
     * both ends.
     */
    @UIAction("staff.section.previous")
    private void previousSection() { selectTab(tab - 1); }

    @UIAction("staff.section.next")
    private void nextSection() { selectTab(tab + 1); }

    /**
     * An empty or blank query returns the snapshot list itself. Otherwise each issue matches when
     * its joined severity, code and message, lowercased, contain the query as a substring.
     */
    private List<Issue> filteredIssues() {
        String needle = diagnosticQuery.trim().toLowerCase(Locale.ROOT);
        return needle.isBlank() ? state.issues() : state.issues().stream()
                .filter(issue -> (issue.severity() + " " + issue.code() + " " + issue.message())
                        .toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    @Override
    protected void onDomInputChanged(UiElement field, String value) {
        if (!field.id().equals("staff-diagnostic-search")) return;
        diagnosticQuery = value; bindings().set("staff.diagnostic.query", value);
        diagnosticPage = 0;
        refreshIssues();
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Key 256 is the GLFW escape key; it first closes the open navigation and consumes the
        // press. Otherwise the support handler gets the key, then the superclass.
        if (key == 256 && staffNavigation.closeIfOpen()) return true;
        return support != null && support.keyPressed(key, scan, mods) || super.method_25404(key, scan, mods);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        focus = staffNavigation.resize(authoredWidth(), authoredHeight(), focus);
        selectTab(tab);
        if (support != null) { support.restoreScrollOffsets(offsets); support.restoreFocus(focus); }
    }

    @Override
    protected void renderTooltips(class_332 context, int x, int y, float delta) { if (support != null) support.renderTooltips(context, x, y); }

    @Override
    public void method_25432() {
        if (support != null) support.close();
        super.method_25432();
    }

    /**
     * Immutable snapshot from `read`; `issues` is the copy made there, holding at most 64 entries.
     */
    public record State(
            long usedMemory,
            long committedMemory,
            long maxMemory,
            double averageTickMs,
            double tps,
            int jsonCacheEntries,
            int onlinePlayers,
            int storedProfiles,
            int npcs,
            int properties,
            int mobZones,
            int allowedMobZones,
            int activeCrossings,
            int activeTravelers,
            int quests,
            int spells,
            int dialogues,
            int rewards,
            int catalogIssues,
            int errors,
            int warnings,
            boolean adminMapAccess,
            List<Issue> issues) {}

    /**
     * One diagnostic entry; `severity` is compared against "ERROR" ignoring case, and blank code
     * or message is replaced when displayed.
     */
    public record Issue(String severity, String code, String message) {}
}
