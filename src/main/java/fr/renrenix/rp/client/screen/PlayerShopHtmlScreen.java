/*
 * Runs a player market screen with four modes: browsing offers, managing your own cancellable
 * offers, listing purchase requests, and writing a new request, with an offer-creation form that
 * can open over the register. Mode, the page for each mode, the selected entry, the detail and
 * form flags, the coin choice and the input drafts are all held in fields. Each action changes
 * these fields and then calls refresh(boolean), which clamps the page, repairs the selection and
 * rewrites every binding and every hidden or disabled flag. Mutating actions build a
 * PendingMutation and open a confirmation; only the confirm callback serializes it and sends it
 * through the transport. Server snapshots replace both lists and cancel any open confirmation.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.screen.PlayerShopPresentation.ConfirmationPrompt;
import fr.renrenix.rp.client.screen.PlayerShopPresentation.PendingMutation;
import fr.renrenix.rp.client.screen.PlayerShopSnapshot.RequestEntry;
import fr.renrenix.rp.client.screen.PlayerShopSnapshot.ShopEntry;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2540;

/**
 * HTML player market screen with distinct offer and purchase-order workflows.
 */
public final class PlayerShopHtmlScreen extends RenrenixWorkflowScreen implements PlayerShopRefreshReceiver {
    /**
     * Number of entry rows in the markup. Every per-page size below is at most this, so a page's
     * entries always fit in slots 0 to 3.
     */
    private static final int ENTRY_SLOTS = 4;
    /**
     * Page sizes differ by mode. REQUEST_CREATE borrows the manage size, but its list is always
     * empty, so it always has one page.
     */
    private static final int BROWSE_ENTRIES_PER_PAGE = 2;
    private static final int MANAGE_ENTRIES_PER_PAGE = 1;
    private static final int REQUEST_ENTRIES_PER_PAGE = 2;

    /**
     * Falls back to the market title when the constructor or a snapshot gives a null or blank
     * name.
     */
    private String npcName;
    /**
     * Immutable copies, replaced as a whole on each snapshot and never edited in place.
     */
    private List<ShopEntry> offers;
    private List<RequestEntry> requests;
    private Mode mode = Mode.BROWSE;
    /**
     * Each mode keeps its own page index, so switching modes and back returns to the same page;
     * refresh clamps it into range.
     */
    private int browsePage;
    private int managePage;
    private int requestPage;
    /**
     * -1 means no offer is selected; it is compared against ShopEntry.id on the current page only.
     */
    private int selectedOfferId = -1;
    /**
     * The empty string means no request is selected.
     */
    private String selectedRequestId = "";
    /**
     * Shared by both creation forms, so the coin picked in one form carries over to the other.
     */
    private boolean goldCoin;
    /**
     * Adds the detail-view class to the shell. When the authored width is 700 or less, it also
     * hides the pager and shows the back button.
     */
    private boolean detailView;
    private boolean offerForm;
    /**
     * Keyed by DOM element id and only filled for offer or request inputs; bindScreen seeds the
     * draft bindings from it, so typed values survive a rebind.
     */
    private final Map<String, String> drafts = new HashMap<>();
    private final CommercePacketTransport transport;

    /**
     * Uses the network transport; the other constructor lets a different transport be injected.
     */
    public PlayerShopHtmlScreen(String npcName, List<ShopEntry> offers, List<RequestEntry> requests) {
        this(npcName, offers, requests, CommercePacketTransport.NETWORK);
    }

    public PlayerShopHtmlScreen(String npcName, List<ShopEntry> offers, List<RequestEntry> requests,
            CommercePacketTransport transport) {
        super("Marché d’Renrenix", "ui/screens/economy/shop.html");
        // Fails at construction if the transport is null, so later calls to transport never need a
        // null check.
        this.transport = Objects.requireNonNull(transport);
        this.npcName = safe(npcName, "Marché d’Renrenix");
        this.offers = copyOffers(offers);
        this.requests = copyRequests(requests);
        // The mode starts as BROWSE, so this selects the first offer of page 0, or -1 when there
        // are no offers.
        ensureSelection();
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        for (String prefix : new String[] { "offer", "request" }) {
            for (String field : new String[] { "title", "price", "quantity" }) {
                String id = "shop-" + prefix + "-" + field;
                bindings.define("shop.draft." + id, drafts.getOrDefault(id, field.equals("title") ? "" : "1"));
            }
        }
        bindings.define("shop.name", npcName);
        bindings.define("shop.section", "Offres du marché");
        bindings.define("shop.subtitle", "Transactions entre aventuriers");
        bindings.define("shop.page", "1 / 1");
        bindings.define("shop.count", "");
        bindings.define("shop.empty", "");
        bindings.define("shop.notice", "");
        bindings.define("shop.coin", coinLabel());
        bindings.define("shop.detail.kind", "");
        bindings.define("shop.detail.id", "");
        bindings.define("shop.detail.title", "Sélectionnez une annonce");
        bindings.define("shop.detail.item", "");
        bindings.define("shop.detail.amount", "");
        bindings.define("shop.detail.price", "");
        bindings.define("shop.detail.owner", "");
        bindings.define("shop.detail.meta", "");
        bindings.define("shop.detail.action", "");
        bindings.define("shop.confirm.heading", "Confirmer cette opération ?");
        bindings.define("shop.confirm.question", "Vérifiez le registre avant de continuer.");
        bindings.define("shop.confirm.details", "");
        for (int slot = 0; slot < ENTRY_SLOTS; slot++) {
            bindings.define(path(slot, "badge"), "");
            bindings.define(path(slot, "title"), "");
            bindings.define(path(slot, "item"), "");
            bindings.define(path(slot, "amount"), "");
            bindings.define(path(slot, "price"), "");
            bindings.define(path(slot, "owner"), "");
        }
    }

