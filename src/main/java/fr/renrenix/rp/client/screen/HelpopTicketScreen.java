/*
 * Runs a staff screen for HelpOP tickets, built from an authored HTML document whose elements are
 * shown, hidden and filled through bindings. A ticket list comes either from HelpopClientState or
 * from a fixed preview list. It is filtered by status and a search query, cut into pages of four
 * card slots, and one selected ticket is shown in a detail view. Accept and goto are sent at once,
 * while bring, refuse and close first open a confirmation dialog. Each send goes through an
 * ActionTransport and a UiRequestGate, and further actions stay blocked until applyTicketSnapshot
 * brings in new server data. Almost every state change ends in refresh, which rewrites all
 * bindings and control states from the fields.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.HelpopClientState;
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

/**
 * Gestion staff des tickets HelpOP. Ce client n'affiche qu'un instantané et n'envoie qu'un identifiant de ticket
 * et un verbe, vérifiés par le serveur.
 */
public final class HelpopTicketScreen extends WebRuntimeHtmlScreen implements StaffSensitiveScreen {
    /**
     * Passed to the superclass constructor, which loads this document; every element id used below
     * must exist in it.
     */
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/staff/helpop_tickets.html");
    /**
     * Page size returned by ticketsPerPageFor; it matches the four card slots that
     * configureBindings, refresh and setAllActionButtonsDisabled loop over.
     */
    private static final int TICKETS_PER_PAGE = 4;
    private static final int COMPACT_TICKETS_PER_PAGE = 2;
    private static final int COMPACT_MAX_WIDTH = 690;
    private static final int COMPACT_MAX_HEIGHT = 550;
    private static final long ACTION_TIMEOUT_NANOS = 5_000_000_000L;
    /**
     * sendAction calls available first and calls send only if it returns true; a RuntimeException
     * thrown by send is caught there and turned into an unknown-result notice instead of escaping.
     */
    public interface ActionTransport {
        boolean available();
        void send(int ticketId, String action);
    }

