/*
 * Drives the HTML pause menu. When the document is ready, onDocumentReady builds a focus helper,
 * fills the profile fields from the cached summary, pushes the bindings and sends one profile
 * request when the channel can carry it. Later inputs all change a few boolean flags and then call
 * applyState, which rewrites hidden, aria and disabled attributes and the bindings from those
 * flags: profile data arriving through updateProfile, UI actions, key presses and resizes.
 * Disconnecting takes two steps: ask opens a modal, and confirm sets leavingWorld, after which
 * actions and close requests are ignored.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ClientProfileSummary;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.component.minecraft.CharacterPreviewState;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class RenrenixPauseHtmlScreen extends WebRuntimeHtmlScreen implements RenrenixPauseProfileReceiver {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/navigation/pause.html");
    /**
     * Controls behind the modal; applyState disables each one while the disconnect modal is open
     * or the world is being left.
     */
    private static final String[] BACKGROUND_ACTIONS = {
            "pause-resume",
            "pause-character",
            "pause-skills",
            "pause-guide",
            "pause-options",
            "pause-disconnect",
            "pause-navigation-tab",
            "pause-profile-tab"
    };

    /**
     * Set once the request is sent, so a later document reload does not send it again from this
     * screen instance.
     */
    private boolean profileRequested;
    private final boolean profileTransportEnabled;
    private final boolean fallbackEnabled;
    private final boolean worldExitEnabled;
    private boolean profileLoaded;
    private boolean profileCreated;
    /**
     * Together with leavingWorld, this gates nearly every action: while either is true, the
     * navigation actions return early.
     */
    private boolean confirmingDisconnect;
    /**
     * Never cleared here, so once the exit starts the screen stays in its busy, disabled state.
     */
    private boolean leavingWorld;
    private boolean identityView;
    private boolean profileUnavailable;
    /**
     * Set on the first skills request and never cleared, so the skills button stays disabled
     * afterwards.
     */
    private boolean skillRequested;
    /**
     * A blank value hides the status element; see the end of applyState.
     */
    private String actionStatus = "";
    /**
     * Rebuilt on each document ready and closed when the screen is removed; null before the
     * document loads.
     */
    private RenrenixScreenSupport focus;
    private final CharacterPreviewState fullBodyPreview = createFullBodyPreview();
    private String profileName = "";
    private String occupation = "";
    private String guildRank = "";
    private String playerCode = "";

    public RenrenixPauseHtmlScreen() {
        // Enables profile transport, the fallback screen and the real world exit, and starts with
        // the dialog closed.
        this(true, true, true, false);
    }

    /**
     * Lets each feature be switched off, or the screen open with the disconnect dialog already
     * shown.
     */
    RenrenixPauseHtmlScreen(boolean profileTransportEnabled, boolean fallbackEnabled, boolean worldExitEnabled, boolean initialDisconnectConfirmation) {
        super(class_2561.method_43471("screen.renrenix_rp.pause.title"), DOCUMENT);
        this.profileTransportEnabled = profileTransportEnabled;
        this.fallbackEnabled = fallbackEnabled;
        this.worldExitEnabled = worldExitEnabled;
        this.confirmingDisconnect = initialDisconnectConfirmation;
    }

    /**
     * Initial binding values only; later changes go through bindings().set in
     * updateProfileBindings and applyState.
     */
    @Override protected void configureBindings(BindingContext bindings) {
        bindings.define("pause.preview", fullBodyPreview);
        bindings.define("pause.profile.name", displayName());
        bindings.define("pause.profile.occupation", displayOccupation());
        bindings.define("pause.profile.rank", displayRank());
        bindings.define("pause.profile.code", displayCode());
        bindings.define("pause.disconnect.label", disconnectLabel());
        bindings.define("pause.actionStatus", actionStatus);
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }

    @Override protected ScriptLimits scriptLimits() { return frameAlignedCallbackLimits(); }

    @Override protected class_437 createFallbackScreen() {
        // A recovery screen is offered only when fallbackEnabled is true; otherwise null is
        // returned.
        return fallbackEnabled
                ? new PilotRecoveryScreen(class_2561.method_43470("Menu indisponible"))
                : null;
    }

    @Override protected void onDocumentReady(UiDocument document) {
        // Closes the helper built for a previous document before wrapping the new one.
        if (focus != null) focus.close();
        focus = new RenrenixScreenSupport(this, document, this::revealFocusControl, this::blurDomElement,
                () -> activeDomElement().orElse(null));
        // The cached summary is applied before the bindings are pushed, so a profile loaded
        // earlier shows without waiting for the network.
        if (profileTransportEnabled) hydrateCachedProfile();
        updateProfileBindings();
        applyState();
        // Sent after applyState, so the loading panel is already visible; requestProfile may call
        // applyState again if sending is impossible.
        if (profileTransportEnabled) requestProfile();
        // orElseThrow fails if the document lacks either the dialog or the cancel button.
        if (confirmingDisconnect) focus.openModal(element("disconnect-dialog").orElseThrow(), element("disconnect-cancel").orElseThrow());
        // Initial focus: cancel while confirming; the profile tab on layouts of width 700 or less
        // showing identity; otherwise resume.
        revealFocusControl(confirmingDisconnect ? "disconnect-cancel"
                : authoredWidth() <= 700.0 && identityView ? "pause-profile-tab" : "pause-resume");
    }

    private void hydrateCachedProfile() {
        // Leaves every field untouched when nothing is cached, so profileState stays "loading".
        if (!ClientProfileSummary.isLoaded()) return;
        profileLoaded = true;
        profileCreated = ClientProfileSummary.isCreated();
        profileName = safe(ClientProfileSummary.name());
        occupation = safe(ClientProfileSummary.occupation());
        guildRank = safe(ClientProfileSummary.guildRank());
        playerCode = safe(ClientProfileSummary.playerCode());
    }

    private void requestProfile() {
        // Returns silently, leaving the loading state, when a request was already sent or there is
        // no player or handler; profileRequested stays false in that case, so a later call can
        // retry.
        if (profileRequested || field_22787 == null || field_22787.field_1724 == null || field_22787.field_1724.field_3944 == null) return;
        // Without a channel the panel switches to "unavailable" instead of staying on loading.
        if (!ClientPlayNetworking.canSend(RenrenixPackets.REQUEST_PAUSE_PROFILE)) {
            profileUnavailable = true;
            applyState();
            return;
        }
        profileUnavailable = false;
        profileRequested = true;
        // The request carries an empty buffer.
        ClientPlayNetworking.send(RenrenixPackets.REQUEST_PAUSE_PROFILE, new class_2540(Unpooled.buffer()));
    }

    @Override public void updateProfile(boolean created, String firstName, String lastName,
            String occupation, String guildRank, String playerCode) {
        // Stores the values, then refreshes the bindings before the visibility, so the ready panel
        // never shows stale text.
        setProfileSnapshot(created, firstName, lastName, occupation, guildRank, playerCode);
        updateProfileBindings();
        applyState();
    }

    private void setProfileSnapshot(boolean created, String firstName, String lastName,
            String occupation, String guildRank, String playerCode) {
        this.profileLoaded = true;
        this.profileCreated = created;
        // Joined then trimmed: "Ana" and null give "Ana"; two blanks give "", which displayName
        // replaces with the missing-name text.
        this.profileName = (safe(firstName) + " " + safe(lastName)).trim();
        this.occupation = safe(occupation);
        this.guildRank = safe(guildRank);
        this.playerCode = safe(playerCode);
    }

    @UIAction("navigation.pause.resume")
    private void resumeGame() {
        if (leavingWorld || confirmingDisconnect) return;
        class_310.method_1551().method_1507(null);
    }

    @UIAction("navigation.pause.character")
    private void openCharacterProfile() {
        if (leavingWorld || confirmingDisconnect) return;
        class_310 minecraft = class_310.method_1551();
        // The screen is closed and "personnage" passed on only when a player and its handler
        // exist; otherwise the click does nothing.
        if (minecraft.field_1724 != null && minecraft.field_1724.field_3944 != null) {
            minecraft.method_1507(null);
            minecraft.field_1724.field_3944.method_45730("personnage");
        }
    }

    @UIAction("navigation.pause.skills")
    private void openSkillTree() {
        // skillRequested makes the request one-shot for this screen instance.
        if (leavingWorld || confirmingDisconnect || skillRequested) return;
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null && minecraft.field_1724.field_3944 != null
                && ClientPlayNetworking.canSend(RenrenixPackets.REQUEST_SKILL_TREE)) {
            skillRequested = true;
            actionStatus = "Demande de compétences envoyée…";
            // Runs before the send, so the button is already disabled and the status shown.
            applyState();
            ClientPlayNetworking.send(RenrenixPackets.REQUEST_SKILL_TREE, new class_2540(Unpooled.buffer()));
        } else {
            // skillRequested stays false here, so the player can try again.
            actionStatus = "Les compétences ne sont pas disponibles sur cette connexion.";
            applyState();
        }
    }

    @UIAction("navigation.pause.navigation")
    private void showNavigation() { selectIdentity(false); }

    @UIAction("navigation.pause.identity")
    private void showIdentity() { selectIdentity(true); }

    private void selectIdentity(boolean selected) {
        if (leavingWorld || confirmingDisconnect) return;
        // Only the compact layout hides panels from this flag; the wide layout just toggles the
        // is-identity class.
        identityView = selected;
        applyState();
        // Focus follows the newly selected tab.
        revealFocusControl(selected ? "pause-profile-tab" : "pause-navigation-tab");
    }

    @UIAction("navigation.pause.guide")
    private void openPlayerGuide() {
        if (leavingWorld || confirmingDisconnect) return;
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null && minecraft.field_1724.field_3944 != null) {
            minecraft.method_1507(null);
            minecraft.field_1724.field_3944.method_45730("guide");
        }
    }

    @UIAction("navigation.pause.options")
    private void openOptions() {
        if (leavingWorld || confirmingDisconnect) return;
        class_310 minecraft = class_310.method_1551();
        // Passes this screen as the parent of the options screen.
        minecraft.method_1507(new RenrenixOptionsHtmlScreen(this, minecraft.field_1690));
    }

    @UIAction("navigation.pause.disconnect.ask")
    private void askDisconnect() {
        if (leavingWorld || confirmingDisconnect) return;
        confirmingDisconnect = true;
        // These are unhidden and enabled before openModal, so the helper can focus the cancel
        // button; applyState then writes the same values again.
        setHidden("disconnect-modal", false);
        setActionDisabled("disconnect-cancel", false);
        setActionDisabled("disconnect-confirm", false);
        if (focus != null) focus.openModal(
                element("disconnect-dialog").orElseThrow(),
                element("disconnect-cancel").orElseThrow()
        );
        applyState();
        revealFocusControl("disconnect-cancel");
    }

    @UIAction("navigation.pause.disconnect.cancel")
    private void cancelDisconnect() {
        // Valid only while the dialog is open.
        if (leavingWorld || !confirmingDisconnect) return;
        confirmingDisconnect = false;
        applyState();
        // The state is reset before the modal is released, then focus returns to the button that
        // opened it.
        if (focus != null) focus.closeModal();
        revealFocusControl("pause-disconnect");
    }

    @UIAction("navigation.pause.disconnect.confirm")
    private void leaveWorld() {
        if (leavingWorld || !confirmingDisconnect) return;
        leavingWorld = true;
        applyState();
        // With the exit disabled, the screen only shows the busy state and stops there.
        if (!worldExitEnabled) return;
        RenrenixExitActions.leaveWorld(class_310.method_1551(), new RenrenixTitleHtmlScreen());
    }

    private void applyState() {
        boolean modalOpen = confirmingDisconnect;
        setHidden("disconnect-modal", !modalOpen);
        setAriaHidden("pause-shell", modalOpen);
        // Narrow layouts show tabs and only one of the navigation or profile panels at a time
        boolean compact = authoredWidth() <= 700.0;
        setHidden("pause-tabs", !compact);
        setHidden("pause-default-actions", compact && identityView);
        setAriaHidden("pause-default-actions", modalOpen || (compact && identityView));
        setHidden("pause-profile-panel", compact && !identityView);
        setClass("pause-screen", "is-identity", identityView);
        element("pause-navigation-tab").ifPresent(value -> PilotUiState.setSelected(value, !identityView));
        element("pause-profile-tab").ifPresent(value -> PilotUiState.setSelected(value, identityView));
        // Exactly one of these four panels is visible: loading (neither flag), unavailable,
        // missing (loaded but not created) or ready (loaded and created).
        setHidden("profile-loading", profileLoaded || profileUnavailable);
        setHidden("profile-unavailable", profileLoaded || !profileUnavailable);
        setHidden("profile-missing", !profileLoaded || profileCreated);
        setHidden("profile-ready", !profileLoaded || !profileCreated);
        setAttribute("pause-screen", "data-profile-state", profileState());
        setAttribute("pause-screen", "data-modal-state", modalOpen ? "open" : "closed");
        for (String id : BACKGROUND_ACTIONS)
            setActionDisabled(id, modalOpen || leavingWorld);
        setActionDisabled("pause-skills", modalOpen || leavingWorld || skillRequested);
        setActionDisabled("disconnect-cancel", !modalOpen || leavingWorld);
        setActionDisabled("disconnect-confirm", !modalOpen || leavingWorld);
        setAttribute("disconnect-confirm", "aria-busy", Boolean.toString(leavingWorld));
        bindings().set("pause.disconnect.label", disconnectLabel());
        bindings().set("pause.actionStatus", actionStatus);
        setHidden("pause-action-status", actionStatus.isBlank());
    }

    /**
     * Sets the is-hidden class and the hidden attribute; aria-hidden is written when the hidden
     * attribute flips or aria-hidden is absent. Styles are invalidated only when the hidden
     * attribute flips.
     */
    private void setHidden(String id, boolean hidden) {
        setClass(id, "is-hidden", hidden);
        element(id).ifPresent(value -> {
            // Read before the change so a flip can be detected.
            boolean previous = value.hasAttribute("hidden");
            if (hidden) value.setAttribute("hidden", "true"); else value.removeAttribute("hidden");
            if (previous != hidden || !value.hasAttribute("aria-hidden"))
                value.setAttribute("aria-hidden", Boolean.toString(hidden));
            if (previous != hidden) invalidateStyles();
        });
    }

    private void setAriaHidden(String id, boolean hidden) {
        setAttribute(id, "aria-hidden", Boolean.toString(hidden));
    }

    private void setAttribute(String id, String name, String value) {
        element(id).ifPresent(target -> {
            // An unchanged value skips the write and the style invalidation; an absent attribute
            // never equals the new value.
            if (!value.equals(target.attribute(name))) {
                target.setAttribute(name, value);
                invalidateStyles();
            }
        });
    }

    private void setActionDisabled(String id, boolean disabled) {
        element(id).ifPresent(action -> {
            // Skips matching states so styles are invalidated only on real changes.
            if (action.disabled() == disabled) return;
            PilotUiState.setDisabled(action, disabled);
            invalidateStyles();
        });
    }

    private void updateProfileBindings() {
        bindings().set("pause.profile.name", displayName());
        bindings().set("pause.profile.occupation", displayOccupation());
        bindings().set("pause.profile.rank", displayRank());
        bindings().set("pause.profile.code", displayCode());
    }

    /**
     * Each blank field is replaced by its translated placeholder.
     */
    private String displayName() { return profileName.isBlank() ? translated("screen.renrenix_rp.pause.profile.name_missing") : profileName; }
    private String displayOccupation() { return occupation.isBlank() ? translated("screen.renrenix_rp.pause.profile.occupation_missing") : occupation; }
    private String displayRank() { return guildRank.isBlank() ? translated("screen.renrenix_rp.pause.profile.rank_missing") : guildRank; }
    private String displayCode() { return playerCode.isBlank() ? translated("screen.renrenix_rp.pause.profile.code_missing") : playerCode; }
    private String disconnectLabel() {
        return translated(leavingWorld
                ? "screen.renrenix_rp.pause.disconnecting" : "screen.renrenix_rp.pause.confirm");
    }
    private String profileState() {
        // A loaded profile outranks the unavailable flag, so data arriving late still shows.
        if (!profileLoaded && profileUnavailable) return "unavailable";
        if (!profileLoaded) return "loading";
        return profileCreated ? "ready" : "missing";
    }
    private static String translated(String key, Object... arguments) {
        return class_2561.method_43469(key, arguments).getString();
    }
    /**
     * Maps null to "" and trims whitespace, so blank checks and joins need no null handling.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    private static CharacterPreviewState createFullBodyPreview() {
        CharacterPreviewState preview = new CharacterPreviewState();
        preview.setZoom(0.96D);
        preview.setNameplateHidden(true);
        return preview;
    }

    @Override public void method_25419() {
        // Close requests are ignored while leaving; otherwise an open dialog is cancelled before
        // the game resumes.
        if (leavingWorld) return;
        if (confirmingDisconnect) cancelDisconnect(); else resumeGame();
    }

    @Override public boolean method_25421() { return true; }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is handled before the focus helper, so it always routes through the close logic.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        if (focus != null && focus.keyPressed(keyCode, scanCode, modifiers)) return true;
        String focused = activeDomElement().map(UiElement::id).orElse("");
        // With only two tabs, left and right both flip the selection.
        if (authoredWidth() <= 700.0
                && (focused.equals("pause-navigation-tab") || focused.equals("pause-profile-tab"))
                && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)) {
            selectIdentity(!identityView);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override public void method_25410(class_310 client, int width, int height) {
        // Taken before the base resize, so focus can be restored afterwards.
        String focused = activeDomElement().map(UiElement::id).orElse("pause-resume");
        super.method_25410(client, width, height);
        applyState();
        // Past a width of 700 the tabs are hidden, so focus on a tab moves to resume.
        if (!confirmingDisconnect && authoredWidth() > 700.0 && focused.endsWith("-tab")) focused = "pause-resume";
        // On narrow layouts showing identity the navigation panel is hidden, so focus outside the
        // tabs and profile panel moves to the profile tab.
        if (!confirmingDisconnect && authoredWidth() <= 700.0 && identityView
                && !focused.equals("pause-navigation-tab") && !focused.equals("pause-profile-tab")
                && !focused.equals("pause-profile-panel")) focused = "pause-profile-tab";
        revealFocusControl(focused);
    }

    @Override public void method_25432() {
        // Cleared so later key presses and tooltip calls fall back to the base behaviour.
        if (focus != null) { focus.close(); focus = null; }
        super.method_25432();
    }

    @Override protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        // The helper draws tooltips when present; otherwise the base class does.
        if (focus != null) focus.renderTooltips(context, mouseX, mouseY);
        else super.renderTooltips(context, mouseX, mouseY, delta);
    }
}