    @Override
    protected void prepareScreen() {
        // Uses refresh(false) so the first render does not move focus to the pager, then focuses
        // the tab of the current mode.
        refresh(false);
        focus("shop-mode-" + mode.id());
    }

    @Override
    protected void refreshScreen() {
        refresh(false);
    }

    @Override
    protected boolean channelAvailable() {
        return transport.available(RenrenixPackets.PLAYER_SHOP_ACTION);
    }

    @Override
    protected void resized(String id) {
        // On narrow layouts, a resize of an entry row drops the detail view, so the list is shown
        // again.
        if (authoredWidth() <= 700.0 && id.startsWith("shop-entry-")) {
            detailView = false;
        }
        // A resize of any offer-form element other than the create button reopens the offer form.
        if (id.startsWith("shop-offer-") && !id.equals("shop-offer-create")) {
            offerForm = true;
        }
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        // The prefix test covers every element whose id starts with these prefixes. A null value
        // is stored as "" so drafts never holds null.
        if (element.id().startsWith("shop-offer-") || element.id().startsWith("shop-request-")) {
            drafts.put(element.id(), value == null ? "" : value);
        }
    }

    @UIAction("shop.offer.form")
    private void openOfferForm() {
        // Ignored while a request is blocked or a confirmation is open, like most actions here;
        // this keeps state from changing under a pending operation.
        if (request.blocked() || confirming()) {
            return;
        }
        offerForm = true;
        detailView = false;
        refresh();
        // Uses the superclass refresh() rather than refresh(boolean), then puts the caret in the
        // title input.
        focus("shop-offer-title");
    }

    @UIAction("shop.back")
    private void backToRegister() {
        // Ignored while a confirmation is open, so the prompt cannot be left behind the register.
        if (confirming()) {
            return;
        }
        offerForm = false;
        detailView = false;
        // Leaving the request form falls back to the request list, not to browsing.
        if (mode == Mode.REQUEST_CREATE) {
            mode = Mode.REQUESTS;
        }
        refresh();
        focus("shop-list-panel");
    }

    @UIAction("shop.mode.browse")
    private void browse() {
        selectMode(Mode.BROWSE, "shop-mode-browse");
    }

    @UIAction("shop.mode.manage")
    private void manage() {
        selectMode(Mode.MANAGE, "shop-mode-manage");
    }

    @UIAction("shop.mode.requests")
    private void requests() {
        selectMode(Mode.REQUESTS, "shop-mode-requests");
    }

    @UIAction("shop.mode.requestCreate")
    private void requestCreate() {
        selectMode(Mode.REQUEST_CREATE, "shop-mode-request-create");
    }

    @UIAction("shop.entry.select")
    private void selectEntry(UiActionContext context) {
        if (request.blocked() || confirming()) {
            return;
        }
        // The slot comes from the source element's data-slot attribute; -1 means it was missing,
        // not a number, or outside 0 to 3.
        int slot = sourceSlot(context);
        if (slot < 0) {
            return;
        }
        // Slots index the current page, so slot 1 on browse page 2 selects the fourth offer. A
        // slot past the page's last entry is ignored.
        if (mode == Mode.REQUESTS) {
            List<RequestEntry> visible = pageRequests();
            if (slot >= visible.size()) {
                return;
            }
            selectedRequestId = visible.get(slot).id();
        } else if (mode != Mode.REQUEST_CREATE) {
            List<ShopEntry> visible = pageOffers();
            if (slot >= visible.size()) {
                return;
            }
            selectedOfferId = visible.get(slot).id();
        }
        detailView = true;
        refresh(false);
        // On narrow layouts, focus moves to the detail panel, which now replaces the list;
        // otherwise it stays on the clicked row.
        focus(authoredWidth() <= 700.0 ? "shop-detail-panel" : "shop-entry-" + slot);
    }

