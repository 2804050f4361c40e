/*
 * Drives a multi-step character creation form rendered from an HTML document. Binding paths hold
 * the text shown and typed. The draft holds the values that count: actions and ticks copy bindings
 * into it, validate, and call applyState to rewrite classes, hidden flags and disabled attributes
 * on elements looked up by id. Step changes go through a timed transition that is committed on a
 * later tick, or at once when the effect duration is zero. Submitting writes the cleaned fields
 * and a random nonzero request id into a packet, locks the form, and matches the server reply
 * against the active id, or against an expired id after the 12-second timeout.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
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
import fr.renrenix.rp.utils.RpValidation;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Each instance owns one draft. In normal use it comes from the per-player draft store;
 * development variants build a fresh sample draft instead, and the capture variant also swallows
 * all input.
 */
public final class CharacterCreationHtmlScreen extends WebRuntimeHtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse(
            "ui/screens/character_creation/character_creation.html");
    /**
     * Compared against the time read each tick. Once a submission has waited longer than this many
     * milliseconds, the tick unlocks the form and reports the outcome as unknown.
     */
    private static final long SUBMISSION_TIMEOUT_MILLIS = 12_000L;

    /**
     * Null when no player exists as the screen is built. The null is passed as is to the draft
     * store calls below.
     */
    private final UUID playerId;
    /**
     * The authoritative form values. Bindings only mirror them and are copied back in
     * synchronizeDraftFromBindings.
     */
    private final CharacterCreationState draft;
    private final boolean developmentPreview;
    private final boolean developmentCapture;
    private final CharacterCreationStepTransition stepTransition = new CharacterCreationStepTransition();
    private final CharacterCreationSoundSession soundSession = new CharacterCreationSoundSession();
    private final CharacterPreviewState previewState = new CharacterPreviewState();
    /**
     * True while a request waits for its reply. It drives the pending look of the submit button
     * and is checked against the timeout each tick.
     */
    private boolean submitting;
    /**
     * Feeds interactionLocked, so while it is true every navigation, edit and age action returns
     * early. It stays true after a failed send, until a reply arrives or the timeout passes.
     */
    private boolean submissionLocked;
    private long submissionStartedAt;
    /**
     * Zero means no request is in flight. A submission sets it, and both a final reply and the
     * timeout set it back to zero.
     */
    private long activeSubmissionRequestId;
    /**
     * Id of a request that timed out, kept so a late reply can still be classified. Zero when
     * there is none; a new submission or a late reply clears it.
     */
    private long expiredSubmissionRequestId;
    /**
     * Rebuilt on every document load and null before the first one, so every use is guarded.
     */
    private RenrenixScreenSupport support;
    /**
     * On narrow layouts this switches between the form and the character preview. It is reset to
     * false on every committed step change.
     */
    private boolean previewView;
    /**
     * Adds the warning style to the feedback area. It is set when a send throws or when the
     * timeout passes, and cleared by any non-stale reply or new submission.
     */
    private boolean submissionUnknown;

    public CharacterCreationHtmlScreen() {
        this(false, false);
    }

    private CharacterCreationHtmlScreen(boolean developmentPreview, boolean developmentCapture) {
        super(class_2561.method_43471("screen.renrenix_rp.character_creation.title"), DOCUMENT);
        class_310 client = class_310.method_1551();
        this.playerId = client.field_1724 == null ? null : client.field_1724.method_5667();
        this.developmentPreview = developmentPreview;
        this.developmentCapture = developmentCapture;
        // Development variants use a fresh sample draft, so the player's stored draft is not
        // acquired for them.
        this.draft = developmentPreview
                ? developmentCaptureDraft()
                : CharacterCreationDraftStore.acquire(playerId);
    }

    /**
     * Throws unless the game runs in a development environment and the system property
     * renrenix.ui.preview.character.force is true.
     */
    public static CharacterCreationHtmlScreen createDevelopmentPreviewScreen() {
        if (!developmentPreviewAllowed()) {
            throw new IllegalStateException("Character creation preview is development-only");
        }
        return new CharacterCreationHtmlScreen(true, false);
    }

    /**
     * Needs the capture system property. The screen is built with both flags set, so the input
     * handlers below ignore all input.
     */
    public static CharacterCreationHtmlScreen createDevelopmentCaptureScreen() {
        if (!developmentCaptureAllowed()) {
            throw new IllegalStateException("Character creation capture is development-only");
        }
        return new CharacterCreationHtmlScreen(true, true);
    }

    /**
     * Same gate as capture, but with the gallery property. The step is an index into the Step
     * constants in declaration order: an index equal to the number of constants, or a negative
     * one, is rejected.
     */
    public static CharacterCreationHtmlScreen createDevelopmentGalleryScreen(int step) {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Character gallery is development-only");
        }
        if (step < 0 || step >= CharacterCreationState.Step.values().length) {
            throw new IllegalArgumentException("step");
        }
        CharacterCreationHtmlScreen screen = new CharacterCreationHtmlScreen(true, false);
        // The step is set directly rather than through navigate, so no access check and no
        // transition run.
        screen.draft.step(CharacterCreationState.Step.values()[step]);
        return screen;
    }

    public boolean isDevelopmentCaptureScreen() {
        return developmentCapture;
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // The draft seeds these values once. Later changes go through bindings().set. Age is bound
        // as text but never read back; only the increase and decrease actions change it.
        bindings.define("character.firstname", draft.firstName());
        bindings.define("character.lastname", draft.lastName());
        bindings.define("character.age", Integer.toString(draft.age()));
        bindings.define("character.description", draft.physicalDescription());
        bindings.define("character.additional", draft.additionalInformation());
        bindings.define("character.fullname", draft.fullName());
        bindings.define("character.ageLabel", ageLabel());
        bindings.define("character.identityLine", identityLine());
        bindings.define("character.additionalSummary", additionalSummary());
        // Error and status start empty. A nonblank value is what applyState and the feedback
        // styling treat as a shown error or a shown status.
        bindings.define("character.error", "");
        bindings.define("character.status", "");
        // The preview state object itself is bound, so the rotate and zoom actions change it in
        // place without another set call.
        bindings.define("character.preview", previewState);
        bindings.define("character.stepLabel", "Un nouveau chapitre");
        bindings.define("character.view", "Aperçu");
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
    protected boolean allowJavaScriptClose() {
        // Scripts in the document cannot close this screen. Closing happens through the submit and
        // server-result paths below.
        return false;
    }

    @Override
    protected class_437 createFallbackScreen() {
        // Shown in place of this screen when the base class cannot run the document. Its exit
        // policy quits the game.
        return new PilotRecoveryScreen(
                class_2561.method_43470("Création du personnage indisponible"),
                PilotRecoveryScreen.ExitPolicy.QUIT_GAME);
    }

    @Override
    protected void beforeActionDispatch(UiElement element) {
        // Each action dispatch is bracketed: beginAction runs before it, then finishAction if the
        // handler reported handled, or cancelAction otherwise. Sound cues raised by a handler are
        // therefore tied to the outcome of that dispatch.
        soundSession.beginAction();
    }

    @Override
    protected void afterActionDispatch(UiElement element, boolean handled) {
        if (handled) {
            soundSession.finishAction();
        } else {
            soundSession.cancelAction();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // In capture mode every input handler reports the event as consumed and passes nothing on,
        // so the posed screen cannot be changed by input.
        return developmentCapture || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return developmentCapture || super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return developmentCapture || super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return developmentCapture || super.method_25401(mouseX, mouseY, amount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key order: capture swallows everything first. Next the support object gets the key, if a
        // document has loaded. The base class only sees keys that support did not consume.
        return developmentCapture
                || support != null && support.keyPressed(keyCode, scanCode, modifiers)
                || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // The draft is synchronized first so typed text survives the rebuild. Focus and scroll
        // offsets are captured before super rebuilds the screen, then restored after applyState
        // through whatever support instance exists afterwards.
        synchronizeDraftFromBindings();
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        applyState();
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int x, int y, float delta) {
        if (support != null) {
            support.renderTooltips(context, x, y);
        }
    }

    @Override
    public void method_25432() {
        if (support != null) {
            // Support is closed and any pointer drag on the preview is cancelled before the base
            // cleanup runs.
            support.close();
        }
        previewState.cancelPointer();
        super.method_25432();
    }

    @UIAction("character.view")
    private void togglePreview() {
        // applyState switches the button label between "Formulaire" and "Aperçu". The hidden
        // toggles that depend on this flag only take effect at widths of 660 or less.
        previewView = !previewView;
        applyState();
    }

    @UIAction("character.preview.left")
    private void rotateLeft() {
        // Each press turns the preview by a fixed 30 units, negative for left and positive for
        // right.
        rotatePreview(-30.0);
    }

    @UIAction("character.preview.right")
    private void rotateRight() {
        rotatePreview(30.0);
    }

    @UIAction("character.preview.zoomin")
    private void zoomIn() {
        // Counts as one wheel notch, positive to zoom in and negative to zoom out.
        previewState.zoomByWheel(1.0);
    }

    @UIAction("character.preview.zoomout")
    private void zoomOut() {
        previewState.zoomByWheel(-1.0);
    }

    /**
     * One synthetic begin, drag and end sequence sends button rotation through the pointer-drag
     * code and leaves no drag open.
     */
    private void rotatePreview(double amount) {
        previewState.beginDrag();
        previewState.dragHorizontally(amount);
        previewState.endDrag();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return developmentCapture || super.method_25400(chr, modifiers);
    }

    /**
     * Poses a capture screen at a given step. It throws unless this is a capture screen and
     * capture is still allowed. It rewrites every binding from the draft directly, because
     * navigate returns early in capture mode.
     */
    public void prepareDevelopmentCaptureStep(int index) {
        if (!developmentCapture || !developmentCaptureAllowed()) {
            throw new IllegalStateException("Character creation capture is not active");
        }
        CharacterCreationState.Step[] steps = CharacterCreationState.Step.values();
        if (index < 0 || index >= steps.length) {
            throw new IllegalArgumentException("Unknown character creation step: " + index);
        }
        // Resetting first makes the new step visible at once instead of a step from an unfinished
        // transition.
        stepTransition.reset();
        draft.step(steps[index]);
        bindings().set("character.firstname", draft.firstName());
        bindings().set("character.lastname", draft.lastName());
        bindings().set("character.age", Integer.toString(draft.age()));
        bindings().set("character.description", draft.physicalDescription());
        bindings().set("character.additional", draft.additionalInformation());
        updateDerivedBindings();
        bindings().set("character.error", "");
        bindings().set("character.status", "");
        applyState();
    }

    /**
     * Runs on every document load, rebuilds included. The previous support is closed before it is
     * replaced, so only one instance stays active.
     */
    @Override
    protected void onDocumentReady(UiDocument document) {
        if (support != null) {
            support.close();
        }
        support = new RenrenixScreenSupport(this, document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null));
        // Any transition in progress is dropped, so the new document opens on the draft's
        // committed step.
        stepTransition.reset();
        applyValidationConstraints(document);
        // The bindings can still hold text typed before the reload, so they are copied into the
        // draft before the first applyState.
        synchronizeDraftFromBindings();
        applyState();
        focusCurrentStep();
    }

    /**
     * Writes the limits into DOM attributes: 32 characters for each name, 256 for each text field,
     * ages from 16 to 80. The same 32 and 256 cap the packet strings in submit, and 16 and 80
     * bound the age buttons. Ids missing from the document are skipped.
     */
    private static void applyValidationConstraints(UiDocument document) {
        setConstraint(document, "firstname", "maxlength", 32);
        setConstraint(document, "lastname", "maxlength", 32);
        setConstraint(document, "description", "maxlength", 256);
        setConstraint(document, "additional", "maxlength", 256);
        setConstraint(document, "age-value", "data-min", 16);
        setConstraint(document, "age-value", "data-max", 80);
        setConstraint(document, "age-value", "aria-valuemin", 16);
        setConstraint(document, "age-value", "aria-valuemax", 80);
        document.elementById("age-range").ifPresent(element -> {
            // The data-i18n attribute is removed before the text is replaced with the translated
            // range built from 16 and 80.
            element.removeAttribute("data-i18n");
            element.replaceText(text("identity.age_range", 16, 80));
        });
    }

    private static void setConstraint(UiDocument document, String elementId, String attribute, int value) {
        // Does nothing when no element has that id.
        document.elementById(elementId).ifPresent(element ->
                element.setAttribute(attribute, Integer.toString(value)));
    }

    @UIAction("character.start")
    private void start() {
        // Every step button goes through navigate, which applies the lock, the access check and
        // the transition.
        navigate(CharacterCreationState.Step.IDENTITY);
    }

    @UIAction("character.nav.identity")
    private void navigateIdentity() {
        navigate(CharacterCreationState.Step.IDENTITY);
    }

    @UIAction("character.nav.appearance")
    private void navigateAppearance() {
        navigate(CharacterCreationState.Step.APPEARANCE);
    }

    @UIAction("character.nav.skin")
    private void navigateSkin() {
        navigate(CharacterCreationState.Step.SKIN);
    }

    @UIAction("character.nav.summary")
    private void navigateSummary() {
        navigate(CharacterCreationState.Step.SUMMARY);
    }

    @UIAction("character.identity.back")
    private void identityBack() {
        navigate(CharacterCreationState.Step.INTRODUCTION);
    }

    @UIAction("character.identity.next")
    private void identityNext() {
        // Fresh field text is validated before moving on. On failure the validator has already set
        // the error and marked the field. The validation cue plays only on success.
        if (interactionLocked()) return;
        synchronizeDraftFromBindings();
        if (!validateIdentity()) {
            return;
        }
        soundSession.cue(CharacterCreationUiSounds.Cue.VALIDATION);
        navigate(CharacterCreationState.Step.APPEARANCE);
    }

    @UIAction("character.age.decrease")
    private void decreaseAge() {
        if (interactionLocked()) return;
        // Age is written back as text and the derived labels are recomputed. applyState disables
        // the buttons at 16 and 80.
        draft.decrementAge();
        bindings().set("character.age", Integer.toString(draft.age()));
        updateDerivedBindings();
        applyState();
    }

    @UIAction("character.age.increase")
    private void increaseAge() {
        if (interactionLocked()) return;
        draft.incrementAge();
        bindings().set("character.age", Integer.toString(draft.age()));
        updateDerivedBindings();
        applyState();
    }

    @UIAction("character.appearance.back")
    private void appearanceBack() {
        navigate(CharacterCreationState.Step.IDENTITY);
    }

    @UIAction("character.appearance.next")
    private void appearanceNext() {
        if (interactionLocked()) return;
        synchronizeDraftFromBindings();
        if (!validateAppearance()) {
            return;
        }
        soundSession.cue(CharacterCreationUiSounds.Cue.VALIDATION);
        navigate(CharacterCreationState.Step.SKIN);
    }

    @UIAction("character.skin.back")
    private void skinBack() {
        navigate(CharacterCreationState.Step.APPEARANCE);
    }

    @UIAction("character.skin.next")
    private void skinNext() {
        // Runs no validation of its own; navigate's canAccess check decides whether SUMMARY can be
        // reached.
        navigate(CharacterCreationState.Step.SUMMARY);
    }

    @UIAction("character.summary.back")
    private void summaryBack() {
        navigate(CharacterCreationState.Step.SKIN);
    }

    @UIAction("character.summary.modify")
    private void summaryModify() {
        navigate(CharacterCreationState.Step.IDENTITY);
    }

    @UIAction("character.summary.confirm")
    private void summaryConfirm() {
        if (interactionLocked()) return;
        // validateAppearance checks identity first. If identity fails, the draft is moved back to
        // IDENTITY.
        synchronizeDraftFromBindings();
        if (!validateAppearance()) {
            return;
        }
        soundSession.cue(CharacterCreationUiSounds.Cue.VALIDATION);
        navigate(CharacterCreationState.Step.CONFIRMATION);
    }

    @UIAction("character.confirmation.back")
    private void confirmationBack() {
        navigate(CharacterCreationState.Step.SUMMARY);
    }

    @UIAction("character.confirmation.submit")
    private void submit() {
        if (interactionLocked()) return;
        synchronizeDraftFromBindings();
        // Blocks duplicate sends while a request is pending or locked. Validation can also move
        // the draft back to IDENTITY here.
        if (submitting || submissionLocked || !validateAppearance()) return;
        // A preview only plays the confirmation cue and closes if it is still the current screen.
        // Nothing is sent.
        if (developmentPreview) {
            soundSession.cue(CharacterCreationUiSounds.Cue.CONFIRMATION);
            if (field_22787 != null && field_22787.field_1755 == this) {
                field_22787.method_1507(null);
            }
            return;
        }
        // When the submission channel cannot send, an error is shown and the draft is kept.
        // Nothing is locked, so the player can retry.
        if (!ClientPlayNetworking.canSend(RenrenixPackets.SUBMIT_CHARACTER)) {
            setError("Connexion au service de création indisponible. Votre saisie est conservée.");
            applyState();
            return;
        }
        // Byte order on the wire: first name and last name (max 32 each), age as an int,
        // description and additional information (max 256 each), then the 8-byte request id. The
        // reading side has to follow the same order.
        class_2540 payload = new class_2540(Unpooled.buffer());
        payload.method_10788(draft.cleanFirstName(), 32);
        payload.method_10788(draft.cleanLastName(), 32);
        payload.writeInt(draft.age());
        payload.method_10788(draft.cleanPhysicalDescription(), 256);
        payload.method_10788(
                draft.cleanAdditionalInformation(),
                256);
        long requestId;
        // Zero is the "no request" value for both the active and the expired id, so a random zero
        // is drawn again.
        do {
            requestId = ThreadLocalRandom.current().nextLong();
        } while (requestId == 0L);
        payload.writeLong(requestId);
        // All lock state is set before sending, and any earlier timed-out id is forgotten. Once a
        // request exists, only a reply or the timeout releases the form.
        expiredSubmissionRequestId = 0L;
        activeSubmissionRequestId = requestId;
        submitting = true;
        submissionUnknown = false;
        submissionLocked = true;
        // The start time checked against SUBMISSION_TIMEOUT_MILLIS on each tick.
        submissionStartedAt = class_156.method_658();
        bindings().set("character.status", text("confirmation.saving"));
        setError("");
        applyState();
        try {
            ClientPlayNetworking.send(RenrenixPackets.SUBMIT_CHARACTER, payload);
            // Plays only if send returned without throwing.
            soundSession.cue(CharacterCreationUiSounds.Cue.CONFIRMATION);
        } catch (RuntimeException exception) {
            // submitting stays true here, so the tick timeout still applies and eventually unlocks
            // the form.
            submissionUnknown = true;
            // The request may still have reached the server, so the submission
            // stays locked until a result arrives or the timeout expires.
            bindings().set("character.status", unknownSubmissionMessage());
            applyState();
        }
    }

    /**
     * Entry point for a result packet. If this screen is current, the result goes to it and true
     * is returned. Otherwise a success clears the stored draft of the current player and false is
     * returned; a failure leaves the draft.
     */
    public static boolean handleServerResult(
            class_310 client, long requestId, boolean success, String message) {
        UUID playerId = client.field_1724 == null ? null : client.field_1724.method_5667();
        if (client.field_1755 instanceof CharacterCreationHtmlScreen screen) {
            screen.acceptServerResult(requestId, success, message);
            return true;
        }
        if (success) {
            CharacterCreationDraftStore.clear(playerId);
        }
        return false;
    }

    private void acceptServerResult(long requestId, boolean success, String message) {
        // The reply is classified against the active and expired ids. Stale replies change
        // nothing. Any match not handled by the two late branches is treated as the answer to the
        // active request.
        var match = CharacterCreationResultCorrelation.classify(
                requestId, activeSubmissionRequestId, expiredSubmissionRequestId, success, message);
        if (match == CharacterCreationResultCorrelation.Match.STALE) {
            return;
        }
        submissionUnknown = false;
        // A late reply that leaves creation open only forgets the expired id. The form stays as
        // the timeout left it.
        if (match == CharacterCreationResultCorrelation.Match.LATE_RECOVERABLE) {
            expiredSubmissionRequestId = 0L;
            return;
        }
        // A late reply that ends creation clears the draft and closes the screen, even though the
        // form was already unlocked by the timeout.
        if (match == CharacterCreationResultCorrelation.Match.LATE_TERMINAL) {
            expiredSubmissionRequestId = 0L;
            submissionLocked = false;
            CharacterCreationDraftStore.clear(playerId);
            if (field_22787 != null && field_22787.field_1755 == this) {
                field_22787.method_1507(null);
            }
            return;
        }
        // The reply matched the active request, so the pending state and the status text are
        // cleared.
        submitting = false;
        bindings().set("character.status", "");
        if (!success) {
            // Some failures end creation: the draft is cleared and the screen closes, as it does
            // on success.
            if (CharacterCreationResultPolicy.closesScreen(false, message)) {
                CharacterCreationDraftStore.clear(playerId);
                activeSubmissionRequestId = 0L;
                submissionLocked = false;
                if (field_22787 != null && field_22787.field_1755 == this) {
                    field_22787.method_1507(null);
                }
                return;
            }
            // A recoverable failure unlocks the form. A blank message shows the generic server
            // error; otherwise the message is translated or shown as sent.
            submissionLocked = false;
            activeSubmissionRequestId = 0L;
            setError(message == null || message.isBlank()
                    ? text("error.server")
                    : localizedServerMessage(message));
            applyState();
            return;
        }
        // Success: the draft is cleared and the screen is closed if it is still current.
        activeSubmissionRequestId = 0L;
        submissionLocked = false;
        CharacterCreationDraftStore.clear(playerId);
        if (field_22787 != null && field_22787.field_1755 == this) {
            field_22787.method_1507(null);
        }
    }

    /**
     * Capture mode and the lock make it a no-op. A denied step shows why. The current step only
     * clears the error and refocuses. Any other step starts a transition that the tick loop
     * commits, unless the duration is zero.
     */
    private void navigate(CharacterCreationState.Step requested) {
        if (developmentCapture) return;
        if (interactionLocked()) return;
        synchronizeDraftFromBindings();
        if (!draft.canAccess(requested)) {
            // Example: with an invalid identity, asking for SUMMARY shows complete_identity. With
            // a valid identity but an invalid appearance, it shows complete_appearance.
            setError(!draft.identityValid()
                    ? text("error.complete_identity")
                    : text("error.complete_appearance"));
            applyState();
            return;
        }
        if (requested == draft.step()) {
            setError("");
            applyState();
            focusCurrentStep();
            return;
        }
        long now = class_156.method_658();
        // Depends on the engine's effects mode. Zero means no animation.
        long duration = CharacterCreationStepTransition.durationMillis(RenrenixUiEngine.effectsMode());
        // If the transition refuses to start, nothing else changes: no cue and no error reset.
        if (!stepTransition.begin(draft.step(), requested, now, duration)) {
            return;
        }
        soundSession.cue(CharacterCreationUiSounds.Cue.STEP_CHANGE);
        setError("");
        // With no animation, the step is committed in this same call instead of waiting for the
        // next tick.
        if (duration == 0L) {
            advanceStepTransition(now);
        } else {
            applyState();
        }
    }

    /**
     * Checks first name, then last name, then age, and stops at the first failure, so only one
     * message shows. A field that passes loses its invalid mark; fields after the failing one keep
     * their previous mark.
     */
    private boolean validateIdentity() {
        String firstName = draft.cleanFirstName();
        String lastName = draft.cleanLastName();
        if (firstName.isBlank()) {
            markInvalid("firstname", true);
            setError(text("error.first_name_required"));
            return false;
        } else if (!RpValidation.isValidName(firstName)) {
            markInvalid("firstname", true);
            setError(text("error.first_name_invalid"));
            return false;
        } else {
            markInvalid("firstname", false);
        }
        if (lastName.isBlank()) {
            markInvalid("lastname", true);
            setError(text("error.last_name_required"));
            return false;
        } else if (!RpValidation.isValidName(lastName)) {
            markInvalid("lastname", true);
            setError(text("error.last_name_invalid"));
            return false;
        } else {
            markInvalid("lastname", false);
        }
        // Age has no field mark; only the message shows, with the 16 and 80 bounds as arguments.
        if (!RpValidation.isValidAge(draft.age())) {
            setError(text("error.age_invalid", 16, 80));
            return false;
        }
        return true;
    }

    private boolean validateAppearance() {
        if (!validateIdentity()) {
            // The step is set directly, without a transition, so the player lands on the fields
            // that need fixing.
            draft.step(CharacterCreationState.Step.IDENTITY);
            applyState();
            return false;
        }
        boolean descriptionInvalid = !RpValidation.isValidDescription(draft.cleanPhysicalDescription());
        markInvalid("description", descriptionInvalid);
        if (descriptionInvalid) {
            setError(text("error.description_required"));
            return false;
        }
        boolean additionalInvalid = !RpValidation.isValidAdditionalInformation(draft.cleanAdditionalInformation());
        markInvalid("additional", additionalInvalid);
        if (additionalInvalid) {
            setError(text("error.additional_invalid"));
            return false;
        }
        return true;
    }

    private void synchronizeDraftFromBindings() {
        // Before a document exists the bindings have nothing to copy, so the draft is left alone.
        // Age is not read back here.
        if (document().isEmpty()) return;
        draft.firstName(value("character.firstname"));
        draft.lastName(value("character.lastname"));
        draft.physicalDescription(value("character.description"));
        draft.additionalInformation(value("character.additional"));
        updateDerivedBindings();
    }

    private void updateDerivedBindings() {
        // These values are computed from the draft, so they are rewritten after every draft
        // change.
        bindings().set("character.fullname", draft.fullName());
        bindings().set("character.ageLabel", ageLabel());
        bindings().set("character.identityLine", identityLine());
        bindings().set("character.additionalSummary", additionalSummary());
    }

    private String ageLabel() {
        return text("identity.age_value", draft.age());
    }

    private String identityLine() {
        String name = draft.fullName();
        if (name.isBlank()) {
            // A blank name is replaced with a placeholder text so the preview line is never empty.
            name = text("identity.preview_empty");
        }
        return previewIdentityLine(name, ageLabel(), draft.step());
    }

    static String previewIdentityLine(String name, String age, CharacterCreationState.Step step) {
        // Example: name "Aélis Valombre" with age label L gives "Aélis Valombre" on INTRODUCTION
        // and "Aélis Valombre\nL" on every other step.
        return step == CharacterCreationState.Step.INTRODUCTION ? name : name + "\n" + age;
    }

    private String additionalSummary() {
        String additional = draft.cleanAdditionalInformation();
        // Blank information is replaced with a placeholder text.
        return additional.isBlank() ? text("appearance.additional_empty") : additional;
    }

    /**
     * Rewrites the whole visual state from the fields and the draft. It runs after most changes
     * and on every tick, so it must be cheap to repeat. Labels and visibility follow the visible
     * step, which can still be the old step during a transition; navigation highlighting follows
     * the draft's step.
     */
    private void applyState() {
        var currentStep = draft.step();
        var visibleStep = stepTransition.visibleStep(currentStep);
        var bindings = bindings();
        bindings.set("character.stepLabel", switch (visibleStep) {
            case INTRODUCTION -> "Un nouveau chapitre";
            case IDENTITY -> "1 · Votre identité";
            case APPEARANCE -> "2 · Description";
            case SKIN -> "3 · Apparence en jeu";
            case SUMMARY -> "4 · Relecture";
            case CONFIRMATION -> "Confirmation";
        });
        bindings.set("character.view", previewView ? "Formulaire" : "Aperçu");

        setClass("creation-shell", "is-preview-view", previewView);
        // 660 is the layout breakpoint. At width 800 the view toggle is hidden and the preview and
        // forms are all shown. At width 640 the toggle shows and previewView picks either the
        // preview or the step scroll areas.
        hidden("creation-view", authoredWidth() > 660.0);
        hidden("character-preview", authoredWidth() <= 660.0 && !previewView);
        for (String scroll : new String[]{
                "introduction", "identity", "appearance", "skin", "summary", "confirmation"}) {
            hidden(scroll + "-scroll", authoredWidth() <= 660.0 && previewView);
        }
        setVisibleStep("introduction-step", CharacterCreationState.Step.INTRODUCTION, visibleStep);
        setVisibleStep("identity-step", CharacterCreationState.Step.IDENTITY, visibleStep);
        setVisibleStep("appearance-step", CharacterCreationState.Step.APPEARANCE, visibleStep);
        setVisibleStep("skin-step", CharacterCreationState.Step.SKIN, visibleStep);
        setVisibleStep("summary-step", CharacterCreationState.Step.SUMMARY, visibleStep);
        setVisibleStep("confirmation-step", CharacterCreationState.Step.CONFIRMATION, visibleStep);
        setClass("creation-shell", "progress-mode", isProgressStep(visibleStep));
        setClass("creation-shell", "identity-mode", visibleStep == CharacterCreationState.Step.IDENTITY);
        setClass("creation-shell", "appearance-mode", visibleStep == CharacterCreationState.Step.APPEARANCE);
        setClass("creation-shell", "skin-mode", visibleStep == CharacterCreationState.Step.SKIN);
        setClass("creation-shell", "summary-mode", visibleStep == CharacterCreationState.Step.SUMMARY);
        setClass("creation-shell", "confirmation-mode", visibleStep == CharacterCreationState.Step.CONFIRMATION);
        setClass("creation-shell", "transitioning", stepTransition.active());
        // Shown only on the four progress steps, and only on wide layouts.
        hidden("progress-nav", !isProgressStep(visibleStep) || authoredWidth() <= 660.0);
        // One error flag drives both error blocks, so whichever step is shown displays the
        // message.
        boolean stepError = !value("character.error").isBlank();
        setClass("identity-error", "hidden", !stepError);
        setClass("appearance-error", "hidden", !stepError);
        // These controls are disabled while a submission or a transition holds the lock. The
        // submit and confirmation-back buttons are handled separately below.
        for (String locked : new String[]{
                "start-character", "identity-back", "identity-next",
                "appearance-back", "appearance-next", "skin-back", "skin-next",
                "summary-back", "summary-next", "summary-modify",
                "firstname", "lastname", "description", "additional"
        }) {
            setDisabled(locked, interactionLocked());
        }
        updateNavigation("nav-identity", CharacterCreationState.Step.IDENTITY, true);
        updateNavigation("nav-appearance", CharacterCreationState.Step.APPEARANCE, draft.identityValid());
        updateNavigation("nav-skin", CharacterCreationState.Step.SKIN, draft.appearanceValid());
        updateNavigation("nav-summary", CharacterCreationState.Step.SUMMARY, draft.appearanceValid());
        // Bounds match the 16 to 80 range written into the age element.
        setDisabled("age-decrease", interactionLocked() || draft.age() <= 16);
        setDisabled("age-increase", interactionLocked() || draft.age() >= 80);
        element("submit-character").ifPresent(element -> PilotUiState.setPending(element, submitting));
        // Submit is disabled while locked, while pending, or while the draft is not complete.
        setDisabled("submit-character", interactionLocked() || submitting || !draft.complete());
        setDisabled("confirmation-back", interactionLocked());
        setClass("confirmation-step", "submitting", submitting);
        setBooleanAttribute("confirmation-actions", "loading", submitting);
        setBooleanAttribute("confirmation-actions", "disabled", interactionLocked() || submitting);
        applySubmissionFeedbackState();
    }

    private void applySubmissionFeedbackState() {
        // Examples: pending gives is-pending; an error gives is-error; status text with no error
        // and no pending request gives is-information plus the warning style; none of these gives
        // is-idle. The warning style also stays on while the outcome is unknown.
        boolean activeError = !value("character.error").isBlank();
        boolean statusOnly = !value("character.status").isBlank();
        boolean informational = !submitting && !activeError && statusOnly;
        setClass("submission-feedback", "is-idle", !submitting && !activeError && !informational);
        setClass("submission-feedback", "is-pending", submitting);
        setClass("submission-feedback", "is-information", informational);
        setClass("submission-feedback", "is-error", activeError);
        setClass("submission-feedback", "astra-notice--warning", informational || submissionUnknown);
        setClass("submission-feedback", "astra-notice--pending", submitting);
        setClass("submission-feedback", "astra-notice--error", activeError);
    }

    private void setVisibleStep(
            String id,
            CharacterCreationState.Step step,
            CharacterCreationState.Step visibleStep) {
        // Only the container whose step equals the visible step is shown. The leaving and entering
        // classes come from the transition.
        boolean visible = step == visibleStep;
        element(id).ifPresent(element -> PilotUiState.setHidden(element, !visible));
        setClass(id, "hidden", !visible);
        setClass(id, "current-step", visible);
        setClass(id, "leaving", stepTransition.isLeaving(step));
        setClass(id, "entering", stepTransition.isEntering(step));
    }

    private void updateNavigation(String id, CharacterCreationState.Step step, boolean dataAvailable) {
        // Selection follows the draft's committed step, not the visible step. Steps become
        // disabled while locked or while their prerequisite data is invalid.
        boolean current = draft.step() == step;
        boolean completed = draft.completed(step);
        boolean disabled = interactionLocked() || !dataAvailable;
        setClass(id, "selected", current);
        element(id).ifPresent(element -> PilotUiState.setSelected(element, current));
        setClass(id, "is-active", current);
        setClass(id, "completed", completed);
        setClass(id, "is-complete", completed);
        setClass(id, "is-disabled", disabled);
        setDisabled(id, disabled);
    }

    private boolean interactionLocked() {
        // Both a submission and a transition in progress block user actions.
        return submissionLocked || stepTransition.active();
    }

    /**
     * Called every tick, and once directly for zero-length transitions. It does nothing until the
     * transition reports a ready target. Access and the lock are checked again at commit time,
     * because the draft may have changed while the transition was running.
     */
    private void advanceStepTransition(long now) {
        stepTransition.advanceEntering(now);
        var readyTarget = stepTransition.readyTarget(now).orElse(null);
        if (readyTarget == null) {
            return;
        }
        if (submissionLocked || !draft.canAccess(readyTarget)) {
            stepTransition.reset();
            setError(!draft.identityValid()
                    ? text("error.complete_identity")
                    : text("error.complete_appearance"));
            focusCurrentStep();
            return;
        }
        draft.step(readyTarget);
        // The draft can refuse the step, which is detected by reading it back. The transition is
        // then dropped without an error.
        if (draft.step() != readyTarget) {
            stepTransition.reset();
            focusCurrentStep();
            return;
        }
        // Every committed step change returns narrow layouts to the form view.
        previewView = false;
        updateDerivedBindings();
        stepTransition.commit(now);
        setError("");
        applyState();
        focusCurrentStep();
    }

    private void setDisabled(String id, boolean disabled) {
        UiElement element = element(id).orElse(null);
        // The DOM and styles are touched only when the state actually changes, so running
        // applyState every tick does not restyle unchanged elements.
        if (element == null || element.disabled() == disabled) {
            return;
        }
        if (disabled) {
            element.setAttribute("disabled", "true");
        } else {
            element.removeAttribute("disabled");
        }
        invalidateStyles();
    }

    private void hidden(String id, boolean hidden) {
        element(id).ifPresent(element -> PilotUiState.setHidden(element, hidden));
        // Sets both the element's hidden state and the hidden class.
        setClass(id, "hidden", hidden);
    }

    private void setBooleanAttribute(String id, String attribute, boolean value) {
        UiElement element = element(id).orElse(null);
        if (element == null) return;
        // Any value other than a case-insensitive "true", or no attribute at all, counts as false.
        // The attribute is then written as "true" or "false".
        boolean current = "true".equalsIgnoreCase(element.attribute(attribute));
        if (current == value) return;
        element.setAttribute(attribute, Boolean.toString(value));
        invalidateStyles();
    }

    private void markInvalid(String id, boolean invalid) {
        UiElement element = element(id).orElse(null);
        if (element != null && synchronizeInvalidState(element, invalid)) {
            invalidateStyles();
        }
    }

    /**
     * Keeps the element's invalid flag and its aria-invalid attribute in step and reports whether
     * either changed. Example: flag false, no attribute, invalid true sets both and returns true;
     * a second call then returns false.
     */
    static boolean synchronizeInvalidState(UiElement element, boolean invalid) {
        boolean dirty = element.invalid() != invalid;
        if (dirty) {
            element.setInvalid(invalid);
        }
        boolean ariaInvalid = "true".equalsIgnoreCase(element.attribute("aria-invalid"));
        if (ariaInvalid != invalid) {
            if (invalid) {
                element.setAttribute("aria-invalid", "true");
            } else {
                element.removeAttribute("aria-invalid");
            }
            dirty = true;
        }
        return dirty;
    }

    private void focusCurrentStep() {
        // Steps without a first input focus their scroll container instead.
        switch (draft.step()) {
            case INTRODUCTION -> revealFocusControl("start-character");
            case IDENTITY -> revealFocusControl("firstname");
            case APPEARANCE -> revealFocusControl("description");
            case SKIN -> revealFocusControl("skin-scroll");
            case SUMMARY -> revealFocusControl("summary-scroll");
            case CONFIRMATION -> revealFocusControl("confirmation-scroll");
        }
    }

    private void setError(String message) {
        // Null becomes empty, which applyState reads as no error.
        bindings().set("character.error", message == null ? "" : message);
    }

    private String value(String path) {
        Object value = bindings().value(path);
        // Missing bindings read as empty text, so the checks on blank values treat them as absent.
        return value == null ? "" : value.toString();
    }

    private static boolean isProgressStep(CharacterCreationState.Step step) {
        return step == CharacterCreationState.Step.IDENTITY
                || step == CharacterCreationState.Step.APPEARANCE
                || step == CharacterCreationState.Step.SKIN
                || step == CharacterCreationState.Step.SUMMARY;
    }

    /**
     * All keys are relative to the screen.renrenix_rp.character_creation. prefix.
     */
    private static String text(String suffix, Object... arguments) {
        return class_2561.method_43469("screen.renrenix_rp.character_creation." + suffix, arguments)
                .getString();
    }

    /**
     * Translates server messages that are character creation translation keys;
     * any other message is shown as sent.
     */
    private static String localizedServerMessage(String message) {
        // Example: " screen.renrenix_rp.character_creation.error.server " is trimmed and
        // translated, while "Nom déjà pris" is returned as sent.
        String clean = message == null ? "" : message.trim();
        if (clean.startsWith("screen.renrenix_rp.character_creation.")) {
            return class_2561.method_43471(clean).getString();
        }
        return clean;
    }

    /**
     * Both the development environment and the system property set to true are required.
     */
    private static boolean developmentCaptureAllowed() {
        return FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("renrenix.ui.preview.character.capture");
    }

    private static boolean developmentPreviewAllowed() {
        return FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("renrenix.ui.preview.character.force");
    }

    /**
     * Fixed sample values; age 27 lies within the 16 to 80 range.
     */
    private static CharacterCreationState developmentCaptureDraft() {
        CharacterCreationState state = new CharacterCreationState();
        state.firstName("Aélis");
        state.lastName("Valombre");
        state.age(27);
        state.physicalDescription(
                "Une silhouette élancée, des cheveux noirs aux reflets d'argent et un regard ambré toujours attentif.");
        state.additionalInformation(
                "Une fine cicatrice traverse son sourcil droit. Elle porte une broche aux couleurs de sa maison.");
        return state;
    }

    @Override
    public void method_25393() {
        // Order matters: the draft is synchronized first, then the transition and the timeout read
        // it, and applyState runs last so the frame shows the result.
        super.method_25393();
        synchronizeDraftFromBindings();
        long now = class_156.method_658();
        advanceStepTransition(now);
        // Example: a submission started at 1000 ms expires on a tick at 13001 ms (12001 > 12000),
        // but not at exactly 13000 ms.
        if (submitting && now - submissionStartedAt > SUBMISSION_TIMEOUT_MILLIS) {
            // The outcome is unknown; a late result is still matched through the expired request id.
            submitting = false;
            submissionLocked = false;
            // The active id is moved to the expired slot so a late reply can still be classified.
            expiredSubmissionRequestId = activeSubmissionRequestId;
            activeSubmissionRequestId = 0L;
            submissionUnknown = true;
            bindings().set("character.status", unknownSubmissionMessage());
            setError("");
        }
        applyState();
    }

    public boolean method_25422() {
        return false;
    }

    /**
     * Shared by the send-failure path and the timeout, so both show the same unknown-outcome text.
     */
    static String unknownSubmissionMessage() {
        return "Réponse non reçue : résultat inconnu. Votre saisie est conservée. "
                + "Aucune nouvelle demande n'est envoyée automatiquement.";
    }
}
