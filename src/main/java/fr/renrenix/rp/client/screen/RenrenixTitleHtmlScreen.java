/*
 * Drives the title menu drawn from an HTML document: named UI actions (join, options, quit,
 * credits and the jobs panel) change two flags and a jobs presentation model, then write that
 * model back into the document and move focus. A RenrenixScreenSupport rebuilt each time the
 * document becomes ready handles modal focus. Each path that opens or closes the credits dialog or
 * the compact jobs panel pairs the state change with openModal or closeModal on it. A rotation
 * timer advances the highlighted job during rendering unless paused, and almost every user
 * interaction resets it, so rotation only resumes after a quiet period. Resizing captures focus
 * and scroll offsets, rebuilds, then restores them onto controls that exist in the new layout.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.RenrenixClientEndpoint;
import fr.renrenix.rp.client.ClientReadySignal;
import fr.renrenix.rp.client.ui.GuiLayoutAudit;
import fr.renrenix.rp.client.ui.components.PilotTooltips;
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

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_425;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class RenrenixTitleHtmlScreen extends WebRuntimeHtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/navigation/title.html");
    private static final String JOIN_LABEL = "screen.renrenix_rp.title.connect";
    private static final String JOINING_LABEL = "screen.renrenix_rp.title.connecting";

    /**
     * True from a join click until the join fails or the document is reloaded; it blocks a second
     * join, credits and opening jobs, and pauses rotation.
     */
    private boolean joining;
    /**
     * Kept across document reloads: onDocumentReady reopens the credits modal when this is still
     * true.
     */
    private boolean creditsOpen;
    /**
     * Created only in onDocumentReady and cleared in method_25432, so every use checks for null.
     */
    private RenrenixScreenSupport focus;
    /**
     * Holds selection, page and open/detail state; apply writes that state into the DOM.
     */
    private final TitleJobsPresentation jobs = new TitleJobsPresentation();
    private final TitleJobsRotation jobsRotation = new TitleJobsRotation();

    public RenrenixTitleHtmlScreen() {
        super(class_2561.method_43471("screen.renrenix_rp.title"), DOCUMENT);
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected boolean allowJavaScriptClose() {
        return false;
    }

    @Override
    protected ScriptLimits scriptLimits() {
        return frameAlignedCallbackLimits();
    }

    @Override
    protected class_437 createFallbackScreen() {
        // The recovery screen gets this title and a constructor reference, so it can build a fresh
        // title screen.
        return new PilotRecoveryScreen(method_25440(), RenrenixTitleHtmlScreen::new);
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        resetJobsRotation();
        // The previous support is closed before a new one is bound to the new document, so only
        // one instance stays active.
        if (focus != null) focus.close();
        focus = new RenrenixScreenSupport(
                this,
                document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null));
        // A reload clears any pending join display.
        setJoining(false);
        jobs.apply(document, compactJobs(), bannerCapacity());
        applyCreditsVisibility();
        // Focus is restored in priority order: credits body, then the open compact panel (detail
        // region when a job's detail is shown, else the selected card), else the join button.
        if (creditsOpen) {
            focus.openModal(element("title-credits-dialog").orElseThrow(), element("title-credits-body").orElseThrow());
            revealFocusControl("title-credits-body");
        } else if (compactJobs() && jobs.isOpen()) {
            focus.openModal(element("title-jobs-panel").orElseThrow(),
                    element(jobs.isDetail() ? "title-job-detail" : "title-job-" + jobs.selectedId()).orElseThrow());
        } else focusControl("title-join");
    }

    @UIAction("navigation.title.join")
    private void joinRenrenix() {
        // Ignored while a join is pending or credits cover the menu.
        if (joining || creditsOpen) return;
        setJoining(true);
        class_310 minecraft = class_310.method_1551();
        try {
            String endpoint = RenrenixClientEndpoint.resolve();
            // A blank endpoint resets the pending state and shows a message screen whose parent is
            // this screen, instead of connecting.
            if (endpoint.isBlank()) {
                setJoining(false);
                minecraft.method_1507(new class_419(this, class_2561.method_43470("Renrenix"),
                        class_2561.method_43470("Adresse d'Renrenix absente de la configuration du lanceur.")));
                return;
            }
            class_642 serverInfo = new class_642("Renrenix", endpoint, false);
            // The connection uses a server entry named "Renrenix" with the same endpoint string
            // that is parsed into the address.
            class_412.method_36877(this, minecraft, class_639.method_2950(endpoint), serverInfo, false);
        } catch (RuntimeException failure) {
            // The pending state is undone before rethrowing, so the join buttons do not stay
            // marked pending after a failure.
            setJoining(false);
            throw failure;
        }
    }

    private void setJoining(boolean joining) {
        this.joining = joining;
        element("title-join").ifPresent(button -> PilotUiState.setPending(button, joining));
        element("title-jobs-join").ifPresent(button -> PilotUiState.setPending(button, joining));
        // Both join buttons share the pending flag; only the main label changes its text, through
        // both its data-i18n key and its text, then the text node is invalidated.
        String labelKey = joining ? JOINING_LABEL : JOIN_LABEL;
        element("title-join-label").ifPresent(label -> {
            label.setAttribute("data-i18n", labelKey);
            label.replaceText(class_2561.method_43471(labelKey).getString());
            document().ifPresent(document -> document.invalidateText(label));
        });
        invalidateStyles();
    }

    @UIAction("navigation.title.options")
    private void openOptions() {
        // Options and quit do nothing while the credits modal is open.
        if (creditsOpen) return;
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new RenrenixOptionsHtmlScreen(this, minecraft.field_1690));
    }

    @UIAction("navigation.title.quit")
    private void quitGame() {
        if (creditsOpen) return;
        RenrenixExitActions.quitClient(class_310.method_1551());
    }

    @UIAction("navigation.title.credits")
    private void openCredits() {
        if (joining || creditsOpen) return;
        resetJobsRotation();
        // Any open jobs panel is closed first, releasing its modal, so only one modal is active at
        // a time.
        if (jobs.isOpen()) closeJobs();
        creditsOpen = true;
        applyCreditsVisibility();
        if (focus != null) {
            focus.openModal(element("title-credits-dialog").orElseThrow(), element("title-credits-body").orElseThrow());
        }
        revealFocusControl("title-credits-body");
    }

    @UIAction("navigation.title.credits.close")
    private void closeCredits() {
        if (!creditsOpen) return;
        resetJobsRotation();
        creditsOpen = false;
        applyCreditsVisibility();
        if (focus != null) focus.closeModal();
        // Focus returns to the credits button that opened the dialog.
        revealFocusControl("title-credits");
    }

    private void applyCreditsVisibility() {
        element("title-credits-modal").ifPresent(modal -> {
            if (creditsOpen) modal.removeAttribute("hidden");
            else modal.setAttribute("hidden", "hidden");
        });
        element("title-credits").ifPresent(button ->
                button.setAttribute("aria-expanded", Boolean.toString(creditsOpen)));
        invalidateStyles();
    }

    private boolean compactJobs() {
        // Compact mode and banner capacity both come from the authored size, so they can change on
        // any resize.
        return TitleJobsPresentation.compactFor(authoredWidth(), authoredHeight());
    }

    private int bannerCapacity() {
        return TitleJobsPresentation.capacityFor(authoredWidth(), authoredHeight());
    }

    @UIAction("navigation.title.jobs.open")
    private void openJobs() {
        // The jobs panel only opens in the compact layout; in the wide layout the jobs are shown
        // inline.
        if (!joining && !creditsOpen && compactJobs() && !jobs.isOpen()) {
            resetJobsRotation();
            jobs.open();
            applyJobs();
            if (focus != null) {
                focus.openModal(
                        element("title-jobs-panel").orElseThrow(),
                        element("title-job-" + jobs.selectedId()).orElseThrow());
            }
            revealFocusControl("title-job-" + jobs.selectedId());
        }
    }

    @UIAction("navigation.title.jobs.close")
    private void closeJobs() {
        if (!jobs.isOpen()) return;
        resetJobsRotation();
        jobs.close();
        applyJobs();
        if (focus != null) focus.closeModal();
        // In the compact layout focus goes back to the opener; otherwise there is no opener, so it
        // falls to the join button.
        revealFocusControl(compactJobs() ? "title-jobs-open" : "title-join");
    }

    @UIAction("navigation.title.jobs.back")
    private void backToJobs() {
        if (creditsOpen) return;
        resetJobsRotation();
        // Leaves the detail view and returns focus to the selected card.
        jobs.back();
        applyJobs();
        revealFocusControl("title-job-" + jobs.selectedId());
    }

    @UIAction("navigation.title.jobs.previous")
    private void previousJobs() {
        turnJobsPage(false);
    }

    @UIAction("navigation.title.jobs.next")
    private void nextJobs() {
        turnJobsPage(true);
    }

    private void turnJobsPage(boolean next) {
        // && binds tighter than ||, so this returns when credits are open, or when the layout is
        // compact and the panel is closed.
        if (creditsOpen || compactJobs() && !jobs.isOpen()) return;
        resetJobsRotation();
        // At the first or last page the call reports no change, and nothing is applied.
        boolean changed = next ? jobs.nextPage() : jobs.previousPage();
        if (changed) {
            applyJobs();
            // When the page control just used became disabled, give focus to
            // the selected job on the new page.
            if (Boolean.TRUE.equals(element(next ? "title-jobs-next" : "title-jobs-previous")
                    .map(UiElement::disabled)
                    .orElse(false))) {
                revealFocusControl("title-job-" + jobs.selectedId());
            }
        }
    }

    @UIAction("navigation.title.jobs.select")
    private void selectJob(UiActionContext context) {
        if (creditsOpen || compactJobs() && !jobs.isOpen()) return;
        resetJobsRotation();
        // With no source element, an empty id is passed, and a false result from select ends the
        // action.
        String id = context.sourceElement().map(e -> e.attribute("data-job-id")).orElse("");
        if (!jobs.select(id, compactJobs())) return;
        applyJobs();
        // The detail region scrolls to the top, so a newly selected job's text starts at its
        // beginning.
        element("title-job-detail").ifPresent(region -> scrollRegionTo(region, 0.0));
        // On compact layouts, move focus into the revealed job detail.
        if (compactJobs()) revealFocusControl("title-job-detail");
    }

    private void applyJobs() {
        document().ifPresent(document -> jobs.apply(document, compactJobs(), bannerCapacity()));
    }

    private static long rotationNow() {
        // Milliseconds from nanoTime, a monotonic clock, so wall-clock changes do not disturb the
        // rotation interval.
        return System.nanoTime() / 1_000_000L;
    }

    private void resetJobsRotation() {
        // Restarts the idle period from now; rotation waits for a full interval after this.
        jobsRotation.reset(rotationNow());
    }

    private boolean jobsRotationPaused() {
        // Paused while credits are open or a join is pending, in the compact layout when the panel
        // is closed or shows a job's detail, and whenever this is not the client's current screen
        // or the client has an overlay.
        return creditsOpen || joining
                || compactJobs() && !jobs.isOpen() || compactJobs() && jobs.isDetail()
                || field_22787 == null || field_22787.field_1755 != this || field_22787.method_18506() != null;
    }

    private void rotateJobsWhenIdle() {
        // Measured before the swap, because afterwards the focused node may have been replaced.
        boolean focusedCard = activeDomElement().map(e -> e.hasAttribute("data-job-id")).orElse(false);
        // advanceAutomatically runs only when the timer is due and not paused; a false result
        // skips every follow-up step.
        if (jobsRotation.due(rotationNow(), jobsRotationPaused()) && jobs.advanceAutomatically()) {
            applyJobs();
            element("title-jobs-grid").ifPresent(region -> scrollRegionTo(region, 0.0));
            element("title-job-detail").ifPresent(region -> scrollRegionTo(region, 0.0));
            // The swap replaces the focused node; keep focus on the selected card.
            if (focusedCard) revealFocusControl("title-job-" + jobs.selectedId());
        }
    }

    /**
     * Walks up from the hovered node to the nearest ancestor carrying data-job-id, so hovering any
     * child of a card previews that card; the walk ends with no change when parent() returns null.
     */
    private void previewJob(UiElement target) {
        if (creditsOpen || compactJobs()) return;
        UiElement current = target;
        while (current != null) {
            if (!current.hasAttribute("data-job-id")) {
                current = current.parent();
                continue;
            }
            String id = current.attribute("data-job-id");
            // Re-selecting the current job is skipped, so hovering a card does not keep resetting
            // the rotation timer.
            if (!id.equals(jobs.selectedId()) && jobs.select(id, false)) {
                resetJobsRotation();
                applyJobs();
            }
            return;
        }
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        super.method_16014(mouseX, mouseY);
        // Mouse movement previews the job card under the pointer.
        domElementAt(mouseX, mouseY).ifPresent(this::previewJob);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 = escape, 263 = left arrow, 262 = right arrow
        if (keyCode == 256 && creditsOpen) {
            closeCredits();
            return true;
        }
        // Escape goes back one level per press in the compact panel: from detail to the card list,
        // then from the list to closed.
        if (keyCode == 256 && compactJobs() && jobs.isOpen()) {
            if (jobs.isDetail()) backToJobs();
            else closeJobs();
            return true;
        }
        // Left/right arrows move the selection between job cards.
        if (!creditsOpen && (keyCode == 263 || keyCode == 262)
                && activeDomElement().map(e -> e.hasAttribute("data-job-id")).orElse(false)) {
            resetJobsRotation();
            // The focused card is selected first, so the move starts from it rather than from an
            // older selection. For example, with card B focused and A selected, a right arrow
            // moves from B.
            activeDomElement().ifPresent(e -> jobs.select(e.attribute("data-job-id"), false));
            boolean moved = jobs.moveSelection(keyCode == 263 ? -1 : 1);
            applyJobs();
            // At the first or last card the move fails; the jobs are still re-applied, but focus
            // stays put.
            if (moved) revealFocusControl("title-job-" + jobs.selectedId());
            return true;
        }
        if (focus != null && focus.keyPressed(keyCode, scanCode, modifiers)) {
            // After the focus support consumes a key, the newly focused card is previewed, keeping
            // selection in step with keyboard focus.
            activeDomElement().ifPresent(this::previewJob);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Steps back one level like Escape and does not call the superclass, so this path never
        // leaves the title screen.
        if (creditsOpen) closeCredits();
        else if (compactJobs() && jobs.isOpen()) {
            if (jobs.isDetail()) backToJobs();
            else closeJobs();
        }
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        resetJobsRotation();
        // The focused id and scroll offsets are captured before the rebuild, which may replace the
        // nodes.
        String focused = activeDomElement().map(element -> element.id()).orElse("");
        Map<String, Double> offsets = scrollManager().captureOffsetsById();
        super.method_25410(client, width, height);
        applyJobs();
        restoreScrollOffsets(offsets);
        if (focus != null && !creditsOpen) {
            // The modal is rebuilt for an open compact panel and released otherwise; a credits
            // modal is left as it is.
            if (compactJobs() && jobs.isOpen()) {
                focus.openModal(
                        element("title-jobs-panel").orElseThrow(),
                        element(jobs.isDetail() ? "title-job-detail" : "title-job-" + jobs.selectedId()).orElseThrow());
            } else {
                focus.closeModal();
            }
        }
        if (!focused.isBlank()) {
            // When the layout is now compact with the panel closed, ids starting with "title-job"
            // (cards, detail and panel controls) are hidden, so focus moves to the panel opener.
            if (!creditsOpen && compactJobs() && !jobs.isOpen() && focused.startsWith("title-job")) {
                focused = "title-jobs-open";
            }
            // In the wide layout the panel controls are not used, so focus on any of them moves to
            // the selected card.
            if (!creditsOpen
                    && !compactJobs()
                    && (focused.equals("title-jobs-open")
                            || focused.equals("title-jobs-close")
                            || focused.equals("title-jobs-back")
                            || focused.equals("title-jobs-join")
                            || focused.equals("title-jobs-previous")
                            || focused.equals("title-jobs-next"))) {
                focused = "title-job-" + jobs.selectedId();
            }
            revealFocusControl(focused);
        }
    }

    @Override
    public void method_25432() {
        if (focus != null) {
            // Releases the focus support when the screen is removed; a later onDocumentReady
            // creates a new one.
            focus.close();
            focus = null;
        }
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // While the loading overlay is shown, keep the rotation timer reset and skip rendering.
        if (field_22787 != null && field_22787.method_18506() instanceof class_425) {
            resetJobsRotation();
            return;
        }
        GuiLayoutAudit.record(
                getClass().getSimpleName(), field_22789, field_22790, field_22789, field_22790, 1.0F);
        // The layout is prepared and banner frames fitted before rotation, so a rotation in this
        // frame is drawn by the super call that follows.
        prepareLayout();
        document().ifPresent(document -> jobs.fitBannerFrames(document, layout(), resolvedStyles()));
        rotateJobsWhenIdle();
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    protected void afterSuccessfulRenderFrame() {
        // Signal readiness only once this screen is displayed without an overlay.
        if (field_22787 != null
                && field_22787.field_1755 == this
                && field_22787.method_18506() == null
                && field_22789 > 0
                && field_22790 > 0) {
            ClientReadySignal.emitAfterTitleRender();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean method_25422() {
        return false;
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        // Pilot tooltips are tried first, using the focused element; the default tooltips draw
        // only when that call returns false.
        if (!PilotTooltips.render(
                context, this, activeDomElement().orElse(null), mouseX, mouseY)) {
            super.renderTooltips(context, mouseX, mouseY, delta);
        }
    }
}