    @UIAction("shop.previous")
    private void previousPage() {
        if (request.blocked() || confirming() || currentPage() <= 0) {
            return;
        }
        // Clearing the selection lets ensureSelection, inside refresh, pick the first entry of the
        // new page. Passing true moves focus onto the pager.
        setCurrentPage(currentPage() - 1);
        clearSelection();
        refresh(true);
    }

    @UIAction("shop.next")
    private void nextPage() {
        // Stops on the last page. For example, with 5 browse offers there are 3 pages, so page
        // index 2 cannot go forward.
        if (request.blocked() || confirming() || currentPage() + 1 >= pageCount()) {
            return;
        }
        setCurrentPage(currentPage() + 1);
        clearSelection();
        refresh(true);
    }

    @UIAction("shop.coin.toggle")
    private void toggleCoin() {
        if (request.blocked() || confirming()) {
            return;
        }
        // Only the coin binding is updated here, with no full refresh, and focus returns to the
        // coin button of whichever form is showing.
        goldCoin = !goldCoin;
        bindings().set("shop.coin", coinLabel());
        focus(mode == Mode.REQUEST_CREATE ? "shop-request-coin" : "shop-offer-coin");
    }

    @UIAction("shop.detail.action")
    private void reviewSelectedAction() {
        // Not available while either creation form is showing, because the detail action then
        // belongs to a hidden panel.
        if (request.blocked() || confirming() || offerForm || mode == Mode.REQUEST_CREATE) {
            return;
        }
        // Empty when nothing is selected or the selection has no allowed action; in that case
        // nothing happens.
        PendingMutation mutation = selectedMutation().orElse(null);
        if (mutation != null) {
            requestConfirmation(mutation);
        }
    }

    @UIAction("shop.offer.create")
    private void reviewOfferCreation() {
        if (request.blocked() || confirming() || !offerForm) {
            return;
        }
        // Price must be 1 to 999999 and quantity 1 to 64. On bad input, positiveInput has already
        // shown a notice and focused the field, so this method just returns.
        Integer price = positiveInput("shop-offer-price", 999_999);
        Integer quantity = positiveInput("shop-offer-quantity", 64);
        if (price == null || quantity == null) {
            return;
        }
        // For example, quantity 3 at price 50 in silver gives the summary "3 objets tenus · 50
        // pièces d’argent".
        String title = safe(inputValue("shop-offer-title"), "Offre de la boutique");
        String coinType = goldCoin ? "or" : "argent";
        requestConfirmation(PendingMutation.forCreation(PlayerShopPresentation.MutationKind.CREATE_OFFER,
                title, inflect(quantity, "objet tenu", "objets tenus") + " · " + coinAmount(price, goldCoin),
                coinType, price, quantity));
    }

    @UIAction("shop.request.create")
    private void reviewRequestCreation() {
        // Only valid in request-creation mode; the coin and validation limits match the offer
        // form.
        if (request.blocked() || confirming() || mode != Mode.REQUEST_CREATE) {
            return;
        }
        Integer price = positiveInput("shop-request-price", 999_999);
        Integer quantity = positiveInput("shop-request-quantity", 64);
        if (price == null || quantity == null) {
            return;
        }
        // For example, quantity 1 at price 2 in gold gives "1 exemplaire exact · 2 pièces d’or".
        String title = safe(inputValue("shop-request-title"), "Demande de cristal");
        String coinType = goldCoin ? "or" : "argent";
        requestConfirmation(PendingMutation.forCreation(PlayerShopPresentation.MutationKind.CREATE_REQUEST,
                title, inflect(quantity, "exemplaire exact", "exemplaires exacts") + " · "
                + coinAmount(price, goldCoin), coinType, price, quantity));
    }

    @UIAction("shop.close")
    private void closeShop() {
        // Closing is refused while a confirmation is open.
        if (confirming()) {
            return;
        }
        closeWithoutSound();
    }

    @Override
    public void applyPlayerShopSnapshot(String updatedName, List<ShopEntry> updatedOffers,
            List<RequestEntry> updatedRequests) {
        // Keeps the previous name when the update has none.
        npcName = safe(updatedName, npcName);
        offers = copyOffers(updatedOffers);
        requests = copyRequests(updatedRequests);
        request.snapshot();
        // An open prompt holds a mutation built from the lists just replaced, so it is cancelled
        // rather than left to send.
        if (confirming()) {
            cancelConfirmation();
        }
        bindings().set("shop.name", npcName);
        status = "Le registre vient d’être actualisé.";
        error = false;
        // refresh() is the superclass refresh; refresh(false) then re-derives this screen's page,
        // selection and bindings from the new lists.
        refresh();
        refresh(false);
    }

    private void selectMode(Mode next, String focusId) {
        // Reselecting the current mode does nothing, so its page and selection are kept.
        if (request.blocked() || confirming() || mode == next) {
            return;
        }
        mode = next;
        detailView = false;
        offerForm = false;
        // Selection ids belong to one mode's list, so they are cleared and the first entry of the
        // new mode's page is picked during refresh.
        clearSelection();
        refresh(false);
        focus(focusId);
    }