    /**
     * Live transport: it is available only while HelpOP access is authorized and the client can
     * send on the ticket action channel; send writes the ticket id and then the action verb into a
     * new buffer.
     */
    private static final ActionTransport LIVE = new ActionTransport() {
        @Override
        public boolean available() {
            return HelpopClientState.authorized() && ClientPlayNetworking.canSend(RenrenixPackets.HELPOP_TICKET_ACTION);
        }

        @Override
        public void send(int ticketId, String action) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10804(ticketId);
            buf.method_10788(action, 16);
            ClientPlayNetworking.send(RenrenixPackets.HELPOP_TICKET_ACTION, buf);
        }
    };

    /**
     * Stays LIVE unless createDevelopmentGalleryScreen replaces it; sendAction compares by
     * identity with LIVE to tell a plain preview from a preview that has a test transport.
     */
    private ActionTransport transport = LIVE;
    /**
     * Tracks the one in-flight request: begin gates each send, snapshot settles it, expire is
     * polled every tick, and uncertain marks a send that threw.
     */
    private final UiRequestGate request = new UiRequestGate();
    /**
     * Null until onDocumentReady runs, so every use is null-checked; a document reload closes the
     * old instance before creating a new one.
     */
    private RenrenixScreenSupport support;
    private final StaffWorkspaceNavigation staffNavigation = new StaffWorkspaceNavigation(
            StaffModuleNavigation.Destination.TICKETS
    );
    /**
     * Non-null only for dev previews; isDevPreview, isAuthorized and tickets all depend on whether
     * this is null.
     */
    private final List<fr.renrenix.rp.client.HelpopClientState.TicketView> previewTickets;
    private final StaffScreenOrigin origin;
    /**
     * The query, filter, view and notice fields outlive document reloads; onDocumentReady and
     * refresh re-apply them to the new elements.
     */
    private String query = "";
    private String statusFilter = "active";
    private String view = "list";
    private String notice = "";
    private String noticeKind = "";
    private int ticketPage;
    /**
     * -1 means no selection; ticketById returns null for any negative id, so selectedTicket is
     * then null.
     */
    private int selectedTicketId = -1;
    /**
     * While true, sendAction, requestConfirmation, confirmAction and returnToPanel do nothing;
     * only applyTicketSnapshot clears it.
     */
    private boolean actionPending;
    private int pendingTicketId = -1;
    private String pendingAction = "";
    private long pendingSinceNanos;
    /**
     * Only a positive id counts as an open confirmation in method_25419, method_25404,
     * onDocumentReady and confirmAction.
     */
    private int confirmTicketId = -1;
    private String confirmAction = "";

    public HelpopTicketScreen() {
        this(StaffScreenOrigin.STAFF_HUB);
    }

    public HelpopTicketScreen(StaffScreenOrigin origin) {
        this(null, origin);
    }

    private HelpopTicketScreen(List<fr.renrenix.rp.client.HelpopClientState.TicketView> previewTickets,
                               StaffScreenOrigin origin) {
        super(class_2561.method_43470("Assistance staff"), DOCUMENT);
        // A copy is stored, so later changes to the caller's list do not reach the preview.
        this.previewTickets = previewTickets == null ? null : List.copyOf(previewTickets);
        // A null origin falls back to the staff hub, so staffScreenOrigin and back navigation
        // never get null.
        this.origin = origin == null ? StaffScreenOrigin.STAFF_HUB : origin;
    }

    public static HelpopTicketScreen devPreview(List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets) {
        // Throws before any screen is built unless the gallery capture environment is present.
        requireGalleryCaptureEnvironment();
        // A null list is replaced by an empty one so that previewTickets stays non-null and the
        // screen still counts as a preview.
        return new HelpopTicketScreen(tickets == null ? List.of() : tickets, StaffScreenOrigin.STANDALONE);
    }

    /** Point d'entrée réservé aux captures DEV. */
    public static HelpopTicketScreen createDevelopmentGalleryScreen(
            List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets,
            ActionTransport transport) {
        HelpopTicketScreen screen = devPreview(tickets);
        // Once a non-LIVE transport is set, sendAction really calls it even in preview, letting
        // captures show the pending state.
        screen.transport = Objects.requireNonNull(transport);
        return screen;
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
    public StaffScreenOrigin staffScreenOrigin() {
        return origin;
    }

    @Override
    public StaffCapability requiredStaffCapability() {
        return StaffCapability.HELPOP;
    }

    @Override
    public boolean closeOnCapabilityLoss() {
        // Previews are not tied to staff capability, so they stay open when it is lost.
        return !isDevPreview();
    }

    /**
     * Both a development environment and the renrenix.ui.gallery.capture system property set to
     * true are required. Anything else throws, so a preview cannot be built outside gallery
     * captures.
     */
    private static void requireGalleryCaptureEnvironment() {
        if (FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("renrenix.ui.gallery.capture")) return;
        throw new IllegalStateException("L'aperçu HelpOP est réservé à la capture de galerie DEV.");
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Only initial values are defined here; refresh overwrites them once the document is
        // ready.
        bindings.define("helpop.count", countLabel());
        bindings.define("helpop.page", "1 / 1");
        bindings.define("helpop.notice", notice);
        bindings.define("helpop.query", query);
        bindings.define("helpop.detail.title", "");
        bindings.define("helpop.detail.created", "");
        bindings.define("helpop.detail.requester", "");
        bindings.define("helpop.detail.status", "");
        bindings.define("helpop.detail.assignee", "");
        bindings.define("helpop.detail.message", "");
        bindings.define("helpop.detail.page", "1 / 1");
        bindings.define("helpop.confirm.title", "Confirmer l'intervention ?");
        bindings.define("helpop.confirm.message", "Cette action sera vérifiée par le serveur.");
        bindings.define("helpop.confirm.action", "CONFIRMER");
        // Each of the four card slots gets requester, message, status and assignee bindings, named
        // by cardPath, for example helpop.card.0.requester.
        for (int slot = 0; slot < 4; slot++) {
            bindings.define(cardPath(slot, "requester"), "");
            bindings.define(cardPath(slot, "message"), "");
            bindings.define(cardPath(slot, "status"), "");
            bindings.define(cardPath(slot, "assignee"), "");
        }
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(
                class_2561.method_43470("Assistance staff indisponible")
        );
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // An unauthorized viewer gets the screen replaced by method_1507(null) before support or
        // navigation are built.
        if (!isAuthorized()) {
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        // A reload of the document must not leave the previous support instance open.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(
                this,
                document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null)
        );
        staffNavigation.mount(document, support, this::revealFocusControl,
                authoredWidth(), authoredHeight());
        StaffModuleNavigation.applyAvailability(document);
        // refresh runs first so cards and views match the current state before the saved notice is
        // shown again.
        refresh(false);
        showNotice(notice, noticeKind.equals("error"));
        // A confirmation that was open before the reload is rebuilt from its ticket id; if the
        // ticket no longer exists, requestConfirmation gets null and opens nothing.
        if (confirmTicketId > 0) {
            requestConfirmation(ticketById(confirmTicketId), confirmAction);
        }
    }

    @Override
    protected void onDomInputChanged(UiElement field, String value) {
        // Only the search field drives this handler; the page goes back to 0 because the old page
        // may be past the end of the new filtered list.
        if (!field.id().equals("helpop-search")) return;
        query = value;
        bindings().set("helpop.query", value);
        ticketPage = 0;
        refresh(false);
    }

    @UIAction("staff.workspace.toggle")
    private void toggleStaffNavigation() {
        staffNavigation.toggle();
    }

    @UIAction("helpop.view")
    private void changeView(UiActionContext context) {
        String next = context.source().attribute("data-view");
        // The tools value toggles the staff navigation instead of switching views; values other
        // than list and detail are ignored.
        if ("tools".equals(next)) {
            staffNavigation.toggle();
            return;
        }
        if (List.of("list", "detail").contains(next)) {
            view = next;
            refresh(false);
        }
    }

    @UIAction("helpop.filter")
    private void changeFilter(UiActionContext context) {
        String next = context.source().attribute("data-filter");
        // Any unknown or missing data-filter value falls back to active instead of leaving an
        // empty filter.
        statusFilter = List.of("active", "open", "taken", "closed").contains(next) ? next : "active";
        ticketPage = 0;
        refresh(false);
    }

    @UIAction("staff.nav.hub")
    private void staffNavHub() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.HUB);
    }

    @UIAction("staff.nav.tickets")
    private void staffNavTickets() {
        StaffModuleNavigation.open(
                field_22787,
                StaffModuleNavigation.Destination.TICKETS,
                origin
        );
    }

    @UIAction("staff.nav.audit")
    private void staffNavAudit() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.AUDIT);
    }

    @UIAction("staff.nav.jobs")
    private void staffNavJobs() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JOBS);
    }

    @UIAction("staff.nav.map")
    private void staffNavMap() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.MAP);
    }

    @UIAction("staff.nav.justice")
    private void staffNavJustice() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JUSTICE);
    }

    @UIAction("helpop.panel")
    private void returnToPanel() {
        // Ignored while an action is pending; in preview only a notice is shown and no navigation
        // happens.
        if (field_22787 == null || actionPending) return;
        if (isDevPreview()) {
            showNotice("Aperçu local : aucune commande n'est transmise.", false);
            return;
        }
        StaffScreenNavigation.back(field_22787, origin, null);
        showNotice("Retour au panel demandé au serveur.", false);
    }

    @UIAction("helpop.close")
    private void dismiss() {
        method_25419();
    }

    @Override
    public void method_25419() {
        // Closing works in stages: an open navigation panel, then an open confirmation, then the
        // detail view back to the list, and only from the list a return to the origin screen.
        if (staffNavigation.closeIfOpen()) return;
        if (confirmTicketId > 0) {
            cancelConfirmation();
            return;
        }
        if (view.equals("detail")) {
            backToTickets();
        } else {
            StaffScreenNavigation.back(field_22787, origin, null);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 first closes the navigation panel, then the confirmation; any other key
        // goes to support and then to the superclass.
        if (keyCode == 256 && staffNavigation.closeIfOpen()) return true;
        if (keyCode == 256 && confirmTicketId > 0) {
            cancelConfirmation();
            return true;
        }
        return support != null && support.keyPressed(keyCode, scanCode, modifiers)
                || super.method_25404(keyCode, scanCode, modifiers);
    }

    @UIAction("helpop.previous")
    private void previousTickets() {
        // Changing pages clears the selection because the selected ticket may not be on the new
        // page.
        if (ticketPage <= 0) return;
        ticketPage--;
        selectedTicketId = -1;
        refresh(true);
        // Focus moves to the next button since refresh disables the previous button when the new
        // page is page 0.
        focusControl("helpop-next");
    }

    @UIAction("helpop.next")
    private void nextTickets() {
        if (ticketPage + 1 >= ticketPageCount()) return;
        ticketPage++;
        selectedTicketId = -1;
        refresh(true);
        // For the same reason, focus goes to the previous button, which is enabled on any page
        // after the first.
        focusControl("helpop-previous");
    }

    @UIAction("helpop.select")
    private void selectTicket(UiActionContext context) {
        // The ticket is picked from the card's data-slot, falling back to the current selection
        // when there is none.
        fr.renrenix.rp.client.HelpopClientState.TicketView ticket = ticketFromContext(context);
        if (ticket == null) return;
        selectedTicketId = ticket.id();
        view = "detail";
        refresh(false);
        revealFocusControl("helpop-detail-scroll");
    }

    @UIAction("helpop.detail.back")
    private void backToTickets() {
        view = "list";
        refresh(false);
        // Focus goes back to the first card slot so keyboard users land in the list.
        focusControl("helpop-ticket-0");
    }

    @UIAction("helpop.action.accept")
    private void accept(UiActionContext context) {
        // Accept and goto go straight to sendAction; bring, refuse and close below go through
        // requestConfirmation first.
        sendAction(ticketFromContext(context), "accept");
    }

    @UIAction("helpop.action.goto")
    private void goTo(UiActionContext context) {
        sendAction(ticketFromContext(context), "goto");
    }

    @UIAction("helpop.action.bring")
    private void requestBring(UiActionContext context) {
        requestConfirmation(ticketFromContext(context), "bring");
    }

    @UIAction("helpop.action.refuse")
    private void requestRefuse(UiActionContext context) {
        requestConfirmation(ticketFromContext(context), "refuse");
    }

    @UIAction("helpop.action.close")
    private void requestClose(UiActionContext context) {
        requestConfirmation(ticketFromContext(context), "close");
    }

    @UIAction("helpop.confirm.cancel")
    private void cancelConfirmation() {
        // Clearing both fields makes confirmAction and the key and close handlers treat the dialog
        // as closed.
        confirmTicketId = -1;
        confirmAction = "";
        hidden("helpop-confirm", true);
        if (support != null) support.closeModal();
    }

    @UIAction("helpop.confirm.send")
    private void confirmAction() {
        // A blank action, a non-positive id or a pending request leaves the dialog untouched.
        if (confirmTicketId <= 0 || confirmAction.isBlank() || actionPending) return;
        // The ticket is looked up again by id; if the last snapshot removed it, sendAction
        // receives null and sends nothing.
        fr.renrenix.rp.client.HelpopClientState.TicketView ticket = ticketById(confirmTicketId);
        String action = confirmAction;
        // The confirmation state is cleared before sending so the dialog closes whatever
        // sendAction then decides.
        confirmTicketId = -1;
        confirmAction = "";
        hidden("helpop-confirm", true);
        if (support != null) support.closeModal();
        sendAction(ticket, action);
    }

    /** Entrée de paquet du client ; ignorée pendant les aperçus DEV. */
    public void applyNetworkTicketSnapshot() {
        // Dev previews keep their fixed list, so server snapshots must not reset their state.
        if (isDevPreview()) return;
        applyTicketSnapshot();
    }

    public void applyTicketSnapshot() {
        // Computed before the pending state is cleared: the dialog survives only if no request was
        // in flight and its ticket is still active in the new list. For example, a close
        // confirmation open on ticket 7 is dropped when the snapshot shows ticket 7 as resolved.
        boolean keepConfirmation = !actionPending && shouldKeepConfirmation(
                confirmTicketId,
                confirmAction,
                tickets()
        );
        // A snapshot settles any in-flight request, so the pending fields are reset right after.
        request.snapshot();
        actionPending = false;
        pendingTicketId = -1;
        pendingAction = "";
        pendingSinceNanos = 0L;
        if (!keepConfirmation) {
            confirmTicketId = -1;
            confirmAction = "";
        }
        // A selection whose ticket vanished from the snapshot is dropped so the detail view shows
        // its empty state.
        if (selectedTicketId >= 0 && selectedTicket() == null) selectedTicketId = -1;
        showNotice("Tickets actualisés par le serveur.", false);
        hidden("helpop-confirm", !keepConfirmation);
        if (!keepConfirmation && support != null) support.closeModal();
        refresh(false);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Authorization is rechecked every tick; losing it closes the screen the same way as in
        // onDocumentReady.
        if (!isAuthorized()) {
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        // When the gate reports that a request expired, the result is shown as unknown and refresh
        // updates the controls.
        if (request.expire(System.nanoTime())) {
            showNotice("Résultat inconnu. Attendez le prochain snapshot ou rouvrez les tickets pour vérifier leur état. Aucune intervention n’a été renvoyée.", true);
            refresh(false);
        }
    }

    public static boolean isHelpopSurface(class_437 screen) {
        return screen instanceof HelpopTicketScreen;
    }

    private void requestConfirmation(fr.renrenix.rp.client.HelpopClientState.TicketView ticket, String action) {
        // Only bring, refuse and close on an active ticket can open a confirmation, and never
        // while a request is pending.
        if (ticket == null || !ticket.active() || actionPending || !isConfirmationAction(action)) return;
        confirmTicketId = ticket.id();
        confirmAction = action;
        // A null or blank requester name reads as ce joueur in the dialog text.
        String requester = safe(ticket.requesterName(), "ce joueur");
        switch (action) {
            case "bring" -> {
                bindings().set("helpop.confirm.title", "Amener " + requester + " auprès de vous ?");
                bindings().set("helpop.confirm.message", "Le joueur sera téléporté à votre position actuelle après vérification serveur.");
                bindings().set("helpop.confirm.action", "Amener");
            }
            case "refuse" -> {
                bindings().set("helpop.confirm.title", "Refuser la demande de " + requester + " ?");
                bindings().set("helpop.confirm.message", "Le ticket sera marqué refusé et son dossier restera consultable. Le demandeur sera informé.");
                bindings().set("helpop.confirm.action", "Refuser");
            }
            // isConfirmationAction has already limited action to three values, so this branch
            // handles close.
            default -> {
                bindings().set("helpop.confirm.title", "Clôturer la demande de " + requester + " ?");
                bindings().set("helpop.confirm.message", "Le ticket quittera les demandes actives. Son message restera consultable dans les tickets clôturés.");
                bindings().set("helpop.confirm.action", "Clôturer");
            }
        }
        openModal();
    }

    private void sendAction(fr.renrenix.rp.client.HelpopClientState.TicketView ticket, String action) {
        // Guards come first: a missing or inactive ticket, a pending request or an unknown verb
        // means nothing is sent and no notice is shown.
        if (ticket == null || !ticket.active() || actionPending || !isAllowedAction(action)) return;
        // In a preview without a test transport, nothing is sent and only a notice is shown.
        if (isDevPreview() && transport == LIVE) {
            showNotice("Aperçu local : l’intervention n’est pas transmise.", false);
            return;
        }
        if (!transport.available()) {
            showNotice("Cette intervention ne peut pas être transmise sur cette connexion.", true);
            return;
        }
        // The gate may refuse to begin; the method then returns silently without touching the
        // pending state.
        if (!request.begin(System.nanoTime())) return;
        actionPending = true;
        pendingTicketId = ticket.id();
        pendingAction = action;
        pendingSinceNanos = System.nanoTime();
        try {
            transport.send(ticket.id(), action);
        } catch (RuntimeException failure) {
            request.uncertain();
            showNotice("Résultat inconnu. Attendez un snapshot avant une nouvelle intervention.", true);
            refresh(false);
            return;
        }
        showNotice("Intervention transmise… le serveur vérifie le ticket.", false);
        refresh(false);
    }

    private void refresh(boolean ensureSelection) {
        List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets = filteredTickets();
        // Clamps the page into range after filtering changes; for example, with 9 tickets there
        // are 3 pages, so a stored page 5 becomes 2, and with no tickets it becomes 0.
        ticketPage = Math.max(0, Math.min(ticketPage, ticketPageCount() - 1));
        bindings().set("helpop.count", countLabel());
        bindings().set("helpop.page", (ticketPage + 1) + " / " + ticketPageCount());
        List<fr.renrenix.rp.client.HelpopClientState.TicketView> visible = pageTickets();
        for (int slot = 0; slot < 4; slot++) {
            // Slots past the end of the visible page are hidden and their bindings emptied so
            // stale text from an earlier page is not kept.
            boolean present = slot < visible.size();
            String cardId = "helpop-ticket-" + slot;
            hidden(cardId, !present);
            if (!present) {
                clearCard(slot);
                continue;
            }
            fr.renrenix.rp.client.HelpopClientState.TicketView ticket = visible.get(slot);
            boolean taken = "taken".equals(ticket.status());
            bindings().set(cardPath(slot, "requester"), safe(ticket.requesterName(), "Joueur inconnu"));
            bindings().set(cardPath(slot, "message"), excerpt(ticket.message()));
            bindings().set(cardPath(slot, "status"), statusLabel(ticket.status()));
            // A blank or missing assignee reads Non attribué; otherwise the trimmed name follows
            // Par.
            bindings().set(cardPath(slot, "assignee"), safe(ticket.assigneeName(), "").isBlank()
                    ? "Non attribué" : "Par " + safe(ticket.assigneeName(), "un membre du staff"));
            setClass(cardId, "is-taken", taken);
            setClass(cardId, "is-selected", ticket.id() == selectedTicketId);
        }
        boolean empty = tickets.isEmpty();
        hidden("helpop-empty", !empty);
        hidden("helpop-ticket-grid", empty);
        for (String section : List.of("list", "detail")) {
            hidden("helpop-" + section + "-view", !view.equals(section));
            element("helpop-view-" + section).ifPresent(e -> PilotUiState.setSelected(
                    e, view.equals(section)));
        }
        for (String filter : List.of("active", "open", "taken", "closed")) {
            element("helpop-filter-" + filter).ifPresent(e -> PilotUiState.setSelected(
                    e, filter.equals(statusFilter)));
        }
        hidden("helpop-list-pagination", !view.equals("list"));
        hidden("helpop-detail-footer", !view.equals("detail"));
        setDisabled("helpop-previous", ticketPage == 0);
        setDisabled("helpop-next", ticketPage + 1 >= ticketPageCount());
        // Action buttons are enabled only when a request is not pending and the selected ticket
        // exists and is active; card buttons follow the selection too, not their own slot.
        setAllActionButtonsDisabled(actionPending || selectedTicket() == null || !selectedTicket().active());
        setDisabled("helpop-view-detail", selectedTicket() == null);
        refreshDetail();
    }

    private void refreshDetail() {
        fr.renrenix.rp.client.HelpopClientState.TicketView ticket = selectedTicket();
        hidden("helpop-detail-empty", ticket != null);
        hidden("helpop-detail-card", ticket == null);
        hidden("helpop-actions-content", ticket == null);
        if (ticket == null) {
            bindings().set("helpop.detail.title", "");
            bindings().set("helpop.detail.created", "");
            bindings().set("helpop.detail.requester", "");
            bindings().set("helpop.detail.status", "");
            bindings().set("helpop.detail.assignee", "");
            bindings().set("helpop.detail.message", "");
            bindings().set("helpop.detail.page", "1 / 1");
            return;
        }
        boolean taken = "taken".equals(ticket.status());
        String requester = safe(ticket.requesterName(), "Joueur inconnu");
        bindings().set("helpop.detail.title", "Assistance · " + requester);
        // createdAt is read as epoch milliseconds and shown in the system time zone; for example,
        // 0 with a UTC zone reads 01/01/1970 00:00.
        bindings().set("helpop.detail.created", DateTimeFormatter
                .ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(ticket.createdAt())));
        bindings().set("helpop.detail.requester", requester);
        bindings().set("helpop.detail.status", statusLabel(ticket.status()));
        bindings().set("helpop.detail.assignee", safe(ticket.assigneeName(), "").isBlank()
                ? "Non attribué" : "Assigné à " + safe(ticket.assigneeName(), "un membre du staff"));
        bindings().set("helpop.detail.message", safe(ticket.message(), "Message vide"));
        // The detail page binding is emptied whenever a ticket is shown, unlike the 1 / 1 used for
        // the empty state.
        bindings().set("helpop.detail.page", "");
        setClass("helpop-detail-card", "is-taken", taken);
    }

    private void setAllActionButtonsDisabled(boolean disabled) {
        for (int slot = 0; slot < 4; slot++) {
            for (String action : new String[]{"accept", "goto", "bring", "refuse", "close"}) {
                setDisabled("helpop-ticket-" + slot + "-" + action, disabled);
            }
        }
        for (String action : new String[]{"accept", "goto", "bring", "refuse", "close"}) {
            setDisabled("helpop-detail-" + action, disabled);
        }
        // The shell's is-pending class follows actionPending, not the disabled flag passed in.
        setClass("helpop-shell", "is-pending", actionPending);
    }

    private void clearCard(int slot) {
        for (String field : new String[]{"requester", "message", "status", "assignee"}) {
            bindings().set(cardPath(slot, field), "");
        }
    }

    private void showNotice(String message, boolean error) {
        // Stored in fields so onDocumentReady can show the same notice again after a reload.
        notice = safe(message, "");
        noticeKind = error ? "error" : "";
        bindings().set("helpop.notice", notice);
        // A blank notice hides the whole notice element.
        hidden("helpop-notice", notice.isBlank());
        setClass("helpop-notice", "astra-notice--error", error);
    }

    private void setDisabled(String id, boolean disabled) {
        UiElement control = element(id).orElse(null);
        // Missing elements and unchanged states are skipped, so styles are invalidated only on a
        // real change.
        if (control == null || control.disabled() == disabled) return;
        if (disabled) control.setAttribute("disabled", "disabled");
        else control.removeAttribute("disabled");
        invalidateStyles();
    }

    private fr.renrenix.rp.client.HelpopClientState.TicketView ticketFromContext(UiActionContext context) {
        // Buttons with a numeric data-slot act on that card of the current page; a missing,
        // non-numeric or out-of-range slot, as on detail buttons, falls back to the selected
        // ticket.
        String raw = context.sourceElement().map(element -> element.attribute("data-slot")).orElse("");
        try {
            int slot = Integer.parseInt(raw);
            List<fr.renrenix.rp.client.HelpopClientState.TicketView> visible = pageTickets();
            return slot < 0 || slot >= visible.size() ? selectedTicket() : visible.get(slot);
        } catch (NumberFormatException ignored) {
            return selectedTicket();
        }
    }

    private fr.renrenix.rp.client.HelpopClientState.TicketView selectedTicket() {
        return ticketById(selectedTicketId);
    }

    private fr.renrenix.rp.client.HelpopClientState.TicketView ticketById(int id) {
        // Negative ids, including the -1 used for no selection, return null without scanning; a
        // missing id also returns null.
        if (id < 0) return null;
        for (fr.renrenix.rp.client.HelpopClientState.TicketView ticket : tickets()) {
            if (ticket.id() == id) return ticket;
        }
        return null;
    }

    private List<fr.renrenix.rp.client.HelpopClientState.TicketView> pageTickets() {
        List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets = filteredTickets();
        int pageSize = ticketsPerPage();
        // Both bounds are clamped to the list size; for example, 9 tickets on page 2 give start 8
        // and end 9, and a page past the end gives an empty list.
        int start = Math.min(tickets.size(), ticketPage * pageSize);
        int end = Math.min(tickets.size(), start + pageSize);
        return tickets.subList(start, end);
    }

    private int ticketPageCount() {
        int pageSize = ticketsPerPage();
        // Ceiling division with at least one page: 0 tickets give 1 page, 5 give (5 + 3) / 4 = 2,
        // and 8 give 2.
        return Math.max(1, (filteredTickets().size() + pageSize - 1) / pageSize);
    }

    private int ticketsPerPage() {
        return ticketsPerPageFor(field_22789, field_22790);
    }

    static int ticketsPerPageFor(int viewportWidth, int viewportHeight) {
        // Returns TICKETS_PER_PAGE for any viewport size.
        return TICKETS_PER_PAGE;
    }

    private static boolean isAllowedAction(String action) {
        return "accept".equals(action)
                || "goto".equals(action)
                || "bring".equals(action)
                || "refuse".equals(action)
                || "close".equals(action);
    }

    static boolean shouldKeepConfirmation(
            int ticketId,
            String action,
            List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets
    ) {
        // Package-visible and static so it can be checked on its own; null tickets in the list are
        // skipped instead of throwing.
        if (ticketId <= 0 || !isConfirmationAction(action) || tickets == null) return false;
        return tickets.stream().anyMatch(ticket -> ticket != null && ticket.active() && ticket.id() == ticketId);
    }

    private static boolean isConfirmationAction(String action) {
        return "bring".equals(action) || "refuse".equals(action) || "close".equals(action);
    }

    private static String cardPath(int slot, String field) {
        return "helpop.card." + slot + "." + field;
    }

    private String countLabel() {
        // Counts are taken over all tickets, not the filtered ones, so they do not change with the
        // search or the status filter.
        long active = tickets().stream()
                .filter(fr.renrenix.rp.client.HelpopClientState.TicketView::active)
                .count();
        long closed = tickets().stream()
                .filter(fr.renrenix.rp.client.HelpopClientState.TicketView::resolved)
                .count();
        return active + " actif(s) · " + closed + " clôturé(s) · 32 dossiers maximum affichés";
    }

    private boolean isDevPreview() {
        return previewTickets != null;
    }

    private boolean isAuthorized() {
        return isDevPreview() || HelpopClientState.authorized();
    }

    private List<fr.renrenix.rp.client.HelpopClientState.TicketView> tickets() {
        // Preview screens read only their fixed list; live screens read HelpopClientState each
        // time, so every call sees the latest snapshot.
        return isDevPreview() ? previewTickets : HelpopClientState.tickets();
    }

    private List<fr.renrenix.rp.client.HelpopClientState.TicketView> filteredTickets() {
        // The query is trimmed and lower-cased once, and a blank query keeps every ticket that
        // passes the status filter.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return tickets().stream()
                .filter(ticket -> switch (statusFilter) {
                    case "closed" -> ticket.resolved();
                    case "taken" -> "taken".equals(ticket.status());
                    case "open" -> ticket.active() && !"taken".equals(ticket.status());
                    default -> ticket.active();
                })
                .filter(ticket -> needle.isBlank() || (ticket.id() + " "
                        + ticket.requesterName() + " "
                        + ticket.assigneeName() + " "
                        + ticket.message()).toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private static String statusLabel(String status) {
        // Null, open and any unknown status all read EN ATTENTE.
        return switch (status == null ? "" : status) {
            case "taken" -> "PRIS EN CHARGE";
            case "closed" -> "CLÔTURÉ";
            case "refused" -> "REFUSÉ";
            default -> "EN ATTENTE";
        };
    }

    private void hidden(String id, boolean hidden) {
        // Missing elements are ignored, but styles are invalidated on every call.
        element(id).ifPresent(e -> PilotUiState.setHidden(e, hidden));
        invalidateStyles();
    }

    private void openModal() {
        hidden("helpop-confirm", false);
        if (support != null) {
            // Passes the dialog element and its cancel button to support; either may be null if
            // the document lacks it.
            support.openModal(
                    element("helpop-confirm").orElse(null),
                    element("helpop-confirm-cancel").orElse(null));
        }
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before the superclass rebuilds the layout and are
        // put back after refresh.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        // The navigation may change which id should keep focus at the new size, so its result
        // replaces the captured one.
        focus = staffNavigation.resize(authoredWidth(), authoredHeight(), focus);
        refresh(false);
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
        // Support is closed before the superclass teardown so it does not outlive the screen.
        if (support != null) support.close();
        super.method_25432();
    }

    private static String excerpt(String value) {
        // Null or blank messages become Message vide; others are trimmed before measuring.
        String clean = safe(value, "Message vide");
        int limit = 132;
        if (clean.length() <= limit) return clean;
        int end = limit;
        // Keeps a surrogate pair whole: if the 132nd char is a high surrogate, the cut moves to
        // 131 so no lone half is shown.
        if (Character.isHighSurrogate(clean.charAt(end - 1))) end--;
        return clean.substring(0, end).trim() + "…";
    }

    private static String safe(String value, String fallback) {
        // Null and blank both give the fallback; any other value comes back trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
