/*
 * Runs a screen whose interface comes from an HTML document and its stylesheets: RenrenixUiEngine
 * loads them, StyleResolver and LayoutEngine turn them into resolved styles and a layout, and
 * UiRenderer paints each frame from that result. Opening goes through method_25426,
 * openRuntimeOrFallback, activateRuntime and install, and ensureLayout then recomputes styles,
 * text and layout lazily by comparing stored revision numbers against the document's. Text inputs
 * and action elements are mirrored as real widgets kept in identity maps, so focus, typing and
 * keyboard activation use the base screen's widget handling while the renderer draws the actual
 * surface. Mouse events are hit-tested through the scroll manager, and a press records a capture
 * that drag and release later consume. Load, render or reload failures switch to the subclass's
 * fallback screen when it offers one, or else show a short on-screen message.
 */
package fr.renrenix.rp.client.ui.engine.screen;

import fr.renrenix.rp.client.screen.ClientUiSounds;
import fr.renrenix.rp.client.ui.RenrenixEditBoxWidget;
import fr.renrenix.rp.client.ui.RenrenixTextFieldWidget;
import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.UiReloadTarget;
import fr.renrenix.rp.client.ui.engine.UiSubscription;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.action.UiActionRegistry;
import fr.renrenix.rp.client.ui.engine.action.UiAsyncActionRegistry;
import fr.renrenix.rp.client.ui.engine.animation.AnimationClock;
import fr.renrenix.rp.client.ui.engine.animation.AnimationEngine;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingManager;
import fr.renrenix.rp.client.ui.engine.component.UiComponentRegistry;
import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.css.StyleImpact;
import fr.renrenix.rp.client.ui.engine.css.StyleResolver;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDirtyFlag;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.event.UiInteractionScope;
import fr.renrenix.rp.client.ui.engine.event.UiScrollManager;
import fr.renrenix.rp.client.ui.engine.extension.UiExtensions;
import fr.renrenix.rp.client.ui.engine.extension.UiFrameObserver;
import fr.renrenix.rp.client.ui.engine.extension.UiScreenExtension;
import fr.renrenix.rp.client.ui.engine.form.RangeControlValue;
import fr.renrenix.rp.client.ui.engine.layout.RenrenixDisplayDensity;
import fr.renrenix.rp.client.ui.engine.layout.LayoutEngine;
import fr.renrenix.rp.client.ui.engine.layout.LayoutResult;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;
import fr.renrenix.rp.client.ui.engine.layout.SinglePageLayoutFitter;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.render.RenrenixFontRegistry;
import fr.renrenix.rp.client.ui.engine.render.CssColor;
import fr.renrenix.rp.client.ui.engine.render.MinecraftContentMeasurer;
import fr.renrenix.rp.client.ui.engine.render.UiRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiSelectControlPaint;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4264;
import net.minecraft.class_437;

/**
 * Écran Minecraft piloté par un document HTML, des feuilles CSS et des contrôleurs Java typés.
 * Les domaines héritent de cette classe sans accéder à l'état interne du moteur.
 */
public abstract class HtmlScreen extends class_437 implements UiReloadTarget, UiScreenExtension.Context {
    /**
     * Custom CSS property that nativeInputColors reads for the placeholder color; when it is
     * missing, the placeholder takes the text color with reduced alpha.
     */
    static final String PLACEHOLDER_COLOR_PROPERTY = "--renrenix-placeholder-color";
    /**
     * Custom CSS properties that nativeInputColors reads for the selected-text background and
     * foreground inside native inputs.
     */
    static final String SELECTION_BACKGROUND_COLOR_PROPERTY = "--renrenix-selection-background-color";
    static final String SELECTION_TEXT_COLOR_PROPERTY = "--renrenix-selection-text-color";
    static final Set<String> SUPPORTED_NATIVE_TEXT_METRICS = Set.of("font-size", "letter-spacing", "line-height");
    /**
     * Fallback colors and placeholder opacity used by nativeInputColors when the computed style
     * gives no usable value; the placeholder fallback is the text color with its alpha multiplied
     * by 0.62.
     */
    private static final int DEFAULT_INPUT_TEXT_COLOR = 0xFFF4F0E8;
    private static final double DEFAULT_PLACEHOLDER_OPACITY = 0.62D;
    private static final int DEFAULT_SELECTION_BACKGROUND_COLOR = 0xCC315A8A;
    /**
     * System property that must be set to true, and the game must also be running in a development
     * environment, before reload results are shown as on-screen messages.
     */
    private static final String RELOAD_DIAGNOSTIC_NOTICE_PROPERTY = "renrenix.ui.devReloadNotice";

    /**
     * Checked in the constructor to be of HTML kind; its path also decides, in authoredPixelScale,
     * whether display-density scaling applies.
     */
    private final UiResourcePath documentPath;
    /**
     * Shared by the binding manager, the renderer, tooltips and every action context, so all of
     * them see the same controller bindings.
     */
    private final BindingContext bindingContext = new BindingContext(this);
    private final UiActionRegistry actions = new UiActionRegistry();
    private final UiAsyncActionRegistry asyncActions = new UiAsyncActionRegistry();
    private final StyleResolver styleResolver = new StyleResolver();
    private final UiScrollManager scroll = new UiScrollManager();
    private final UiFrameObserver frameObserver;
    private final UiScreenExtension screenExtension;
    /**
     * Identity maps keyed by the DOM element object itself, not by equals, so every element node
     * has its own widget; synchronizeControls keeps them in step with the visible layout boxes.
     */
    private final IdentityHashMap<UiElement, NativeInput> nativeInputs = new IdentityHashMap<>();
    private final IdentityHashMap<UiElement, DomActionWidget> actionWidgets = new IdentityHashMap<>();
    /**
     * Hover sets use identity as well: hoveredElements holds last frame's hovered chain, and
     * nextHoveredElements is a scratch set refilled on each pseudo-state pass and then copied
     * over.
     */
    private final Set<UiElement> hoveredElements = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<UiElement> nextHoveredElements = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Null until the first successful load; most entry points test it and do nothing, or defer to
     * the base class, while it is null. It is not cleared on removal, so a reopened screen
     * reinstalls the same document.
     */
    private RenrenixUiEngine.LoadedScreen loaded;
    private final UiInteractionScope interactionScope = new UiInteractionScope();
    private BindingManager bindingManager;
    private UiSubscription actionRegistration = UiSubscription.noop();
    private UiSubscription documentBindings = UiSubscription.noop();
    private LayoutEngine layoutEngine;
    private UiRenderer renderer;
    private ResolvedStyles resolvedStyles;
    private LayoutResult layout;
    /**
     * Long.MIN_VALUE and -1 are "never resolved" markers: they never match a real revision or
     * size, so the next ensureLayout recomputes the matching stage. install and method_25432 reset
     * them to force a full pass.
     */
    private long resolvedStyleRevision = Long.MIN_VALUE;
    private long resolvedLayoutRevision = Long.MIN_VALUE;
    private long resolvedTextRevision = Long.MIN_VALUE;
    private int resolvedWidth = -1;
    private int resolvedHeight = -1;
    private double resolvedCssPixelScale = -1D;
    /**
     * One-shot guards: configureBindings runs once per screen object, while actionsRegistered is
     * cleared on removal so annotated actions register again when the screen is reopened.
     */
    private boolean controllerConfigured;
    private boolean actionsRegistered;
    /**
     * Once an initial load fails or the fallback screen is chosen, openRuntimeOrFallback stops
     * retrying, so a later re-init does not try to load the document again.
     */
    private boolean initialLoadFailed;
    private boolean functionalFallbackSelected;
    /**
     * Makes handleRuntimeFailure act once; it is reset only after a load or reload succeeds.
     */
    private boolean runtimeFailureHandled;

    /**
     * Pointer captures set on press and consumed by drag and release; clearControls and
     * setInteractionScope drop them all together.
     */
    private UiElement capturedAction;
    private UiElement capturedComponent;
    private UiElement capturedRange;
    private UiScrollManager.ScrollbarThumb capturedScrollbar;
    private double capturedScrollbarGrabOffset;
    /**
     * -1 means no component capture; release only goes to the captured component when its button
     * equals this value.
     */
    private int capturedComponentButton = -1;
    private NativeInput capturedNativeInput;
    /**
     * Id of a control waiting to be focused; blank means none. It stays pending until a matching
     * widget is focused or found disabled, and synchronizeControls retries it after each layout.
     */
    private String pendingFocusId = "";
    private boolean revealPendingFocus;
    private String transientMessage = "";
    /**
     * Wall-clock deadline in milliseconds after which drawTransientMessage stops drawing
     * transientMessage.
     */
    private long transientMessageUntil;
    /**
     * Cache keys for updatePseudoStates: layout identity, focused widget and last mouse position.
     * The pass is skipped while all of them match and pseudoStateDirty is false.
     */
    private LayoutResult pseudoStateLayout;
    private Object pseudoStateFocus;
    private UiElement pseudoStateFocusedElement;
    private int pseudoStateMouseX = Integer.MIN_VALUE;
    private int pseudoStateMouseY = Integer.MIN_VALUE;
    private boolean pseudoStateDirty = true;
    /**
     * Set by the listed navigation keys and cleared by pointer input; it decides whether a focused
     * non-text control shows its focus ring.
     */
    private boolean keyboardNavigation;

    /**
     * Only the key codes listed here turn keyboard navigation on, and any other key leaves the
     * mode as it is. The dirty flag makes the next frame recompute focus-visible.
     */
    public final void noteKeyboardInput(int key) {
        if (key == 258
                || key == 257
                || key == 32
                || key == 265
                || key == 264
                || key == 263
                || key == 262
                || key == 268
                || key == 269
                || key == 266
                || key == 267) {
            keyboardNavigation = true;
            pseudoStateDirty = true;
        }
    }

    public final boolean keyboardNavigation() {
        return keyboardNavigation;
    }

    /**
     * Only documents under "ui/screens/" use the display-density scale; other documents work in
     * raw screen pixels. If cssPixelScale returned 2, a screen 480 wide would report an authored
     * width of 240.
     */
    private double authoredPixelScale() {
        if (!documentPath.path().startsWith("ui/screens/")) {
            return 1D;
        }
        // When field_22787 is null the raw scale is taken as 1, so the result still comes from
        // RenrenixDisplayDensity.
        double scale = field_22787 == null ? 1D : field_22787.method_22683().method_4495();
        return RenrenixDisplayDensity.cssPixelScale(scale);
    }

    public final double authoredWidth() {
        return field_22789 / authoredPixelScale();
    }

    public final double authoredHeight() {
        return field_22790 / authoredPixelScale();
    }

    /**
     * Any pointer activity ends keyboard navigation; the flag is touched only on an actual change,
     * so plain mouse moves do not force a pseudo-state pass every frame.
     */
    public final void notePointerInput() {
        if (keyboardNavigation) {
            keyboardNavigation = false;
            pseudoStateDirty = true;
        }
    }

