/*
 * Runs a portrait picker rendered from an HTML document. The constructor and applyServerState
 * store the server-confirmed selection and result code, and select sends a chosen id through a
 * SelectionTransport. While that request is awaited, the options stay disabled until
 * applyServerState arrives. On each frame, synchronizeCandidate reads the option under the pointer
 * or the keyboard-focused option and updates the preview and notice, without touching the stored
 * selection. DOM updates run only after onDocumentReady sets documentReady; state changed earlier
 * is kept in fields and replayed there.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ClientProfilePictures;
import fr.renrenix.rp.client.ProfilePictureArtwork;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponentRegistry;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.network.ProfilePicturePackets;
import fr.renrenix.rp.profile.ProfilePictureCatalog;
import fr.renrenix.rp.profile.ProfilePictureResultCode;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Portrait catalogue screen backed by the shared Web runtime.
 *
 * <p>Selection is sent to the server as a packet; the client never writes persistent player
 * state directly.</p>
 */
public final class ProfilePictureHtmlScreen extends WebRuntimeHtmlScreen {

    /**
     * Lets a selection be sent some other way than over the network; LIVE is used by the public
     * constructor, and the development gallery can pass its own.
     */
    public interface SelectionTransport {
        boolean available();

        void send(String id);
    }

    private static final String PORTRAIT_COMPONENT = "renrenix-profile-picture";
    private static final String I18N = "screen.renrenix_rp.profile_picture.";
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/profile_picture/profile_picture.html");
    /**
     * Builds a fresh packet buffer holding the id, written with a length cap of 32, and sends it
     * on the SELECT channel only after available() has been checked by sendSelection.
     */
    private static final SelectionTransport LIVE = new SelectionTransport() {
        @Override
        public boolean available() {
            return ClientPlayNetworking.canSend(ProfilePicturePackets.SELECT);
        }

        @Override
        public void send(String id) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10788(id, 32);
            ClientPlayNetworking.send(ProfilePicturePackets.SELECT, buf);
        }
    };

    /**
     * Each tone owns one CSS class on the notice element; showStatus switches its tone's class on
     * and every other tone's class off.
     */
    private enum NoticeTone {
        INFO("is-info"),
        SUCCESS("astra-notice--success"),
        ERROR("astra-notice--error"),
        WARNING("astra-notice--warning"),
        PENDING("astra-notice--pending");

        private final String cssClass;

        NoticeTone(String cssClass) {
            this.cssClass = cssClass;
        }
    }

    /**
     * Tracks the single outgoing request: begin can refuse a new one, expire is polled every tick,
     * uncertain marks a send that threw, and snapshot runs when server state arrives.
     */
    private final UiRequestGate request = new UiRequestGate();
    private final SelectionTransport transport;
    /**
     * Server-confirmed portrait id after validatedOrEmpty; blank means no portrait, and "none" is
     * treated as the masked choice.
     */
    private String selected;
    private String noticeCode;
    /**
     * Id sent to the server and not yet answered; while non-blank, select ignores clicks and
     * synchronizeCandidate stops following the pointer.
     */
    private String awaiting = "";
    /** Portrait currently shown in the preview, from pointer or keyboard inspection or the last selection. */
    private String presented = "";
    /**
     * False until onDocumentReady and again after method_25432; every path that writes to the DOM
     * outside onDocumentReady checks it first.
     */
    private boolean documentReady;
    /**
     * Chooses the source for synchronizeCandidate: the focused element when true, the element
     * under the pointer when false.
     */
    private boolean keyboardNavigation;
    /**
     * Keeps an INVALID or FAILED notice on screen while the user hovers. Pointer movement, any key
     * other than Escape, or a new send clears it.
     */
    private boolean authoritativeErrorHeld;
    /**
     * NaN until the first render, so the first frame never counts as pointer movement.
     */
    private double previousMouseX = Double.NaN;
    private double previousMouseY = Double.NaN;
    private RenrenixScreenSupport support;

    /** The compact-layout tabs change presentation only; they never create a pending selection preview. */
    private boolean previewView;

    public ProfilePictureHtmlScreen(String selected, String noticeCode) {
        this(selected, noticeCode, LIVE);
    }

    /**
     * Selection and notice are normalised here, so later code can rely on non-null, trimmed
     * strings.
     */
    private ProfilePictureHtmlScreen(String selected, String noticeCode, SelectionTransport transport) {
        super(class_2561.method_43471("screen.renrenix_rp.profile_picture.title"), DOCUMENT);
        this.transport = Objects.requireNonNull(transport);
        this.selected = ProfilePictureCatalog.validatedOrEmpty(selected);
        this.noticeCode = safe(noticeCode);
        this.presented = this.selected;
        // A screen opened with an error code starts with that error held.
        this.authoritativeErrorHeld = holdsAuthoritativeError(this.noticeCode);
    }

    /** Development-only gallery hook that accepts a custom selection transport. */
    public static ProfilePictureHtmlScreen createDevelopmentGalleryScreen(
            String selected, String noticeCode, SelectionTransport transport) {
        // Both conditions must hold: a development environment and the system property set to
        // true; otherwise no screen is created.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Portrait gallery is development-only");
        }
        return new ProfilePictureHtmlScreen(selected, noticeCode, transport);
    }

    /**
     * Applies authoritative server state to the already-open HTML view.
     */
    public void applyServerState(String selected, String noticeCode) {
        // The fields are updated even when the document is not ready yet, because onDocumentReady
        // renders from these same fields.
        this.selected = ProfilePictureCatalog.validatedOrEmpty(selected);
        this.noticeCode = safe(noticeCode);
        // Clearing awaiting here is the only place a pending request ends, which re-enables the
        // options below.
        this.awaiting = "";
        this.request.snapshot();
        this.presented = this.selected;
        this.authoritativeErrorHeld = holdsAuthoritativeError(this.noticeCode);
        if (!documentReady) return;
        setPending(false);
        refreshSelection();
        updateActiveBinding();
        updatePreview(this.selected);
        applyAuthoritativeNotice();
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Defines every binding with its starting value; later changes go through bindings().set.
        bindings.define("portrait.active", activeLabel());
        bindings.define("portrait.preview", previewLabel(selected));
        bindings.define("portrait.notice", initialNotice());
        // One name binding per catalogue id, e.g. portrait.<id>.name, for the HTML to reference.
        for (String id : ProfilePictureCatalog.IDS) {
            bindings.define("portrait." + id + ".name", translated(id));
        }
        bindings.define("portrait.player.name", localPlayerName());
    }

    @Override
    protected void configureComponents(UiComponentRegistry components) {
        components.register(PORTRAIT_COMPONENT, new PortraitArtworkComponent());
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
    protected boolean javascriptOwnsDomAction(UiElement element) {
        return false;
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Galerie de portraits indisponible"));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // Closes any previous support first, so only one instance is live at a time.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, this::revealFocusControl,
                this::blurDomElement, () -> activeDomElement().orElse(null));
        documentReady = true;
        // Replays a request still in flight: options stay disabled and the preview shows the
        // awaited id instead of presented.
        setPending(!awaiting.isBlank());
        refreshSelection();
        updateActiveBinding();
        updatePreview(awaiting.isBlank() ? presented : awaiting);
        refreshView();
        if (awaiting.isBlank()) applyAuthoritativeNotice();
        else showRequestNotice();
        // Focuses the close button while a request is pending, since every option is disabled
        // then.
        revealFocusControl(awaiting.isBlank() ? initialFocusId() : "portrait-close");
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Captures focus and scroll offsets before super.method_25410 resizes, then restores them
        // afterwards, so a resize keeps the user's place.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        refreshView();
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        if (support != null) support.renderTooltips(context, mouseX, mouseY);
    }

    @Override
    public void method_25432() {
        // Cleared before support closes, so any late server state skips the DOM.
        documentReady = false;
        if (support != null) support.close();
        super.method_25432();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The notice is refreshed only when expire reports a change; if the gate is then UNKNOWN,
        // showRequestNotice switches to the warning text.
        if (request.expire(System.nanoTime()) && documentReady) showRequestNotice();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // A frame counts as pointer movement only after one earlier frame and only if either
        // coordinate changed; movement returns control to the pointer and drops a held error.
        boolean pointerInitialized = !Double.isNaN(previousMouseX) && !Double.isNaN(previousMouseY);
        boolean pointerMoved = pointerInitialized
                && (Double.compare(previousMouseX, mouseX) != 0
                || Double.compare(previousMouseY, mouseY) != 0);
        if (pointerMoved) {
            keyboardNavigation = false;
            authoritativeErrorHeld = false;
        }
        previousMouseX = mouseX;
        previousMouseY = mouseY;
        // The page renders before synchronizeCandidate so hit testing uses the current layout.
        super.method_25394(context, mouseX, mouseY, delta);
        synchronizeCandidate(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen at once, before support or the web runtime see the key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        authoritativeErrorHeld = false;
        boolean handled = (support != null && support.keyPressed(keyCode, scanCode, modifiers))
                || super.method_25404(keyCode, scanCode, modifiers);
        // Only Tab and arrow keys switch to keyboard mode, and only after the key was handled, so
        // the focused element is already the new one.
        if (keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_LEFT
                || keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_UP
                || keyCode == GLFW.GLFW_KEY_DOWN) {
            keyboardNavigation = true;
        }
        return handled;
    }

    @UIAction("profile-picture.select")
    private void select(UiActionContext context) {
        // Clicks during a pending request are dropped rather than queued.
        if (!awaiting.isBlank()) return;
        String id = context.source().attribute("data-id");
        // A data-id outside the catalogue's allowed set shows an error and sends nothing.
        if (!ProfilePictureCatalog.isAllowed(id)) {
            showStatus(translated("result.invalid"), NoticeTone.ERROR);
            return;
        }
        sendSelection(id);
    }

    @UIAction("profile-picture.close")
    private void closePortraits() {
        method_25419();
    }

    /** Shows the portrait list when the viewport cannot display the card and list grid together. */
    @UIAction("profile-picture.view.gallery")
    private void galleryView() {
        previewView = false;
        refreshView();
    }

    /** Shows the active and hovered portrait preview when the viewport cannot display both panes. */
    @UIAction("profile-picture.view.preview")
    private void previewView() {
        previewView = true;
        refreshView();
    }

    private void refreshView() {
        setClass("portrait-shell", "is-preview-view", previewView);
        // The compact layout applies at an authored width of 660 or less. At 640, the tabs show
        // and only the pane picked by previewView is visible; at 800, the tabs are hidden and both
        // panes show.
        boolean compact = authoredWidth() <= 660.0D;
        element("portrait-view-tabs").ifPresent(root -> PilotUiState.setHidden(root, !compact));
        element("portrait-preview").ifPresent(root -> PilotUiState.setHidden(root, compact && !previewView));
        element("portrait-gallery").ifPresent(root -> PilotUiState.setHidden(root, compact && previewView));
        element("portrait-view-gallery").ifPresent(tab -> PilotUiState.setSelected(tab, !previewView));
        element("portrait-view-preview").ifPresent(tab -> PilotUiState.setSelected(tab, previewView));
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    private void sendSelection(String id) {
        // Availability is checked before the gate, so an unavailable channel never starts a
        // request.
        if (!transport.available()) {
            showStatus(translated("result.unavailable"), NoticeTone.ERROR);
            return;
        }
        authoritativeErrorHeld = false;
        // If the gate refuses, nothing changes: no preview, no pending state, no notice.
        if (!request.begin(System.nanoTime())) return;
        // awaiting is set before setPending, because setPending's refreshSelection reads it to
        // mark the pending option.
        awaiting = id;
        presented = id;
        updatePreview(id);
        setPending(true);
        showStatus(translated("saving"), NoticeTone.PENDING);
        try {
            transport.send(id);
        } catch (RuntimeException exception) {
            // A send that throws leaves awaiting set, so the options stay disabled and the notice
            // warns that the result is unknown.
            request.uncertain();
            showRequestNotice();
        }
    }

    private void showRequestNotice() {
        // UNKNOWN shows the warning text with the WARNING tone; any other state keeps the saving
        // message with PENDING.
        boolean unknown = request.state() == UiRequestGate.State.UNKNOWN;
        showStatus(unknown
                ? "Réponse non reçue : résultat inconnu. Fermez puis rouvrez /pp pour consulter le portrait enregistré."
                : translated("saving"),
                unknown ? NoticeTone.WARNING : NoticeTone.PENDING);
    }

    private void refreshSelection() {
        for (String id : ProfilePictureCatalog.IDS) refreshOption(id);
        // The mask option is refreshed separately because it is not among the catalogue ids.
        refreshOption("none");
    }

    private void refreshOption(String id) {
        String elementId = optionId(id);
        // An option can be both active and pending if the confirmed id is sent again.
        boolean active = id.equals(selected);
        boolean pending = id.equals(awaiting);
        setClass(elementId, "is-active", active);
        element(elementId).ifPresent(option -> PilotUiState.setSelected(option, active));
        setClass(elementId, "is-pending", pending);
        element(elementId).ifPresent(option -> {
            option.setAttribute("aria-selected", Boolean.toString(active));
            option.setAttribute("aria-busy", Boolean.toString(pending));
        });
    }

    private void updateActiveBinding() {
        bindings().set("portrait.active", activeLabel());
        setClass("portrait-shell", "is-active-masked", "none".equals(selected));
        setClass("portrait-shell", "is-active-empty", selected.isBlank());
    }

    private void updatePreview(String id) {
        // Two filters apply: ids failing isAllowed become blank, and ids that pass but are not
        // catalogue entries, as "none" would be, get blank artwork so no texture is drawn.
        String safeId = ProfilePictureCatalog.isAllowed(id) ? id : "";
        String artworkId = ProfilePictureCatalog.IDS.contains(safeId) ? safeId : "";
        setArtworkId("portrait-preview-art", artworkId);
        setArtworkId("portrait-tab-preview-art", artworkId);
        setClass("portrait-shell", "is-preview-empty", safeId.isBlank());
        setClass("portrait-shell", "is-preview-masked", "none".equals(safeId));
        // A preview counts as a candidate only when it is non-blank and differs from the confirmed
        // selection.
        setClass("portrait-shell", "is-preview-candidate", !safeId.isBlank() && !safeId.equals(selected));
        bindings().set("portrait.preview", previewLabel(safeId));
    }

    private void setArtworkId(String elementId, String artworkId) {
        element(elementId).ifPresent(preview -> preview.setAttribute("data-id", artworkId));
    }

    private void setPending(boolean pending) {
        setClass("portrait-shell", "is-pending", pending);
        element("portrait-shell").ifPresent(shell -> shell.setAttribute("aria-busy", Boolean.toString(pending)));
        for (String id : ProfilePictureCatalog.IDS) setDisabled(optionId(id), pending);
        setDisabled(optionId("none"), pending);
        // Only the mask option receives PilotUiState's pending marker; the catalogue options get
        // just the disabled attribute.
        element(optionId("none"))
                .ifPresent(option -> PilotUiState.setPending(option, pending));
        // Re-applies the is-pending and aria-busy markers, which depend on awaiting.
        refreshSelection();
    }

    private void setDisabled(String id, boolean disabled) {
        UiElement control = element(id).orElse(null);
        // Skips missing elements and unchanged states, so styles are invalidated only on a real
        // change.
        if (control == null || control.disabled() == disabled) return;
        if (disabled) control.setAttribute("disabled", "disabled");
        else control.removeAttribute("disabled");
        invalidateStyles();
    }

    private void synchronizeCandidate(int mouseX, int mouseY) {
        // Skipped before the document is ready, during a request, and while a server error is
        // held.
        if (!documentReady || !awaiting.isBlank() || authoritativeErrorHeld) return;
        String candidate = keyboardNavigation
                ? optionCandidate(activeDomElement().orElse(null))
                : optionCandidate(domElementAt(mouseX, mouseY).orElse(null));
        // If nothing is under the pointer or focus, the preview tab keeps the current preview;
        // otherwise the preview falls back to the confirmed selection.
        if (candidate.isBlank()) candidate = previewView ? presented : selected;
        // Returns early when the candidate is unchanged, so the notice is not rewritten every
        // frame.
        if (candidate.equals(presented)) return;

        presented = candidate;
        updatePreview(candidate);
        // Moving back onto the confirmed portrait restores the server's notice instead of a
        // preview message.
        if (candidate.equals(selected)) {
            applyAuthoritativeNotice();
        } else if ("none".equals(candidate)) {
            showStatus(translated("preview_masked"), NoticeTone.INFO);
        } else {
            showStatus(translated("previewing", previewLabel(candidate)), NoticeTone.INFO);
        }
    }

    private static String optionCandidate(UiElement element) {
        // Walks up the ancestors, so hovering an option's child still counts; the first
        // option-like ancestor decides, and a disallowed id there yields blank.
        for (UiElement current = element; current != null; current = current.parent()) {
            if (current.hasClass("portrait-option")
                    || current.hasClass("portrait-mask-action")) {
                String id = current.attribute("data-id");
                return ProfilePictureCatalog.isAllowed(id) ? id : "";
            }
        }
        return "";
    }

    private void applyAuthoritativeNotice() {
        // A blank or unrecognised code falls back to the instruction text with the INFO tone.
        ProfilePictureResultCode result = ProfilePictureResultCode.fromWire(noticeCode).orElse(null);
        if (result == null) {
            showStatus(translated("instruction"), NoticeTone.INFO);
            return;
        }
        NoticeTone tone = switch (result) {
            case SUCCESS -> NoticeTone.SUCCESS;
            case UNCHANGED -> NoticeTone.INFO;
            case INVALID, FAILED -> NoticeTone.ERROR;
        };
        showStatus(class_2561.method_43471(result.translationKey()).getString(), tone);
    }

    /** Keeps server errors sticky during pure candidate changes; input or selection resets them. */
    static boolean holdsAuthoritativeError(String noticeCode) {
        // Only INVALID and FAILED are held; SUCCESS, UNCHANGED and unknown codes are not.
        ProfilePictureResultCode result = ProfilePictureResultCode.fromWire(safe(noticeCode)).orElse(null);
        return result == ProfilePictureResultCode.INVALID || result == ProfilePictureResultCode.FAILED;
    }

    private void showStatus(String message, NoticeTone tone) {
        bindings().set("portrait.notice", message);
        for (NoticeTone candidate : NoticeTone.values()) {
            setClass("portrait-notice", candidate.cssClass, candidate == tone);
        }
    }

    /**
     * Gives the same text applyAuthoritativeNotice would show, without a tone, as the binding's
     * starting value.
     */
    private String initialNotice() {
        ProfilePictureResultCode result = ProfilePictureResultCode.fromWire(noticeCode).orElse(null);
        return result == null ? translated("instruction") : class_2561.method_43471(result.translationKey()).getString();
    }

    private String initialFocusId() {
        if (ProfilePictureCatalog.isAllowed(selected)) return optionId(selected);
        // Falls back to the first catalogue id; this assumes IDS is non-empty.
        return optionId(ProfilePictureCatalog.IDS.get(0));
    }

    private String activeLabel() {
        if (selected.isBlank()) return translated("empty");
        if ("none".equals(selected)) return translated("masked");
        return translated(selected);
    }

    private static String previewLabel(String id) {
        if (id == null || id.isBlank()) return translated("empty");
        if ("none".equals(id)) return translated("masked");
        // An id that is neither blank, "none" nor in the catalogue is labelled as unavailable.
        return ProfilePictureCatalog.IDS.contains(id) ? translated(id) : translated("unavailable");
    }

    private String localPlayerName() {
        class_310 minecraft = class_310.method_1551();
        // Without a loaded client player, or with a blank name, a translated fallback name is
        // used.
        if (minecraft == null || minecraft.field_1724 == null) return translated("fallback_adventurer");
        String name = minecraft.field_1724.method_5476().getString().trim();
        return name.isBlank() ? translated("fallback_adventurer") : name;
    }

    private final class PortraitArtworkComponent implements UiComponent {
        @Override
        public void render(UiComponentContext context) {
            String id = context.element().attribute("data-id");
            class_2960 texture = ClientProfilePictures.texturePreview(id);
            // Nothing is drawn when no preview texture exists for the id or when the box has zero
            // width or height.
            if (texture == null || context.width() <= 0 || context.height() <= 0) return;
            String elementId = context.element().id();
            // Caps the artwork size per slot: 112 for the main preview, 18 for the tab preview, 30
            // for every other element such as list options.
            int maximum = "portrait-preview-art".equals(elementId) ? 112
                    : "portrait-tab-preview-art".equals(elementId) ? 18 : 30;
            ProfilePictureArtwork.Placement preview = ProfilePictureArtwork.centered(
                    id, context.x(), context.y(), context.width(), context.height(),
                    maximum);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The element's opacity goes into the shader alpha; the finally block resets colour
            // and blending even if drawing throws, so later draws are unaffected.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, (float) context.opacity());
            try {
                // Draws the placement's source rectangle scaled into its target rectangle,
                // treating the texture as 32 by 32.
                context.drawContext().method_25293(texture, preview.x(), preview.y(),
                        preview.width(), preview.height(),
                        preview.sourceX(), preview.sourceY(),
                        preview.sourceWidth(), preview.sourceHeight(),
                        32,
                        32);
            } finally {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
            }
        }

        @Override
        public void renderTooltip(UiComponentContext context) {
            String id = context.element().attribute("data-id");
            // Tooltips appear only for catalogue ids and never on the two preview slots.
            if (!ProfilePictureCatalog.IDS.contains(id)
                    || "portrait-preview-art".equals(context.element().id())
                    || "portrait-tab-preview-art".equals(context.element().id())) return;
            List<class_2561> tooltip = List.of(
                    RpText.readable(class_2561.method_43471(ProfilePictureCatalog.translationKey(id))),
                    RpText.readable(class_2561.method_43471(id.equals(selected)
                            ? I18N + "active"
                            : I18N + "click")));
            context.drawContext().method_51434(context.textRenderer(), tooltip, context.mouseX(), context.mouseY());
        }
    }

    private static String optionId(String id) {
        return "portrait-option-" + id;
    }

    /**
     * Prefixes the suffix with I18N, e.g. translated("saving") resolves key
     * screen.renrenix_rp.profile_picture.saving.
     */
    private static String translated(String suffix, Object... arguments) {
        return class_2561.method_43469(I18N + suffix, arguments).getString();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