    private void requestConfirmation(PendingMutation mutation) {
        // When maySend refuses, no prompt opens. Nothing is sent until the user confirms.
        if (!maySend()) {
            return;
        }
        ConfirmationPrompt prompt = PlayerShopPresentation.promptFor(mutation);
        // The prompt's question and details are joined into one body separated by a newline.
        confirm(prompt.heading(), prompt.question() + "\n" + prompt.details(),
                () -> sendMutation(mutation));
    }

    private void sendMutation(PendingMutation mutation) {
        // Checked again at send time, because the block state or the channel can change while the
        // prompt is open.
        if (request.blocked() || !transport.available(RenrenixPackets.PLAYER_SHOP_ACTION)) {
            showNotice("Cette opération ne peut pas être envoyée pour le moment.");
            return;
        }
        // The order of writes is the wire layout: an action string written with method_10814
        // first, then the fields for that kind.
        class_2540 buffer = new class_2540(Unpooled.buffer());
        switch (mutation.kind()) {
            case CREATE_OFFER -> {
                buffer.method_10814("create");
                writeCreation(buffer, mutation, false);
            }
            case CREATE_REQUEST -> {
                buffer.method_10814("request_create");
                writeCreation(buffer, mutation, true);
            }
            case BUY -> {
                buffer.method_10814("buy");
                buffer.writeInt(mutation.offerId());
            }
            case CANCEL_OFFER -> {
                buffer.method_10814("cancel");
                buffer.writeInt(mutation.offerId());
            }
            // All three request actions share one layout: their action string, then the request id
            // as a string.
            case FULFILL_REQUEST, CANCEL_REQUEST, CLAIM_REQUEST -> {
                buffer.method_10814(requestAction(mutation.kind()));
                buffer.method_10814(mutation.requestId());
            }
            default -> {
            }
        }
        transmit(() -> transport.send(RenrenixPackets.PLAYER_SHOP_ACTION, buffer));
    }

    /**
     * Writes coinType, price, quantity and subject in that order. A request adds two empty strings
     * after them, so offers and requests have different trailing layouts.
     */
    private static void writeCreation(class_2540 buffer, PendingMutation mutation, boolean request) {
        buffer.method_10814(mutation.coinType());
        buffer.writeInt(mutation.price());
        buffer.writeInt(mutation.quantity());
        buffer.method_10814(mutation.subject());
        if (request) {
            buffer.method_10814("");
            buffer.method_10814("");
        }
    }

    /**
     * Only reached from the request branch of sendMutation; any other kind throws.
     */
    private static String requestAction(PlayerShopPresentation.MutationKind kind) {
        return switch (kind) {
            case FULFILL_REQUEST -> "request_fulfill";
            case CANCEL_REQUEST -> "request_cancel";
            case CLAIM_REQUEST -> "request_claim";
            default -> throw new IllegalArgumentException("Action de demande inattendue : " + kind);
        };
    }