    /**
     * Null title or path fails here with NullPointerException, and a path of the wrong kind fails
     * in require; the screen extension receives this object as its context.
     */
    protected HtmlScreen(class_2561 title, UiResourcePath documentPath) {
        super(Objects.requireNonNull(title, "title"));
        this.documentPath = Objects.requireNonNull(documentPath, "documentPath").require(UiResourcePath.Kind.HTML);
        this.frameObserver = UiExtensions.createFrameObserver();
        this.screenExtension = UiExtensions.createScreenExtension(this);
    }

    /** Associe le document aux contrôleurs Java compétents. */
    protected abstract void configureBindings(BindingContext bindings);

    /** Écran fonctionnel de repli ; null si l'écran n'en propose pas. */
    protected class_437 createFallbackScreen() {
        // Returning null means no fallback: failures then show a transient message and the screen
        // stays open.
        return null;
    }

    /** Demande d'utiliser le DOM/CSS même lorsqu'un écran fonctionnel de repli existe. */
    protected boolean preferAuthoredRuntime() {
        // Returning true makes openRuntimeOrFallback load the document even when
        // createFallbackScreen would give a screen.
        return false;
    }

    /** Appelé une fois les bindings actifs, avant le layout. */
    protected void onDocumentReady(UiDocument document) {
    }

    protected void beforeRenderFrame(long frameTimeNanos) {
    }

    protected void afterRenderFrame() {
    }

    protected void configureComponents(UiComponentRegistry components) {
    }

    protected List<StyleSheet> additionalStyleSheets() {
        return List.of();
    }

    protected UiSelectControlPaint.State selectControlState(UiElement select) {
        // Default select appearance comes from the element's DOM state; the renderer calls this
        // for each select control it paints.
        return UiSelectControlPaint.fromDom(select);
    }

    protected final BindingContext bindings() {
        return bindingContext;
    }

    protected final Optional<UiDocument> document() {
        return loaded == null ? Optional.empty() : Optional.of(loaded.document());
    }

    protected final Optional<UiElement> element(String id) {
        return document().flatMap(value -> value.elementById(id));
    }

    protected final Optional<UiElement> domElementAt(double mouseX, double mouseY) {
        // Stays empty until both a document and a layout exist, because the scroll manager's hit
        // areas come from the last layout.
        return loaded == null || layout == null ? Optional.empty() : scroll.hitTest(mouseX, mouseY);
    }

    protected final Optional<DomElementFrame> domElementFrame(UiElement element) {
        if (layout == null || element == null) {
            return Optional.empty();
        }
        // Uses the border-box frame, rounded to whole pixels and shifted by the region's current
        // scroll paint offset, so the result is where the element is drawn now rather than its
        // unscrolled position.
        return layout.box(element)
                .map(this::actionFrame)
                .map(frame -> new DomElementFrame(
                        frame.x(),
                        frame.y(),
                        frame.width(),
                        frame.height()));
    }

    protected final Optional<UiElement> activeDomElement() {
        return Optional.ofNullable(focusedElement(method_25399()));
    }

    /**
     * Tries the element's text widget first and then its action proxy; each must pass both the
     * visibility flag set from the clip test and the enabled flag set from disabled state and
     * interaction scope. Returns false when the element has no widget.
     */
    protected final boolean focusDomElement(UiElement target) {
        if (target == null) {
            return false;
        }
        NativeInput input = nativeInputs.get(target);
        if (input != null && input.widget().field_22764 && input.widget().field_22763) {
            method_25395(input.widget());
            pseudoStateDirty = true;
            return true;
        }
        DomActionWidget action = actionWidgets.get(target);
        if (action != null && action.field_22764 && action.field_22763) {
            method_25395(action);
            pseudoStateDirty = true;
            return true;
        }
        return false;
    }

    protected final void blurDomElement(UiElement target) {
        // Clears focus only when the target is the element currently focused, so blurring some
        // other element leaves focus alone.
        if (target != null && activeDomElement().orElse(null) == target) {
            method_25395(null);
            pseudoStateDirty = true;
        }
    }

    protected final UiActionRegistry actionRegistry() {
        return actions;
    }

    protected final UiAsyncActionRegistry asyncActionRegistry() {
        return asyncActions;
    }

    protected final UiResourcePath documentResourcePath() {
        return documentPath;
    }

    /** Valeur courante d'un champ HTML, y compris si elle est en cours de saisie. */
    protected final String inputValue(String id) {
        // Reads the live widget text when the element has a native input, otherwise the value
        // attribute; a missing id gives an empty string.
        NativeInput input = element(id).map(nativeInputs::get).orElse(null);
        if (input != null) {
            return input.value();
        }
        return element(id).map(value -> value.attribute("value")).orElse("");
    }


    protected final void setInputValue(String id, String value) {
        // A null value is stored as an empty string. Nothing happens if the id is unknown;
        // otherwise the attribute is updated and marked text-dirty even when no widget exists yet,
        // so the next layout picks it up.
        var next = java.util.Objects.requireNonNullElse(value, "");
        var target = element(id).orElse(null);
        if (target == null) return;
        target.setAttribute("value", next);
        if (loaded != null) loaded.document().invalidateText(target);
        var input = nativeInputs.get(target);
        if (input == null) return;
        if (input.widget() instanceof net.minecraft.class_342 textField) textField.method_1852(next);
        else if (input.widget() instanceof RenrenixEditBoxWidget textarea) textarea.method_44400(next);
    }

    protected final fr.renrenix.rp.client.ui.engine.event.UiValidator.Result validateInput(String id) {
        // An unknown id gives an invalid result carrying a message rather than throwing. Styles
        // are invalidated only when validation flips the element's invalid flag, so repeated valid
        // checks cost no restyle.
        var input = element(id).orElse(null);
        if (input == null) {
            return fr.renrenix.rp.client.ui.engine.event.UiValidator.Result.invalid("Champ UI introuvable : " + id);
        }
        boolean previous = input.invalid();
        var result = fr.renrenix.rp.client.ui.engine.event.UiValidator.validate(input, inputValue(id));
        if (previous != input.invalid() && loaded != null) loaded.document().invalidateStyles();
        return result;
    }

    protected final void setClass(String id, String className, boolean present) {
        // Restyles only when the class presence actually changes; unknown ids are ignored.
        element(id).ifPresent(value -> {
            boolean previous = value.hasClass(className);
            value.setClass(className, present);
            if (previous != present && loaded != null) loaded.document().invalidateStyles();
        });
    }

    protected final void invalidateStyles() {
        if (loaded != null) loaded.document().invalidateStyles();
    }

    protected final void focusInput(String id) {
        focusControl(id);
    }

    /**
     * The id is trimmed and null becomes blank, which leaves nothing pending. The first attempt
     * happens at once, and if the widget does not exist yet the id stays pending for the next
     * synchronizeControls.
     */
    protected final void focusControl(String id) {
        revealPendingFocus = false;
        pendingFocusId = java.util.Objects.requireNonNullElse(id, "").trim();
        applyPendingFocus();
    }

    /**
     * Like focusControl, but applyPendingFocus first asks the scroll manager to reveal the target,
     * then moves widget frames to match.
     */
    protected final void revealFocusControl(String id) {
        revealPendingFocus = true;
        pendingFocusId = java.util.Objects.requireNonNullElse(id, "").trim();
        applyPendingFocus();
    }

    protected final void showTransientMessage(String message) {
        // Null clears the text; the message stays visible for 4000 ms from now.
        transientMessage = java.util.Objects.requireNonNullElse(message, "");
        transientMessageUntil = System.currentTimeMillis() + 4_000L;
    }

    protected final <T> T profilerSnapshot() {
        // Unchecked cast: the caller's expected type is not checked here, so a wrong type only
        // fails where the caller uses the value.
        @SuppressWarnings("unchecked")
        T result = (T) frameObserver.snapshot();
        return result;
    }

    protected final fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics.Snapshot renderMetricsSnapshot() {
        return renderMetrics();
    }

    @Override
    public final net.minecraft.class_327 textRenderer() {
        return field_22793;
    }

    /** Force le layout courant avant une mesure dépendante de l'arbre dérivé. */
    protected final void prepareLayout() {
        // Lets subclasses measure against an up-to-date layout outside the render path; without a
        // loaded document it does nothing.
        if (loaded != null) ensureLayout();
    }

    @Override
    public final LayoutResult layout() {
        return layout;
    }

    @Override
    public final ResolvedStyles resolvedStyles() {
        return resolvedStyles;
    }

    @Override
    public final UiScrollManager scrollManager() {
        return scroll;
    }

    public final boolean scrollRegionTo(UiElement region, double position) {
        // Refuses regions outside the interaction scope. After a successful scroll, widget frames
        // are moved because they include the scroll paint offset, and hover is recomputed since
        // content moved under the pointer.
        if (!interactionScope.allows(region)) return false;
        if (!scroll.scrollTo(region, position)) return false;
        updateNativeInputFrames();
        updateActionFrames();
        pseudoStateDirty = true;
        return true;
    }

    public final void setInteractionScope(UiElement root) {
        // A non-null scope root cancels every pointer capture and ends dragging, so a press that
        // began outside the new scope cannot finish on it. A null root only refreshes frames and
        // enabled flags.
        interactionScope.set(root);
        if (root != null) {
            if (capturedAction != null) capturedAction.setActive(false);
            capturedAction = null;
            capturedComponent = null;
            capturedComponentButton = -1;
            capturedRange = null;
            capturedScrollbar = null;
            capturedScrollbarGrabOffset = 0;
            capturedNativeInput = null;
            method_25398(false);
        }
        updateNativeInputFrames();
        updateActionFrames();
        pseudoStateDirty = true;
    }

    public final void restoreScrollOffsets(Map<String, Double> offsets) {
        // Layout is ensured first so the scroll regions the saved offsets refer to by id exist
        // before they are restored.
        if (loaded == null) return;
        ensureLayout();
        if (scroll.restoreOffsetsById(offsets)) {
            updateNativeInputFrames();
            updateActionFrames();
            pseudoStateDirty = true;
        }
    }

    @Override
    public final UiFrameObserver frameObserver() {
        return frameObserver;
    }

    @Override
    public final fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics.Snapshot renderMetrics() {
        return renderer == null ? fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics.EMPTY : renderer.lastRenderMetrics();
    }

    @Override
    public final int viewportWidth() {
        return field_22789;
    }

    @Override
    public final int viewportHeight() {
        return field_22790;
    }

    @Override
    public final boolean isControlDown() {
        return method_25441();
    }

    @Override
    public final boolean isShiftDown() {
        return method_25442();
    }

    @Override
    public final void reloadFromResources(String reason) {
        // Engine-wide caches are dropped first so the following reload reads the resources again
        // rather than a cached copy.
        RenrenixUiEngine.invalidateAll(reason);
        reloadUi(reason);
    }

