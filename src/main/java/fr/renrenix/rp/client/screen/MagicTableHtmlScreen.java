/*
 * Runs a magic-table screen over a markup document: it keeps the latest wand snapshot together
 * with local search, filter, page, slot and spell selection, and draws them by writing bindings
 * and toggling hidden, disabled and selected states on elements found by id. Navigation actions
 * change local state and call refreshPresentation, which clamps that state and redraws everything.
 * Mutating actions first open a confirmation modal; confirming sends an (action, slot, spellId)
 * triple through a Transport and blocks further mutations until acceptSnapshot brings a new
 * snapshot or the request state reports expiry. Element changes only work once onDocumentReady has
 * run, so several paths check document().isPresent() first. At an authored width of 740 or less,
 * the panels collapse into tabs that show one view at a time.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.components.PilotTooltips;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.model.MagicTableSnapshot;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.MagicTableRequestState;
import fr.renrenix.rp.client.ui.state.PilotModalFocus;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class MagicTableHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/magic_table/magic_table.html");
    /**
     * Pages split the filtered list four at a time: 9 matches give 3 pages, and page index 2 shows
     * only index 8.
     */
    private static final int SPELLS_PER_PAGE = 4;
    private static final int COMPACT_WIDTH = 740;
    /**
     * Five seconds in nanoseconds, to be used with System.nanoTime readings.
     */
    private static final long REQUEST_TIMEOUT_NANOS = 5_000_000_000L;
    /**
     * Each name forms the ids magic-panel-X, magic-view-X and magic-X-scroll; switchView rejects
     * any other data-view value.
     */
    private static final List<String> VIEWS = List.of("wand", "catalogue", "details");

    /**
     * Replaced whole by acceptSnapshot; all derived text and element states are rebuilt from it by
     * refreshPresentation.
     */
    private MagicTableSnapshot state;
    private final Transport transport;
    private final MagicTableRequestState request = new MagicTableRequestState();

    /**
     * Zero-based; refreshPresentation clamps it into 0 .. maxPage()-1 after every filter or
     * snapshot change.
     */
    private int page;
    private int activeSlot;
    /**
     * An empty query or filter means no filtering; an empty selectedSpellId means no spell is
     * selected.
     */
    private String query = "";
    private String schoolFilter = "";
    private String rankFilter = "";
    private String selectedSpellId = "";
    private String view = "wand";
    /**
     * Non-null exactly while the confirmation modal is open; most handlers return early in that
     * case.
     */
    private PendingAction pendingConfirmation;
    private PilotModalFocus focus;
    /**
     * Cached result of transport.available(), read again in onDocumentReady and on each
     * method_25393 call so a change triggers a redraw.
     */
    private boolean channelAvailable;
    private boolean compact;
    private String status;

    private static final Transport NETWORK = new Transport() {
        @Override
        public boolean available() {
            return ClientPlayNetworking.canSend(RenrenixPackets.MAGIC_TABLE_ACTION);
        }

        @Override
        public void send(String action, int slot, String spellId) {
            // The write order action, slot, spellId fixes the layout of the packet payload.
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814(action);
            buf.writeInt(slot);
            buf.method_10814(spellId);
            ClientPlayNetworking.send(RenrenixPackets.MAGIC_TABLE_ACTION, buf);
        }
    };

    public MagicTableHtmlScreen(MagicTableSnapshot state) {
        this(state, NETWORK);
    }

    public MagicTableHtmlScreen(MagicTableSnapshot state, Transport transport) {
        super(class_2561.method_43470("Table de magie"), DOCUMENT);
        this.state = Objects.requireNonNull(state, "state");
        this.transport = Objects.requireNonNull(transport, "transport");
        // Clamped to the six slot controls: a selectedSlot of 9 becomes 5 and -1 becomes 0.
        this.activeSlot = Math.max(0, Math.min(5, state.selectedSlot()));
        this.status = state.hasWand() ? "" : "Bâton manquant : tenez un Bâton d’Renrenix puis rouvrez la table.";
        // The first spell of the unfiltered list starts selected; refreshPresentation may later
        // replace it if it is filtered out.
        if (!state.spells().isEmpty()) this.selectedSpellId = state.spells().get(0).id();
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }
    @Override protected boolean usesDomActionWidget(UiElement element) { return super.usesDomActionWidget(element) || isReadingPane(element); }
    /**
     * Reading panes return true before super is consulted, so keyboard activation on them is
     * consumed and does nothing.
     */
    @Override protected boolean handleDomKeyboardActivation(UiElement element) { return isReadingPane(element) || super.handleDomKeyboardActivation(element); }
    /**
     * These scrollable panes count as action widgets so they can take focus and receive the page
     * and edge scroll keys.
     */
    private static boolean isReadingPane(UiElement element) { return element != null && List.of("magic-status", "magic-wand-scroll", "magic-catalogue-scroll", "magic-details-scroll", "magic-confirm-scroll").contains(element.id()); }
    /**
     * The shared tooltip renderer gets the first chance; the parent's tooltips are drawn only when
     * it reports that it drew nothing.
     */
    @Override protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) { if (!PilotTooltips.render(context, this, activeDomElement().orElse(null), mouseX, mouseY)) super.renderTooltips(context, mouseX, mouseY, delta); }
    @Override protected class_437 createFallbackScreen() { return new PilotRecoveryScreen(class_2561.method_43470("Table de magie indisponible")); }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Every key used later by bindings().set is defined here with an empty default, including
        // the six slot names and the four spell rows.
        bindings.define("magic.wandItem", wandSnapshot());
        for (String key : List.of("tier", "element", "mana", "mastery", "activeSlot", "activeSpell", "page", "status", "confirmTitle", "confirmText", "detailName", "detailMetadata", "detailCost", "detailTiming", "count", "detailRp", "detailGameplay", "detailEffects", "detailPower", "detailAccess", "schoolFilter", "rankFilter")) {
            bindings.define("magic." + key, "");
        }
        for (int slot = 0; slot < 6; slot++) bindings.define("slot." + slot + ".name", "");
        for (int row = 0; row < SPELLS_PER_PAGE; row++) {
            bindings.define("spell." + row + ".name", "");
            bindings.define("spell." + row + ".metadata", "");
        }
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // A document can be readied more than once, so the previous focus helper is closed before
        // a new one is bound to the new document.
        if (focus != null) focus.close();
        focus = new PilotModalFocus(document, target -> revealFocusControl(target.id()), element -> blurDomElement(element), () -> activeDomElement().orElse(null));
        channelAvailable = transport.available();
        compact = authoredWidth() <= COMPACT_WIDTH;
        // A confirmation that survives a document rebuild keeps the overlay visible and is shown
        // again below; otherwise focus starts on the close button.
        hidden("magic-confirm-overlay", pendingConfirmation == null);
        // Puts the kept query back into the rebuilt search field so the field matches the filtered
        // list.
        setInputValue("magic-search", query);
        refreshPresentation();
        if (pendingConfirmation != null) showConfirmation(); else revealFocusControl("magic-close");
    }

    @Override protected void onDomInputChanged(UiElement element, String value) {
        if (!"magic-search".equals(element.id())) return;
        // Ignoring identical values keeps the page from resetting when nothing changed.
        if (Objects.equals(query, value)) return;
        query = value;
        page = 0;
        if (document().isPresent()) refreshPresentation();
    }

    public void acceptSnapshot(MagicTableSnapshot snapshot) {
        // Read before the request state takes the snapshot, so the status can tell a reply to a
        // sent ritual from a plain refresh.
        boolean hadRequest = request.blocked();
        state = Objects.requireNonNull(snapshot, "snapshot");
        request.acceptSnapshot();
        // An open confirmation was built from the old snapshot, so it is dropped.
        if (pendingConfirmation != null) cancelConfirmation();
        // Priority: a missing wand first, then the answer to a pending request, then a plain
        // re-examination.
        status = !state.hasWand() ? "Bâton manquant : tenez un Bâton d’Renrenix puis rouvrez la table."
            : hadRequest ? "Le bâton a été examiné. Consultez la réponse dans le chat pour le résultat du rituel."
            : "Le bâton a été examiné à nouveau.";
        if (document().isPresent()) refreshPresentation();
    }

    @UIAction("magic.view")
    private void switchView(UiActionContext context) {
        if (pendingConfirmation != null) return;
        String requested = context.source().attribute("data-view");
        if (!VIEWS.contains(requested)) return;
        view = requested;
        refreshViews();
        // Focus moves to the main control of the new view: the search field, the bind button, or
        // the active slot.
        revealFocusControl(switch (view) { case "catalogue" -> "magic-search"; case "details" -> "magic-bind"; default -> "magic-slot-" + activeSlot; });
    }

    @UIAction("magic.slot")
    private void selectSlot(UiActionContext context) {
        int requested = dataIndex(context);
        // dataIndex gives -1 for a missing or non-numeric index; with 3 unlocked slots only 0 to 2
        // are accepted.
        if (pendingConfirmation != null || !state.hasWand() || requested < 0 || requested >= unlockedSlots()) return;
        activeSlot = requested;
        refreshPresentation();
    }

    @UIAction("magic.select")
    private void selectSpell(UiActionContext context) {
        if (pendingConfirmation != null) return;
        // The index is a row on the current page, not a position in the spell list.
        MagicTableSnapshot.SpellEntry spell = visibleSpell(dataIndex(context));
        if (spell == null) return;
        selectedSpellId = spell.id();
        // In compact layout picking a spell jumps to the details tab so the result is visible.
        if (compact) view = "details";
        refreshPresentation();
        if (compact) revealFocusControl("magic-bind");
    }

    @UIAction("magic.bind")
    private void reviewBinding() {
        MagicTableSnapshot.SpellEntry spell = selectedSpell();
        if (spell == null || !spell.learned() || !canMutate()) return;
        // The warning names the spell already in the slot, and showConfirmation also switches the
        // confirm button to its danger style.
        String occupied = hasBoundSpell(activeSlot) ? " Le sort actuellement lié sera remplacé : « " + slotName(activeSlot) + " »." : "";
        beginConfirmation(new PendingAction("bind", activeSlot, spell.id()), "Lier le sort", "Lier « " + spell.name() + " » au logement " + (activeSlot + 1) + " ?" + occupied + " Le rituel exige une maîtrise suffisante du sort et un bâton du rang requis.");
    }

    @UIAction("magic.infuse") private void reviewInfusion() { if (canMutate()) beginConfirmation(new PendingAction("infuse", activeSlot, ""), "Infuser le bâton", "Un cristal de mana sera consommé si le bâton peut recevoir sa charge. Confirmer l’infusion ?"); }
    /**
     * The proposed affinity is the next() of the current element label; an unknown label resolves
     * to ARCANE first.
     */
    @UIAction("magic.element") private void reviewElement() { if (canMutate()) beginConfirmation(new PendingAction("element", activeSlot, ""), "Modifier l’affinité", "Demander l’affinité « " + elementForLabel(state.element()).next().displayName() + " » ? Coût actuel : 10 charges arcaniques."); }
    @UIAction("magic.upgrade") private void reviewUpgrade() { if (canMutate()) beginConfirmation(new PendingAction("upgrade", activeSlot, ""), "Améliorer le bâton", "Demander le rang supérieur ? Maîtrise actuelle : " + masteryText() + ". Le rang et la maîtrise nécessaires seront vérifiés."); }

    @UIAction("magic.confirm")
    private void confirmMutation() {
        // Captured first because cancelConfirmation below clears the field before the send.
        PendingAction action = pendingConfirmation;
        if (action == null || request.blocked()) return;
        // With no channel nothing is sent: the modal closes, the channel is marked lost and the
        // status says why.
        if (!transport.available()) {
            cancelConfirmation(); channelAvailable = false; status = "La table ne répond pas : aucun rituel transmis. Fermez puis rouvrez-la."; refreshPresentation(); return;
        }
        // When begin refuses, the method returns with the modal still open.
        if (!request.begin(System.nanoTime())) return;
        cancelConfirmation();
        status = "Rituel transmis. En attente du résultat…";
        refreshPresentation();
        // The modal is already closed and the waiting status already drawn before the send, so a
        // failure only needs to rewrite the status.
        try { transport.send(action.action(), action.slot(), action.spellId()); }
        catch (RuntimeException failure) {
            // A failed send passes the request state a time one full timeout ahead, and the status
            // reports an unknown outcome.
            request.expire(System.nanoTime() + REQUEST_TIMEOUT_NANOS, REQUEST_TIMEOUT_NANOS);
            status = "Envoi interrompu : résultat inconnu. Vérifiez la réponse dans le chat puis rouvrez la table.";
            refreshPresentation();
        }
    }

    /**
     * Also used by Escape, by acceptSnapshot and by confirmMutation; it does nothing when no modal
     * is open.
     */
    @UIAction("magic.cancel") private void cancelConfirmation() {
        if (pendingConfirmation == null) return;
        pendingConfirmation = null;
        hidden("magic-confirm-overlay", true);
        refreshControls();
        if (focus != null) focus.closeModal();
    }

    @UIAction("magic.previous") private void previousPage() { if (pendingConfirmation == null && page > 0) { page--; refreshPresentation(); } }
    /**
     * The cycle is empty, then every school name, then Éther only when some spell uses it; an
     * unknown current value has index -1, so it moves to the empty entry. With three schools and
     * no Éther, the fourth step wraps back to empty.
     */
    @UIAction("magic.schoolFilter") private void cycleSchoolFilter() { if (pendingConfirmation != null) return; ArrayList<String> schools = new ArrayList<>(); schools.add(""); MagicElement.SCHOOLS.forEach(school -> schools.add(school.displayName())); if (state.spells().stream().anyMatch(spell -> spell.element().equals("Éther"))) schools.add("Éther"); schoolFilter = schools.get((schools.indexOf(schoolFilter) + 1) % schools.size()); page = 0; refreshPresentation(); }
    /**
     * Same cycle as the school filter over the empty entry and every rank name; both filters reset
     * to the first page.
     */
    @UIAction("magic.rankFilter") private void cycleRankFilter() { if (pendingConfirmation != null) return; List<String> ranks = Stream.concat(Stream.of(""), MagicTier.RANKS.stream().map(MagicTier::displayName)).toList(); rankFilter = ranks.get((ranks.indexOf(rankFilter) + 1) % ranks.size()); page = 0; refreshPresentation(); }
    /**
     * With 5 matches, maxPage is 2, so moving from page 1 is refused.
     */
    @UIAction("magic.next") private void nextPage() { if (pendingConfirmation == null && page + 1 < maxPage()) { page++; refreshPresentation(); } }
    @UIAction("magic.close") private void closeTable() { if (pendingConfirmation == null) method_25419(); }

    @Override
    public void method_25393() {
        super.method_25393();
        // Nothing here can be drawn before the document exists.
        if (document().isEmpty()) return;
        boolean refresh = false;
        String nextQuery = inputValue("magic-search");
        // Reads the search field again on every call; while the modal is open the query is frozen.
        if (pendingConfirmation == null && !Objects.equals(query, nextQuery)) { query = nextQuery; page = 0; refresh = true; }
        boolean available = transport.available();
        if (channelAvailable != available) { channelAvailable = available; refresh = true; }
        // Expiry of a sent request changes only the status text; the outcome stays unknown.
        if (request.expire(System.nanoTime(), REQUEST_TIMEOUT_NANOS)) { status = "Aucun état reçu : résultat inconnu. Consultez la réponse dans le chat puis rouvrez la table."; refresh = true; }
        if (refresh) refreshPresentation();
    }

    /**
     * Only panel visibility depends on compact, so a width change checked per frame redraws just
     * the views.
     */
    @Override protected void beforeRenderFrame(long frameTimeNanos) { boolean nextCompact = authoredWidth() <= COMPACT_WIDTH; if (compact != nextCompact) { compact = nextCompact; refreshViews(); } }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        Optional<UiElement> active = activeDomElement();
        String focusId = active.map(UiElement::id).orElse("");
        // Before the parent call, in compact mode, the view is moved to the panel that holds the
        // focused element, so that element stays visible.
        if (authoredWidth() <= COMPACT_WIDTH && pendingConfirmation == null) {
            for (UiElement ancestor = active.orElse(null); ancestor != null; ancestor = ancestor.parent()) {
                for (String candidate : VIEWS) if (ancestor.id().equals("magic-panel-" + candidate)) view = candidate;
            }
        }
        compact = authoredWidth() <= COMPACT_WIDTH;
        if (document().isPresent()) refreshViews();
        super.method_25410(client, width, height);
        // Focus is restored by the id saved before the parent call, or put on the cancel button
        // when a modal is open.
        if (!focusId.isBlank()) revealFocusControl(focusId);
        else if (pendingConfirmation != null) revealFocusControl("magic-cancel");
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 = Escape, 258 = Tab, modifier bit 1 = Shift (GLFW codes)
        if (keyCode == 256 && pendingConfirmation != null) { cancelConfirmation(); return true; }
        // Tab cycles focus inside the focus helper, backwards when Shift is held, and is always
        // consumed.
        if (keyCode == 258 && focus != null) {
            focus.tab((modifiers & 1) != 0);
            return true;
        }
        if (scrollReadingPane(keyCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private boolean scrollReadingPane(int keyCode) {
        // GLFW codes: 266 = Page Up, 267 = Page Down, 268 = Home, 269 = End
        boolean page = keyCode == 267 || keyCode == 266;
        boolean edge = keyCode == 268 || keyCode == 269;
        // Reads as (neither page nor edge key) or no layout; both cases leave the key to the
        // parent.
        if (!page && !edge || layout() == null) return false;
        Optional<UiElement> active = activeDomElement();
        // Home and End inside a text input are left to the input.
        if (edge && active.map(UiElement::tagName).orElse("").equals("input")) return false;
        // Target: the confirm pane when a modal is open, the status pane if it has focus, else the
        // current view's pane; a focused element inside another panel overrides that below.
        String targetId = pendingConfirmation != null ? "magic-confirm-scroll" : active.map(UiElement::id).filter("magic-status"::equals).orElse("magic-" + view + "-scroll");
        if (pendingConfirmation == null) {
            for (UiElement ancestor = active.orElse(null); ancestor != null; ancestor = ancestor.parent()) {
                for (String candidate : VIEWS) if (ancestor.id().equals("magic-panel-" + candidate)) targetId = "magic-" + candidate + "-scroll";
            }
        }
        UiBox box = element(targetId).flatMap(target -> layout().box(target)).orElse(null);
        if (box == null || !box.visible()) return false;
        // Focus moves to the pane unless the user is typing in an input.
        if (!active.map(UiElement::tagName).orElse("").equals("input")) focusControl(targetId);
        // Page Up and Home give a positive delta, Page Down and End a negative one.
        double direction = keyCode == 266 || keyCode == 268 ? 1.0 : -1.0;
        // A page is 80 percent of the content height over 22, at least 1: a 220-high pane scrolls
        // by 8; Home and End scroll by Double.MAX_VALUE.
        double amount = edge ? Double.MAX_VALUE : Math.max(1.0, box.contentHeight() / 22.0 * 0.8);
        // Scrolling is applied at the pane's content center so it reaches that pane.
        scrollManager().scrollAt(box.contentX() + box.contentWidth() / 2.0, box.contentY() + box.contentHeight() / 2.0, direction * amount);
        return true;
    }

    private void beginConfirmation(PendingAction action, String title, String message) {
        pendingConfirmation = action;
        bindings().set("magic.confirmTitle", title);
        bindings().set("magic.confirmText", message);
        showConfirmation();
    }

    private void showConfirmation() {
        // Only a bind into an already filled slot gets the danger style; every other confirmation
        // uses primary.
        boolean replacesSpell = pendingConfirmation.action().equals("bind") && hasBoundSpell(pendingConfirmation.slot());
        setClass("magic-confirm", "astra-button--danger", replacesSpell);
        setClass("magic-confirm", "astra-button--primary", !replacesSpell);
        hidden("magic-confirm-overlay", false);
        // The document must contain the modal and the cancel button; a missing one throws.
        if (focus != null) focus.open(element("magic-confirm-modal").orElseThrow(), element("magic-cancel").orElseThrow());
        refreshControls(); revealFocusControl("magic-cancel");
    }

    private void refreshPresentation() {
        // maxPage is at least 1, so the upper bound is never below zero.
        page = Math.max(0, Math.min(page, maxPage() - 1));
        // With no wand, unlockedSlots is 0 and the slot is forced to 0.
        activeSlot = Math.max(0, Math.min(activeSlot, Math.max(0, unlockedSlots() - 1)));
        List<MagicTableSnapshot.SpellEntry> filtered = filteredSpells();
        // If the selection was filtered out, the first spell of the current page is chosen, or the
        // last match if the page runs past it: page 1 with 6 matches picks index 4.
        if (filtered.stream().noneMatch(spell -> spell.id().equals(selectedSpellId))) selectedSpellId = filtered.isEmpty() ? "" : filtered.get(Math.min(page * SPELLS_PER_PAGE, filtered.size() - 1)).id();
        bindings().set("magic.wandItem", wandSnapshot());
        bindings().set("magic.tier", safe(state.tier(), "Aucun bâton"));
        bindings().set("magic.element", safe(state.element(), "Aucune affinité"));
        bindings().set("magic.mana", state.mana() + " / " + state.maxMana());
        bindings().set("magic.mastery", masteryText());
        bindings().set("magic.activeSlot", "Logement " + (activeSlot + 1));
        bindings().set("magic.activeSpell", slotName(activeSlot));
        bindings().set("magic.page", (page + 1) + " / " + maxPage());
        bindings().set("magic.count", filtered.size() + " sort" + (filtered.size() == 1 ? "" : "s"));
        bindings().set("magic.schoolFilter", "École : " + (schoolFilter.isBlank() ? "Toutes" : schoolFilter));
        bindings().set("magic.rankFilter", "Rang : " + (rankFilter.isBlank() ? "Tous" : rankFilter));
        // A lost channel overrides the stored status, with its own text for a request that was
        // already sent.
        bindings().set("magic.status", !channelAvailable ? (request.blocked() ? "Canal perdu après envoi : résultat inconnu. Rouvrez la table pour vérifier." : "La table ne répond pas : rituels indisponibles.") : status);
        // The notice is hidden whenever its text is blank.
        hidden("magic-status", String.valueOf(bindings().value("magic.status")).isBlank());
        setClass("magic-status", "astra-notice--pending", channelAvailable && request.phase() == MagicTableRequestState.Phase.WAITING);
        setClass("magic-status", "astra-notice--warning", channelAvailable && (request.phase() == MagicTableRequestState.Phase.UNKNOWN || !state.hasWand()));
        // The three notice styles are set from the same flags each time so stale ones are cleared.
        setClass("magic-status", "astra-notice--error", !channelAvailable);

        for (int slot = 0; slot < 6; slot++) {
            // Slots at or above the unlocked count show as locked and are disabled in
            // refreshControls.
            boolean unlocked = slot < unlockedSlots();
            bindings().set("slot." + slot + ".name", unlocked ? slotName(slot) : "Verrouillé");
            String slotLabel = "Logement " + (slot + 1) + " : " + (unlocked ? slotName(slot) : "verrouillé au rang actuel du bâton");
            element("magic-slot-" + slot).ifPresent(control -> { control.setAttribute("aria-label", slotLabel); control.setAttribute("title", slotLabel); });
            selected("magic-slot-" + slot, unlocked && slot == activeSlot);
            setClass("magic-slot-" + slot, "is-locked", !unlocked);
        }
        // The wand glyph takes the affinity's element class and is hidden without a wand.
        applyElementClass("magic-wand-glyph", state.element()); hidden("magic-wand-glyph", !state.hasWand());

        for (int row = 0; row < SPELLS_PER_PAGE; row++) {
            MagicTableSnapshot.SpellEntry spell = visibleSpell(row);
            // Rows with no spell on this page are hidden; their bindings keep old text but are not
            // visible.
            hidden("magic-spell-" + row, spell == null);
            if (spell != null) {
                bindings().set("spell." + row + ".name", safe(spell.name(), "Sort inconnu"));
                bindings().set("spell." + row + ".metadata", safe(spell.element(), "Magie") + " · " + safe(spell.tier(), "Rang inconnu") + " · " + (spell.learned() ? "Appris" : "À apprendre"));
                setClass("magic-spell-" + row, "is-unlearned", !spell.learned());
                selected("magic-spell-" + row, spell.id().equals(selectedSpellId));
                applyElementClass("magic-spell-glyph-" + row, spell.element());
            }
        }
        // The empty notice shows only when the filters match nothing.
        hidden("magic-spell-empty", !filtered.isEmpty());

        // selectedSpell searches the full list; after the step above it is null only when nothing
        // matches.
        MagicTableSnapshot.SpellEntry detail = selectedSpell();
        hidden("magic-detail-content", detail == null); hidden("magic-detail-empty", detail != null);
        if (detail != null) {
            bindings().set("magic.detailName", safe(detail.name(), "Sort inconnu"));
            bindings().set("magic.detailMetadata", detail.element() + " · " + detail.tier() + " · " + detail.type());
            bindings().set("magic.detailCost", detail.manaCost() + " points de mana");
            // Cast time in ticks divided by 20 and printed with one French decimal: 30 ticks give
            // 1,5 s.
            bindings().set("magic.detailTiming", detail.cooldownSeconds() + " s de récupération · " + String.format(Locale.FRANCE, "%.1f", detail.castTimeTicks() / 20.0) + " s d’incantation");
            applyElementClass("magic-detail-glyph", detail.element());
            bindings().set("magic.detailRp", detail.rpDescription());
            bindings().set("magic.detailGameplay", detail.gameplayDescription());
            bindings().set("magic.detailEffects", detail.effects());
            // The power part appears only when power is positive; a range of zero or less prints
            // the area text instead.
            bindings().set("magic.detailPower", (detail.power() > 0 ? "Puissance totale : " + String.format(Locale.FRANCE, "%.1f", detail.power()) + " PV · " : "") + (detail.range() > 0 ? "Portée : " + detail.range() + " blocs" : "Autour de vous"));
            bindings().set("magic.detailAccess", detail.learned() ? "Sort appris · bâton de rang " + detail.tier() + " requis." : "À apprendre avec le grimoire correspondant avant de pouvoir le lier.");
        }
        // Views and controls depend on the values just set, so they are redrawn last.
        refreshViews(); refreshControls(); invalidateStyles();
    }

    private void refreshViews() {
        // Tabs show only in compact mode, where every panel but the current view is hidden; wide
        // mode shows all panels.
        hidden("magic-view-tabs", !compact);
        for (String candidate : VIEWS) {
            hidden("magic-panel-" + candidate, compact && !candidate.equals(view));
            selected("magic-view-" + candidate, candidate.equals(view));
        }
        invalidateStyles();
    }

    private void refreshControls() {
        boolean modal = pendingConfirmation != null;
        boolean mutationsDisabled = !canMutate();
        for (String action : List.of("infuse", "element", "upgrade", "bind")) {
            element("magic-" + action).ifPresent(control -> PilotUiState.setPending(control, request.blocked()));
            // && binds tighter than ||, so the learned-spell check applies only to the bind
            // button.
            disabled("magic-" + action, mutationsDisabled || "bind".equals(action) && (selectedSpell() == null || !selectedSpell().learned()));
        }
        for (int slot = 0; slot < 6; slot++) disabled("magic-slot-" + slot, modal || slot >= unlockedSlots());
        for (int row = 0; row < SPELLS_PER_PAGE; row++) disabled("magic-spell-" + row, modal || visibleSpell(row) == null);
        for (String candidate : VIEWS) disabled("magic-view-" + candidate, modal);
        disabled("magic-search", modal); disabled("magic-filter-school", modal); disabled("magic-filter-rank", modal);
        disabled("magic-close", modal); disabled("magic-previous", modal || page <= 0); disabled("magic-next", modal || page + 1 >= maxPage());
        // Confirm is enabled only while a modal is open and no request is blocked.
        disabled("magic-confirm", !modal || request.blocked()); disabled("magic-cancel", !modal); invalidateStyles();
    }

    /**
     * The three helpers skip ids the document does not contain.
     */
    private void hidden(String id, boolean value) { element(id).ifPresent(control -> PilotUiState.setHidden(control, value)); }
    private void disabled(String id, boolean value) { element(id).ifPresent(control -> PilotUiState.setDisabled(control, value)); }
    private void selected(String id, boolean value) { element(id).ifPresent(control -> PilotUiState.setSelected(control, value)); }

    private List<MagicTableSnapshot.SpellEntry> filteredSpells() {
        String clean = normalized(query);
        // School and rank need an exact match after normalizing; the query is a substring search
        // over name, element, tier and type, so 'ether' matches 'Éther'.
        return state.spells().stream().filter(spell -> schoolFilter.isBlank() || normalized(spell.element()).equals(normalized(schoolFilter))).filter(spell -> rankFilter.isBlank() || normalized(spell.tier()).equals(normalized(rankFilter))).filter(spell -> clean.isEmpty() || normalized(spell.name() + " " + spell.element() + " " + spell.tier() + " " + spell.type()).contains(clean)).toList();
    }
    /**
     * Returns null for rows outside 0..3 or past the end of the filtered list.
     */
    private MagicTableSnapshot.SpellEntry visibleSpell(int row) { List<MagicTableSnapshot.SpellEntry> filtered = filteredSpells(); int index = page * SPELLS_PER_PAGE + row; return row < 0 || row >= SPELLS_PER_PAGE || index < 0 || index >= filtered.size() ? null : filtered.get(index); }
    /**
     * Looks in the unfiltered list; an empty id gives null.
     */
    private MagicTableSnapshot.SpellEntry selectedSpell() { return state.spells().stream().filter(spell -> spell.id().equals(selectedSpellId)).findFirst().orElse(null); }
    /**
     * Ceiling division with a floor of one page: 0 or 4 spells give 1 page, 5 give 2.
     */
    private int maxPage() { return Math.max(1, (filteredSpells().size() + SPELLS_PER_PAGE - 1) / SPELLS_PER_PAGE); }
    /**
     * The snapshot's slot count is clamped to 0..6, and is 0 without a wand.
     */
    private int unlockedSlots() { return state.hasWand() ? Math.max(0, Math.min(state.slots(), 6)) : 0; }
    /**
     * Mutations need no modal, a live channel, no blocked request and an unlocked active slot.
     */
    private boolean canMutate() { return pendingConfirmation == null && channelAvailable && !request.blocked() && activeSlot >= 0 && activeSlot < unlockedSlots(); }
    /**
     * A slot counts as filled when its entry has a non-blank id; indexes past the entry list count
     * as empty.
     */
    private boolean hasBoundSpell(int slot) { return slot >= 0 && slot < state.slotEntries().size() && !safe(state.slotEntries().get(slot).id(), "").isEmpty(); }
    private String slotName(int slot) { return slot >= 0 && slot < state.slotEntries().size() ? safe(state.slotEntries().get(slot).name(), "Vide") : "Vide"; }
    /**
     * A required progress of zero or less means mastery is complete, or a dash without a wand.
     */
    private String masteryText() { return state.progressRequired() <= 0 ? (state.hasWand() ? "Accomplie" : "—") : state.progress() + " / " + state.progressRequired(); }
    /**
     * A missing or non-numeric data-index yields -1, which every caller rejects.
     */
    private int dataIndex(UiActionContext context) { try { return Integer.parseInt(context.source().attribute("data-index")); } catch (NumberFormatException exception) { return -1; } }
    /**
     * Prefers the wand in the main hand, then the off hand. With no player or no MagicWandItem
     * held, a new BATON_RENRENIX stack is shown.
     */
    private class_1799 wandSnapshot() { if (!state.hasWand()) return class_1799.field_8037; if (field_22787 != null && field_22787.field_1724 != null) { class_1799 main = field_22787.field_1724.method_6047(); if (main.method_7909() instanceof MagicWandItem) return main.method_7972(); class_1799 off = field_22787.field_1724.method_6079(); if (off.method_7909() instanceof MagicWandItem) return off.method_7972(); } return new class_1799(ModItems.BATON_RENRENIX); }
    /**
     * Exactly one element class is set, for the canonical() of the matched element; the label
     * 'indechiffrable' after normalizing clears them all.
     */
    private void applyElementClass(String id, String label) { MagicElement chosen = "indechiffrable".equals(normalized(label)) ? null : elementForLabel(label).canonical(); for (MagicElement element : MagicElement.values()) setClass(id, "element-" + element.name().toLowerCase(Locale.ROOT), element == chosen); }
    /**
     * Matches the enum name or display name after normalizing; an unknown or blank label falls
     * back to ARCANE.
     */
    private static MagicElement elementForLabel(String label) { String clean = normalized(label); for (MagicElement element : MagicElement.values()) if (normalized(element.name()).equals(clean) || normalized(element.displayName()).equals(clean)) return element; return MagicElement.ARCANE; }
    /**
     * NFD splits accents into combining marks, which are then removed; null becomes empty.
     */
    private static String normalized(String value) { return Normalizer.normalize(safe(value, ""), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT); }
    /**
     * Null or blank gives the fallback; any other value is returned trimmed.
     */
    private static String safe(String value, String fallback) { return value == null || value.isBlank() ? fallback : value.trim(); }
    @Override public boolean method_25421() { return false; }
    /**
     * The focus helper is closed and cleared before the parent runs, so later calls skip it.
     */
    @Override public void method_25432() { if (focus != null) { focus.close(); focus = null; } super.method_25432(); }

    /**
     * Holds exactly the three values that confirmMutation passes to the transport.
     */
    private record PendingAction(String action, int slot, String spellId) {}
    /**
     * NETWORK is the default; the second constructor accepts any implementation, such as a stub
     * with no network.
     */
    public interface Transport { boolean available(); void send(String action, int slot, String spellId); }
}