    /**
     * Central redraw that every state change goes through. It clamps the page, repairs the
     * selection, rewrites bindings, then sets visibility and disabled flags, with later flags
     * overriding earlier ones.
     */
    private void refresh(boolean focusPager) {
        boolean locked = request.blocked() || confirming();
        setClass("shop-shell", "detail-view", detailView);
        // Clamps the page into 0 to pageCount−1. For example, browse page 3 with 5 offers has
        // pageCount (5+1)/2 = 3, so it becomes page 2 after a snapshot shrinks the list.
        setCurrentPage(Math.max(0, Math.min(currentPage(), pageCount() - 1)));
        // Must follow the clamp, because the selection is checked against the clamped page's
        // entries.
        ensureSelection();
        bindings().set("shop.section", sectionTitle());
        bindings().set("shop.subtitle", sectionSubtitle());
        bindings().set("shop.page", (currentPage() + 1) + " / " + pageCount());
        bindings().set("shop.count", entryCountLabel());
        bindings().set("shop.empty", emptyMessage());
        bindings().set("shop.coin", coinLabel());

        // Marks exactly one mode tab as selected, both as a CSS class and through aria-selected.
        for (Mode candidate : Mode.values()) {
            String id = candidate.id();
            boolean selected = candidate == mode;
            setClass("shop-mode-" + id, "is-selected", selected);
            element("shop-mode-" + id).ifPresent(element -> element.setAttribute("aria-selected",
                    Boolean.toString(selected)));
        }
        boolean showRequests = mode == Mode.REQUESTS;
        boolean showRequestCreation = mode == Mode.REQUEST_CREATE;
        boolean showManagement = mode == Mode.MANAGE;
        setClass("shop-shell", "mode-browse", mode == Mode.BROWSE);
        setClass("shop-shell", "mode-manage", showManagement);
        setClass("shop-shell", "mode-requests", showRequests);
        setClass("shop-shell", "mode-request-create", showRequestCreation);
        // The offer form and the request form replace both the list and the detail panel.
        hidden("shop-list-panel", showRequestCreation || offerForm);
        hidden("shop-detail-panel", showRequestCreation || offerForm);
        hidden("shop-offer-form", !offerForm);
        hidden("shop-request-form", !showRequestCreation);

        // Number of rows to show: the current page's requests or offers, or 0 while writing a
        // request.
        int visibleCount = showRequests ? pageRequests().size()
                : showRequestCreation ? 0 : pageOffers().size();
        for (int slot = 0; slot < ENTRY_SLOTS; slot++) {
            boolean present = slot < visibleCount;
            hidden("shop-entry-" + slot, !present);
            // Rows past the page end are hidden and cleared, so no text or classes remain from an
            // earlier page.
            if (!present) {
                clearEntry(slot);
            } else if (showRequests) {
                fillRequest(slot, pageRequests().get(slot));
            } else {
                fillOffer(slot, pageOffers().get(slot));
            }
            disabled("shop-entry-" + slot, locked);
        }
        hidden("shop-empty", visibleCount > 0 || showRequestCreation);
        refreshDetail();

        // Applied after refreshDetail, so a missing channel disables the detail action even when
        // the selection allows it.
        if (!channelAvailable()) {
            disabled("shop-detail-action", true);
        }
        boolean hidePager = showRequestCreation || offerForm
                || (detailView && authoredWidth() <= 700.0);
        hidden("shop-pager", hidePager);
        hidden("shop-new-offer", !showManagement || offerForm);
        // The back button shows for the narrow detail view, the offer form, or request creation.
        hidden("shop-back", (!detailView || !(authoredWidth() <= 700.0))
                && !offerForm && !showRequestCreation);
        hidden("shop-offer-create", !offerForm);
        hidden("shop-request-create", !showRequestCreation);
        // Overrides refreshDetail, which may have just shown the action for the selection behind
        // the form.
        if (showRequestCreation || offerForm) {
            hidden("shop-detail-action", true);
        }
        disabled("shop-new-offer", locked || !channelAvailable());
        disabled("shop-previous", currentPage() == 0 || locked || showRequestCreation);
        disabled("shop-next", currentPage() + 1 >= pageCount() || locked || showRequestCreation);
        disabled("shop-offer-create", locked || !channelAvailable());
        disabled("shop-request-create", locked || !channelAvailable());
        disabled("shop-offer-coin", locked);
        disabled("shop-request-coin", locked);
        for (String input : new String[] { "shop-offer-title", "shop-offer-price", "shop-offer-quantity",
                "shop-request-title", "shop-request-price", "shop-request-quantity" }) {
            disabled(input, locked);
        }
        for (Mode candidate : Mode.values()) {
            disabled("shop-mode-" + candidate.id(), locked);
        }
        if (focusPager) {
            // Moves focus to Next when a later page exists; otherwise focus goes to Previous.
            focus(currentPage() + 1 < pageCount() ? "shop-next" : "shop-previous");
        }
    }

    private void refreshDetail() {
        if (mode == Mode.REQUEST_CREATE) {
            // The detail panel is hidden while a request is being written.
        } else if (mode == Mode.REQUESTS) {
            // This local request shadows the request field, so the block check below has to use
            // this.request.
            RequestEntry request = selectedRequest().orElse(null);
            if (request == null) {
                clearDetail();
                return;
            }
            // For example, status "fulfilled" with id "R7" shows "DEMANDE · À récupérer" and "RÉF.
            // R7".
            bindings().set("shop.detail.kind", "DEMANDE · " + statusLabel(request.status()));
            bindings().set("shop.detail.id", "RÉF. " + request.id());
            bindings().set("shop.detail.title", safe(request.title(), "Demande sans titre"));
            bindings().set("shop.detail.item", safe(request.itemName(), "Objet non renseigné"));
            bindings().set("shop.detail.amount", inflect(request.amount(), "exemplaire", "exemplaires"));
            bindings().set("shop.detail.price", safe(request.price(), "Prix non renseigné"));
            bindings().set("shop.detail.owner", request.owned() ? "Votre demande"
                    : "Demandé par " + safe(request.requesterName(), "Inconnu"));
            bindings().set("shop.detail.meta", requestMeta(request));
            bindings().set("shop.detail.action", request.actionLabel());
            // A blank action label means the request offers no action, so the button is hidden and
            // disabled.
            hidden("shop-detail-action", request.actionLabel().isBlank());
            disabled("shop-detail-action", this.request.blocked() || confirming() || request.actionLabel().isBlank());
        } else {
            ShopEntry offer = selectedOffer().orElse(null);
            if (offer == null) {
                clearDetail();
                return;
            }
            bindings().set("shop.detail.kind", mode == Mode.MANAGE ? "MON OFFRE" : "OFFRE DISPONIBLE");
            bindings().set("shop.detail.id", "ÉTAL DU MARCHAND");
            bindings().set("shop.detail.title", safe(offer.title(), "Offre sans titre"));
            bindings().set("shop.detail.item", safe(offer.itemName(), "Objet non renseigné"));
            bindings().set("shop.detail.amount", inflect(offer.amount(), "exemplaire", "exemplaires"));
            bindings().set("shop.detail.price", safe(offer.price(), "Prix non renseigné"));
            // The seller code is zero-padded to four digits, and negative values show as zero. For
            // example, 42 shows as "0042" and -5 as "0000".
            bindings().set("shop.detail.owner", "Vendu par " + safe(offer.sellerName(), "Inconnu")
                    + " · code " + String.format("%04d", Math.max(0, offer.sellerCode())));
            bindings().set("shop.detail.meta", mode == Mode.MANAGE
                    ? "Vous pouvez retirer cette annonce tant qu’elle est encore active."
                    : "Le registre vérifie le lot, le paiement et l’annonce au moment de l’achat.");
            bindings().set("shop.detail.action", mode == Mode.MANAGE ? "RETIRER" : "ACHETER");
            // Browsing always allows buying; managing allows the action only for offers that can
            // still be cancelled.
            boolean allowed = mode != Mode.MANAGE || offer.canCancel();
            hidden("shop-detail-action", !allowed);
            disabled("shop-detail-action", this.request.blocked() || confirming() || !allowed);
        }
    }