    @Override
    protected void method_25426() {
        // Init runs after the base screen has cleared its children (a resize too), so the controls
        // that the maps keep are added back before the layout may replace them.
        nativeInputs.values().forEach(input -> method_25429(input.widget()));
        actionWidgets.values().forEach(this::method_25429);
        openRuntimeOrFallback();
    }

    private void openRuntimeOrFallback() {
        // Does nothing without field_22787, and after a failed initial load or a chosen fallback,
        // because init also runs on resize and must not retry or switch again.
        if (field_22787 == null || initialLoadFailed || functionalFallbackSelected) {
            return;
        }
        if (!preferAuthoredRuntime()) {
            // With a fallback available and no preference for the authored runtime, the runtime is
            // never started. The switch is deferred through execute and happens only if this
            // screen is still the one in field_1755, so it does not replace a screen opened
            // meanwhile.
            class_437 functionalFallback = createFallbackScreen();
            if (functionalFallback != null) {
                functionalFallbackSelected = true;
                field_22787.execute(() -> {
                    if (field_22787.field_1755 == this) {
                        field_22787.method_1507(functionalFallback);
                    }
                });
                return;
            }
        }
        try {
            activateRuntime();
            ensureLayout();
            // A successful open re-arms handleRuntimeFailure, so a later render failure can still
            // switch to the fallback.
            runtimeFailureHandled = false;
        } catch (IOException | RuntimeException exception) {
            // Checked I/O and runtime failures are handled the same way; the flag stops later init
            // calls from trying again.
            initialLoadFailed = true;
            UiLog.error("Unable to open {}: {}", documentPath, exception.getMessage());
            class_437 fallback = createFallbackScreen();
            if (fallback != null) {
                field_22787.execute(() -> {
                    if (field_22787.field_1755 == this) {
                        field_22787.method_1507(fallback);
                    }
                });
            } else {
                showTransientMessage("L’interface n’a pas pu être chargée. Veuillez la rouvrir.");
            }
        }
    }

    private void activateRuntime() throws IOException {
        // Controllers and actions are configured before the first install, since binding the
        // document needs them.
        configureController();
        // Layout engine and renderer are created together and share a lifetime: method_25432
        // clears both, so reopening builds new ones around the current text renderer.
        if (renderer == null) {
            // The pass observer brackets every layout pass with the frame observer's layout
            // timing, including the repeated passes made by the single-page fitter.
            layoutEngine = new LayoutEngine(new MinecraftContentMeasurer(field_22793), new LayoutEngine.LayoutPassObserver() {
                @Override
                public void onPassStarted() {
                    frameObserver.beginLayout();
                }

                @Override
                public void onPassFinished() {
                    frameObserver.endLayout();
                }
            });
            // Subclasses register components before the renderer takes the registry, so later
            // changes to it are not guaranteed to reach rendering.
            UiComponentRegistry components = UiComponentRegistry.minecraftDefaults();
            configureComponents(components);
            renderer = new UiRenderer(field_22787, field_22793, components, new AnimationEngine(AnimationClock.system()));
        }
        // First open loads from resources. A document kept from an earlier opening but without a
        // binding manager, as after method_25432, is reinstalled without loading again.
        if (loaded == null) {
            install(RenrenixUiEngine.loadScreen(documentPath));
        } else if (bindingManager == null) {
            install(loaded);
        }
    }

    private void configureController() {
        // configureBindings runs only once per screen object, while annotated action registration
        // is redone after each removal because method_25432 unsubscribes it.
        if (!controllerConfigured) {
            controllerConfigured = true;
            configureBindings(bindingContext);
        }
        if (!actionsRegistered) {
            actionRegistration = actions.registerAnnotated(this);
            actionsRegistered = true;
        }
    }

    private void install(RenrenixUiEngine.LoadedScreen next) {
        // The old document's bindings, widgets, scroll state and renderer caches are torn down
        // before the new document is stored, so nothing stays attached to the previous tree.
        documentBindings.unsubscribe();
        if (bindingManager != null) bindingManager.close();
        clearControls();
        scroll.clear();
        if (renderer != null) renderer.resetDocument();
        loaded = next;
        // A new binding manager is made for each installed document and binds it at once, so
        // controllers hold values before onDocumentReady runs.
        bindingManager = new BindingManager(bindingContext);
        documentBindings = bindingManager.bind(next.document());
        frameObserver.setNodeCount(next.document().elements().size());
        // Resetting all revision markers and sizes forces ensureLayout to resolve styles, text and
        // layout from scratch for the new tree.
        resolvedStyleRevision = Long.MIN_VALUE;
        resolvedLayoutRevision = Long.MIN_VALUE;
        resolvedTextRevision = Long.MIN_VALUE;
        resolvedWidth = -1;
        resolvedHeight = -1;
        // Clears hover and focus flags on elements of the previous document before the hooks run.
        resetPseudoStateCache();
        onDocumentReady(next.document());
        onDocumentInstalled(next.document());
    }

    /** Appelé juste après onDocumentReady, à chaque installation d'un document. */
    protected void onDocumentInstalled(UiDocument document) {
    }

    private void ensureLayout() {
        // Does nothing before the runtime exists or while the screen has no positive size, since
        // styles and layout need a real viewport.
        if (layoutEngine == null || loaded == null || field_22789 <= 0 || field_22790 <= 0) {
            return;
        }
        UiDocument document = loaded.document();
        double cssPixelScale = authoredPixelScale();
        // Double.compare makes the -1 starting scale count as a change and compares scales
        // exactly. Example: a resize from 480x270 to 640x360 makes this true, so styles are
        // resolved again, treated as layout-affecting, and layout is rebuilt.
        boolean viewportChanged = resolvedWidth != field_22789 || resolvedHeight != field_22790
                || Double.compare(resolvedCssPixelScale, cssPixelScale) != 0;
        boolean refreshStyleDependents = false;

        // Styles are resolved against the viewport in authored pixels: with a scale of 2 and a
        // 640-wide screen, media and viewport units see 320.
        if (resolvedStyles == null || viewportChanged || resolvedStyleRevision != document.styleRevision()) {
            ResolvedStyles previousStyles = resolvedStyles;
            ResolvedStyles nextStyles = styleResolver.resolve(
                    document, activeStyleSheets(), field_22789 / cssPixelScale, field_22790 / cssPixelScale);
            frameObserver.recordStyleResolve();
            // A viewport change always counts as layout impact; otherwise the old and new styles
            // are compared element by element, and paint-only differences skip layout and only
            // refresh scroll, widget frames and pseudo-states.
            StyleImpact impact = viewportChanged
                    ? StyleImpact.LAYOUT
                    : StyleImpact.between(previousStyles, nextStyles, document.elements());
            resolvedStyles = nextStyles;
            resolvedStyleRevision = document.styleRevision();
            // Setting the layout revision to the marker makes the layout stage below run even
            // though the document's layout revision did not move.
            if (impact == StyleImpact.LAYOUT) resolvedLayoutRevision = Long.MIN_VALUE;
            else refreshStyleDependents = true;
            document.clearDirty(UiDirtyFlag.STYLE);
        }

        long textRevision = document.revision(UiDirtyFlag.TEXT);
        if (resolvedTextRevision != textRevision) {
            // Text changes force layout when no layout or styles exist yet, or when any dirty
            // element's text affects layout under its style; otherwise only widget contents are
            // refreshed.
            boolean textNeedsLayout = layout == null || resolvedStyles == null;
            if (!textNeedsLayout) {
                for (UiElement element : document.dirtyTextElements()) {
                    if (StyleImpact.textAffectsLayout(element, resolvedStyles.get(element))) {
                        textNeedsLayout = true;
                        break;
                    }
                }
            }
            if (textNeedsLayout) resolvedLayoutRevision = Long.MIN_VALUE;
            else if (!refreshStyleDependents) updateNativeInputFrames();
            resolvedTextRevision = textRevision;
            document.clearDirty(UiDirtyFlag.TEXT);
        }
        if (layout == null || viewportChanged || resolvedLayoutRevision != document.layoutRevision()) {
            // The raw scale is passed together with the CSS pixel scale so the responsive context
            // can resolve both device and authored units.
            double guiScale = field_22787 == null ? 1.0D : field_22787.method_22683().method_4495();
            ResponsiveContext viewport = new ResponsiveContext(field_22789, field_22790, guiScale, cssPixelScale);
            // Documents asking for single-page fitting go through the fitter, which may lay out at
            // a reduced scale; when it still overflows, its result is used anyway and a warning
            // records scale, overflow and cause.
            if (SinglePageLayoutFitter.isRequestedBy(document)) {
                SinglePageLayoutFitter.Result fitted = SinglePageLayoutFitter.fit(
                        layoutEngine, document, resolvedStyles, viewport);
                layout = fitted.layout();
                if (!fitted.fitted()) {
                    UiLog.warn(
                            "Single-page fit incomplete for {} at {}x{} (scale={}, overflow={}, cause={})",
                            documentPath,
                            field_22789,
                            field_22790,
                            fitted.cssPixelScale(),
                            fitted.maximumOverflow(),
                            fitted.overflowDiagnostic());
                }
            } else {
                layout = layoutEngine.layout(document, resolvedStyles, viewport);
            }
            // Scroll state is synced before the controls, because widget frames and clips use the
            // scroll manager's paint offsets for the new layout.
            scroll.synchronize(layout, resolvedStyles);
            synchronizeControls();
            pseudoStateDirty = true;
            resolvedLayoutRevision = document.layoutRevision();
            // The size and scale are recorded only after a layout succeeds, so an exception above
            // leaves viewportChanged true and the next call tries again.
            resolvedWidth = field_22789;
            resolvedHeight = field_22790;
            resolvedCssPixelScale = cssPixelScale;
            document.clearDirty(UiDirtyFlag.LAYOUT);
        } else if (refreshStyleDependents) {
            // Style change without layout impact: the boxes keep their geometry, but scrollbars,
            // widget colors and typography, and pseudo-states are refreshed.
            synchronizeStyleDependents();
        }
    }

    private void synchronizeStyleDependents() {
        if (layout == null || resolvedStyles == null) return;
        scroll.synchronize(layout, resolvedStyles);
        updateNativeInputFrames();
        updateActionFrames();
        pseudoStateDirty = true;
    }

    private List<StyleSheet> activeStyleSheets() {
        if (loaded == null) {
            return List.of();
        }
        // A null result from additionalStyleSheets counts as empty. Generated sheets are appended
        // after the document's own; with none, the loaded list is returned without copying.
        List<StyleSheet> generated = java.util.Objects.requireNonNullElseGet(additionalStyleSheets(), List::of);
        if (generated.isEmpty()) return loaded.styleSheets();
        return java.util.stream.Stream.concat(loaded.styleSheets().stream(), generated.stream()).toList();
    }

