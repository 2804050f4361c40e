/*
 * Drives a laboratory workspace screen from station views sent by the server. applyView takes each
 * view, resets the clock and request state, and works out the selected formula, the formula page
 * and the reagent page again. refreshScreen then pushes stage, paging, card and timer data into
 * bindings and element states. Search typing, formula and page buttons and section tabs change
 * only local selection state, and they are ignored while a request is blocked or a confirmation is
 * open. The perform and refresh actions go through the Transport, and a send that fails leaves a
 * connection message that overrides the status until the next server view.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.AlchemyClientPackets;
import fr.renrenix.rp.client.AlchemyClientView;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.client.ui.state.AlchemyStationPresentation;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.network.AlchemyPackets;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;

/** Declarative laboratory workspace driven by station views received from the server. */
public final class AlchemyHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Network seam for the screen: the two-argument constructor installs a packet-backed default
     * when null is passed. action and refresh return false when nothing was sent, and
     * refreshLaboratory and sendAction turn that into a transmissionFailure message.
     */
    public interface Transport {
        boolean available();

        boolean action(class_2338 stationPos, String verb, String formulaId);

        boolean refresh(class_2338 stationPos);
    }

    /**
     * bindScreen defines bindings for exactly this many card slots, refreshFormulaCards and
     * refreshReagents fill that many, and sourceSlot rejects data-slot values at or above the
     * limit.
     */
    private static final int FORMULAS_PER_PAGE = 3;
    private static final int REAGENTS_PER_PAGE = 3;
    /**
     * Number of timed stages, grinding through bottling; stageIndex returns 4 for ready, which
     * equals this count, so progress reaches 1.0 and every step is marked complete.
     */
    private static final int STAGE_COUNT = 4;

    private final Transport transport;
    private final WorkshopClock clock = new WorkshopClock();
    /**
     * Latest station view; it stays non-null because the constructor requires a non-null initial
     * view and applyServerView ignores null.
     */
    private AlchemyClientView view;
    /**
     * Current panel: formulas, workbench or reagents from changeSection, which opens a separate
     * inventory for stocks instead of storing it; resized can still set it to stocks.
     */
    private String section = "formulas";
    private String query = "";
    /**
     * Index into view.formulas(), not into the filtered list, or -1 when nothing is selected;
     * every read bounds-checks it because a new view may hold fewer formulas.
     */
    private int selectedFormula;
    private int formulaPage;
    private int reagentPage;
    /**
     * Set by prepareScreen; until then applyServerView, applyThrottle and the tick update fields
     * only and skip refresh.
     */
    private boolean documentReady;
    /**
     * Starts at Long.MIN_VALUE so the first prepared tick differs from any ordinary clock value
     * and triggers a refresh.
     */
    private long renderedTimerTenths = Long.MIN_VALUE;
    /** Connection message kept until the next server view; blank when the last send went out. */
    private String transmissionFailure = "";

    public AlchemyHtmlScreen(AlchemyClientView initialView) {
        this(initialView, null);
    }

    /**
     * The default transport is available only when field_22787 and its method_1562 are non-null,
     * the packets are bound and the action channel can send. applyView runs with preserveSelection
     * false, so selection comes from the view's active formula or the first filtered match, and
     * the reagent page starts at 0.
     */
    public AlchemyHtmlScreen(AlchemyClientView initialView, Transport transport) {
        super("Laboratoire royal", "ui/screens/alchemy/alchemy.html");
        this.transport = transport == null ? new Transport() {
            @Override
            public boolean available() {
                return AlchemyHtmlScreen.this.field_22787 != null
                    && AlchemyHtmlScreen.this.field_22787.method_1562() != null
                    && AlchemyClientPackets.isBound()
                    && ClientPlayNetworking.canSend(AlchemyPackets.ALCHEMY_ACTION);
            }

            @Override
            public boolean action(class_2338 position, String verb, String formulaId) {
                return AlchemyClientPackets.sendAction(position, verb, formulaId);
            }

            @Override
            public boolean refresh(class_2338 position) {
                return AlchemyClientPackets.requestRefresh(position);
            }
        } : transport;
        applyView(Objects.requireNonNull(initialView, "initialView"), false);
    }

    /**
     * Replaces the base-class check with the transport's availability; the same value also gates
     * the refresh button, actionLabel and canAct.
     */
    @Override
    protected boolean channelAvailable() { return transport.available(); }
    public class_2338 stationPosition() { return view.stationPos(); }
    /**
     * Asks the transport for a fresh view of this station directly, without transmit and without
     * recording a failure message.
     */
    void refreshAfterReserve() { transport.refresh(view.stationPos()); }

    public void applyServerView(AlchemyClientView serverView) {
        // Views for another station position are dropped, so a packet meant for a different
        // station cannot replace this one. An open confirmation is cancelled before the view
        // changes, so it does not outlive the stage it was opened for.
        if (serverView == null || !stationPosition().equals(serverView.stationPos())) return;
        if (confirming()) cancelConfirmation();
        applyView(serverView, true);
        if (documentReady) refresh();
    }

    /**
     * Takes the server's remaining wait into the clock after a fresh request snapshot, then
     * redraws if the document is ready.
     */
    public void applyThrottle(long remainingMillis) {
        request.snapshot();
        clock.throttle(remainingMillis);
        if (documentReady) refresh();
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        // Each binding path that the refresh passes write is declared here with an empty default:
        // empty strings, class_1799.field_8037 for icons, and 1 / 1 for both pagers.
        bindings.define("alchemy.search", query);
        bindings.define("alchemy.stage", "");
        bindings.define("alchemy.status", "");
        bindings.define("alchemy.operator", "");
        bindings.define("alchemy.timer", "");
        bindings.define("alchemy.actionLabel", "");
        bindings.define("alchemy.formulaPage", "1 / 1");
        bindings.define("alchemy.reagentPage", "1 / 1");
        bindings.define("alchemy.resources.context", "");
        bindings.define("alchemy.selected.icon", class_1799.field_8037);
        bindings.define("alchemy.selected.label", "");
        bindings.define("alchemy.selected.description", "");
        bindings.define("alchemy.selected.output", "");
        bindings.define("alchemy.selected.cycle", "");

        // Paths come from formulaPath and reagentPath; for example, slot 2's label becomes
        // alchemy.formula.2.label.
        for (int slot = 0; slot < FORMULAS_PER_PAGE; slot++) {
            bindings.define(formulaPath(slot, "icon"), class_1799.field_8037);
            bindings.define(formulaPath(slot, "label"), "");
            bindings.define(formulaPath(slot, "description"), "");
            bindings.define(formulaPath(slot, "cycle"), "");
            bindings.define(formulaPath(slot, "availability"), "");
        }
        for (int slot = 0; slot < REAGENTS_PER_PAGE; slot++) {
            bindings.define(reagentPath(slot, "icon"), class_1799.field_8037);
            bindings.define(reagentPath(slot, "label"), "");
            bindings.define(reagentPath(slot, "counts"), "");
            bindings.define(reagentPath(slot, "missing"), "");
        }
    }

    @Override
    protected void prepareScreen() {
        documentReady = true;
        // Puts the current query back into the search field, because query already holds a value
        // before the document exists.
        setInputValue("alchemy-search", query);
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        // Edits are accepted only in idle with no pending request or confirmation, matching the
        // disabled state refreshScreen puts on the field. A new query resets to the first page and
        // selects the first match, turned back into a full-list index, or -1 when nothing matches.
        if (!element.id().equals("alchemy-search") || request.blocked() || confirming()
            || !"idle".equals(view.stage())) return;
        query = value;
        formulaPage = 0;
        List<AlchemyClientView.Formula> matches = shownFormulas();
        selectedFormula = matches.isEmpty() ? -1 : indexOfFormula(matches.get(0).id());
        reagentPage = 0;
        refresh();
    }

    @UIAction("alchemy.formula.select")
    private void selectFormula(UiActionContext context) {
        if (!"idle".equals(view.stage()) || request.blocked() || confirming()) return;
        // The card's data-slot is offset by the current page: page 1, slot 2 gives filtered index
        // 5, which must exist in shownFormulas(). The slot < 0 test catches sourceSlot's -1, which
        // would otherwise point into the previous page.
        int slot = sourceSlot(context, FORMULAS_PER_PAGE);
        int index = formulaPage * FORMULAS_PER_PAGE + slot;
        if (slot < 0 || index < 0 || index >= shownFormulas().size()) return;
        selectedFormula = indexOfFormula(shownFormulas().get(index).id());
        reagentPage = 0;
        // Uses the same compact test as refreshScreen (width at most 1000 or height at most 400).
        // In a compact layout only one panel is visible, so choosing a formula switches to the
        // workbench and focuses it; otherwise focus stays on the chosen card.
        if (authoredWidth() <= 1_000.0 || authoredHeight() <= 400.0) section = "workbench";
        refresh();
        focus(authoredWidth() <= 1_000.0 || authoredHeight() <= 400.0
            ? "alchemy-workbench" : "alchemy-formula-" + slot);
    }

    @UIAction("alchemy.formula.previous")
    private void previousFormulaPage() { changeFormulaPage(-1); }

    @UIAction("alchemy.formula.next")
    private void nextFormulaPage() { changeFormulaPage(1); }

    @UIAction("alchemy.reagent.previous")
    private void previousReagentPage() { changeReagentPage(-1); }

    @UIAction("alchemy.reagent.next")
    private void nextReagentPage() { changeReagentPage(1); }

    @UIAction("alchemy.refresh")
    private void refreshLaboratory() {
        // If the transport reports no send, the request state is snapshotted again, the failure
        // text becomes both status and transmissionFailure, and the screen redraws. The message
        // stays until applyView clears it.
        if (!maySend()) return;
        transmit(() -> {
            if (transport.refresh(view.stationPos())) return;
            request.snapshot();
            status = transmissionFailure = "Actualisation non transmise. Vérifiez la connexion.";
            refresh();
        });
    }

    @UIAction("alchemy.perform")
    private void performAlchemyAction() {
        // From idle, the first step withdraws ingredients, so it goes through a confirmation whose
        // callback is sendAction, while later stages send at once. In idle, canAct has already
        // required a displayed formula, so formula is non-null here.
        if (!maySend() || !canAct()) return;
        if ("idle".equals(view.stage())) {
            AlchemyClientView.Formula formula = displayedFormula();
            confirm("Commencer cette préparation ?", formula.label()
                + "\nLe broyage prélève les ingrédients nécessaires si la préparation peut commencer.",
                this::sendAction);
            return;
        }
        sendAction();
    }

    @UIAction("alchemy.close")
    private void closeLaboratory() { if (!confirming()) method_25419(); }

    @Override
    public void method_25393() {
        super.method_25393();
        if (!documentReady) return;
        // Status is recomputed every tick unless a send failed. A refresh happens only when the
        // clock's tenths value changes, which limits rebuilds to one per displayed timer step.
        status = transmissionFailure.isBlank() ? statusText() : transmissionFailure;
        long timerTenths = clock.displayTenths();
        if (timerTenths == renderedTimerTenths) return;
        renderedTimerTenths = timerTenths;
        refresh();
    }

    @Override
    public void method_25419() {
        // Tells AlchemyClientPackets this station is closed before the superclass handles the
        // close.
        AlchemyClientPackets.markClosed(view.stationPos());
        super.method_25419();
    }

    private void applyView(AlchemyClientView serverView, boolean preserveSelection) {
        // The selection is remembered by id rather than by index, because the new view's list may
        // be reordered or shorter.
        String selectedId = preserveSelection && view != null && selectedFormula >= 0
            && selectedFormula < view.formulas().size()
            ? view.formulas().get(selectedFormula).id() : "";
        view = serverView;
        // Every view resets the clock and the request state and clears any earlier transmission
        // failure, so a server view replaces the connection message.
        clock.snapshot(view.stageRemainingMillis(), view.actionCooldownRemainingMillis());
        request.snapshot();
        transmissionFailure = "";
        status = statusText();
        // Outside idle the workbench panel is forced, since formula choice and search are locked
        // then.
        if (!"idle".equals(view.stage())) section = "workbench";

        // Selection priority is the view's active index, then the remembered id, then index 0.
        // Only in idle is a selection hidden by the query replaced by the first match. Example:
        // active -1, remembered id at 4, query matching only 1 and 3: 4 is not shown, so selection
        // becomes 1 and shownIndex stays -1, which gives page 0.
        int preferred = view.activeFormulaIndex();
        if (preferred < 0 && !selectedId.isBlank()) preferred = indexOfFormula(selectedId);
        // Math.max turns an unmatched -1 into 0, so a non-empty list always starts with some
        // selection.
        selectedFormula = view.formulas().isEmpty() ? -1 : Math.max(0, preferred);
        List<AlchemyClientView.Formula> matches = shownFormulas();
        int shownIndex = -1;
        for (int i = 0; i < matches.size(); i++) {
            if (indexOfFormula(matches.get(i).id()) == selectedFormula) shownIndex = i;
        }
        if ("idle".equals(view.stage()) && shownIndex < 0) {
            selectedFormula = matches.isEmpty() ? -1 : indexOfFormula(matches.get(0).id());
        }
        // A shownIndex of -1, as when the active formula is filtered out outside idle, falls back
        // to page 0; a shownIndex of 4 with 3 per page gives page 1.
        formulaPage = Math.max(0, shownIndex) / FORMULAS_PER_PAGE;
        AlchemyClientView.Formula formula = displayedFormula();
        int reagentCount = formula == null ? 0 : formula.reagents().size();
        // A server update keeps the reagent page, clamped to the new reagent count; the
        // constructor starts at page 0.
        reagentPage = preserveSelection ? clampPage(reagentPage, reagentCount, REAGENTS_PER_PAGE) : 0;
    }

    /**
     * Pages wrap with floorMod, so page 0 going back with 3 pages lands on page 2. Because pages >
     * 1 the filtered list is non-empty, and selection moves to the first card of the new page.
     */
    private void changeFormulaPage(int direction) {
        int pages = formulaPageCount();
        if (!"idle".equals(view.stage()) || pages <= 1 || request.blocked() || confirming()) return;
        formulaPage = Math.floorMod(formulaPage + direction, pages);
        selectedFormula = indexOfFormula(shownFormulas()
            .get(Math.min(shownFormulas().size() - 1, formulaPage * FORMULAS_PER_PAGE)).id());
        reagentPage = 0;
        refresh();
        focusControl(direction < 0 ? "alchemy-formula-previous" : "alchemy-formula-next");
    }

    /**
     * Rebuilds only the reagent section, not the whole screen. Unlike formula paging, it is not
     * restricted to idle or to the absence of a pending request.
     */
    private void changeReagentPage(int direction) {
        int pages = reagentPageCount(displayedFormula());
        if (pages <= 1 || confirming()) return;
        reagentPage = Math.floorMod(reagentPage + direction, pages);
        refreshReagents(displayedFormula());
        focusControl(direction < 0 ? "alchemy-reagent-previous" : "alchemy-reagent-next");
    }

    @Override
    protected void refreshScreen() {
        // AlchemyStationPresentation.apply updates the document first and reports whether the
        // station is empty. That flag keeps the action bar visible on short screens (height at
        // most 320) even in the formulas section.
        boolean emptyStation = AlchemyStationPresentation.apply(document().orElseThrow(), view);
        boolean compact = authoredWidth() <= 1_000.0 || authoredHeight() <= 400.0;
        setClass("alchemy-shell", "is-resource-view", section.equals("reagents"));
        hidden("alchemy-actions", !emptyStation
            && authoredHeight() <= 320.0 && section.equals("formulas"));
        // stocks is shown only when selected, and it then hides every other panel. A compact
        // layout shows only the current section's panel; otherwise formulas, workbench and
        // reagents are all visible.
        for (String candidate : new String[] { "formulas", "workbench", "reagents", "stocks" }) {
            hidden("alchemy-panel-" + candidate, candidate.equals("stocks")
                ? !section.equals("stocks")
                : section.equals("stocks") || compact && !section.equals(candidate));
            selected("alchemy-tab-" + candidate, section.equals(candidate));
        }
        // Pages are re-clamped before their labels are written because the filter or the view may
        // have shrunk; for example, formulaPage 3 with 5 matches (2 pages) becomes 1.
        formulaPage = clampPage(formulaPage, shownFormulas().size(), FORMULAS_PER_PAGE);
        AlchemyClientView.Formula formula = displayedFormula();
        reagentPage = clampPage(reagentPage, formula == null ? 0 : formula.reagents().size(),
            REAGENTS_PER_PAGE);

        bindings().set("alchemy.stage", stageLabel());
        hidden("alchemy-stage-badge", stageLabel().isBlank());
        hidden("workflow-status", String.valueOf(bindings().value("workflow.status")).isBlank());
        bindings().set("alchemy.operator", view.operatorName());
        bindings().set("alchemy.formulaPage", (formulaPage + 1) + " / " + formulaPageCount());
        bindings().set("alchemy.reagentPage",
            (reagentPage + 1) + " / " + reagentPageCount(formula));
        hidden("alchemy-operator", view.operatorName().isBlank());
        hidden("alchemy-formula-empty", !shownFormulas().isEmpty());
        disabled("alchemy-search", request.blocked() || !"idle".equals(view.stage()));
        hidden("alchemy-formula-pager", formulaPageCount() <= 1);
        hidden("alchemy-reagent-pager", reagentPageCount(formula) <= 1);
        hidden("alchemy-selected-empty", formula != null);
        hidden("alchemy-selected-details", formula == null);
        setClass("alchemy-shell", "is-pending", request.blocked());
        // A known stage sets exactly one stage-* class on the shell and on the badge; an
        // unrecognised stage string clears all of them.
        for (String candidate : new String[] {
            "idle", "grinding", "heating", "distilling", "bottling", "ready", "blocked"
        }) {
            setClass("alchemy-shell", "stage-" + candidate, candidate.equals(view.stage()));
            setClass("alchemy-stage-badge", "stage-" + candidate, candidate.equals(view.stage()));
        }

        refreshFormulaCards();
        refreshSelectedFormula(formula);
        refreshReagents(formula);
        refreshSteps();
        refreshTimers();
    }

    /**
     * Fills the visible cards from the filtered list. Slots past the end are hidden and reset to
     * the bindScreen defaults so that text from a previous page does not linger.
     */
    private void refreshFormulaCards() {
        int start = formulaPage * FORMULAS_PER_PAGE;
        for (int slot = 0; slot < FORMULAS_PER_PAGE; slot++) {
            int index = start + slot;
            boolean present = index >= 0 && index < shownFormulas().size();
            hidden("alchemy-formula-" + slot, !present);
            if (!present) {
                clearFormulaCard(slot);
                continue;
            }
            AlchemyClientView.Formula formula = shownFormulas().get(index);
            boolean enough = reagentsReady(formula);
            boolean committed = !"idle".equals(view.stage())
                && formula.id().equals(view.activeFormulaId());
            bindings().set(formulaPath(slot, "icon"), copy(formula.output()));
            bindings().set(formulaPath(slot, "label"), safe(formula.label(), "Formule"));
            bindings().set(formulaPath(slot, "description"), safe(formula.description(), ""));
            bindings().set(formulaPath(slot, "cycle"), cycleLabel(formula));
            // Precedence is the formula now being prepared, then a reason given by the server,
            // then whether every reagent is available in the required quantity.
            bindings().set(formulaPath(slot, "availability"), committed
                ? "PRÉPARATION ENGAGÉE"
                : !formula.unavailableReason().isBlank()
                    ? formula.unavailableReason()
                : enough ? "RÉACTIFS PRÊTS" : "RÉACTIFS MANQUANTS");
            // The comparison uses full-list indices because selectedFormula indexes
            // view.formulas(), not the page.
            selected("alchemy-formula-" + slot, indexOfFormula(formula.id()) == selectedFormula);
            setClass("alchemy-formula-" + slot, "reagents-ready", enough);
            // A committed card is never marked reagents-missing, whatever its reagent counts.
            setClass("alchemy-formula-" + slot, "reagents-missing", !committed && !enough);
            disabled("alchemy-formula-" + slot, !"idle".equals(view.stage()) || request.blocked());
        }
        disabled("alchemy-formula-previous", !"idle".equals(view.stage()) || formulaPageCount() <= 1);
        disabled("alchemy-formula-next", !"idle".equals(view.stage()) || formulaPageCount() <= 1);
    }

    private void clearFormulaCard(int slot) {
        bindings().set(formulaPath(slot, "icon"), class_1799.field_8037);
        for (String field : new String[] { "label", "description", "cycle", "availability" }) {
            bindings().set(formulaPath(slot, field), "");
        }
        selected("alchemy-formula-" + slot, false);
    }

    /**
     * With no formula, every selected.* binding goes back to its empty default.
     */
    private void refreshSelectedFormula(AlchemyClientView.Formula formula) {
        if (formula == null) {
            bindings().set("alchemy.selected.icon", class_1799.field_8037);
            for (String field : new String[] { "label", "description", "output", "cycle" }) {
                bindings().set("alchemy.selected." + field, "");
            }
            return;
        }
        class_1799 output = copy(formula.output());
        bindings().set("alchemy.selected.icon", output);
        bindings().set("alchemy.selected.label", safe(formula.label(), "Formule"));
        bindings().set("alchemy.selected.description", safe(formula.description(), ""));
        // Output text falls back to a fixed label when the copied stack reports method_7960, as
        // copy also produces for null; otherwise it shows method_7947 and the French name, e.g. "3
        // × " followed by the name.
        bindings().set("alchemy.selected.output", output.method_7960()
            ? "Préparation consignée"
            : output.method_7947() + " × " + FrenchItemNames.name(output));
        bindings().set("alchemy.selected.cycle", cycleLabel(formula));
    }

    /**
     * Can run alone from changeReagentPage, so it re-clamps the page and rewrites the pager label
     * itself instead of relying on refreshScreen.
     */
    private void refreshReagents(AlchemyClientView.Formula formula) {
        List<AlchemyClientView.Reagent> reagents = formula == null ? List.of() : formula.reagents();
        bindings().set("alchemy.resources.context",
            formula == null ? "Choisissez une formule." : safe(formula.label(), "Formule"));
        int pages = reagentPageCount(formula);
        reagentPage = clampPage(reagentPage, reagents.size(), REAGENTS_PER_PAGE);
        bindings().set("alchemy.reagentPage", (reagentPage + 1) + " / " + pages);
        int start = reagentPage * REAGENTS_PER_PAGE;
        for (int slot = 0; slot < REAGENTS_PER_PAGE; slot++) {
            int index = start + slot;
            boolean present = index >= 0 && index < reagents.size();
            hidden("alchemy-reagent-" + slot, !present);
            if (!present) {
                bindings().set(reagentPath(slot, "icon"), class_1799.field_8037);
                bindings().set(reagentPath(slot, "label"), "");
                bindings().set(reagentPath(slot, "counts"), "");
                bindings().set(reagentPath(slot, "missing"), "");
                continue;
            }
            AlchemyClientView.Reagent reagent = reagents.get(index);
            class_1799 icon = copy(reagent.icon());
            bindings().set(reagentPath(slot, "icon"), icon);
            bindings().set(reagentPath(slot, "label"),
                FrenchItemNames.name(icon, safe(reagent.label(), "Réactif")));
            bindings().set(reagentPath(slot, "counts"),
                resourceCounts(reagent.required(), reagent.available()));
            // Shortage text appears only while idle: required 5 and available 2 give "Manque : 3".
            // Once preparation has started, the same numbers give an empty string and the missing
            // badge is hidden.
            String missing = resourceShortage(reagent.required(), reagent.available(),
                "idle".equals(view.stage()));
            bindings().set(reagentPath(slot, "missing"), missing);
            hidden("alchemy-reagent-missing-" + slot, missing.isBlank());
            // is-enough follows the server's flag while is-missing follows the computed shortage,
            // so outside idle a reagent can carry neither class.
            setClass("alchemy-reagent-" + slot, "is-enough", reagent.availableInRequiredQuantity());
            setClass("alchemy-reagent-" + slot, "is-missing", !missing.isBlank());
        }
        hidden("alchemy-reagent-empty", !reagents.isEmpty());
        hidden("alchemy-reagent-pager", pages <= 1);
        disabled("alchemy-reagent-previous", pages <= 1);
        disabled("alchemy-reagent-next", pages <= 1);
    }

    private void refreshSteps() {
        // In ready, stageIndex is 4, so all four steps are complete and none is active. Idle,
        // blocked and unknown stages give -1, which leaves every step neither complete nor active.
        int current = stageIndex();
        for (int step = 0; step < STAGE_COUNT; step++) {
            boolean complete = current > step || "ready".equals(view.stage());
            setClass("alchemy-step-" + step, "is-complete", complete);
            setClass("alchemy-step-" + step, "is-active", current == step);
        }
    }

    private void refreshTimers() {
        // The displayed wait is the longer of the stage time and the cooldown: 1200 ms and 3000 ms
        // show 3.0 s.
        long wait = Math.max(stageRemaining(), actionCooldownRemaining());
        bindings().set("alchemy.actionLabel", actionLabel());
        bindings().set("alchemy.timer", wait > 0L ? formatSeconds(wait) + " s" : "");
        bindings().set("alchemy.status",
            transmissionFailure.isBlank() ? statusText() : transmissionFailure);
        hidden("alchemy-timer", wait <= 0L);
        disabled("alchemy-refresh", request.blocked() || !channelAvailable());
        disabled("alchemy-action", !canAct());
        // The progress value is also written into the fill element's inline width and
        // aria-valuenow. invalidateStyles follows so the new inline style takes effect, and the
        // whole step is skipped when the element is absent.
        int progress = Math.round(stageProgress() * 100.0F);
        UiElement progressFill = element("alchemy-progress-fill").orElse(null);
        if (progressFill != null) {
            progressFill.setAttribute("style", "width: " + progress + "%");
            progressFill.setAttribute("aria-valuenow", Integer.toString(progress));
            invalidateStyles();
        }
    }

    /**
     * Runs both directly and as the confirmation callback, so canAct is checked again against
     * whatever view is current. In idle it sends the selected formula's id; in later stages it
     * sends the view's active formula id regardless of selection.
     */
    private void sendAction() {
        if (!canAct()) return;
        String verb = requestedVerb();
        AlchemyClientView.Formula formula = displayedFormula();
        String formulaId = "idle".equals(view.stage()) && formula != null
            ? formula.id() : view.activeFormulaId();
        if (verb.isBlank()) return;
        transmit(() -> {
            if (transport.action(view.stationPos(), verb, formulaId)) return;
            request.snapshot();
            status = transmissionFailure = "Action non transmise. Vérifiez la connexion.";
            refresh();
        });
    }

    /**
     * Maps each stage to the server verb for its next step. bottling and ready both collect, and
     * blocked or unknown stages yield blank, which sendAction and canAct treat as nothing to send.
     */
    private String requestedVerb() {
        return switch (view.stage()) {
            case "idle" -> "broyer";
            case "grinding" -> "chauffer";
            case "heating" -> "distiller";
            case "distilling" -> "embouteiller";
            case "bottling", "ready" -> "recuperer";
            default -> "";
        };
    }

    /**
     * Every gate must pass: operator permission, no pending request, an available channel, no
     * stage time or cooldown left, and a stage other than blocked. Idle also needs a selected
     * formula with no unavailable reason and every reagent in quantity; later stages need a
     * displayed formula and a non-blank verb.
     */
    private boolean canAct() {
        if (!view.canOperate() || request.blocked() || !channelAvailable()
            || stageRemaining() > 0L || actionCooldownRemaining() > 0L
            || "blocked".equals(view.stage())) return false;
        AlchemyClientView.Formula formula = displayedFormula();
        if ("idle".equals(view.stage())) {
            return formula != null && formula.unavailableReason().isBlank() && reagentsReady(formula);
        }
        return formula != null && !requestedVerb().isBlank();
    }

    /**
     * The checks are ordered so a pending request outranks a wait and a wait outranks a missing
     * channel; with 2500 ms left the label reads "Attendre · 2.5 s" even while the connection is
     * down.
     */
    private String actionLabel() {
        if (request.blocked()) return "Demande transmise";
        long waiting = Math.max(stageRemaining(), actionCooldownRemaining());
        if (waiting > 0L) return "Attendre · " + formatSeconds(waiting) + " s";
        if (!channelAvailable()) return "Indisponible";
        return switch (view.stage()) {
            case "idle" -> "Broyer";
            case "grinding" -> "Chauffer";
            case "heating" -> "Distiller";
            case "distilling" -> "Embouteiller";
            case "bottling", "ready" -> "Récupérer";
            case "blocked" -> "Indisponible";
            default -> "Attendre";
        };
    }

    /**
     * Precedence is an idle formula's unavailable reason, then the server status translated by
     * AlchemyStationPresentation, then the stage instruction, unless the presentation reports an
     * empty unavailable station.
     */
    private String statusText() {
        AlchemyClientView.Formula formula = displayedFormula();
        if ("idle".equals(view.stage()) && formula != null && !formula.unavailableReason().isBlank()) {
            return formula.unavailableReason();
        }
        if (!view.status().isBlank()) return AlchemyStationPresentation.status(view.status());
        return AlchemyStationPresentation.emptyUnavailable(view) ? "" : instruction();
    }

    @UIAction("alchemy.view")
    private void changeSection(UiActionContext context) {
        // Only the four known data-view values are accepted. stocks opens AlchemyReserveInventory
        // over this screen without changing section; the others switch section, redraw and focus
        // the matching panel.
        if (confirming() || request.blocked()) return;
        String candidate = context.source().attribute("data-view");
        if (!List.of("formulas", "workbench", "reagents", "stocks").contains(candidate)) return;
        if (candidate.equals("stocks")) {
            AlchemyReserveInventory.open(this);
            return;
        }
        section = candidate;
        refresh();
        focus("alchemy-" + candidate);
    }

    /**
     * Example: required 4, available 1 gives "Requis : 4 · Dans le sac : 1".
     */
    static String resourceCounts(int required, int available) {
        return "Requis : " + required + " · Dans le sac : " + available;
    }
    static String resourceShortage(int required, int available, boolean beforePreparation) {
        // The shortage is floored at 0, so a surplus such as required 2 and available 5 yields an
        // empty string, as does any call after preparation has begun.
        int missing = Math.max(0, required - available);
        return beforePreparation && missing > 0 ? "Manque : " + missing : "";
    }

    @Override
    protected void resized(String id) {
        // Walks from the resized element up through its parents and switches section to any
        // enclosing panel. A later, outer match overwrites an earlier one, so the outermost panel
        // wins.
        UiElement element = element(id).orElse(null);
        for (; element != null; element = element.parent()) {
                for (String candidate : List.of("formulas", "workbench", "reagents", "stocks")) {
                    if (element.id().equals("alchemy-panel-" + candidate)) section = candidate;
                }
        }
    }

    private String instruction() {
        // A player who cannot operate gets an ownership message instead of stage guidance.
        // Otherwise each timed stage has one line while its timer runs and another once it has
        // elapsed.
        if (!view.canOperate()) {
            return view.operatorName().isBlank()
                ? "Cette paillasse est placée sous l’autorité d’un autre alchimiste."
                : "Cette préparation appartient à " + view.operatorName() + ".";
        }
        return switch (view.stage()) {
            case "idle" -> "";
            case "grinding" -> stageRemaining() > 0L
                ? "Le mortier réduit les composants en une poudre régulière."
                : "La poudre est prête : portez la cucurbite au feu.";
            case "heating" -> stageRemaining() > 0L
                ? "Maintenez une flamme mesurée sous la cucurbite."
                : "La préparation frémit : ouvrez le circuit de distillation.";
            case "distilling" -> stageRemaining() > 0L
                ? "Le serpentin condense lentement les essences royales."
                : "Le distillat est limpide : préparez les fioles.";
            case "bottling" -> stageRemaining() > 0L
                ? "Chaque fiole est remplie, bouchée puis scellée."
                : "La préparation peut désormais être reprise.";
            case "ready" -> "Le lot est achevé et attend son alchimiste.";
            case "blocked" -> "Le registre de préparation est scellé ; aucune manipulation n’est possible.";
            default -> "";
        };
    }

    private String stageLabel() {
        // Idle and blocked give blank, which refreshScreen uses to hide the stage badge; an
        // unrecognised stage gets a visible fallback label.
        return switch (view.stage()) {
            case "idle" -> "";
            case "grinding" -> "BROYAGE";
            case "heating" -> "CHAUFFE";
            case "distilling" -> "DISTILLATION";
            case "bottling" -> "EMBOUTEILLAGE";
            case "ready" -> "LOT ACHEVÉ";
            case "blocked" -> "";
            default -> "ÉTAT INDISPONIBLE";
        };
    }

    private int stageIndex() {
        // These indices line up with the alchemy-step-N elements and with the quarter split in
        // stageProgress.
        return switch (view.stage()) {
            case "grinding" -> 0;
            case "heating" -> 1;
            case "distilling" -> 2;
            case "bottling" -> 3;
            case "ready" -> 4;
            default -> -1;
        };
    }

    /**
     * Progress is split into four equal quarters, one per stage, plus the fraction done within the
     * current stage. The stage length comes from the view and falls back to the formula's length
     * for that stage. Example: heating (index 1), 8000 ms total, 2000 ms left gives within 0.75
     * and (1 + 0.75) / 4 = 0.4375, shown as 44%. No time left counts as a finished stage; an
     * unknown total counts as 0.
     */
    private float stageProgress() {
        int current = stageIndex();
        if ("ready".equals(view.stage())) return 1.0F;
        if (current < 0) return 0.0F;
        long total = view.stageDurationMillis();
        AlchemyClientView.Formula formula = displayedFormula();
        if (total <= 0L && formula != null) total = formula.durationForStage(view.stage());
        long remaining = stageRemaining();
        float within = remaining <= 0L ? 1.0F : total <= 0L ? 0.0F
            : Math.max(0.0F, Math.min(1.0F, 1.0F - remaining / (float) total));
        return Math.min(1.0F, (current + within) / STAGE_COUNT);
    }

    private AlchemyClientView.Formula displayedFormula() {
        // Outside idle the active formula wins over the player's selection. Otherwise a valid
        // selection is used, with a fallback to the active formula, which may be null.
        AlchemyClientView.Formula active = view.activeFormula();
        if (!"idle".equals(view.stage()) && active != null) return active;
        return selectedFormula >= 0 && selectedFormula < view.formulas().size()
            ? view.formulas().get(selectedFormula) : active;
    }

    private int indexOfFormula(String id) {
        // Linear search by id over the full list; -1 when the id is absent, as for a blank
        // remembered id.
        for (int index = 0; index < view.formulas().size(); index++) {
            if (view.formulas().get(index).id().equals(id)) return index;
        }
        return -1;
    }

    private int formulaPageCount() { return pageCount(shownFormulas().size(), FORMULAS_PER_PAGE); }

    private List<AlchemyClientView.Formula> shownFormulas() {
        // Case-insensitive substring match on the label plus description. A blank or
        // whitespace-only query trims to an empty needle, which every formula contains. The list
        // is rebuilt on every call.
        String needle = query.toLowerCase(Locale.ROOT).trim();
        return view.formulas().stream().filter(formula -> (formula.label() + " "
            + formula.description()).toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    private static int reagentPageCount(AlchemyClientView.Formula formula) {
        return pageCount(formula == null ? 0 : formula.reagents().size(), REAGENTS_PER_PAGE);
    }

    private long stageRemaining() { return clock.stageRemaining(); }

    private long actionCooldownRemaining() { return clock.cooldownRemaining(); }

    /**
     * Also true for a formula with no reagents, since allMatch on an empty stream is true.
     */
    private static boolean reagentsReady(AlchemyClientView.Formula formula) {
        return formula != null && formula.reagents().stream()
            .allMatch(AlchemyClientView.Reagent::availableInRequiredQuantity);
    }

    private static String cycleLabel(AlchemyClientView.Formula formula) {
        // Sums the four stage durations and rounds to whole seconds, never below 1: 2400 ms total
        // shows 2 s, and 300 ms shows 1 s.
        long total = formula.grindingMillis() + formula.heatingMillis() + formula.distillingMillis()
            + formula.bottlingMillis();
        return "Cycle complet : " + Math.max(1L, Math.round(total / 1_000.0)) + " s";
    }

    private static int sourceSlot(UiActionContext context, int limit) {
        // A missing source element, a non-numeric attribute or a value outside 0 to limit-1 all
        // give -1, which the callers treat as no slot.
        String raw = context.sourceElement().map(element -> element.attribute("data-slot")).orElse("");
        try {
            int slot = Integer.parseInt(raw);
            return slot >= 0 && slot < limit ? slot : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static int pageCount(int count, int perPage) {
        // Ceiling division with a minimum of one page, so an empty list still shows 1 / 1; 7 items
        // at 3 per page give 3 pages.
        return Math.max(1, (Math.max(0, count) + perPage - 1) / perPage);
    }

    private static int clampPage(int page, int count, int perPage) {
        // Clamps to 0 through pages-1: page 5 with 4 items at 3 per page becomes 1, and a negative
        // page becomes 0.
        return Math.max(0, Math.min(page, pageCount(count, perPage) - 1));
    }

    private static class_1799 copy(class_1799 stack) {
        // Null stacks and stacks reporting method_7960 become class_1799.field_8037; any other
        // stack is replaced by its method_7972 result before being bound.
        return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_7972();
    }

    private static String formulaPath(int slot, String field) {
        return "alchemy.formula." + slot + "." + field;
    }

    private static String reagentPath(int slot, String field) {
        return "alchemy.reagent." + slot + "." + field;
    }

    private static String formatSeconds(long millis) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale; 1500 ms
        // gives 1.5.
        return String.format(Locale.ROOT, "%.1f", millis / 1_000.0D);
    }

    private static String safe(String value, String fallback) {
        // Null or blank values take the fallback; any other value is trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