    private void fillOffer(int slot, ShopEntry offer) {
        bindings().set(path(slot, "badge"), "ARTICLE");
        bindings().set(path(slot, "title"), safe(offer.title(), "Offre sans titre"));
        bindings().set(path(slot, "item"), safe(offer.itemName(), "Objet non renseigné"));
        // For example, amount 16 shows as "16×".
        bindings().set(path(slot, "amount"), offer.amount() + "×");
        bindings().set(path(slot, "price"), safe(offer.price(), "—"));
        bindings().set(path(slot, "owner"), safe(offer.sellerName(), "Vendeur inconnu"));
        markSelected(slot, offer.id() == selectedOfferId);
        // Offer rows never carry status classes; they are cleared because a request may have used
        // this slot earlier.
        clearStatusClasses(slot);
    }

    private void fillRequest(int slot, RequestEntry request) {
        bindings().set(path(slot, "badge"), statusLabel(request.status()));
        bindings().set(path(slot, "title"), safe(request.title(), "Demande sans titre"));
        bindings().set(path(slot, "item"), safe(request.itemName(), "Objet non renseigné"));
        bindings().set(path(slot, "amount"), request.amount() + "×");
        bindings().set(path(slot, "price"), safe(request.price(), "—"));
        bindings().set(path(slot, "owner"), request.owned() ? "Votre demande"
                : safe(request.requesterName(), "Demandeur inconnu"));
        markSelected(slot, request.id().equals(selectedRequestId));
        clearStatusClasses(slot);
        // Status classes are cleared first and then set for "active" or "fulfilled" only; other
        // statuses leave the row unstyled.
        setClass("shop-entry-" + slot, "status-active", "active".equals(request.status()));
        setClass("shop-entry-" + slot, "status-fulfilled", "fulfilled".equals(request.status()));
    }

    private void clearEntry(int slot) {
        for (String field : new String[] { "badge", "title", "item", "amount", "price", "owner" }) {
            bindings().set(path(slot, field), "");
        }
        markSelected(slot, false);
        clearStatusClasses(slot);
    }

    private void clearDetail() {
        bindings().set("shop.detail.kind", "");
        bindings().set("shop.detail.id", "");
        bindings().set("shop.detail.title", "Sélectionnez une annonce");
        // Leaves the title prompt in place and blanks every other detail field.
        for (String field : new String[] { "item", "amount", "price", "owner", "meta", "action" }) {
            bindings().set("shop.detail." + field, "");
        }
        hidden("shop-detail-action", true);
    }

    private void ensureSelection() {
        // Keeps the selection when it is still on the current page; otherwise it selects the
        // page's first entry, or clears it when the page is empty.
        if (mode == Mode.REQUESTS) {
            List<RequestEntry> visible = pageRequests();
            if (visible.stream().noneMatch(entry -> entry.id().equals(selectedRequestId))) {
                selectedRequestId = visible.isEmpty() ? "" : visible.get(0).id();
            }
            return;
        }
        // The request form has no list, so the selection is left untouched.
        if (mode == Mode.REQUEST_CREATE) {
            return;
        }
        List<ShopEntry> visible = pageOffers();
        if (visible.stream().noneMatch(offer -> offer.id() == selectedOfferId)) {
            selectedOfferId = visible.isEmpty() ? -1 : visible.get(0).id();
        }
    }