    /**
     * Draws one frame. Without a document or renderer it only paints the plain backdrop, and only
     * when field_22787 or its field_1687 is null, followed by any transient message.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (loaded == null || renderer == null) {
            if (field_22787 == null || field_22787.field_1687 == null) {
                context.method_25294(0, 0, field_22789, field_22790, 0xEE09060D);
            }
            drawTransientMessage(context);
            return;
        }
        try {
            beforeRenderFrame(System.nanoTime());
            // Layout is ensured before and after the pseudo-state pass: that pass may invalidate
            // styles for hover or focus, and the second call resolves them so the change shows in
            // this same frame.
            ensureLayout();
            updatePseudoStates(mouseX, mouseY);
            ensureLayout();
            renderer.render(
                    context,
                    loaded.document(),
                    activeStyleSheets(),
                    resolvedStyles,
                    layout,
                    bindingContext,
                    scroll,
                    frameObserver,
                    mouseX,
                    mouseY,
                    delta,
                    RenrenixUiEngine.effectsMode(),
                    this::renderNativeElement,
                    this::selectControlState);
            renderTooltips(context, mouseX, mouseY, delta);
            drawTransientMessage(context);
            screenExtension.render(context);
            // Paint and image dirty flags are cleared only after the whole frame, extension
            // included, has drawn; if an exception is thrown they stay set.
            loaded.document().clearDirty(UiDirtyFlag.PAINT, UiDirtyFlag.IMAGE);
            afterRenderFrame();
            afterSuccessfulRenderFrame();
        } catch (RuntimeException exception) {
            // A render exception is not rethrown: it goes to the fallback handling, and the frame
            // degrades to the backdrop and message.
            handleRuntimeFailure(exception);
            if (field_22787 == null || field_22787.field_1687 == null) {
                context.method_25294(0, 0, field_22789, field_22790, 0xEE09060D);
            }
            drawTransientMessage(context);
        }
    }

    /** Appelé après une frame rendue sans erreur. */
    protected void afterSuccessfulRenderFrame() {
    }


    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        // Overridable so subclasses can replace or suppress tooltips; it uses the same layout,
        // styles and scroll state as the frame just painted.
        renderer.renderTooltip(context, layout, resolvedStyles, bindingContext, scroll, mouseX, mouseY, delta);
    }

    /**
     * Bascule vers le repli fonctionnel après une erreur d'exécution. Sans effet en cas de nouvel appel
     * tant qu'un chargement n'a pas réussi.
     */
    protected final void handleRuntimeFailure(RuntimeException exception) {
        // Logs and shows the message once; the fallback switch is deferred and made only if this
        // screen is still the one in field_1755. Without a fallback the screen stays open and
        // keeps drawing the degraded frame.
        if (runtimeFailureHandled) {
            return;
        }
        runtimeFailureHandled = true;
        UiLog.error("Runtime failure in {}: {}", documentPath, exception.getMessage());
        showTransientMessage("Interface indisponible : retour à l'interface de secours.");
        class_437 fallback = createFallbackScreen();
        if (fallback != null && field_22787 != null) {
            field_22787.execute(() -> {
                if (field_22787.field_1755 == this) {
                    field_22787.method_1507(fallback);
                }
            });
        }
    }

    /**
     * Recomputes hover, focus and focus-visible flags, and skips the work when layout identity,
     * mouse position and focused widget all match the cached keys and nothing marked the state
     * dirty.
     */
    private void updatePseudoStates(int mouseX, int mouseY) {
        if (loaded == null || layout == null) return;
        Object focusedControl = method_25399();
        if (!pseudoStateDirty
                && pseudoStateLayout == layout
                && pseudoStateMouseX == mouseX
                && pseudoStateMouseY == mouseY
                && pseudoStateFocus == focusedControl) {
            return;
        }

        nextHoveredElements.clear();
        UiElement hit = scroll.hitTest(mouseX, mouseY).orElse(null);
        // Hover covers the hit element and every ancestor up to the root. Example: moving from a
        // button onto its panel's padding unhovers the button, while the panel, being in both
        // chains, keeps its flag and causes no change.
        for (UiElement element = hit; element != null; element = element.parent()) {
            nextHoveredElements.add(element);
        }
        boolean changed = false;

        for (UiElement element : hoveredElements) {
            if (!nextHoveredElements.contains(element) && element.hovered()) {
                element.setHovered(false);
                changed = true;
            }
        }
        for (UiElement element : nextHoveredElements) {
            if (!element.hovered()) {
                element.setHovered(true);
                changed = true;
            }
        }

        // Focus is read from the base screen's focused widget and mapped back to its DOM element;
        // widgets not made by this class map to no element.
        UiElement nextFocused = focusedElement(focusedControl);
        UiElement previousFocused = pseudoStateFocusedElement;
        boolean focusChanged = previousFocused != nextFocused;
        if (focusChanged) {
            if (previousFocused != null && previousFocused.focused()) {
                previousFocused.setFocused(false);
                changed = true;
            }
            if (nextFocused != null && !nextFocused.focused()) {
                nextFocused.setFocused(true);
                changed = true;
            }
        }
        if (nextFocused != null) {
            // Text inputs always show focus as visible; other controls show it only during
            // keyboard navigation, so a mouse click on a button does not light its focus ring.
            boolean visible = keyboardNavigation || isNativeTextInput(nextFocused);
            if (nextFocused.focusVisible() != visible) {
                nextFocused.setFocusVisible(visible);
                changed = true;
            }
        }

        // The cache keys are stored before styles are invalidated, so the next frame skips this
        // pass unless something changes again.
        hoveredElements.clear();
        hoveredElements.addAll(nextHoveredElements);
        pseudoStateLayout = layout;
        pseudoStateMouseX = mouseX;
        pseudoStateMouseY = mouseY;
        pseudoStateFocus = focusedControl;
        pseudoStateFocusedElement = nextFocused;
        pseudoStateDirty = false;
        // A focus change re-runs the input state update, which drops focus from inputs that are
        // now disabled and refreshes their colors.
        if (focusChanged) updateNativeInputFrames();
        if (changed) loaded.document().invalidateStyles();
    }

    private UiElement focusedElement(Object focusedControl) {
        // Scans both widget maps, so the cost grows with the number of mirrored controls; returns
        // null when nothing or an unmirrored widget is focused.
        if (focusedControl == null) return null;
        for (NativeInput input : nativeInputs.values()) {
            if (input.widget() == focusedControl) return input.element();
        }
        for (DomActionWidget action : actionWidgets.values()) {
            if (action == focusedControl) return action.element();
        }
        return null;
    }

    private void resetPseudoStateCache() {
        // Clears the flags this screen set on elements before forgetting them, so a reinstalled or
        // reopened document does not keep stale hover or focus.
        for (UiElement element : hoveredElements) element.setHovered(false);
        if (pseudoStateFocusedElement != null) pseudoStateFocusedElement.setFocused(false);
        hoveredElements.clear();
        nextHoveredElements.clear();
        pseudoStateLayout = null;
        pseudoStateFocus = null;
        pseudoStateFocusedElement = null;
        pseudoStateMouseX = Integer.MIN_VALUE;
        pseudoStateMouseY = Integer.MIN_VALUE;
        pseudoStateDirty = true;
    }

    /**
     * Reconciles widgets with the layout: every visible text-input box has a native widget and
     * every visible action box has a proxy; widgets for elements no longer visible are removed.
     * Frames and pending focus are then updated.
     */
    private void synchronizeControls() {
        if (loaded == null || layout == null) return;
        Set<UiElement> desiredInputs = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        Set<UiElement> desiredActions = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (UiBox box : layout.boxes()) {
            String tag = box.element().tagName();
            if (box.visible() && isNativeTextInput(box.element())) {
                desiredInputs.add(box.element());
                NativeInput existing = nativeInputs.get(box.element());
                InputFrame frame = inputFrame(box);
                // An input is rebuilt when it is new, when it switches between single-line and
                // textarea, or when its size change needs recreation; otherwise the existing
                // widget is kept and only moved.
                if (existing == null
                        || existing.multiline() != "textarea".equals(tag)
                        || nativeInputGeometryRequiresRecreation(
                        existing.multiline(),
                        existing.widget().method_25368(),
                        existing.widget().method_25364(),
                        frame.width(),
                        frame.height())) {
                    // Focus, pointer capture and editing state are captured from the old widget
                    // before removal and given to the new one, so a resize does not drop what the
                    // user is typing or selecting.
                    boolean wasFocused = existing != null && existing.widget().method_25370();
                    boolean wasCaptured = existing != null && capturedNativeInput == existing;
                    RenrenixTextFieldWidget.EditingState fieldEditingState = existing != null
                            && existing.widget() instanceof RenrenixTextFieldWidget textField
                            ? textField.captureEditingState()
                            : null;
                    RenrenixEditBoxWidget.EditingState editingState = existing != null
                            && existing.widget() instanceof RenrenixEditBoxWidget textarea
                            ? textarea.captureEditingState()
                            : null;
                    if (existing != null) removeControl(existing.widget());
                    NativeInput created = createNativeInput(box.element(), frame, resolvedStyles.get(box.element()));
                    nativeInputs.put(box.element(), created);
                    created.widget().method_48591(box.documentOrder());
                    method_25429(created.widget());
                    if (fieldEditingState != null
                            && created.widget() instanceof RenrenixTextFieldWidget createdTextField) {
                        createdTextField.restoreEditingState(fieldEditingState);
                        // The counter is refreshed from the restored text, which may differ from
                        // the element's value attribute.
                        updateTextCounter(box.element(), createdTextField.method_1882());
                    }
                    if (editingState != null && created.widget() instanceof RenrenixEditBoxWidget createdTextarea) {
                        createdTextarea.restoreEditingState(editingState);
                        updateTextCounter(box.element(), createdTextarea.method_44405());
                    }
                    if (wasCaptured) capturedNativeInput = created;
                    // Focus is given back only if the new widget is enabled, so a control disabled
                    // meanwhile does not regain focus.
                    if (wasFocused && created.widget().field_22763) method_25395(created.widget());
                }
            }
            if (box.visible() && usesDomActionWidget(box.element())) {
                desiredActions.add(box.element());
                DomActionWidget existing = actionWidgets.get(box.element());
                // Action proxies are created once per element and never rebuilt; later layouts
                // only move them through updateActionFrames.
                if (existing == null) {
                    DomActionWidget created = new DomActionWidget(box.element(), actionFrame(box));
                    created.method_48591(box.documentOrder());
                    actionWidgets.put(box.element(), created);
                    method_25429(created);
                }
            }
        }
        // Stale keys are collected into a list first, because removing entries while streaming the
        // map's key set would fail with a concurrent modification.
        List<UiElement> stale = nativeInputs.keySet().stream()
                .filter(inputElement -> !desiredInputs.contains(inputElement))
                .toList();
        for (UiElement element : stale) {
            NativeInput removed = nativeInputs.remove(element);
            if (removed != null) removeControl(removed.widget());
        }
        List<UiElement> staleActions = actionWidgets.keySet().stream()
                .filter(actionElement -> !desiredActions.contains(actionElement))
                .toList();
        for (UiElement element : staleActions) {
            DomActionWidget removed = actionWidgets.remove(element);
            if (removed != null) removeControl(removed);
        }
        updateNativeInputFrames();
        updateActionFrames();
        applyPendingFocus();
    }

    private void applyPendingFocus() {
        // Blank means nothing pending. The pending id is kept while the target is missing or not
        // yet visible, so the next layout tries again.
        if (pendingFocusId.isBlank()) return;
        UiElement target = element(pendingFocusId).orElse(null);
        if (revealPendingFocus && target != null && scroll.reveal(target)) {
            updateNativeInputFrames();
            updateActionFrames();
            pseudoStateDirty = true;
        }
        NativeInput input = target == null ? null : nativeInputs.get(target);
        // Input state is applied first so the enabled flag reflects the current disabled attribute
        // and scope before it is tested.
        if (input != null) applyNativeInputState(input, resolvedStyles == null ? null : resolvedStyles.get(input.element()));
        // A disabled target input ends the request instead of staying pending forever.
        if (input != null && !input.widget().field_22763) {
            pendingFocusId = "";
            return;
        }
        if (input != null && input.widget().field_22764 && input.widget().field_22763) {
            method_48265(input.widget());
            pendingFocusId = "";
            return;
        }
        DomActionWidget action = target == null ? null : actionWidgets.get(target);
        if (action != null && action.field_22764 && action.field_22763) {
            method_48265(action);
            pendingFocusId = "";
        }
    }

    /**
     * Builds a textarea widget for textarea elements and a single-line field for the others, seeds
     * it from the element's attributes, wires its change listener to inputChanged, then applies
     * the full style-driven state.
     */
    private NativeInput createNativeInput(UiElement element, InputFrame frame, ComputedStyle style) {
        boolean multiline = "textarea".equals(element.tagName());
        // Missing or unparsable maxlength falls back to 4096 characters for textareas and 256 for
        // single-line fields.
        int maxLength = positiveInteger(element.attribute("maxlength"), multiline ? 4096 : 256);
        String value = element.attribute("value");
        class_2561 message = class_2561.method_43470(accessibleName(element));
        NativeInputColors colors = nativeInputColors(style);
        class_339 widget;
        if (multiline) {
            RenrenixEditBoxWidget textarea = RenrenixEditBoxWidget.createWebFidelity(
                    field_22793, frame.x(), frame.y(), frame.width(), frame.height(),
                    class_2561.method_43470(element.attribute("placeholder")), message,
                    colors.textColor(), colors.textColor());
            textarea.setDrawsBackground(false);
            textarea.setResponsiveViewport(field_22789, field_22790, 1.0F);
            textarea.method_44402(maxLength);
            textarea.setTextColors(colors.textColor(), colors.textColor());
            textarea.setPlaceholderColor(colors.placeholderColor());
            textarea.setReadOnly(readOnly(element));
            textarea.setShowCounter(false);
            textarea.method_44400(value);
            updateTextCounter(element, textarea.method_44405());
            textarea.method_44401(text -> inputChanged(element, text));
            widget = textarea;
        } else {
            RenrenixTextFieldWidget input = new RenrenixTextFieldWidget(field_22793, frame.x(), frame.y(), frame.width(), frame.height(), message);
            input.method_1858(false);
            input.method_1880(maxLength);
            input.setTextColors(colors.textColor(), colors.textColor());
            input.method_47404(fr.renrenix.rp.utils.RpText.readable(element.attribute("placeholder")));
            input.setPlaceholderColor(colors.placeholderColor());
            String inputType = element.attribute("type").trim().toLowerCase(java.util.Locale.ROOT);
            if ("number".equals(inputType)) {
                // Number inputs accept only an optional leading minus followed by digits: "", "-"
                // and "-42" pass, while "1.5" and "1e3" are rejected.
                input.method_1890(text -> text.matches("-?[0-9]*"));
            }
            // Password masking and read-only state are set here and set again on every state
            // update, so later attribute changes take effect.
            input.setPassword("password".equals(inputType));
            input.setReadOnly(readOnly(element));
            input.method_1852(value);
            updateTextCounter(element, input.method_1882());
            // The listener is attached only after the initial value is set.
            input.method_1863(text -> inputChanged(element, text));
            widget = input;
        }
        NativeInput created = new NativeInput(element, widget, multiline);
        applyNativeInputState(created, style);
        return created;
    }

    private void inputChanged(UiElement element, String value) {
        // Order: keep the typed text as the value attribute, validate, push to bindings, update the
        // counter, restyle if validity flipped, then the subclass hook.
        element.setAttribute("value", value);
        boolean previousInvalid = element.invalid();
        fr.renrenix.rp.client.ui.engine.event.UiValidator.validate(element, value);
        if (bindingManager != null) bindingManager.updateFromUi(element, value);
        updateTextCounter(element, value);
        if (previousInvalid != element.invalid() && loaded != null) loaded.document().invalidateStyles();
        onDomInputChanged(element, value);
    }

    protected void onDomInputChanged(UiElement element, String value) {
    }

    private void updateTextCounter(UiElement element, String value) {
        // Counters are looked up in the loaded document; before a document is loaded nothing is
        // updated.
        if (loaded != null) {
            fr.renrenix.rp.client.ui.engine.form.TextInputCounterBinding.update(loaded.document(), element, value);
        }
    }

    /**
     * Positions each native widget on its element's content box, shifted by scroll paint offset.
     * Only x, y and width are set here; height changes go through recreation in
     * synchronizeControls.
     */
    private void updateNativeInputFrames() {
        if (layout == null) return;
        for (NativeInput input : nativeInputs.values()) {
            applyNativeInputState(input, resolvedStyles.get(input.element()));
            UiBox box = layout.box(input.element()).orElse(null);
            // Widgets whose element has no box or an invisible box are hidden but kept, so their
            // text survives until synchronizeControls removes them.
            if (box == null || !box.visible()) {
                input.widget().field_22764 = false;
                continue;
            }
            InputFrame frame = inputFrame(box);
            input.widget().method_46421(frame.x());
            input.widget().method_46419(frame.y());
            input.widget().method_25358(frame.width());
            ClipRectangle clip = clipRectangle(box);
            // Shown only when the frame is larger than 1x1 and overlaps its clipping ancestors;
            // widgets scrolled fully out of view stop taking input.
            input.widget().field_22764 = frame.width() > 1 && frame.height() > 1 && clip.intersects(frame);
            if (input.widget() instanceof net.minecraft.class_342 textField) {
                String bound = input.element().attribute("value");
                // The value attribute is copied into the widget only while it is unfocused, so a
                // programmatic or bound change never overwrites text the user is typing.
                if (!textField.method_1882().equals(bound) && !textField.method_25370()) {
                    textField.method_1852(bound);
                    updateTextCounter(input.element(), textField.method_1882());
                }
            } else if (input.widget() instanceof RenrenixEditBoxWidget textarea) {
                textarea.setResponsiveViewport(field_22789, field_22790, 1.0F);
                String bound = input.element().attribute("value");
                if (!textarea.method_44405().equals(bound) && !textarea.method_25370()) {
                    textarea.method_44400(bound);
                    updateTextCounter(input.element(), textarea.method_44405());
                }
            }
        }
    }

    private void applyNativeInputState(NativeInput input, ComputedStyle style) {
        class_339 widget = input.widget();
        // Enabled means not disabled and inside the current interaction scope. A control that
        // becomes disabled loses focus and releases any pointer capture it held, so a drag cannot
        // continue into it.
        boolean enabled = !input.element().disabled() && interactionScope.allows(input.element());
        widget.field_22763 = enabled;
        if (!enabled) {
            if (method_25399() == widget) method_25395(null);
            else if (widget.method_25370()) widget.method_25365(false);
            if (capturedNativeInput == input) {
                capturedNativeInput = null;
                method_25398(false);
            }
        }
        NativeInputColors colors = nativeInputColors(style);
        // Before a layout exists, lengths are resolved against the screen size with each side at
        // least 1 and the raw scale, so input typography still works on a first-frame build.
        ResponsiveContext inputContext = layout == null
                ? new ResponsiveContext(
                        java.lang.Math.max(1, field_22789),
                        java.lang.Math.max(1, field_22790),
                        field_22787 == null ? 1.0 : field_22787.method_22683().method_4495())
                : layout.context();
        NativeInputTypography typography = nativeInputTypography(style, inputContext);
        class_2960 inputFont = nativeInputFontProvider(style, inputContext);
        if (widget instanceof RenrenixTextFieldWidget textField) {
            String inputType = input.element().attribute("type").trim().toLowerCase(java.util.Locale.ROOT);
            textField.setPassword("password".equals(inputType));
            textField.setReadOnly(readOnly(input.element()));
            textField.setTextColors(colors.textColor(), colors.textColor());
            textField.method_47404(fr.renrenix.rp.utils.RpText.readable(input.element().attribute("placeholder")));
            textField.setPlaceholderColor(colors.placeholderColor());
            textField.setEditingColors(colors.caretColor(), colors.selectionBackgroundColor(), colors.selectionTextColor());
            textField.setFontProvider(inputFont);
            textField.setTypography(typography.fontSize(), typography.letterSpacing(), typography.lineHeight());
            textField.setSmoothTextSampling(UiTextSampling.smooth(style));
            // Text alignment is passed only to single-line fields, and defaults to left without a
            // style.
            textField.setTextAlignment(style == null ? "left" : style.value("text-align", "left"));
        } else if (widget instanceof RenrenixEditBoxWidget textarea) {
            textarea.setReadOnly(readOnly(input.element()));
            textarea.setTextColors(colors.textColor(), colors.textColor());
            textarea.setPlaceholderColor(colors.placeholderColor());
            textarea.setEditingColors(colors.caretColor(), colors.selectionBackgroundColor(), colors.selectionTextColor());
            textarea.setFontProvider(inputFont);
            textarea.setTypography(typography.fontSize(), typography.letterSpacing(), typography.lineHeight());
            textarea.setSmoothTextSampling(UiTextSampling.smooth(style));
        }
    }

    private void updateActionFrames() {
        // Moves each action proxy to its element's border box with the scroll offset, hides
        // proxies whose box is missing, invisible or clipped away, and sets enabled from the
        // disabled attribute and scope.
        if (layout == null) return;
        for (DomActionWidget action : actionWidgets.values()) {
            UiBox box = layout.box(action.element()).orElse(null);
            if (box == null || !box.visible()) {
                action.field_22764 = false;
                continue;
            }
            InputFrame frame = actionFrame(box);
            action.setFrame(frame);
            ClipRectangle clip = clipRectangle(box);
            action.field_22764 = frame.width() > 1 && frame.height() > 1 && clip.intersects(frame);
            action.field_22763 = !action.element().disabled() && interactionScope.allows(action.element());
        }
    }

    private InputFrame inputFrame(UiBox box) {
        // Content box rounded to whole pixels, with each side at least 1: a box with contentX 10.4
        // and contentWidth 0.3 gives x 10 and width 1.
        int x = (int) Math.round(box.contentX());
        int y = (int) Math.round(box.contentY() + scroll.paintOffsetY(box));
        int width = Math.max(1, (int) Math.round(box.contentWidth()));
        int height = Math.max(1, (int) Math.round(box.contentHeight()));
        return new InputFrame(x, y, width, height);
    }

    /**
     * Single-line fields are rebuilt only on height change, since their width is set in place;
     * textareas are rebuilt on any size change. Example: 100x20 to 120x20 gives false for a field
     * and true for a textarea.
     */
    static boolean nativeInputGeometryRequiresRecreation(
            boolean multiline, int currentWidth, int currentHeight, int nextWidth, int nextHeight) {
        return currentHeight != nextHeight || multiline && currentWidth != nextWidth;
    }

    private InputFrame actionFrame(UiBox box) {
        // Border box instead of content box, so action proxies and domElementFrame cover padding
        // and border as well.
        int x = (int) Math.round(box.x());
        int y = (int) Math.round(box.y() + scroll.paintOffsetY(box));
        int width = Math.max(1, (int) Math.round(box.width()));
        int height = Math.max(1, (int) Math.round(box.height()));
        return new InputFrame(x, y, width, height);
    }

    /**
     * Called by the renderer at each native input's paint slot. Opacity is clamped to 0..1, and
     * the widget is drawn inside a scissor set to the clip rectangle; the finally block pops the
     * scissor and restores full alpha even if drawing throws.
     */
    private void renderNativeElement(class_332 context, UiBox box, int mouseX, int mouseY, float delta, double opacity) {
        NativeInput input = nativeInputs.get(box.element());
        if (input == null || !input.widget().field_22764) {
            return;
        }
        ClipRectangle clip = clipRectangle(box);
        // A fully clipped input is skipped without pushing a scissor.
        if (!clip.visible()) return;
        input.widget().method_25350((float) java.lang.Math.max(0.0D, java.lang.Math.min(1.0D, opacity)));
        context.method_44379(clip.left(), clip.top(), clip.right(), clip.bottom());
        fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics.clipChange();
        try {
            input.widget().method_25394(context, mouseX, mouseY, delta);
        } finally {
            context.method_44380();
            fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics.clipChange();
            input.widget().method_25350(1.0F);
        }
    }

    /**
     * Intersection des limites réelles des ancêtres qui découpent l'affichage.
     */
    private ClipRectangle clipRectangle(UiBox box) {
        // Starts from the whole screen and narrows by each ancestor that clips its children, using
        // the ancestor's painted y. Example: an ancestor at y 50, height 100, with paint offset
        // -20 limits top to 30 and bottom to 130.
        int left = 0;
        int top = 0;
        int right = field_22789;
        int bottom = field_22790;
        for (UiBox ancestor = box.parent(); ancestor != null; ancestor = ancestor.parent()) {
            if (ancestor.clipsChildren()) {
                int ancestorY = (int) Math.round(ancestor.y() + scroll.paintOffsetY(ancestor));
                left = Math.max(left, (int) Math.round(ancestor.x()));
                top = Math.max(top, ancestorY);
                right = Math.min(right, (int) Math.round(ancestor.right()));
                bottom = Math.min(bottom, ancestorY + (int) Math.round(ancestor.height()));
            }
        }
        return new ClipRectangle(left, top, right, bottom);
    }

    private String accessibleName(UiElement input) {
        // Prefers the text of the first label whose for attribute equals the input's id, then the
        // placeholder, then the tag name. The label search scans every element of the document.
        String id = input.id();
        if (loaded != null && !id.isBlank()) {
            for (UiElement candidate : loaded.document().elements()) {
                if ("label".equals(candidate.tagName()) && id.equals(candidate.attribute("for"))) {
                    return candidate.textContent();
                }
            }
        }
        String placeholder = input.attribute("placeholder");
        return placeholder.isBlank() ? input.tagName() : placeholder;
    }

    /**
     * Press handling in priority order: interaction scope, screen extension, scrollbar thumb,
     * range slider, native input, renderer components up the ancestor chain, and finally DOM
     * actions. Presses that land outside the scope are swallowed by returning true.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        notePointerInput();
        if (layoutEngine == null) return false;
        if (loaded != null) ensureLayout();
        // Before a layout exists, the press goes to the base screen's default handling.
        if (loaded == null || layout == null) return super.method_25402(mouseX, mouseY, button);
        if (!interactionScope.allows(scroll.hitTest(mouseX, mouseY).orElse(null))) return true;
        if (screenExtension.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            UiScrollManager.ScrollbarThumb thumb = scroll.scrollbarAt(mouseX, mouseY).orElse(null);
            if (thumb != null && !interactionScope.allows(thumb.element())) return true;
            if (thumb != null) {
                capturedScrollbar = thumb;
                // Pressing on the thumb keeps the grab point under the pointer; pressing on the
                // track centers the thumb on it. Example: thumb at y 100, height 40: clicking at
                // 120 on the thumb and clicking the track both give offset 20.
                capturedScrollbarGrabOffset = thumb.containsThumb(mouseX, mouseY)
                        ? mouseY - thumb.y()
                        : thumb.height() / 2D;
                scroll.dragScrollbar(thumb, mouseY, capturedScrollbarGrabOffset);
                updateNativeInputFrames();
                updateActionFrames();
                pseudoStateDirty = true;
                method_25398(true);
                return true;
            }
        }

        UiElement hit = scroll.hitTest(mouseX, mouseY).orElse(null);
        UiElement range = rangeAncestor(hit);
        // A slider takes the press only inside its visible clip; its proxy gets focus and the
        // value jumps to the pointer at once, before any drag.
        if (button == 0 && range != null && isInsideVisibleClip(range, mouseX, mouseY)) {
            capturedRange = range;
            DomActionWidget actionWidget = actionWidgets.get(range);
            if (actionWidget != null) method_25395(actionWidget);
            updateRangeFromPointer(range, mouseX);
            method_25398(true);
            return true;
        }
        NativeInput nativeInput = nativeInputAncestor(hit);
        if (nativeInput != null) {
            // State is refreshed first so an input disabled since the last tick cannot take focus
            // from this click.
            applyNativeInputState(nativeInput, resolvedStyles == null ? null : resolvedStyles.get(nativeInput.element()));
        }
        if (nativeInput != null
                && nativeInput.widget().field_22764
                && nativeInput.widget().field_22763
                && isInsideVisibleClip(nativeInput.element(), mouseX, mouseY)) {
            method_25395(nativeInput.widget());
            // The input is focused even if it then declines the press; capture is kept only when
            // it handles it.
            boolean handled = nativeInput.widget().method_25402(mouseX, mouseY, button);
            if (handled) {
                capturedNativeInput = nativeInput;
                method_25398(true);
                return true;
            }
        }

        for (UiElement element = hit; element != null; element = element.parent()) {
            if (renderer != null && renderer.componentMouseClicked(element, mouseX, mouseY, button)) {
                capturedComponent = element;
                capturedComponentButton = button;
                // A component that accepts the press takes the capture and clears widget focus, so
                // typed keys are not sent to a text field left focused.
                method_25395(null);
                method_25398(true);
                return true;
            }
        }
        // Only the left button reaches DOM actions; other buttons fall through as unhandled.
        if (button != 0) return false;
        UiElement action = actionAncestor(hit);
        // A press only arms the action and marks it active; the action runs on release over the
        // same element, so dragging away cancels it.
        if (action != null && !action.disabled()) {
            DomActionWidget actionWidget = actionWidgets.get(action);
            if (actionWidget != null) method_25395(actionWidget);
            capturedAction = action;
            action.setActive(true);
            loaded.document().invalidateStyles();
            return true;
        }
        // Clicking empty space clears focus.
        method_25395(null);
        return false;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        notePointerInput();
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Release handling: scrollbar and slider captures end the gesture and return. A native input
     * capture and a component capture can both receive the release, and their results are
     * combined. An armed action fires only if the pointer is still over the same action element.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (layoutEngine == null) return false;
        if (loaded != null) ensureLayout();
        boolean childHandled = false;
        if (capturedScrollbar != null && button == 0) {
            scroll.dragScrollbar(capturedScrollbar, mouseY, capturedScrollbarGrabOffset);
            capturedScrollbar = null;
            capturedScrollbarGrabOffset = 0D;
            updateNativeInputFrames();
            updateActionFrames();
            pseudoStateDirty = true;
            method_25398(false);
            return true;
        }
        if (capturedRange != null && button == 0) {
            UiElement range = capturedRange;
            capturedRange = null;
            updateRangeFromPointer(range, mouseX);
            method_25398(false);
            return true;
        }
        if (capturedNativeInput != null) {
            NativeInput captured = capturedNativeInput;
            capturedNativeInput = null;
            method_25398(false);
            childHandled = captured.widget().method_25406(mouseX, mouseY, button);
        }
        if (capturedComponent != null && button == capturedComponentButton) {
            UiElement captured = capturedComponent;
            capturedComponent = null;
            capturedComponentButton = -1;
            method_25398(false);
            boolean componentHandled = renderer != null
                    && renderer.componentMouseReleased(captured, mouseX, mouseY, button);
            childHandled = componentHandled || childHandled;
        }
        if (button == 0 && capturedAction != null) {
            UiElement captured = capturedAction;
            capturedAction = null;
            captured.setActive(false);
            if (loaded != null) loaded.document().invalidateStyles();
            UiElement hit = actionAncestor(scroll.hitTest(mouseX, mouseY).orElse(null));
            // Releasing over another element, or over nothing, cancels the action but still
            // reports the release as handled.
            if (hit != captured) return true;
            dispatchAction(captured);
            return true;
        }
        return childHandled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (layoutEngine == null) return false;
        if (loaded != null) ensureLayout();
        if (capturedScrollbar != null && button == 0) {
            boolean changed = scroll.dragScrollbar(capturedScrollbar, mouseY, capturedScrollbarGrabOffset);
            if (changed) {
                updateNativeInputFrames();
                updateActionFrames();
                pseudoStateDirty = true;
            }
            return true;
        }
        if (capturedRange != null && button == 0) {
            updateRangeFromPointer(capturedRange, mouseX);
            return true;
        }
        if (capturedNativeInput != null) {
            return capturedNativeInput.widget().method_25403(mouseX, mouseY, button, deltaX, deltaY);
        }
        return capturedComponent != null && renderer != null
                        && renderer.componentMouseDragged(capturedComponent, mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (layoutEngine == null) return false;
        if (loaded != null) ensureLayout();
        UiElement hit = scroll.hitTest(mouseX, mouseY).orElse(null);
        if (!interactionScope.allows(hit)) return true;
        NativeInput nativeInput = nativeInputAncestor(hit);
        if (nativeInput != null
                && nativeInput.widget() instanceof RenrenixEditBoxWidget textarea
                && isInsideVisibleClip(nativeInput.element(), mouseX, mouseY)
                && textarea.canScroll(amount)
                && textarea.method_25401(mouseX, mouseY, amount)) {
            return true;
        }
        for (UiElement element = hit; element != null; element = element.parent()) {
            if (renderer != null && renderer.componentMouseScrolled(element, amount)) {
                return true;
            }
        }
        boolean handled = scroll.scrollAt(mouseX, mouseY, amount);
        if (handled) {
            updateNativeInputFrames();
            updateActionFrames();
            pseudoStateDirty = true;
        }
        return handled;
    }

    /**
     * Runs an element's action through the registry with a fresh context. Scope is checked again
     * because keyboard activation also ends here. An exception is logged and shown as a message,
     * afterActionDispatch is skipped, and unlike render failures the screen stays open.
     */
    private void dispatchAction(UiElement element) {
        if (!interactionScope.allows(element)) return;
        try {
            beforeActionDispatch(element);
            boolean handled = actions.dispatch(element, new UiActionContext(this, element, bindingContext));
            afterActionDispatch(element, handled);
        } catch (RuntimeException exception) {
            UiLog.error("Action '{}' failed: {}", element.attribute("action"), exception.getMessage());
            showTransientMessage("L'action demandée a échoué.");
        }
    }

    /** Appelé juste avant l'exécution de l'action DOM. */
    protected void beforeActionDispatch(UiElement element) {
    }

    /** Indique si l'élément reçoit un widget focusable : action, ou zone de défilement avec tabindex. */
    protected boolean usesDomActionWidget(UiElement element) {
        // Scroll regions get a focusable proxy only when they also carry tabindex, so plain scroll
        // containers stay out of keyboard focus order.
        return element != null && (!element.attribute("action").isBlank()
                || element.hasAttribute("data-ui-scroll-region") && element.hasAttribute("tabindex"));
    }

    protected boolean handleDomKeyboardActivation(UiElement element) {
        // Returns true for scroll regions without an action, which makes keyboard activation of
        // their proxy do nothing; subclasses may override to take over other elements.
        return element != null && element.hasAttribute("data-ui-scroll-region") && element.attribute("action").isBlank();
    }

    /** Joue le son de clic lorsque l'action a été traitée. */
    protected void afterActionDispatch(UiElement element, boolean handled) {
        // The click sound plays only when some action handler reported the action as handled.
        if (handled) {
            ClientUiSounds.click();
        }
    }

    private NativeInput nativeInputAncestor(UiElement element) {
        // Returns the widget of the nearest element, starting at the given one, that has a native
        // input, so a press on a child of an input still reaches that input.
        for (UiElement current = element; current != null; current = current.parent()) {
            NativeInput input = nativeInputs.get(current);
            if (input != null) return input;
        }
        return null;
    }

    private static UiElement rangeAncestor(UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            // The tag name is compared exactly while the type is compared ignoring case, so
            // "RANGE" counts but an uppercase "INPUT" tag does not.
            if ("input".equals(current.tagName()) && "range".equalsIgnoreCase(current.attribute("type"))) {
                return current;
            }
        }
        return null;
    }

    private void updateRangeFromPointer(UiElement element, double mouseX) {
        if (layout == null) return;
        UiBox box = layout.box(element).orElse(null);
        // A zero-width track is skipped, since a pointer position cannot be mapped onto it.
        // Attribute and bindings are updated only when the formatted value changes, so dragging
        // within one step causes no binding traffic.
        if (box == null || box.contentWidth() <= 0D) return;
        String formatted = RangeControlValue.fromPointer(
                element.attribute("min"),
                element.attribute("max"),
                element.attribute("step"),
                box.contentX(),
                box.contentWidth(),
                mouseX);
        if (!formatted.equals(element.attribute("value"))) {
            element.setAttribute("value", formatted);
            if (bindingManager != null) bindingManager.updateFromUi(element, formatted);
        }
    }

    private static boolean isNativeTextInput(UiElement element) {
        if ("textarea".equals(element.tagName())) return true;
        if (!"input".equals(element.tagName())) return false;
        String type = element.attribute("type").trim().toLowerCase(java.util.Locale.ROOT);
        // A missing or blank type counts as text, like HTML's default input type; any type outside
        // the listed text-like ones gets no native widget.
        return type.isBlank()
                || switch (type) {
                    case "text", "number", "search", "email", "password", "url", "tel" -> true;
                    default -> false;
                };
    }

    /**
     * True only when the point lies inside both the clip rectangle and the element's frame; input
     * and textarea use the content box, everything else the border box.
     */
    private boolean isInsideVisibleClip(UiElement element, double mouseX, double mouseY) {
        if (layout == null) return false;
        UiBox box = layout.box(element).orElse(null);
        if (box == null) return false;
        ClipRectangle clip = clipRectangle(box);
        InputFrame frame = "input".equals(element.tagName()) || "textarea".equals(element.tagName())
                ? inputFrame(box) : actionFrame(box);
        return clip.contains(mouseX, mouseY)
                && mouseX >= frame.x() && mouseX < frame.x() + frame.width()
                && mouseY >= frame.y() && mouseY < frame.y() + frame.height();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keyboard mode is noted before the runtime check, so it is tracked even before the
        // document loads. The focused input's state is refreshed first, so a control disabled
        // since the last tick drops focus before the key reaches it.
        noteKeyboardInput(keyCode);
        if (layoutEngine == null) return false;
        synchronizeFocusedNativeInputState();
        if (screenExtension.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }


    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (layoutEngine == null) return false;
        // Typed characters are swallowed when the focused DOM element is outside the interaction
        // scope.
        if (!interactionScope.allows(activeDomElement().orElse(null))) return true;
        synchronizeFocusedNativeInputState();
        return super.method_25400(chr, modifiers);
    }

    private void synchronizeFocusedNativeInputState() {
        Object focused = method_25399();
        for (NativeInput input : nativeInputs.values()) {
            if (input.widget() != focused) continue;
            applyNativeInputState(input, resolvedStyles == null ? null : resolvedStyles.get(input.element()));
            return;
        }
    }

    @Override
    public void method_25393() {
        // Every input's enabled, read-only and style state is reapplied on each tick, so attribute
        // changes made without a new layout still take effect within one tick; the widgets' own
        // tick methods follow.
        for (NativeInput input : nativeInputs.values()) {
            applyNativeInputState(input, resolvedStyles == null ? null : resolvedStyles.get(input.element()));
            if (input.widget() instanceof net.minecraft.class_342 textField) textField.method_1865();
            if (input.widget() instanceof RenrenixEditBoxWidget textarea) textarea.method_44406();
        }
        screenExtension.tick();
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // The base call updates size and re-inits; layout is then forced, and any exception goes
        // to the fallback handling instead of being thrown out of the resize.
        super.method_25410(client, width, height);
        try {
            ensureLayout();
        } catch (RuntimeException exception) {
            handleRuntimeFailure(exception);
        }
    }

    @Override
    public void reloadUi(String reason) {
        if (field_22787 == null) return;
        RenrenixUiEngine.LoadedScreen previous = loaded;
        boolean installationStarted = false;
        try {
            RenrenixUiEngine.LoadedScreen next = RenrenixUiEngine.loadScreen(documentPath);
            installationStarted = true;
            install(next);
            ensureLayout();
            runtimeFailureHandled = false;
            showReloadDiagnostic("Interface rechargée.");
            UiLog.info("Reloaded {} ({})", documentPath, reason);
        } catch (IOException | RuntimeException exception) {
            // Counts as restored only when the failure happened before installation and the loaded
            // document is unchanged.
            boolean restored = !installationStarted && loaded == previous;
            if (installationStarted && previous != null) {
                try {
                    install(previous);
                    ensureLayout();
                    restored = true;
                } catch (RuntimeException restoreFailure) {
                    UiLog.error("Unable to restore {} after failed reload: {}",
                            documentPath, restoreFailure.getMessage());
                }
            }
            if (restored) {
                UiLog.error("Reload of {} failed; restored previous DOM: {}",
                        documentPath, exception.getMessage());
                showReloadDiagnostic("Rechargement refusé : l'ancienne interface reste active.");
            } else {
                UiLog.error("Reload and rollback of {} failed: {}", documentPath, exception.getMessage());
                // Checked exceptions are wrapped because handleRuntimeFailure accepts only runtime
                // exceptions.
                handleRuntimeFailure(exception instanceof RuntimeException runtime
                        ? runtime : new IllegalStateException(exception));
            }
        }
    }

    private void showReloadDiagnostic(String message) {
        if (reloadDiagnosticNoticeEnabled()) {
            showTransientMessage(message);
        }
    }

    private static boolean reloadDiagnosticNoticeEnabled() {
        return reloadDiagnosticNoticeEnabled(
                FabricLoader.getInstance().isDevelopmentEnvironment(),
                java.lang.Boolean.getBoolean(RELOAD_DIAGNOSTIC_NOTICE_PROPERTY));
    }

    /**
     * Both conditions must hold; the system property alone does nothing outside a development
     * environment.
     */
    static boolean reloadDiagnosticNoticeEnabled(boolean developmentEnvironment, boolean explicitOptIn) {
        return developmentEnvironment && explicitOptIn;
    }

    private UiElement actionAncestor(UiElement element) {
        // Nearest element, starting at the given one, with a non-blank action attribute; a press
        // on an icon inside a button therefore arms the button.
        for (UiElement current = element; current != null; current = current.parent()) {
            if (!current.attribute("action").isBlank()) return current;
        }
        return null;
    }

    private void drawTransientMessage(class_332 context) {
        // Nothing is drawn for a blank message or after the deadline. The banner is the text width
        // plus 18, capped at the screen width minus 24, centered horizontally between y 8 and 28.
        if (transientMessage.isBlank() || System.currentTimeMillis() > transientMessageUntil) {
            return;
        }
        int messageWidth = Math.min(field_22789 - 24, field_22793.method_1727(transientMessage) + 18);
        int x = (field_22789 - messageWidth) / 2;
        context.method_25294(x, 8, x + messageWidth, 28, 0xE0221528);
        context.method_27534(field_22793, fr.renrenix.rp.utils.RpText.readable(transientMessage), field_22789 / 2, 14, 0xFFF1CF80);
    }

    private void clearControls() {
        // Removes every mirrored widget and clears both maps. A component capture is cancelled on
        // the renderer before it is forgotten, so the component is not left mid-gesture. All
        // captures are reset and dragging ends.
        for (NativeInput input : List.copyOf(nativeInputs.values())) {
            removeControl(input.widget());
        }
        nativeInputs.clear();
        for (DomActionWidget action : List.copyOf(actionWidgets.values())) {
            removeControl(action);
        }
        actionWidgets.clear();
        if (capturedComponent != null && renderer != null) renderer.cancelComponentPointer(capturedComponent);
        capturedNativeInput = null;
        capturedAction = null;
        capturedComponent = null;
        capturedRange = null;
        capturedScrollbar = null;
        capturedScrollbarGrabOffset = 0D;
        capturedComponentButton = -1;
        method_25398(false);
    }

    private void removeControl(class_339 widget) {
        // Focus is cleared first when it is on the widget, so the base screen never keeps focus on
        // a widget that is no longer among its children.
        if (method_25399() == widget) method_25395(null);
        method_37066(widget);
    }

    @Override
    public void method_25432() {
        // Tears down everything that depends on the runtime, with the extension first, but keeps
        // the loaded document, so reopening rebuilds the layout engine and renderer and reinstalls
        // that document with fresh bindings.
        screenExtension.removed();
        clearControls();
        documentBindings.unsubscribe();
        actionRegistration.unsubscribe();
        documentBindings = UiSubscription.noop();
        actionRegistration = UiSubscription.noop();
        actionsRegistered = false;
        if (bindingManager != null) bindingManager.close();
        bindingManager = null;
        if (renderer != null) renderer.close();
        renderer = null;
        layoutEngine = null;
        resolvedStyles = null;
        layout = null;
        resolvedStyleRevision = Long.MIN_VALUE;
        resolvedLayoutRevision = Long.MIN_VALUE;
        resolvedWidth = -1;
        resolvedHeight = -1;
        resetPseudoStateCache();
        scroll.clear();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private static int positiveInteger(String raw, int fallback) {
        // Accepts only values that Integer.parseInt can read; zero or negative numbers clamp to 1,
        // and anything unparsable, such as "abc" or "", uses the fallback.
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    static String passwordMask(String visibleText) {
        return RenrenixTextFieldWidget.passwordMask(visibleText);
    }

    static NativeInputColors nativeInputColors(ComputedStyle style) {
        // Text color comes from the computed color or the default. Placeholder falls back to that
        // color with reduced alpha, caret and selected text fall back to the text color, and the
        // selection background to its default.
        String authoredText = style == null ? "" : style.resolvedValue("color");
        int textColor = CssColor.parse(authoredText, DEFAULT_INPUT_TEXT_COLOR);
        int placeholderFallback = CssColor.multiplyAlpha(textColor, DEFAULT_PLACEHOLDER_OPACITY);
        String authoredPlaceholder = style == null ? "" : style.resolvedValue(PLACEHOLDER_COLOR_PROPERTY);
        String authoredCaret = style == null ? "" : style.resolvedValue("caret-color");
        String authoredSelectionBackground = style == null
                ? "" : style.resolvedValue(SELECTION_BACKGROUND_COLOR_PROPERTY);
        String authoredSelectionText = style == null ? "" : style.resolvedValue(SELECTION_TEXT_COLOR_PROPERTY);
        return new NativeInputColors(
                textColor,
                CssColor.parse(authoredPlaceholder, placeholderFallback),
                CssColor.parse(authoredCaret, textColor),
                CssColor.parse(authoredSelectionBackground, DEFAULT_SELECTION_BACKGROUND_COLOR),
                CssColor.parse(authoredSelectionText, textColor));
    }

    static class_2960 nativeInputFontProvider(ComputedStyle style, ResponsiveContext context) {
        // Family and weight default to Renrenix Sans and normal; the registry resolves the
        // provider using the same font size that nativeInputTypography computes.
        String family = style == null ? "Renrenix Sans"
                : style.value("font-family", "Renrenix Sans");
        String weight = style == null ? "normal" : style.value("font-weight", "normal");
        ResponsiveContext viewport = context == null ? new ResponsiveContext(1D, 1D) : context;
        double fontSize = nativeInputTypography(style, viewport).fontSize();
        return RenrenixFontRegistry.resolve(family, weight, fontSize, viewport).provider();
    }

    static NativeInputTypography nativeInputTypography(ComputedStyle style, ResponsiveContext context) {
        // Font size is resolved against viewport height, with 14 as the fallback, and kept at
        // least 1. Letter spacing "normal" or empty gives 0; otherwise it is resolved relative to
        // the font size. Line height follows nativeInputLineHeight.
        ResponsiveContext viewport = context == null ? new ResponsiveContext(1D, 1D) : context;
        String authoredFontSize = style == null ? "14px" : style.value("font-size", "14px");
        double fontSize = Math.max(1D, LengthResolver.resolveOr(
                authoredFontSize, LengthResolver.Axis.VERTICAL, viewport.viewportHeight(), viewport, 14D));
        String authoredSpacing = style == null ? "normal" : style.value("letter-spacing", "normal").trim();
        double letterSpacing = authoredSpacing.isEmpty() || "normal".equalsIgnoreCase(authoredSpacing)
                ? 0D
                : LengthResolver.resolveOr(
                        authoredSpacing, LengthResolver.Axis.HORIZONTAL, fontSize, viewport, 0D);
        String authoredLineHeight = style == null ? "1.25" : style.value("line-height", "1.25");
        double lineHeight = nativeInputLineHeight(authoredLineHeight, fontSize, viewport);
        return new NativeInputTypography(fontSize, letterSpacing, lineHeight);
    }

    private static double nativeInputLineHeight(String raw, double fontSize, ResponsiveContext context) {
        // A bare number multiplies the font size: "1.25" with size 16 gives 20. Values with px, %,
        // vw, vh or a function go to LengthResolver, as do unparsable ones such as "2em", with
        // font size times 1.25 as the fallback; the result is at least 1.
        String clean = java.util.Objects.requireNonNullElse(raw, "").trim().toLowerCase(java.util.Locale.ROOT);
        try {
            if (!clean.endsWith("px") && !clean.endsWith("%")
                    && !clean.endsWith("vw") && !clean.endsWith("vh") && !clean.contains("(")) {
                return Math.max(1D, Double.parseDouble(clean) * fontSize);
            }
        } catch (NumberFormatException ignored) {
        }
        return Math.max(1D, LengthResolver.resolveOr(
                clean, LengthResolver.Axis.VERTICAL, fontSize, context, fontSize * 1.25D));
    }

    record NativeInputTypography(double fontSize, double letterSpacing, double lineHeight) {
    }

    /** Couleurs d'un champ natif résolues depuis le style calculé. */
    record NativeInputColors(
            int textColor,
            int placeholderColor,
            int caretColor,
            int selectionBackgroundColor,
            int selectionTextColor) {
    }

    static boolean readOnly(UiElement element) {
        // The attribute only has to be present, so readonly="" counts as read-only; only a value
        // of "false", in any case, turns it off.
        return element != null && element.hasAttribute("readonly")
                && !"false".equalsIgnoreCase(element.attribute("readonly"));
    }

    private record NativeInput(UiElement element, class_339 widget, boolean multiline) {
        /**
         * Gives the live text of either widget kind, and an empty string for any other widget
         * type.
         */
        String value() {
            if (widget instanceof net.minecraft.class_342 input) return input.method_1882();
            if (widget instanceof RenrenixEditBoxWidget textarea) return textarea.method_44405();
            return "";
        }
    }

    private final class DomActionWidget extends class_4264 {
        private final UiElement element;

        private DomActionWidget(UiElement element, InputFrame frame) {
            super(frame.x(), frame.y(), frame.width(), frame.height(), class_2561.method_43470(actionName(element)));
            this.element = element;
        }

        private UiElement element() {
            return element;
        }

        /**
         * Height is written to field_22759 directly, while position and width go through their
         * setter methods.
         */
        private void setFrame(InputFrame frame) {
            method_46421(frame.x());
            method_46419(frame.y());
            method_25358(frame.width());
            field_22759 = frame.height();
        }

        @Override
        public void method_25306() {
            // Keyboard activation runs the action only while the proxy is shown and enabled, the
            // element is not disabled, the element is in scope, and handleDomKeyboardActivation
            // does not claim it.
            if (field_22763 && field_22764 && !element.disabled() && interactionScope.allows(element)
                    && !handleDomKeyboardActivation(element)) {
                dispatchAction(element);
            }
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Le clic source reste sous le contrôle exclusif du dispatcher ; son relâchement
            // confirme et exécute l'action, ce qui préserve l'annulation comme en HTML.
            return false;
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            // Always false, so pointer queries against this proxy never match; pointer hit testing
            // goes through the DOM instead.
            return false;
        }

        @Override
        public void method_25354(net.minecraft.class_1144 soundManager) {
            // L'effet sonore relève du dispatcher, au même instant que l'action DOM.
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // La surface est entièrement peinte par UiRenderer ; ce proxy n'ajoute pas de faux bouton.
        }

        @Override
        protected void method_47399(net.minecraft.class_6382 builder) {
            method_37021(builder);
        }
    }

    /** Cadre à l'écran d'un élément DOM. */
    protected record DomElementFrame(int x, int y, int width, int height) {
    }

    static String actionName(UiElement element) {
        // The accessible name is aria-label, then the visible text, then the action name itself.
        // Example: a button with an aria-hidden icon and the text "Save" is named "Save".
        String explicitLabel = element.attribute("aria-label").trim();
        if (!explicitLabel.isBlank()) {
            return explicitLabel;
        }
        String text = accessibleText(element).trim();
        return text.isBlank() ? element.attribute("action") : text;
    }

    private static String accessibleText(UiElement element) {
        // Joins the trimmed, non-blank text of child nodes with single spaces, skipping whole
        // aria-hidden subtrees. Example: "  Buy ", a hidden star span, then "now" give "Buy now".
        StringBuilder text = new StringBuilder();
        for (UiNode child : element.children()) {
            String value;
            if (child instanceof UiElement childElement) {
                if ("true".equalsIgnoreCase(childElement.attribute("aria-hidden"))) {
                    continue;
                }
                value = accessibleText(childElement);
            } else {
                value = child.textContent();
            }
            if (value.isBlank()) {
                continue;
            }
            if (!text.isEmpty()) {
                text.append(' ');
            }
            text.append(value.trim());
        }
        return text.toString();
    }

    /**
     * Whole-pixel screen rectangle used for widget placement, hit checks and clip intersection.
     */
    private record InputFrame(int x, int y, int width, int height) {
    }

    /**
     * Half-open rectangle: left and top are inside, right and bottom are not. It is visible only
     * with positive width and height.
     */
    private record ClipRectangle(int left, int top, int right, int bottom) {
        boolean visible() {
            return right > left && bottom > top;
        }

        boolean contains(double x, double y) {
            return visible() && x >= left && x < right && y >= top && y < bottom;
        }

        /**
         * Intersection uses strict comparisons, so touching edges do not count: a clip ending at x
         * 100 does not intersect a frame starting at x 100.
         */
        boolean intersects(InputFrame frame) {
            return visible()
                    && frame.x() < right
                    && frame.x() + frame.width() > left
                    && frame.y() < bottom
                    && frame.y() + frame.height() > top;
        }
    }
}
