/*
 * Base class for HTML workflow screens that send requests. It publishes a status line and an
 * optional confirmation dialog through bindings, and gates sends with a UiRequestGate and a
 * channel-availability check. When a document becomes ready it builds a RenrenixScreenSupport for
 * keys, modals and focus, and re-shows any pending confirmation. Ticks refresh the screen when a
 * request expires or availability changes. Resizing keeps focus and scroll offsets, and a
 * PilotRecoveryScreen serves as the fallback.
 */
package fr.renrenix.rp.client.ui.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * HtmlScreen base for Renrenix workflows. Owns the physical UI contracts shared by workflow
 * screens: focus/scroll, request gate freeze, confirmation modals and resize handling.
 */
public abstract class RenrenixWorkflowScreen extends HtmlScreen {
    protected final UiRequestGate request = new UiRequestGate();
    private RenrenixScreenSupport support;
    private Runnable confirmation;
    private String confirmationTitle = "", confirmationBody = "";
    protected String status = "";
    protected boolean error;
    /**
     * The channel state as of the last refresh, which the tick override compares against to detect
     * changes.
     */
    private boolean available;
    protected RenrenixWorkflowScreen(String title, String path) {
        super(class_2561.method_43470(title), UiResourcePath.parse(path));
    }

    @Override protected final boolean preferAuthoredRuntime() { return true; }

    @Override protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Interface indisponible"));
    }

    @Override protected final void configureBindings(BindingContext context) {
        // Bindings are defined from the current fields, and the subclass adds its own through
        // bindScreen afterwards.
        context.define("workflow.status", status);
        context.define("workflow.confirmTitle", confirmationTitle);
        context.define("workflow.confirmBody", confirmationBody);
        bindScreen(context);
    }

    protected abstract void bindScreen(BindingContext context);

    protected abstract void refreshScreen();

    protected boolean channelAvailable() { return true; }

    protected void prepareScreen() {}

    protected void resized(String focusId) {}
    @Override protected final void onDocumentReady(UiDocument document) {
        // An earlier support is closed first, clearing its modals and interaction scope before a
        // new one is built for this document.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, this::revealFocusControl,
                this::blurDomElement, () -> activeDomElement().orElse(null));
        available = channelAvailable();
        prepareScreen();
        refresh();
        // A confirmation that is still pending is shown again in the new document.
        if (confirmation != null) showConfirmation();
    }

    protected final void refresh() {
        if (document().isEmpty()) return;
        // Priority runs unknown result, then pending request, then channel down, then the subclass
        // status; for example, a blocked request hides the status even while the channel is down.
        bindings().set("workflow.status", request.state() == UiRequestGate.State.UNKNOWN
                ? "Résultat inconnu. Consultez votre discussion avant de recommencer."
                : request.blocked() ? "Demande transmise. En attente d’une réponse…"
                : !channelAvailable() ? "Connexion indisponible. Aucune demande envoyée."
                : status);
        // The error class is suppressed while a request is pending, so the pending and error
        // styles never appear together.
        setClass("workflow-status", "is-error", error && !request.blocked());
        setClass("workflow-status", "is-pending", request.blocked());
        refreshScreen();
        invalidateStyles();
    }

    /**
     * False while a confirmation is open, while a request is in flight, or while the channel is
     * down.
     */
    protected final boolean maySend() {
        return confirmation == null && !request.blocked() && channelAvailable();
    }

    protected final void transmit(Runnable sender) {
        // With the channel down, nothing is sent and the status switches to the connection message
        // with error styling.
        if (!channelAvailable()) { error = true; refresh(); return; }
        // If the gate refuses, another request is already pending and this call is dropped without
        // feedback.
        if (!request.begin(System.nanoTime())) return;
        error = false; refresh();
        // A RuntimeException from the sender marks the outcome as uncertain, which switches the
        // status to the unknown-result message.
        try { sender.run(); } catch (RuntimeException exception) { request.uncertain(); refresh(); }
    }

    protected final void confirm(String title, String body, Runnable action) {
        // Only one confirmation can be pending; a second request is ignored, not queued.
        if (confirmation != null) return;
        confirmationTitle = title; confirmationBody = body; confirmation = action;
        showConfirmation();
    }

    private void showConfirmation() {
        bindings().set("workflow.confirmTitle", confirmationTitle);
        bindings().set("workflow.confirmBody", confirmationBody);
        hidden("workflow-confirm-overlay", false);
        // Focus goes to the cancel button when it exists.
        if (support != null) element("workflow-confirm-modal").ifPresent(modal -> support.openModal(modal,
                element("workflow-cancel").orElse(null)));
        invalidateStyles();
    }

    @UIAction("workflow.confirm")
    private void acceptConfirmation() {
        Runnable action = confirmation;
        if (action == null) return;
        // The dialog is cleared before the action runs, so the action sees maySend unblocked by
        // the confirmation and can itself transmit or confirm.
        cancelConfirmation();
        action.run();
    }

    @UIAction("workflow.cancel")
    protected final void cancelConfirmation() {
        if (confirmation == null) return;
        confirmation = null;
        hidden("workflow-confirm-overlay", true);
        if (support != null) support.closeModal();
        refresh();
    }

    protected final boolean confirming() { return confirmation != null; }

    @UIAction("workflow.close")
    private void dismiss() { if (!confirming()) method_25419(); }

    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25393() {
        super.method_25393();
        boolean now = channelAvailable();
        // Refreshes when the gate reports an expiry or the channel availability flips.
        if (request.expire(System.nanoTime()) || now != available) { available = now; refresh(); }
    }

    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        // Escape closes an open confirmation instead of reaching the support or the superclass.
        if (key == GLFW.GLFW_KEY_ESCAPE && confirming()) { cancelConfirmation(); return true; }
        return (support != null && support.keyPressed(key, scancode, modifiers)) || super.method_25404(key, scancode, modifiers);
    }

    @Override public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll are captured before the superclass rebuilds, then restored afterwards;
        // an open confirmation takes focus back to its cancel button.
        String focused = activeDomElement().map(UiElement::id).orElse("");
        Map<String, Double> scroll = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        resized(focused); refresh();
        if (support != null) { support.restoreScrollOffsets(scroll); support.restoreFocus(confirming() ? "workflow-cancel" : focused); }
    }

    @Override protected void renderTooltips(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (support != null) support.renderTooltips(graphics, mouseX, mouseY);
    }

    /**
     * Support is closed before the superclass so modal scope and focus state are released first.
     */
    @Override public void method_25432() { if (support != null) support.close(); super.method_25432(); }

    protected final void hidden(String id, boolean value) {
        element(id).ifPresent(node -> PilotUiState.setHidden(node, value));
    }

    protected final void disabled(String id, boolean value) {
        element(id).ifPresent(node -> PilotUiState.setDisabled(node, value));
    }

    protected final void selected(String id, boolean value) {
        element(id).ifPresent(node -> PilotUiState.setSelected(node, value));
    }

    protected final void focus(String id) { revealFocusControl(id); }

    protected static String safe(String value) { return value == null ? "" : value; }

}