    private Optional<PendingMutation> selectedMutation() {
        if (mode == Mode.REQUESTS) {
            // A request becomes a mutation only when it has a non-blank action label;
            // PendingMutation.forRequest builds it from the entry.
            return selectedRequest().filter(entry -> !entry.actionLabel().isBlank())
                    .map(PendingMutation::forRequest);
        }
        return selectedOffer().flatMap(offer -> {
            // In manage mode, an offer that cannot be cancelled has no action. Any other offer
            // maps to CANCEL_OFFER in manage mode and to BUY otherwise.
            if (mode == Mode.MANAGE && !offer.canCancel()) {
                return Optional.empty();
            }
            PlayerShopPresentation.MutationKind kind = mode == Mode.MANAGE
                    ? PlayerShopPresentation.MutationKind.CANCEL_OFFER
                    : PlayerShopPresentation.MutationKind.BUY;
            return Optional.of(PendingMutation.forOffer(kind, offer));
        });
    }

    private Optional<ShopEntry> selectedOffer() {
        // Only offers on the current page are searched, so an id from another page yields empty.
        return pageOffers().stream().filter(offer -> offer.id() == selectedOfferId).findFirst();
    }

    private Optional<RequestEntry> selectedRequest() {
        return pageRequests().stream().filter(entry -> entry.id().equals(selectedRequestId)).findFirst();
    }

    private List<ShopEntry> visibleOffers() {
        // Manage mode lists only cancellable offers, browse lists all offers, and the request
        // modes list none.
        return mode == Mode.MANAGE ? offers.stream().filter(ShopEntry::canCancel).toList()
                : mode == Mode.BROWSE ? offers : List.of();
    }

    private List<ShopEntry> pageOffers() {
        List<ShopEntry> visible = visibleOffers();
        int pageSize = entriesPerPage();
        // Both bounds are clamped to the list size. For example, browse page 1 with 3 offers gives
        // start 2 and end min(3, 4) = 3, so the page holds one offer. The result is a subList
        // view.
        int start = Math.min(visible.size(), currentPage() * pageSize);
        return visible.subList(start, Math.min(visible.size(), start + pageSize));
    }

    private List<RequestEntry> pageRequests() {
        // Outside request mode this is empty, so the request paths never see stale pages.
        if (mode != Mode.REQUESTS) {
            return List.of();
        }
        int start = Math.min(requests.size(), requestPage * REQUEST_ENTRIES_PER_PAGE);
        return requests.subList(start, Math.min(requests.size(), start + REQUEST_ENTRIES_PER_PAGE));
    }

    private int entryCount() {
        // Counts across all pages; in manage mode it counts only cancellable offers.
        return mode == Mode.REQUESTS ? requests.size() : mode == Mode.REQUEST_CREATE ? 0 : visibleOffers().size();
    }

    private int pageCount() {
        int pageSize = entriesPerPage();
        // Ceiling division with a minimum of 1. For example, 5 entries at 2 per page give (5+1)/2
        // = 3 pages, and 0 entries still give one page, shown as "1 / 1".
        return Math.max(1, (entryCount() + pageSize - 1) / pageSize);
    }

    private int entriesPerPage() {
        return switch (mode) {
            case BROWSE -> BROWSE_ENTRIES_PER_PAGE;
            case MANAGE -> MANAGE_ENTRIES_PER_PAGE;
            case REQUESTS -> REQUEST_ENTRIES_PER_PAGE;
            case REQUEST_CREATE -> MANAGE_ENTRIES_PER_PAGE;
        };
    }

    private int currentPage() {
        return switch (mode) {
            case BROWSE -> browsePage;
            case MANAGE -> managePage;
            case REQUESTS -> requestPage;
            // Request creation has no paging and always reports page 0.
            case REQUEST_CREATE -> 0;
        };
    }

    private void setCurrentPage(int value) {
        // Negative values become 0. The value is stored only for the current mode, and request
        // creation ignores it.
        int clean = Math.max(0, value);
        switch (mode) {
            case BROWSE -> browsePage = clean;
            case MANAGE -> managePage = clean;
            case REQUESTS -> requestPage = clean;
            case REQUEST_CREATE -> {
            }
        }
    }

    private void clearSelection() {
        selectedOfferId = -1;
        selectedRequestId = "";
    }

    private String sectionTitle() {
        return switch (mode) {
            case BROWSE -> "Offres du marché";
            case MANAGE -> "Mes offres actives";
            case REQUESTS -> "Demandes d’achat";
            case REQUEST_CREATE -> "Nouvelle demande";
        };
    }

    private String sectionSubtitle() {
        return switch (mode) {
            case BROWSE -> "Achetez les lots proposés par les aventuriers";
            case MANAGE -> "Déposez un lot tenu en main ou retirez une annonce";
            case REQUESTS -> "Fournissez, annulez ou récupérez une commande";
            case REQUEST_CREATE -> "Décrivez le modèle exact tenu en main";
        };
    }

    private String emptyMessage() {
        return switch (mode) {
            case BROWSE -> "Aucune offre n’est disponible pour le moment.";
            case MANAGE -> "Vous n’avez aucune offre active.";
            case REQUESTS -> "Aucune demande d’achat n’est visible.";
            case REQUEST_CREATE -> "";
        };
    }

    private String entryCountLabel() {
        int count = entryCount();
        // For example, 1 gives "1 annonce", 0 gives "0 annonces", and 3 requests give "3
        // demandes".
        return count + (mode == Mode.REQUESTS ? " demande" : " annonce") + (count == 1 ? "" : "s");
    }

    private String coinLabel() {
        return goldCoin ? "PIÈCE : OR" : "PIÈCE : ARGENT";
    }

    private Integer positiveInput(String id, int maximum) {
        String raw = inputValue(id).trim();
        // Digits only, so signs, decimals and inner spaces are rejected with the first notice.
        if (!raw.matches("[0-9]+")) {
            showNotice("Saisissez un nombre entier entre 1 et " + maximum + '.');
            focus(id);
            return null;
        }
        try {
            // A digit string too large for int, such as "99999999999", throws, is caught, and
            // falls through to the range notice like any value outside 1 to maximum.
            int value = Integer.parseInt(raw);
            if (value >= 1 && value <= maximum) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        showNotice("Saisissez une valeur entière comprise entre 1 et " + maximum + '.');
        focus(id);
        return null;
    }

    private void showNotice(String message) {
        // A blank message clears the status and turns the error flag off; any other message is
        // shown as an error.
        status = safe(message, "");
        error = !status.isBlank();
        refresh();
    }

    private void markSelected(int slot, boolean selected) {
        String id = "shop-entry-" + slot;
        setClass(id, "is-selected", selected);
        // Keeps the is-selected class and aria-selected on the row in step with each other.
        element(id).ifPresent(element -> element.setAttribute("aria-selected", Boolean.toString(selected)));
    }

    private void clearStatusClasses(int slot) {
        setClass("shop-entry-" + slot, "status-active", false);
        setClass("shop-entry-" + slot, "status-fulfilled", false);
    }

    private void closeWithoutSound() {
        // Does nothing when field_22787 is null.
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    private static int sourceSlot(UiActionContext context) {
        // A missing source element or attribute becomes "", which fails to parse and yields -1; a
        // value such as "5" is out of range and also yields -1.
        String raw = context.sourceElement().map(element -> element.attribute("data-slot")).orElse("");
        try {
            int slot = Integer.parseInt(raw);
            return slot >= 0 && slot < ENTRY_SLOTS ? slot : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String requestMeta(RequestEntry request) {
        // Combines the optional profession and purpose. For example, only a purpose gives the
        // purpose alone, and both give "profession · purpose".
        String profession = safe(request.serviceProfession(), "");
        String purpose = safe(request.purpose(), "");
        if (profession.isBlank() && purpose.isBlank()) {
            return "Commande portant sur l’objet exact.";
        }
        if (profession.isBlank()) {
            return purpose;
        }
        if (purpose.isBlank()) {
            return profession;
        }
        return profession + " · " + purpose;
    }

    private static String statusLabel(String status) {
        // A null status or any unlisted status is shown as active.
        return switch (status == null ? "" : status) {
            case "fulfilled" -> "À récupérer";
            case "claimed" -> "Récupérée";
            case "cancelled" -> "Annulée";
            default -> "Active";
        };
    }

    private static String inflect(int amount, String singular, String plural) {
        // Only exactly 1 takes the singular, so 0 reads "0 pièces".
        return amount + " " + (amount == 1 ? singular : plural);
    }

    private static String coinAmount(int amount, boolean gold) {
        // For example, 1 in gold gives "1 pièce d’or".
        return inflect(amount, "pièce", "pièces")
                + (gold ? " d’or" : " d’argent");
    }

    private static String path(int slot, String field) {
        // For example, slot 2 and field "title" give "shop.entry.2.title", which matches the keys
        // defined in bindScreen.
        return "shop.entry." + slot + '.' + field;
    }

    private static List<ShopEntry> copyOffers(List<ShopEntry> value) {
        // A null list becomes empty. List.copyOf rejects null elements by throwing
        // NullPointerException.
        return value == null ? List.of() : List.copyOf(value);
    }

    private static List<RequestEntry> copyRequests(List<RequestEntry> value) {
        return value == null ? List.of() : List.copyOf(value);
    }

    private static String safe(String value, String fallback) {
        // Trims non-blank values; a null or blank value returns the fallback untrimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Each mode's id is the suffix of its tab element id and CSS class, such as
     * "shop-mode-request-create".
     */
    private enum Mode {
        BROWSE("browse"),
        MANAGE("manage"),
        REQUESTS("requests"),
        REQUEST_CREATE("request-create");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }
}
