/*
 * Paints a laid-out UI box tree once per frame and keeps per-layout paint data between frames.
 * render first calls prepareFrame, which rebuilds z-sorted child lists and box-keyed caches when
 * the layout or style object changes by reference. It then runs the backdrop pass and the
 * animation update, and walks the tree inside a buffered draw. For each box it paints decoration,
 * then content (native text controls, images, SVG, components, select and input controls, or
 * direct text), then children, then the scrollbar. Filled shapes queue in one shared UiShapeBatch,
 * which is flushed before any draw that goes another way and at every clip boundary, so that paint
 * order holds. Open select popups are queued during the walk and painted after the whole tree.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
import fr.renrenix.rp.client.ui.engine.UiSubscription;
import fr.renrenix.rp.client.ui.engine.animation.AnimatedProperties;
import fr.renrenix.rp.client.ui.engine.animation.AnimationEngine;
import fr.renrenix.rp.client.ui.engine.animation.UiEffectsLevel;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponentRegistry;
import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.CssTextFeatures;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.event.UiScrollManager;
import fr.renrenix.rp.client.ui.engine.extension.UiFrameObserver;
import fr.renrenix.rp.client.ui.engine.layout.BoxEdges;
import fr.renrenix.rp.client.ui.engine.layout.LayoutResult;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.render.clip.UiClipStack;
import fr.renrenix.rp.client.ui.engine.render.clip.UiRoundedClipCompositor;
import fr.renrenix.rp.client.ui.engine.render.svg.SvgRenderer;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7833;

/**
 * Paints a laid-out UI document, caching per-box layout and paint data between frames.
 */
public final class UiRenderer implements AutoCloseable {
    /**
     * Sorts ascending by z-index and breaks ties by document order. Lower boxes are painted first,
     * so a higher z-index, or a later sibling with the same z-index, ends up on top.
     */
    private static final Comparator<UiBox> CHILD_PAINT_ORDER =
            Comparator.comparingInt(UiBox::zIndex).thenComparingInt(UiBox::documentOrder);

    private final class_310 client;
    private final class_327 textRenderer;
    /**
     * Maps image references to texture identifiers. The texture-invalidation callback,
     * resetDocument and close empty it.
     */
    private final TextureReferenceCache textures = new TextureReferenceCache();
    /**
     * Holds texture sizes, read through the client's method_1478. Images and background tiles use
     * these sizes to compute source rectangles.
     */
    private final TextureMetricsCache textureMetrics;
    private final UiComponentRegistry components;
    private final AnimationEngine animations;
    private final UiBackdropController backdrop;
    private final UiRoundedClipCompositor roundedClipCompositor;
    private final UiClipStack clipStack = new UiClipStack();
    private final SvgRenderer svgRenderer = new SvgRenderer();
    private final LetterSpacedTextBatch letterSpacedTextBatch;
    /**
     * Subscription to the engine-wide texture cache invalidation. close unsubscribes it so the
     * callback no longer touches this renderer's caches.
     */
    private final UiSubscription textureInvalidation;
    /**
     * Maps each box to its children in CHILD_PAINT_ORDER. The lists are built once per layout
     * object in prepareFrame and stored as immutable copies. The map uses identity keys, so boxes
     * from different layouts never share an entry even if they compare equal.
     */
    private final IdentityHashMap<UiBox, List<UiBox>> paintChildren = new IdentityHashMap<>();
    /**
     * Least-recently-used cache of derived paint data, keyed by the computed style's value map.
     * The third constructor argument true makes iteration order follow access, so two boxes with
     * equal property maps share one PaintStyle. Eviction relies on the key maps not changing after
     * insertion.
     */
    private final Map<Map<String, String>, PaintStyle> paintStyles =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Map<String, String>, PaintStyle> eldest) {
                    // removeEldestEntry runs after each insertion. When the 513th entry arrives,
                    // the least recently used style is dropped, which keeps the cache at 512
                    // entries.
                    return size() > 512;
                }
            };
    /**
     * Maps each box to its resolved paint style, border insets, corner radii and outline. Entries
     * are filled lazily by computeIfAbsent and emptied whenever prepareFrame sees a new layout or
     * style object. The width and height from the first call in a frame decide the radii until the
     * next clear.
     */
    private final IdentityHashMap<UiBox, DecorationLayout> decorations = new IdentityHashMap<>();
    /**
     * Maps each box to its text layout. drawDirectText still checks the cached entry against the
     * element's current text nodes, so edited text is rebuilt even when the layout object has not
     * changed.
     */
    private final IdentityHashMap<UiBox, TextLayout> textLayouts = new IdentityHashMap<>();
    /**
     * Wrapped lines and widths shared by all boxes whose TextLayoutKey is equal, capped at 512
     * entries. Unlike the box-keyed maps, it survives layout changes and is cleared only by
     * texture invalidation, resetDocument and close.
     */
    private final TextLayoutCache<TextLayoutKey, PreparedText> preparedText =
            new TextLayoutCache<>(512);
    /**
     * Maps each img box to its resolved texture and placement. Each entry is revalidated against
     * the reference, fit, position, rendering mode and size before use.
     */
    private final IdentityHashMap<UiBox, ImagePaint> imagePaints = new IdentityHashMap<>();
    /**
     * Maps each box to its background texture tiles. An entry is rebuilt when the PaintStyle
     * instance or the padding-box size differs.
     */
    private final IdentityHashMap<UiBox, BackgroundImagePaint> backgroundImagePaints = new IdentityHashMap<>();
    /**
     * Select popups collected during the tree walk and painted by paintSelectOverlays once the
     * root is done. The list is cleared before and after each frame, so popups from one frame
     * never leak into the next.
     */
    private final ArrayList<SelectOverlay> selectOverlays = new ArrayList<>();

    /**
     * The layout prepareFrame last ran against. Comparison is by reference, so a new LayoutResult
     * with identical content still triggers a rebuild.
     */
    private LayoutResult orderedLayout;
    private ResolvedStyles orderedStyles;
    /**
     * Largest backdrop radius requested by any visible box. It is recomputed in prepareFrame and
     * handed to the backdrop controller before the tree is painted.
     */
    private double requestedBackdropRadius;
    private UiRenderMetrics.Snapshot lastRenderMetrics = UiRenderMetrics.EMPTY;
    /**
     * Set only while render runs its buffered paint, and null at all other times. flushShapes
     * tolerates null, but the draw helpers call this batch directly and may only run from within
     * render.
     */
    private UiShapeBatch activeShapeBatch;
    /**
     * Created on the first frame and then reset with each new context, so the same batch object is
     * reused across frames.
     */
    private UiShapeBatch reusableShapeBatch;

    public UiRenderer(
            class_310 client,
            class_327 textRenderer,
            UiComponentRegistry components,
            AnimationEngine animations) {
        this.client = Objects.requireNonNull(client, "client");
        this.textRenderer = Objects.requireNonNull(textRenderer, "textRenderer");
        this.components = Objects.requireNonNull(components, "components");
        this.animations = Objects.requireNonNull(animations, "animations");
        this.backdrop = new UiBackdropController(client);
        this.roundedClipCompositor = new UiRoundedClipCompositor(client);
        this.letterSpacedTextBatch = new LetterSpacedTextBatch(textRenderer);
        // Gives the metrics cache the client's method_1478 as its source for texture sizes.
        this.textureMetrics = new TextureMetricsCache(client::method_1478);
        // Clears every cache derived from textures or fonts when the engine signals an
        // invalidation. Prepared text and the letter-spaced batch are cleared too, so measured
        // widths are taken again. paintStyles, decorations and paintChildren are not touched here.
        this.textureInvalidation = RenrenixUiEngine.TextureCaches.register(() -> {
            textures.clear();
            textureMetrics.clear();
            TextureFilterCache.clear();
            preparedText.clear();
            letterSpacedTextBatch.invalidate();
            imagePaints.clear();
            backgroundImagePaints.clear();
        });
    }

    /**
     * Convenience overload that reads select state straight from the DOM through DOM_FALLBACK.
     */
    public void render(
            class_332 context,
            UiDocument document,
            List<StyleSheet> styleSheets,
            ResolvedStyles styles,
            LayoutResult layout,
            BindingContext bindings,
            UiScrollManager scroll,
            UiFrameObserver frameObserver,
            int mouseX,
            int mouseY,
            float delta,
            UiEffectsMode effectsMode,
            NativeElementPainter nativeElements) {
        render(context, document, styleSheets, styles, layout, bindings, scroll, frameObserver,
                mouseX, mouseY, delta, effectsMode, nativeElements,
                UiSelectControlPaint.StateProvider.DOM_FALLBACK);
    }

    /**
     * Frame steps in order: start metrics, prepare caches, backdrop pass, animation update, then
     * the buffered tree paint followed by the select overlays. Each step that opens something
     * (metrics frame, observer render, shape batch, clip stack) is closed in a finally block, so
     * an exception in any paint still leaves the renderer ready for the next frame.
     */
    public void render(
            class_332 context,
            UiDocument document,
            List<StyleSheet> styleSheets,
            ResolvedStyles styles,
            LayoutResult layout,
            BindingContext bindings,
            UiScrollManager scroll,
            UiFrameObserver frameObserver,
            int mouseX,
            int mouseY,
            float delta,
            UiEffectsMode effectsMode,
            NativeElementPainter nativeElements,
            UiSelectControlPaint.StateProvider selectStates) {
        // The frame is opened before anything else and closed in the outermost finally, so
        // lastRenderMetrics is replaced even when painting throws.
        UiRenderMetrics.beginFrame(frameObserver.enabled());
        try {
            // A null effects mode means FULL, and a null select-state provider falls back to
            // reading the DOM.
            UiEffectsMode mode = Objects.requireNonNullElse(effectsMode, UiEffectsMode.FULL);
            UiSelectControlPaint.StateProvider safeSelectStates =
                    Objects.requireNonNullElse(selectStates,
                            UiSelectControlPaint.StateProvider.DOM_FALLBACK);
            // Must run before the backdrop pass, because the backdrop radius passed to it is
            // computed here.
            prepareFrame(layout, styles);
            context.method_51452();
            // Blur time is recorded in a finally block, so a failing backdrop pass is still timed.
            long blurStarted = System.nanoTime();
            try {
                if (backdrop.render(requestedBackdropRadius, mode, delta)) {
                    UiRenderMetrics.backdropPass();
                }
            } finally {
                UiRenderMetrics.blurNanos(System.nanoTime() - blurStarted);
            }
            // Maps the mode by constant name. A UiEffectsMode constant without a UiEffectsLevel of
            // the same name makes valueOf throw IllegalArgumentException.
            animations.setEffectsLevel(UiEffectsLevel.valueOf(mode.name()));
            // The element list is reused while the document and layout objects stay the same.
            animations.update(elements(document, layout), styles, styleSheets);
            frameObserver.beginRender();
            try {
                // Starts every frame with an empty clip stack, so entries left by an earlier
                // failed frame cannot clip this one.
                clipStack.clear();
                if (reusableShapeBatch == null) {
                    reusableShapeBatch = new UiShapeBatch(context);
                } else {
                    reusableShapeBatch.reset(context);
                }
                activeShapeBatch = reusableShapeBatch;
                selectOverlays.clear();
                try {
                    // The inner finally flushes queued shapes while still inside the buffered
                    // callback. The outer finally flushes again after it, so shapes left behind
                    // when the inner flush threw still get a chance to be emitted.
                    drawBuffered(context, () -> {
                        try {
                            // The root starts at full opacity, axis-aligned, with a paint clip
                            // equal to the viewport. Viewport sizes are rounded and clamped at
                            // zero: a 853.6 × 480.2 viewport gives the clip (0, 0, 854, 480).
                            paint(
                                    context,
                                    layout.root(),
                                    styles,
                                    layout.context(),
                                    bindings,
                                    scroll,
                                    frameObserver,
                                    mouseX,
                                    mouseY,
                                    delta,
                                    mode,
                                    1.0D,
                                    Objects.requireNonNullElse(nativeElements, NativeElementPainter.NONE),
                                    safeSelectStates,
                                    new ShapeRenderer.ClipRect(
                                            0,
                                            0,
                                            Math.max(0, round(layout.context().viewportWidth())),
                                            Math.max(0, round(layout.context().viewportHeight()))),
                                    true);
                            // Popups are drawn after the whole tree, and after each box's clip has
                            // been popped, so they sit above all other content and are not cut by
                            // ancestor clips.
                            paintSelectOverlays(context);
                        } finally {
                            flushShapes();
                        }
                    });
                } finally {
                    // Cleanup runs even if the last flush throws. It drops queued overlays,
                    // detaches the active batch and empties the clip stack.
                    try {
                        flushShapes();
                    } finally {
                        selectOverlays.clear();
                        activeShapeBatch = null;
                        clipStack.clear();
                    }
                }
            } finally {
                frameObserver.endRender();
            }
        } finally {
            lastRenderMetrics = UiRenderMetrics.endFrame();
        }
    }

    /**
     * Returns the snapshot from the most recent render, or UiRenderMetrics.EMPTY before the first
     * frame.
     */
    public UiRenderMetrics.Snapshot lastRenderMetrics() {
        return lastRenderMetrics;
    }

    /**
     * Shows a tooltip for the box under the pointer. A non-blank title attribute wins and is drawn
     * as plain text. Otherwise a registered component may draw its own tooltip. Close-medallion
     * elements never get one.
     */
    public void renderTooltip(
            class_332 context,
            LayoutResult layout,
            ResolvedStyles styles,
            BindingContext bindings,
            UiScrollManager scroll,
            int mouseX,
            int mouseY,
            float delta) {
        Optional<UiBox> hit = scroll.hitTestBox(mouseX, mouseY);
        if (hit.isEmpty()) {
            return;
        }
        UiBox box = hit.get();
        UiElement element = box.element();
        if (element.hasClass("astra-close-medallion") || element.hasClass("ui-close-medallion")) {
            return;
        }

        // The title is trimmed first, so a title made only of whitespace falls through to the
        // component tooltip.
        String title = element.attribute("title").trim();
        if (!title.isEmpty()) {
            // The text goes through RpText.readable and is then adapted by CompactNativeText using
            // the value from client.method_22683().method_4495().
            context.method_51438(
                    textRenderer,
                    CompactNativeText.adapt(
                            RpText.readable(title),
                            client.method_22683().method_4495()),
                    mouseX,
                    mouseY);
            return;
        }

        if (!components.contains(element)) {
            return;
        }
        // Uses the overload without a shape batch, because activeShapeBatch exists only during
        // render and tooltips are drawn outside it.
        components.renderTooltip(
                componentContext(context, box, styles.get(element), bindings, scroll, mouseX, mouseY, delta, 1.0D));
    }

    /**
     * This hook and the pointer hooks below forward directly to the component registry and return
     * its result unchanged.
     */
    public boolean componentMouseScrolled(UiElement element, double verticalAmount) {
        return components.mouseScrolled(element, verticalAmount);
    }

    public boolean componentMouseClicked(UiElement element, double mouseX, double mouseY, int button) {
        return components.mouseClicked(element, mouseX, mouseY, button);
    }

    public boolean componentMouseDragged(
            UiElement element,
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY) {
        return components.mouseDragged(element, mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean componentMouseReleased(UiElement element, double mouseX, double mouseY, int button) {
        return components.mouseReleased(element, mouseX, mouseY, button);
    }

    public void cancelComponentPointer(UiElement element) {
        components.cancelPointer(element);
    }

    /**
     * Drops animation state, the backdrop, texture and SVG caches and all frame caches, and
     * re-arms the clip compositor, so the next frame rebuilds everything. Unlike close, it keeps
     * the invalidation subscription and native resources alive.
     */
    public void resetDocument() {
        animations.clear();
        backdrop.reset();
        roundedClipCompositor.rearmAfterResourceReload();
        textures.clear();
        textureMetrics.clear();
        TextureFilterCache.clear();
        svgRenderer.clear();
        clearFrameCaches();
        animatedDocument = null;
        animatedLayout = null;
        animatedElements = List.of();
    }

    /**
     * Paints one box and recurses into its children. Opacity, the paint clip and the axis-aligned
     * flag are passed down the tree. Every matrix push, clip-stack push, rounded layer and scissor
     * opened here is undone in the finally blocks, in reverse order.
     */
    private void paint(
            class_332 context,
            UiBox box,
            ResolvedStyles styles,
            ResponsiveContext responsive,
            BindingContext bindings,
            UiScrollManager scroll,
            UiFrameObserver frameObserver,
            int mouseX,
            int mouseY,
            float delta,
            UiEffectsMode effectsMode,
            double inheritedOpacity,
            NativeElementPainter nativeElements,
            UiSelectControlPaint.StateProvider selectStates,
            ShapeRenderer.ClipRect paintClip,
            boolean inheritedAxisAligned) {
        // An invisible box is counted as visited but not eligible, and none of its descendants are
        // visited.
        if (!box.visible()) {
            recordTraversal(frameObserver, false);
            return;
        }

        UiElement element = box.element();
        ComputedStyle style = styles.get(element);
        // visibility:hidden ends the walk at this box, so descendants are skipped even if their
        // own style would make them visible.
        if (style.is("visibility", "hidden")) {
            recordTraversal(frameObserver, false);
            return;
        }

        AnimatedProperties motion = animations.properties(element);
        // Opacity multiplies down the tree: a parent at 0.5 with a motion opacity of 0.5 paints at
        // 0.25, and passes 0.25 on to its children.
        double opacity = inheritedOpacity * motion.opacity();
        double layoutX = box.x();
        // Only the vertical position is shifted by the scroll offset. Horizontal layout
        // coordinates are used as they are.
        double layoutY = box.y() + scroll.paintOffsetY(box);
        double layoutWidth = box.width();
        double layoutHeight = box.height();
        // SubpixelBox splits the fractional layout rectangle into an integer raster rectangle plus
        // the translateX and translateY offsets that pushSubpixel applies.
        SubpixelBox raster = SubpixelBox.of(layoutX, layoutY, layoutWidth, layoutHeight);
        int x = raster.rasterX();
        int y = raster.rasterY();
        int width = raster.rasterWidth();
        int height = raster.rasterHeight();
        // A box with zero raster size, or with opacity at or below 0.001, skips itself and its
        // whole subtree. Children inherit that opacity, and overflowing children of a zero-size
        // box are skipped as well.
        if (width <= 0 || height <= 0 || opacity <= 0.001D) {
            recordTraversal(frameObserver, false);
            return;
        }
        // Stays true only while this box and every ancestor have an identity transform. Once
        // false, it stays false for the whole subtree.
        boolean axisAligned = inheritedAxisAligned && identityTransform(motion);
        boolean paintVisible = safePaintVisible(
                scroll.intersectsPaintClip(
                        box,
                        responsive.viewportWidth(),
                        responsive.viewportHeight()),
                axisAligned);
        // The observer and metrics see the transform-aware visibility, not the raw clip test.
        recordTraversal(frameObserver, paintVisible);
        // The subtree is culled only when the box clips its children and no transform is involved.
        // A non-clipping box may have descendants outside its own bounds, so they are still
        // visited.
        if (safeToCullSubtree(paintVisible, box.clipsChildren(), axisAligned)) {
            return;
        }

        // This push is popped by the method_22909 in the outermost finally. The transform applied
        // next therefore affects this box's decoration, content and every descendant.
        context.method_51448().method_22903();
        applyTransform(context, layoutX, layoutY, layoutWidth, layoutHeight, motion, style, responsive);

        if (paintVisible) {
            DecorationLayout decoration = decorations.computeIfAbsent(
                    box,
                    ignored -> decorationLayout(box, style, responsive, width, height));
            // Drawn with the unrounded layout rectangle, before pushSubpixel, because the
            // compositor takes float coordinates directly.
            drawBackdropTexture(context, decoration, layoutX, layoutY, layoutWidth, layoutHeight, opacity, axisAligned);
            pushSubpixel(context, raster);
            try {
                // The paint clip is passed only when axis-aligned. Under a transform, a clip in
                // untransformed coordinates would be wrong, and null makes the radial gradient
                // fallback draw unclipped.
                drawDecoration(context, box, style, motion, responsive, x, y, width, height, opacity, effectsMode,
                        axisAligned ? paintClip : null, raster, axisAligned);
            } finally {
                context.method_51448().method_22909();
            }
        }

        // A transformed subtree is never scissored, even when the box clips its children.
        boolean clip = shouldApplyAxisAlignedOverflowClip(box.clipsChildren(), axisAligned);
        ShapeRenderer.ClipRect childPaintClip = paintClip;
        UiClipStack.State childClipState = null;
        UiRoundedClipCompositor.Layer roundedLayer = null;
        boolean scissorEnabled = false;

        try {
            if (clip) {
                DecorationLayout clipDecoration = decorations.computeIfAbsent(
                        box,
                        ignored -> decorationLayout(box, style, responsive, width, height));
                ShapeRenderer.CornerRadii clipRadii = clipDecoration.radii();
                // The rounded clip region uses fractional layout coordinates. The scissor below
                // uses the raster's integer scissor bounds.
                UiClipStack.RoundedRect clipRegion = new UiClipStack.RoundedRect(
                        (float) layoutX,
                        (float) layoutY,
                        (float) Math.max(0.0D, layoutWidth),
                        (float) Math.max(0.0D, layoutHeight),
                        new UiClipStack.CornerRadii(
                                clipRadii.topLeft(),
                                clipRadii.topRight(),
                                clipRadii.bottomRight(),
                                clipRadii.bottomLeft()));
                childClipState = clipStack.push(clipRegion);
                // A rounded layer is opened only when the box has at least one positive corner
                // radius and the compositor feature is enabled. It receives flushClipBoundary so
                // shapes already queued are emitted before the layer takes effect.
                if (shouldCompositeRoundedClip(
                        true,
                        clipRadii,
                        axisAligned,
                        roundedClipCompositor.isFeatureEnabled())) {
                    roundedLayer = roundedClipCompositor.begin(
                            childClipState.clip(),
                            () -> flushClipBoundary(context));
                }
                // Without a composited layer, the flush happens here instead, so shapes queued
                // under the parent's clip are drawn before the scissor changes.
                if (roundedLayer == null || !roundedLayer.isComposited()) {
                    flushClipBoundary(context);
                }
                context.method_44379(
                        raster.scissorLeft(),
                        raster.scissorTop(),
                        raster.scissorRight(),
                        raster.scissorBottom());
                scissorEnabled = true;
                UiRenderMetrics.clipChange();
                // Children receive the intersection with the inherited clip, so nested clipping
                // boxes only ever narrow the clip. For example, (0,0,800,600) intersected with a
                // box scissor of (100,50,300,250) gives (100,50,300,250).
                childPaintClip = paintClip.intersect(new ShapeRenderer.ClipRect(
                        raster.scissorLeft(),
                        raster.scissorTop(),
                        raster.scissorRight(),
                        raster.scissorBottom()));
            }

            // && binds tighter than ||, so every textarea counts, while an input counts only when
            // its type parses as TEXTUAL.
            boolean nativeControl = "textarea".equals(element.tagName())
                    || "input".equals(element.tagName())
                    && CssInputControlPaint.Kind.parse(element.attribute("type"))
                    == CssInputControlPaint.Kind.TEXTUAL;
            // Native text controls are drawn by the external painter. Queued shapes are flushed
            // and method_51452 is called on both sides, so the control lands between batched
            // shapes. Their children are still painted afterwards.
            if (nativeControl && paintVisible) {
                flushShapes();
                context.method_51452();
                nativeElements.paint(context, box, mouseX, mouseY, delta, opacity);
                context.method_51452();
            } else if (paintVisible) {
                // All other content is drawn under the subpixel translation, which is popped in
                // the finally below.
                pushSubpixel(context, raster);
                try {
                    if ("img".equals(element.tagName())) {
                        // The image starts at the content box: border plus padding, rounded. A
                        // left border of 1 and left padding of 4.5 give x + round(5.5) = x + 6.
                        int imageX = x + round(box.model().border().left() + box.model().padding().left());
                        int imageY = y + round(box.model().border().top() + box.model().padding().top());
                        DecorationLayout imageDecoration = decorations.computeIfAbsent(
                                box,
                                ignored -> decorationLayout(box, style, responsive, width, height));
                        // The final argument is true when this box already opened its own rounded
                        // clip above, so the image does not open a second one.
                        drawImageWithRoundedClip(
                                context,
                                box,
                                element.attribute("src"),
                                style.value("object-fit", "fill"),
                                style.value("object-position", "50% 50%"),
                                style.value("image-rendering", "auto"),
                                imageX,
                                imageY,
                                Math.max(1, round(box.contentWidth())),
                                Math.max(1, round(box.contentHeight())),
                                opacity,
                                raster,
                                imageDecoration.radii(),
                                axisAligned,
                                clip);
                    } else if ("svg".equals(element.tagName())) {
                        // SVG draws through its own path, so queued shapes are flushed first. Its
                        // content size is passed unrounded and clamped at zero.
                        flushShapes();
                        int svgX = x + round(box.model().border().left() + box.model().padding().left());
                        int svgY = y + round(box.model().border().top() + box.model().padding().top());
                        svgRenderer.render(
                                context,
                                element,
                                styles,
                                svgX,
                                svgY,
                                Math.max(0.0D, box.contentWidth()),
                                Math.max(0.0D, box.contentHeight()),
                                opacity);
                    } else if (components.contains(element)) {
                        // Components that join the shape batch receive activeShapeBatch and draw
                        // in sequence with it. All other components get null and are wrapped in a
                        // flush and method_51452, so their output stays ordered against batched
                        // shapes.
                        boolean batchedComponent = components.participatesInShapeBatch(element);
                        if (!batchedComponent) {
                            flushShapes();
                            context.method_51452();
                        }
                        components.render(componentContext(
                                context,
                                box,
                                style,
                                bindings,
                                scroll,
                                mouseX,
                                mouseY,
                                delta,
                                opacity,
                                batchedComponent ? activeShapeBatch : null));
                        if (!batchedComponent) {
                            context.method_51452();
                        }
                    } else if ("select".equals(element.tagName())) {
                        // A null state from the provider falls back to
                        // UiSelectControlPaint.fromDom, so an element the provider does not know
                        // still paints.
                        UiSelectControlPaint.State selectState =
                                Objects.requireNonNullElseGet(
                                        selectStates.state(element),
                                        () -> UiSelectControlPaint.fromDom(element));
                        drawCssSelectControl(
                                context,
                                element,
                                paintStyle(style),
                                selectState,
                                responsive,
                                x,
                                y,
                                width,
                                height,
                                opacity);
                    } else if ("input".equals(element.tagName())) {
                        CssInputControlPaint.Kind kind =
                                CssInputControlPaint.Kind.parse(element.attribute("type"));
                        drawCssInputControl(
                                context,
                                element,
                                paintStyle(style),
                                kind,
                                x,
                                y,
                                width,
                                height,
                                opacity);
                        // Only button-like inputs have a label. It reuses the direct-text path and
                        // is dimmed to 45 percent when the input is disabled, matching the dimming
                        // in drawCssInputControl.
                        if (kind == CssInputControlPaint.Kind.BUTTON_LIKE) {
                            drawDirectText(
                                    context,
                                    box,
                                    style,
                                    motion,
                                    responsive,
                                    x,
                                    y,
                                    opacity * (element.disabled() ? 0.45D : 1.0D),
                                    effectsMode);
                        }
                    } else {
                        // Any other element paints only its own direct text children. Nested
                        // elements paint their text in their own call.
                        drawDirectText(context, box, style, motion, responsive, x, y, opacity, effectsMode);
                    }
                } finally {
                    context.method_51448().method_22909();
                }
            }

            // The children of a select are never painted as boxes. Its options appear only in the
            // queued popup.
            if (!"select".equals(element.tagName())) {
                // A box that prepareFrame has no entry for paints no children.
                for (UiBox child : paintChildren.getOrDefault(box, List.of())) {
                    paint(
                            context,
                            child,
                            styles,
                            responsive,
                            bindings,
                            scroll,
                            frameObserver,
                            mouseX,
                            mouseY,
                            delta,
                            effectsMode,
                            opacity,
                            nativeElements,
                            selectStates,
                            childPaintClip,
                            axisAligned);
                }
            }

            // The scrollbar is drawn after the children, so it stays above scrolled content.
            if (paintVisible) {
                drawScrollbar(context, box, style, scroll, mouseX, mouseY, opacity);
            }
        } finally {
            try {
                if (clip) {
                    try {
                        // A composited layer handles its own boundary flush when closed.
                        // Otherwise, queued child shapes are flushed while the scissor is still
                        // set, and only then is the layer closed.
                        if (roundedLayer != null && roundedLayer.isComposited()) {
                            roundedLayer.close();
                        } else {
                            flushClipBoundary(context);
                            if (roundedLayer != null) {
                                roundedLayer.close();
                            }
                        }
                    } finally {
                        // The scissor is cleared only if it was actually set, so an exception
                        // thrown before method_44379 does not remove an outer scissor.
                        if (scissorEnabled) {
                            context.method_44380();
                            UiRenderMetrics.clipChange();
                        }
                        if (childClipState != null) {
                            // Pops with the exact state returned by push.
                            clipStack.pop(childClipState);
                        }
                    }
                }
            } finally {
                // Pops the matrix pushed before applyTransform, whatever path the method took.
                context.method_51448().method_22909();
            }
        }
    }

    /**
     * Pushes a matrix and translates it by the box's fractional offsets. The caller must pop it
     * with method_22909.
     */
    private static void pushSubpixel(class_332 context, SubpixelBox box) {
        context.method_51448().method_22903();
        context.method_51448().method_22904(
                box.translateX(),
                box.translateY(),
                0.0D);
    }

    /**
     * Feeds the frame observer and the render metrics the same eligibility flag, so their node
     * counts agree.
     */
    private static void recordTraversal(UiFrameObserver frameObserver, boolean paintEligible) {
        frameObserver.visitedNode(paintEligible);
        UiRenderMetrics.nodeVisit(paintEligible);
    }

    /**
     * Truth table: an axis-aligned box is visible only if it intersects the clip, and any
     * transformed box counts as visible.
     */
    static boolean safePaintVisible(boolean intersectsRawPaintClip, boolean axisAligned) {
        // Arbitrary transforms may add content outside the raw layout subtree.
        return intersectsRawPaintClip || !axisAligned;
    }

    static boolean shouldApplyAxisAlignedOverflowClip(boolean clipsChildren, boolean axisAligned) {
        // A transform can move content outside the raw layout clip, including cases
        // where the element's own subpixel rectangle is empty. Never scissor or
        // composite such a subtree with the untransformed bounds.
        return clipsChildren && axisAligned;
    }

    /**
     * Rebuilds caches only when the layout or the styles object differs by reference. Calling it
     * twice with the same pair does nothing.
     */
    private void prepareFrame(LayoutResult layout, ResolvedStyles styles) {
        if (orderedLayout == layout && orderedStyles == styles) {
            return;
        }
        // A new layout invalidates everything keyed by box. Child lists are re-sorted and frozen
        // with List.copyOf.
        if (orderedLayout != layout) {
            paintChildren.clear();
            decorations.clear();
            textLayouts.clear();
            imagePaints.clear();
            backgroundImagePaints.clear();
            for (UiBox box : layout.boxes()) {
                List<UiBox> children = new ArrayList<>(box.children());
                children.sort(CHILD_PAINT_ORDER);
                paintChildren.put(box, List.copyOf(children));
            }
            orderedLayout = layout;
        } else {
            // Only the styles changed. Child order depends on boxes alone and is kept, while
            // style-derived caches are dropped.
            decorations.clear();
            textLayouts.clear();
            imagePaints.clear();
            backgroundImagePaints.clear();
        }
        orderedStyles = styles;
        // The backdrop radius is recomputed whenever the layout or styles change. It ignores
        // invisible boxes but not visibility:hidden or zero opacity. With radii of 0, 6 and 12 on
        // visible boxes, 12 is requested.
        requestedBackdropRadius = 0.0D;
        for (UiBox box : layout.boxes()) {
            if (!box.visible()) {
                continue;
            }
            requestedBackdropRadius = Math.max(
                    requestedBackdropRadius,
                    paintStyle(styles.get(box.element())).backdropRadius());
        }
    }

    private UiDocument animatedDocument;
    private LayoutResult animatedLayout;
    private List<UiElement> animatedElements = List.of();

    /**
     * Reuses the document's element list while both the document and layout objects stay the same,
     * so the animation update does not rebuild the list every frame.
     */
    private List<UiElement> elements(UiDocument document, LayoutResult layout) {
        if (animatedDocument != document || animatedLayout != layout) {
            animatedDocument = document;
            animatedLayout = layout;
            animatedElements = document.elements();
        }
        return animatedElements;
    }

    /**
     * Boxes whose computed value maps are equal share one PaintStyle, so a list of identical rows
     * parses its shadows and gradients once.
     */
    private PaintStyle paintStyle(ComputedStyle style) {
        return paintStyles.computeIfAbsent(style.values(), ignored -> PaintStyle.from(style));
    }

    /**
     * Radii are resolved against the integer raster size. The outline resolution gets min(width,
     * height) as its reference.
     */
    private DecorationLayout decorationLayout(
            UiBox box,
            ComputedStyle style,
            ResponsiveContext responsive,
            int width,
            int height) {
        PaintStyle paintStyle = paintStyle(style);
        BoxEdges borders = box.model().border();
        BorderInsets border = BorderInsets.from(borders);
        return new DecorationLayout(
                paintStyle,
                border,
                resolveCornerRadii(paintStyle.borderRadius(), responsive, width, height),
                CssOutlinePaint.resolve(style, responsive, Math.min(width, height)));
    }

    /**
     * Builds a box's text layout. Direct text is captured and font metrics resolved, and the
     * layout key is assembled. Wrapped lines then come from the shared cache, and only the per-box
     * offsets, scale and alignment are computed here.
     */
    private TextLayout createTextLayout(UiBox box, ComputedStyle style, ResponsiveContext responsive) {
        CssTextProperties.WhiteSpace whiteSpace = CssTextProperties.whiteSpace(style);
        DirectText source = DirectText.capture(box.element(), whiteSpace, style);
        if (source.value().isEmpty()) {
            // Empty text still produces a layout holding its source, so matches can detect text
            // added later.
            return TextLayout.empty(source);
        }
        // Falls back to 14px when the size does not resolve, and never goes below 1px.
        double fontSize = Math.max(
                1.0D,
                LengthResolver.resolveOr(
                        style.value("font-size", "14px"),
                        LengthResolver.Axis.VERTICAL,
                        responsive.viewportHeight(),
                        responsive,
                        14.0D));
        RenrenixFontRegistry.ResolvedFont font = RenrenixFontRegistry.resolve(
                style.value("font-family", "Renrenix Sans"),
                style.value("font-weight", "normal"),
                fontSize,
                responsive);
        // Glyphs are drawn at the font's native pixel size and scaled. A 21px font on a provider
        // with native size 7 gives a scale of 3.0.
        float scale = (float) (fontSize / font.nativePixelSize());
        int contentOffsetX = round(box.model().border().left() + box.model().padding().left());
        int contentOffsetY = round(box.model().border().top() + box.model().padding().top());
        int contentWidth = Math.max(1, round(box.contentWidth()));
        double contentHeight = Math.max(1.0D, box.contentHeight());
        // Wrapping happens in native units, so the wrap width is based on the content width and
        // fontSize divided by native size.
        int wrapWidth = CssTextProperties.nativeWrapWidth(
                box.contentWidth(),
                fontSize / font.nativePixelSize());

        double lineHeight = lineHeight(style.value("line-height", "1.25"), fontSize, responsive);
        // Limits lines to those that fit completely in the content height. Lines that would be cut
        // off are dropped, not clipped.
        int maximumLines = CssTextProperties.completeLineCapacity(contentHeight, lineHeight);

        double letterSpacing = CssTextProperties.letterSpacing(style, responsive, fontSize);
        // Spacing is applied inside the scaled matrix, so CSS pixels are divided by the scale. 3px
        // at scale 3 becomes 1 native unit. The floor of 0.01 prevents division by zero.
        double unscaledLetterSpacing = letterSpacing / Math.max(0.01F, scale);
        double wordSpacing = CssTextProperties.wordSpacing(style, responsive, fontSize);
        double unscaledWordSpacing = wordSpacing / Math.max(0.01F, scale);
        CssTextFeatures.WordBreak wordBreak = CssTextProperties.wordBreak(style);
        CssTextFeatures.OverflowWrap overflowWrap = CssTextProperties.overflowWrap(style);
        // The key holds every input the wrap depends on. Doubles are stored as raw bits, so
        // equality is exact bit equality: 0.0 and -0.0 give different keys.
        TextLayoutKey key = new TextLayoutKey(
                source.value(),
                style.value("font-family", "Renrenix Sans"),
                style.value("font-weight", "normal"),
                font.provider(),
                whiteSpace,
                wrapWidth,
                maximumLines,
                Double.doubleToLongBits(fontSize),
                Double.doubleToLongBits(lineHeight),
                Double.doubleToLongBits(unscaledLetterSpacing),
                Double.doubleToLongBits(unscaledWordSpacing),
                wordBreak,
                overflowWrap);
        PreparedText prepared = preparedText.getOrCompute(key, this::prepareText);
        int lineCount = prepared.lines().size();
        double firstOffsetY = contentOffsetY;
        boolean buttonLike = isButtonLike(box.element());
        // Button text is centred vertically. A content height of 30 with 2 lines of 10 moves the
        // first line down by 5. If the text is taller than the box, the shift is clamped to 0.
        if (buttonLike) {
            firstOffsetY += Math.max(0.0D, (contentHeight - lineCount * lineHeight) / 2.0D);
        }
        // Button-like elements always centre their text, whatever text-align says.
        return new TextLayout(
                source,
                prepared.lines(),
                prepared.glyphs(),
                prepared.widths(),
                scale,
                contentOffsetX,
                firstOffsetY,
                contentWidth,
                lineHeight,
                buttonLike ? "center" : style.value("text-align", "left").toLowerCase(Locale.ROOT),
                unscaledLetterSpacing,
                unscaledWordSpacing,
                CssTextProperties.decoration(style));
    }

    /**
     * Counts every button, and an input only when its type parses as BUTTON_LIKE, because && binds
     * tighter than ||.
     */
    private static boolean isButtonLike(UiElement element) {
        return "button".equals(element.tagName())
                || "input".equals(element.tagName())
                && CssInputControlPaint.Kind.parse(element.attribute("type"))
                == CssInputControlPaint.Kind.BUTTON_LIKE;
    }

    /**
     * Runs only on a cache miss. It wraps the text, keeps at most maximumLines lines, and splits
     * each line into glyphs. The stored widths include letter and word spacing in native units.
     */
    private PreparedText prepareText(TextLayoutKey key) {
        class_2561 styledText = CssFontFamily.text(key.value(), key.fontProvider(), key.fontWeight());
        // A minimal style with just the font family and weight. It is all wrapSpecialLines reads
        // when it rebuilds explicit lines.
        ComputedStyle typography = new ComputedStyle(Map.of(
                "font-family", key.fontFamily(),
                "font-weight", key.fontWeight()));
        double spacing = Double.longBitsToDouble(key.unscaledLetterSpacingBits());
        double wordSpacing = Double.longBitsToDouble(key.unscaledWordSpacingBits());
        List<class_5481> wrapped = wrapSpecialLines(
                key.value(),
                styledText,
                typography,
                key.whiteSpace(),
                key.wrapWidth(),
                spacing,
                wordSpacing,
                key.wordBreak(),
                key.overflowWrap());
        // If maximumLines is zero, no lines are kept, and drawDirectText then paints nothing for
        // this box.
        int lineCount = Math.min(wrapped.size(), key.maximumLines());
        List<class_5481> lines = List.copyOf(wrapped.subList(0, lineCount));
        List<List<StyledGlyph>> lineGlyphs = new ArrayList<>(lineCount);
        int[] widths = new int[lineCount];
        for (int index = 0; index < lineCount; index++) {
            List<StyledGlyph> glyphLine = List.copyOf(glyphs(lines.get(index)));
            lineGlyphs.add(glyphLine);
            widths[index] = textRenderer.method_30880(lines.get(index));
            // Adds (glyphs − 1) letter gaps and one word gap per separator to the measured width.
            // A 40-unit line of 5 glyphs with spacing 1 and one space with word spacing 2 gives 40
            // + 4 + 2 = 46.
            widths[index] = round(
                    widths[index]
                            + Math.max(0, glyphLine.size() - 1) * spacing
                            + glyphLine.stream().filter(StyledGlyph::wordSeparator).count() * wordSpacing);
        }
        return new PreparedText(lines, List.copyOf(lineGlyphs), widths);
    }

    /**
     * Picks the wrapping strategy from white-space. NOWRAP gives one line, and NORMAL wraps the
     * whole text. Any other mode splits on newlines first; PRE keeps each part as a single line
     * and the rest wrap it. Only PRE_WRAP passes true as the wrapper's last argument.
     */
    private List<class_5481> wrapSpecialLines(
            String value,
            class_2561 styledText,
            ComputedStyle style,
            CssTextProperties.WhiteSpace whiteSpace,
            int wrapWidth,
            double letterSpacing,
            double wordSpacing,
            CssTextFeatures.WordBreak wordBreak,
            CssTextFeatures.OverflowWrap overflowWrap) {
        if (whiteSpace == CssTextProperties.WhiteSpace.NOWRAP) {
            return List.of(styledText.method_30937());
        }
        if (whiteSpace == CssTextProperties.WhiteSpace.NORMAL) {
            return TrackedTextWrapper.wrap(
                    textRenderer,
                    styledText,
                    wrapWidth,
                    letterSpacing,
                    wordSpacing,
                    wordBreak,
                    overflowWrap,
                    false);
        }
        List<class_5481> lines = new ArrayList<>();
        // A limit of −1 keeps trailing empty strings, so "a\n\n" yields three lines, the last two
        // empty.
        for (String explicitLine : value.split("\\n", -1)) {
            if (explicitLine.isEmpty()) {
                // An empty explicit line becomes class_5481.field_26385, so it still takes a line
                // slot and moves the next line down.
                lines.add(class_5481.field_26385);
                continue;
            }
            // Each explicit line is rebuilt with the font taken from the whole text's style
            // through method_10866().method_27708(), so all lines share one font.
            class_2561 styledLine = CssFontFamily.text(
                    explicitLine,
                    styledText.method_10866().method_27708(),
                    style.value("font-weight", "normal"));
            if (whiteSpace == CssTextProperties.WhiteSpace.PRE) {
                lines.add(styledLine.method_30937());
            } else {
                lines.addAll(TrackedTextWrapper.wrap(
                        textRenderer,
                        styledLine,
                        wrapWidth,
                        letterSpacing,
                        wordSpacing,
                        wordBreak,
                        overflowWrap,
                        whiteSpace == CssTextProperties.WhiteSpace.PRE_WRAP));
            }
        }
        return List.copyOf(lines);
    }

    /**
     * An unresolved reference produces a hidden paint, which is cached so the lookup is not
     * retried every frame. Unknown texture metrics fall back to the box size.
     */
    private ImagePaint createImagePaint(
            String reference,
            String objectFit,
            String objectPosition,
            String imageRendering,
            int width,
            int height) {
        Optional<class_2960> texture = textures.resolve(reference);
        if (texture.isEmpty()) {
            return ImagePaint.hidden(reference, objectFit, objectPosition, imageRendering, width, height);
        }
        // Without metrics, the image is treated as exactly the box size, so the fit computation
        // maps it one to one onto the box.
        TextureMetricsCache.Size metrics = textureMetrics.resolve(texture.get())
                .orElse(new TextureMetricsCache.Size(width, height));
        ImagePlacement.Placement placement = ImagePlacement.fit(
                width,
                height,
                metrics.width(),
                metrics.height(),
                ImagePlacement.Fit.parse(objectFit),
                ImagePlacement.Position.parse(objectPosition));
        return new ImagePaint(
                reference,
                objectFit,
                objectPosition,
                imageRendering,
                width,
                height,
                texture.get(),
                metrics,
                placement,
                ImageRenderingPolicy.parse(imageRendering));
    }

    /**
     * Unlike img elements, a background with unknown texture metrics is hidden, because tiling
     * needs real sizes.
     */
    private BackgroundImagePaint createBackgroundImagePaint(PaintStyle style, int width, int height) {
        Optional<class_2960> texture = textures.resolve(style.backgroundImage());
        if (texture.isEmpty()) {
            return BackgroundImagePaint.hidden(style, width, height);
        }
        Optional<TextureMetricsCache.Size> metrics = textureMetrics.resolve(texture.get());
        if (metrics.isEmpty()) {
            return BackgroundImagePaint.hidden(style, width, height);
        }
        List<BackgroundImageLayout.Tile> tiles = BackgroundImageLayout.layout(
                width,
                height,
                metrics.get().width(),
                metrics.get().height(),
                style.backgroundSize(),
                style.backgroundPosition(),
                style.backgroundRepeat());
        return new BackgroundImagePaint(style, width, height, texture.get(), metrics.get(), tiles);
    }

    /**
     * Unlike prepareFrame, this also drops the shared paint styles and prepared text, and forgets
     * the last layout and styles, so the next frame rebuilds everything.
     */
    private void clearFrameCaches() {
        paintChildren.clear();
        paintStyles.clear();
        preparedText.clear();
        decorations.clear();
        textLayouts.clear();
        imagePaints.clear();
        backgroundImagePaints.clear();
        orderedLayout = null;
        orderedStyles = null;
        requestedBackdropRadius = 0.0D;
    }

    /**
     * Paint data derived once per distinct style map: colours, border paint, parsed shadows and
     * gradients, the backdrop radius, and background-image settings.
     */
    private record PaintStyle(
            int backgroundColor,
            CssBorderPaint.Paint borderPaint,
            int textColor,
            String borderRadius,
            CssBackgroundPaint.GradientStack gradients,
            double backdropRadius,
            List<CssBoxShadow.Spec> boxShadowSpecs,
            List<CssTextShadow.PaintLayer> fullTextShadows,
            List<CssTextShadow.PaintLayer> reducedTextShadows,
            String backgroundImage,
            String backgroundSize,
            String backgroundPosition,
            String backgroundRepeat,
            ImageRenderingPolicy imageRendering) {
        /**
         * Shadows are parsed once, and text-shadow layers are built for both FULL and REDUCED, so
         * switching modes needs no re-parse. A colour that does not parse gets a fixed default
         * text colour.
         */
        private static PaintStyle from(ComputedStyle style) {
            List<CssBoxShadow.Spec> boxShadows = CssBoxShadow.parseAll(style.value("box-shadow"));
            List<CssTextShadow.Spec> textShadows =
                    CssTextShadow.parseAll(style.value("text-shadow"));
            return new PaintStyle(
                    UiRenderer.backgroundColor(style),
                    CssBorderPaint.resolve(style),
                    CssColor.parse(style.value("color"), 0xFFF4F0E8),
                    style.value("border-radius", "0px"),
                    CssBackgroundPaint.gradients(style),
                    CssBackdropFilter.requestedRadius(style),
                    boxShadows,
                    CssTextShadow.layers(textShadows, UiEffectsMode.FULL),
                    CssTextShadow.layers(textShadows, UiEffectsMode.REDUCED),
                    CssBackgroundPaint.texture(style),
                    style.value("background-size", "auto"),
                    style.value("background-position", "0% 0%"),
                    style.value("background-repeat", "repeat"),
                    ImageRenderingPolicy.parse(style.value("image-rendering", "auto")));
        }

        private List<CssBoxShadow.Spec> boxShadows(UiEffectsMode mode) {
            return switch (mode) {
                // FULL keeps at most the first four box shadows. REDUCED keeps one softened copy
                // of the first. OFF keeps none.
                case FULL -> boxShadowSpecs.size() <= 4 ? boxShadowSpecs : boxShadowSpecs.subList(0, 4);
                case REDUCED -> boxShadowSpecs.isEmpty() ? List.of() : List.of(reducedShadow(boxShadowSpecs.get(0)));
                case OFF -> List.of();
            };
        }

        /**
         * Caps blur at 5 and scales alpha by 0.65. A shadow with blur 12 and alpha 200 becomes
         * blur 5 and alpha 130, with offsets, spread and inset unchanged.
         */
        private static CssBoxShadow.Spec reducedShadow(CssBoxShadow.Spec shadow) {
            return new CssBoxShadow.Spec(
                    shadow.offsetX(),
                    shadow.offsetY(),
                    Math.min(5.0D, shadow.blurRadius()),
                    shadow.spreadRadius(),
                    CssColor.multiplyAlpha(shadow.color(), 0.65D),
                    shadow.inset());
        }

        private List<CssTextShadow.PaintLayer> textShadows(UiEffectsMode mode) {
            return switch (mode) {
                // Returns the lists prepared in from. OFF returns no layers.
                case FULL -> fullTextShadows;
                case REDUCED -> reducedTextShadows;
                case OFF -> List.of();
            };
        }
    }

    private record DecorationLayout(
            PaintStyle paintStyle,
            BorderInsets border,
            ShapeRenderer.CornerRadii radii,
            CssOutlinePaint.Spec outline) {
    }

    /**
     * A popup captured at paint time, with its geometry, style, dimmed opacity and font provider,
     * so paintSelectOverlays can draw it later without the box.
     */
    private record SelectOverlay(
            UiSelectControlPaint.State state,
            UiSelectControlPaint.Geometry geometry,
            PaintStyle style,
            double opacity,
            class_2960 fontProvider) {
    }

    /**
     * Border widths as floats, clamped so that negative widths become 0.
     */
    record BorderInsets(float top, float right, float bottom, float left) {
        static BorderInsets from(BoxEdges edges) {
            return new BorderInsets(
                    Math.max(0.0F, (float) edges.top()),
                    Math.max(0.0F, (float) edges.right()),
                    Math.max(0.0F, (float) edges.bottom()),
                    Math.max(0.0F, (float) edges.left()));
        }

        boolean any() {
            return top > 0.0F || right > 0.0F || bottom > 0.0F || left > 0.0F;
        }

        private boolean uniform() {
            // Uses exact float equality, so widths of 1.0 and 1.0001 count as non-uniform and use
            // the separate side-by-side border path.
            return top == right && top == bottom && top == left;
        }

        private float horizontal() {
            return left + right;
        }

        private float vertical() {
            return top + bottom;
        }
    }

    /**
     * Per-box text data. lines, glyphs and widths come from the shared PreparedText. Offsets,
     * scale, line height and alignment belong to this box.
     */
    private record TextLayout(
            DirectText source,
            List<class_5481> lines,
            List<List<StyledGlyph>> glyphs,
            int[] widths,
            float scale,
            int contentOffsetX,
            double firstOffsetY,
            int contentWidth,
            double lineHeight,
            String alignment,
            double unscaledLetterSpacing,
            double unscaledWordSpacing,
            CssTextFeatures.Decoration decoration) {
        /**
         * No lines means drawDirectText returns at once. The source is kept so a later text change
         * is still detected.
         */
        private static TextLayout empty(DirectText source) {
            return new TextLayout(
                    source,
                    List.of(),
                    List.of(),
                    new int[0],
                    1.0F,
                    0,
                    0.0D,
                    1,
                    1.0D,
                    "left",
                    0.0D,
                    0.0D,
                    new CssTextFeatures.Decoration(false, false));
        }

        private boolean matches(UiElement element) {
            return source.matches(element);
        }
    }

    /**
     * Cache key for PreparedText. Every field affects wrapping or measured widths.
     */
    private record TextLayoutKey(
            String value,
            String fontFamily,
            String fontWeight,
            class_2960 fontProvider,
            CssTextProperties.WhiteSpace whiteSpace,
            int wrapWidth,
            int maximumLines,
            long fontSizeBits,
            long lineHeightBits,
            long unscaledLetterSpacingBits,
            long unscaledWordSpacingBits,
            CssTextFeatures.WordBreak wordBreak,
            CssTextFeatures.OverflowWrap overflowWrap) {
    }

    private record PreparedText(
            List<class_5481> lines,
            List<List<StyledGlyph>> glyphs,
            int[] widths) {
    }

    /**
     * Snapshot of an element's own text. It holds the concatenated value, the non-empty text nodes
     * and their strings, and, for button-like inputs, the type and value attributes the label was
     * built from.
     */
    private record DirectText(
            String value,
            List<UiTextNode> nodes,
            List<String> values,
            boolean attributeBacked,
            String inputType,
            String inputValue) {
        private static DirectText capture(
                UiElement element,
                CssTextProperties.WhiteSpace whiteSpace,
                ComputedStyle style) {
            StringBuilder result = new StringBuilder();
            List<UiTextNode> nodes = new ArrayList<>();
            List<String> values = new ArrayList<>();
            boolean attributeBacked = "input".equals(element.tagName())
                    && CssInputControlPaint.Kind.parse(element.attribute("type"))
                    == CssInputControlPaint.Kind.BUTTON_LIKE;
            String inputType = attributeBacked ? element.attribute("type") : "";
            String inputValue = attributeBacked ? element.attribute("value") : "";
            // A button-like input's label comes first, followed by any direct text children.
            if (attributeBacked) {
                result.append(CssInputControlPaint.buttonLabel(inputType, inputValue));
            }
            for (UiNode child : element.children()) {
                // Only direct, non-empty text nodes count. Text inside child elements is painted
                // by those elements.
                if (child instanceof UiTextNode text && !text.text().isEmpty()) {
                    result.append(text.text());
                    nodes.add(text);
                    values.add(text.text());
                }
            }
            return new DirectText(
                    CssTextProperties.prepare(result.toString(), whiteSpace, style),
                    List.copyOf(nodes),
                    List.copyOf(values),
                    attributeBacked,
                    inputType,
                    inputValue);
        }

        /**
         * Tells whether the element still has the text this snapshot was taken from. Button-like
         * inputs are compared by type and value. Everything else is compared by the same text node
         * instances, in order, with unchanged strings, skipping empty nodes just as capture does.
         */
        private boolean matches(UiElement element) {
            if (attributeBacked) {
                return "input".equals(element.tagName())
                        && CssInputControlPaint.Kind.parse(element.attribute("type"))
                        == CssInputControlPaint.Kind.BUTTON_LIKE
                        && inputType.equals(element.attribute("type"))
                        && inputValue.equals(element.attribute("value"));
            }
            int index = 0;
            for (UiNode child : element.children()) {
                if (!(child instanceof UiTextNode text) || text.text().isEmpty()) {
                    continue;
                }
                // Fails when there are more non-empty nodes than stored, when a node is a
                // different instance even with equal text, or when a node's text changed.
                if (index >= nodes.size()
                        || nodes.get(index) != text
                        || !values.get(index).equals(text.text())) {
                    return false;
                }
                index++;
            }
            // Fails when nodes were removed. Two stored nodes and one current node leave index at
            // 1.
            return index == nodes.size();
        }
    }

    /**
     * A single code point with its style, its unspaced advance, and whether letter spacing should
     * be followed by word spacing.
     */
    private record StyledGlyph(class_5481 text, int advance, boolean wordSeparator) {
    }

    /**
     * An image resolved for one box and size. A hidden paint has a null texture and placement, and
     * visible() keeps drawImage from reading them.
     */
    private record ImagePaint(
            String reference,
            String objectFit,
            String objectPosition,
            String imageRendering,
            int width,
            int height,
            class_2960 texture,
            TextureMetricsCache.Size metrics,
            ImagePlacement.Placement placement,
            ImageRenderingPolicy renderingPolicy) {
        private static ImagePaint hidden(
                String reference,
                String objectFit,
                String objectPosition,
                String imageRendering,
                int width,
                int height) {
            return new ImagePaint(
                    reference,
                    objectFit,
                    objectPosition,
                    imageRendering,
                    width,
                    height,
                    null,
                    null,
                    null,
                    ImageRenderingPolicy.AUTO);
        }

        /**
         * Every input that affects the texture or placement must match, so a resize or attribute
         * change rebuilds the paint.
         */
        private boolean matches(
                String reference,
                String objectFit,
                String objectPosition,
                String imageRendering,
                int width,
                int height) {
            return this.width == width
                    && this.height == height
                    && Objects.equals(this.reference, reference)
                    && Objects.equals(this.objectFit, objectFit)
                    && Objects.equals(this.objectPosition, objectPosition)
                    && Objects.equals(this.imageRendering, imageRendering);
        }

        private boolean visible() {
            return texture != null;
        }
    }

    private record BackgroundImagePaint(
            PaintStyle style,
            int width,
            int height,
            class_2960 texture,
            TextureMetricsCache.Size metrics,
            List<BackgroundImageLayout.Tile> tiles) {
        private static BackgroundImagePaint hidden(PaintStyle style, int width, int height) {
            return new BackgroundImagePaint(style, width, height, null, null, List.of());
        }

        /**
         * The style is compared by identity. If the LRU evicts the style and creates it again, the
         * tiles are rebuilt even though nothing visible changed.
         */
        private boolean matches(PaintStyle style, int width, int height) {
            return this.style == style && this.width == width && this.height == height;
        }

        /**
         * Needs both a texture and at least one tile. A layout that yields no tiles draws nothing.
         */
        private boolean visible() {
            return texture != null && !tiles.isEmpty();
        }
    }

    @FunctionalInterface
    public interface NativeElementPainter {
        /**
         * The painter used when render receives null: it draws nothing for native controls.
         */
        NativeElementPainter NONE = (context, box, mouseX, mouseY, delta, opacity) -> {};

        void paint(
                class_332 context,
                UiBox box,
                int mouseX,
                int mouseY,
                float delta,
                double opacity);
    }

    /**
     * Parses border-radius into integer corners. Only the part before '/' is used, and at most
     * four tokens are read. Lengths resolve against min(width, height). Negative or unresolvable
     * values become 0.
     */
    static ShapeRenderer.CornerRadii resolveCornerRadii(
            String raw,
            ResponsiveContext responsive,
            int width,
            int height) {
        String clean = Objects.requireNonNullElse(raw, "0").trim();
        List<String> axes = CssParser.splitTopLevel(clean, '/');
        // An empty value, or one that splits to nothing, is treated as "0".
        clean = axes.isEmpty() ? "0" : axes.get(0).trim();
        List<String> tokens = CssParser.splitWhitespaceTopLevel(clean);
        if (tokens.isEmpty()) {
            tokens = List.of("0");
        }
        int count = Math.min(4, tokens.size());
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = Math.max(
                    0,
                    round(LengthResolver.resolveOr(
                            tokens.get(index),
                            LengthResolver.Axis.HORIZONTAL,
                            Math.min(width, height),
                            responsive,
                            0.0D)));
        }
        // Follows the CSS shorthand order. One value is uniform. "10px 20px" gives top-left and
        // bottom-right 10, top-right and bottom-left 20. Three values set top-left, the
        // top-right/bottom-left pair, and bottom-right.
        return switch (count) {
            case 2 -> new ShapeRenderer.CornerRadii(values[0], values[1], values[0], values[1]);
            case 3 -> new ShapeRenderer.CornerRadii(values[0], values[1], values[2], values[1]);
            case 4 -> new ShapeRenderer.CornerRadii(values[0], values[1], values[2], values[3]);
            default -> ShapeRenderer.CornerRadii.uniform(values[0]);
        };
    }

    /**
     * A plain number multiplies the font size: 1.5 at 16px gives 24. Anything with a unit or a
     * function, or that fails to parse (such as normal), goes to LengthResolver, which falls back
     * to 1.25 × font size. The result is never below 1.
     */
    private static double lineHeight(String raw, double fontSize, ResponsiveContext context) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        try {
            if (!clean.endsWith("px") && !clean.endsWith("%") && !clean.endsWith("vw")
                    && !clean.endsWith("vh") && !clean.contains("(")) {
                return Math.max(1.0D, Double.parseDouble(clean) * fontSize);
            }
        } catch (NumberFormatException ignored) {
            // Delegate authored lengths and unit-aware expressions below.
        }
        return Math.max(1.0D, LengthResolver.resolveOr(
                clean,
                LengthResolver.Axis.VERTICAL,
                fontSize,
                context,
                fontSize * 1.25D));
    }

    /**
     * Math.round rounds halves upward: 2.5 gives 3 and −2.5 gives −2.
     */
    private static int round(double value) {
        return (int) Math.round(value);
    }

    /**
     * Paints the box itself, in this order: box shadows, solid background (merged with a uniform
     * border when possible), gradient layers, background image inside the border, any remaining
     * border, and finally the outline on top.
     */
    private void drawDecoration(
            class_332 context,
            UiBox box,
            ComputedStyle style,
            AnimatedProperties motion,
            ResponsiveContext responsive,
            int x,
            int y,
            int width,
            int height,
            double opacity,
            UiEffectsMode effectsMode,
            ShapeRenderer.ClipRect paintClip,
            SubpixelBox raster,
            boolean axisAligned) {
        // When client.field_1687 is non-null and the policy suppresses this element, none of the
        // decoration is drawn, outline included.
        if (WorldBackdropPolicy.suppressDecoration(client.field_1687 != null, box.element())) {
            return;
        }
        DecorationLayout decoration = decorations.computeIfAbsent(
                box,
                ignored -> decorationLayout(box, style, responsive, width, height));
        PaintStyle paintStyle = decoration.paintStyle();
        // Animated colours replace the authored background and border base colour whenever the
        // motion carries paint colours.
        int background = motion.hasPaintColors() ? motion.backgroundColor() : paintStyle.backgroundColor();
        CssBorderPaint.Colors borderColors = motion.hasPaintColors()
                ? paintStyle.borderPaint().withBaseColor(motion.borderColor())
                : paintStyle.borderPaint().colors();
        BorderInsets border = decoration.border();
        ShapeRenderer.CornerRadii radii = decoration.radii();
        UiShapeBatch.CornerRadii batchRadii = batchRadii(radii);

        // Draw the shadow before the node's own solid/gradient background.
        drawBoxShadow(context, paintStyle.boxShadows(effectsMode), x, y, width, height, radii, opacity, effectsMode);

        // Opacity is folded into each colour's alpha, not applied as a global state.
        int paintedBackground = CssColor.multiplyAlpha(background, opacity);
        CssBackgroundPaint.GradientStack gradients = paintStyle.gradients();
        CssBorderPaint.Colors paintedBorder = new CssBorderPaint.Colors(
                CssColor.multiplyAlpha(borderColors.top(), opacity),
                CssColor.multiplyAlpha(borderColors.right(), opacity),
                CssColor.multiplyAlpha(borderColors.bottom(), opacity),
                CssColor.multiplyAlpha(borderColors.left(), opacity));

        // One bordered shape can carry both fill and border only when all widths and colours are
        // equal and nothing else is drawn between fill and border. Gradients or a background image
        // must sit between the two.
        boolean combinedFillAndBorder = border.any()
                && border.uniform()
                && paintedBorder.uniform()
                && gradients.isEmpty()
                && paintStyle.backgroundImage().isBlank();
        if (combinedFillAndBorder) {
            activeShapeBatch.borderedRoundedRect(
                    x,
                    y,
                    width,
                    height,
                    batchRadii,
                    paintedBackground,
                    border.top(),
                    paintedBorder.top());
        } else {
            activeShapeBatch.roundedRect(x, y, width, height, batchRadii, paintedBackground);
        }

        // Gradient layers are painted above the solid background.
        for (CssBackgroundPaint.GradientLayer layer : gradients.paintOrder()) {
            // Gradients pass both radius forms: the batch form for the batched path and the
            // renderer form for the fallback.
            drawGradientLayer(context, layer, x, y, width, height, batchRadii, radii, opacity, paintClip);
        }
        // The image covers the padding box. A 100-wide box with borders of 2 (left) and 3 (right)
        // draws at x + 2 with width 95.
        if (!paintStyle.backgroundImage().isBlank()) {
            drawBackgroundImageWithRoundedClip(
                    context,
                    box,
                    paintStyle,
                    x + round(border.left()),
                    y + round(border.top()),
                    width - round(border.horizontal()),
                    height - round(border.vertical()),
                    opacity,
                    raster,
                    radii,
                    axisAligned);
        }

        // When fill and border were not merged, the border is drawn here above the gradients and
        // image. Uniform borders stay batched with a fully transparent fill.
        if (border.any() && !combinedFillAndBorder) {
            if (border.uniform() && paintedBorder.uniform()) {
                activeShapeBatch.borderedRoundedRect(
                        x,
                        y,
                        width,
                        height,
                        batchRadii,
                        0,
                        border.top(),
                        paintedBorder.top());
            } else {
                // Non-uniform borders use the fallback renderer; flushing first keeps
                // the batched shapes painted before it.
                flushShapes();
                // Only the fallback border draw is counted as shape CPU time.
                long shapeStarted = System.nanoTime();
                try {
                    ShapeRenderer.roundedSideOutlinePhysical(
                            context,
                            x,
                            y,
                            width,
                            height,
                            radii,
                            border.top(),
                            border.right(),
                            border.bottom(),
                            border.left(),
                            paintedBorder.top(),
                            paintedBorder.right(),
                            paintedBorder.bottom(),
                            paintedBorder.left(),
                            responsive.guiScale());
                } finally {
                    UiRenderMetrics.shapeCpuNanos(System.nanoTime() - shapeStarted);
                }
            }
        }
        // The outline is drawn last, so it lies over the border and background.
        drawOutline(decoration.outline(), radii, x, y, width, height, opacity);
    }

    /**
     * Draws the outline as a ring grown by offset + width on each side, with radii grown by the
     * same amount. Width 2 and offset 1 on a 50×20 box give a 56×26 ring at (x − 3, y − 3) with
     * each radius increased by 3.
     */
    private void drawOutline(
            CssOutlinePaint.Spec outline,
            ShapeRenderer.CornerRadii borderRadii,
            int x,
            int y,
            int width,
            int height,
            double opacity) {
        if (outline == null || !outline.visible()) {
            return;
        }
        float outlineWidth = (float) outline.width();
        float expansion = (float) (outline.offset() + outline.width());
        float outerWidth = width + expansion * 2.0F;
        float outerHeight = height + expansion * 2.0F;
        // A negative offset can shrink the ring to nothing, and then nothing is drawn.
        if (outerWidth <= 0.0F || outerHeight <= 0.0F) {
            return;
        }
        UiShapeBatch.CornerRadii radii = new UiShapeBatch.CornerRadii(
                Math.max(0.0F, borderRadii.topLeft() + expansion),
                Math.max(0.0F, borderRadii.topRight() + expansion),
                Math.max(0.0F, borderRadii.bottomRight() + expansion),
                Math.max(0.0F, borderRadii.bottomLeft() + expansion));
        activeShapeBatch.borderedRoundedRect(
                x - expansion,
                y - expansion,
                outerWidth,
                outerHeight,
                radii,
                0,
                outlineWidth,
                CssColor.multiplyAlpha(outline.color(), opacity));
    }

    /**
     * Tries the batch first. Only a layer the batch reports as UNSUPPORTED is drawn through
     * ShapeRenderer. Elapsed time counts toward both gradient and shape metrics.
     */
    private void drawGradientLayer(
            class_332 context,
            CssBackgroundPaint.GradientLayer layer,
            int x,
            int y,
            int width,
            int height,
            UiShapeBatch.CornerRadii batchRadii,
            ShapeRenderer.CornerRadii radii,
            double opacity,
            ShapeRenderer.ClipRect paintClip) {
        long gradientStarted = System.nanoTime();
        try {
            if (layer instanceof CssBackgroundPaint.LinearLayer linear) {
                UiShapeBatch.Submission submission = activeShapeBatch.roundedLinearGradient(
                        x,
                        y,
                        width,
                        height,
                        batchRadii,
                        linear.spec(),
                        opacity);
                if (submission == UiShapeBatch.Submission.UNSUPPORTED) {
                    ShapeRenderer.roundedLinearGradient(context, x, y, width, height, radii, linear.spec(), opacity);
                }
            } else {
                // Any layer that is not linear is handled as radial.
                CssRadialGradient.Spec radial = ((CssBackgroundPaint.RadialLayer) layer).spec();
                UiShapeBatch.Submission submission = activeShapeBatch.roundedRadialGradient(
                        x,
                        y,
                        width,
                        height,
                        batchRadii,
                        radial,
                        opacity);
                if (submission == UiShapeBatch.Submission.UNSUPPORTED) {
                    // A null clip comes from a transformed box, and the unclipped radial fallback
                    // is used for it.
                    if (paintClip == null) {
                        ShapeRenderer.roundedRadialGradient(context, x, y, width, height, radii, radial, opacity);
                    } else {
                        // Keep the fallback inside the inherited paint clip.
                        ShapeRenderer.roundedRadialGradientClipped(
                                context,
                                x,
                                y,
                                width,
                                height,
                                radii,
                                radial,
                                opacity,
                                paintClip);
                    }
                }
            }
        } finally {
            long elapsed = System.nanoTime() - gradientStarted;
            UiRenderMetrics.gradientCpuNanos(elapsed);
            UiRenderMetrics.shapeCpuNanos(elapsed);
        }
    }

    /**
     * Paints a box's direct text. The cached layout is checked against the element and rebuilt if
     * stale. Each line is then translated to its aligned position and scaled, and drawn as
     * shadows, main text and decoration.
     */
    private void drawDirectText(
            class_332 context,
            UiBox box,
            ComputedStyle style,
            AnimatedProperties motion,
            ResponsiveContext responsive,
            int paintX,
            int paintY,
            double opacity,
            UiEffectsMode effectsMode) {
        TextLayout text = textLayouts.get(box);
        if (text == null || !text.matches(box.element())) {
            text = createTextLayout(box, style, responsive);
            textLayouts.put(box, text);
        }
        if (text.lines().isEmpty()) {
            return;
        }

        // Text is drawn outside the shape batch, so queued backgrounds are flushed first to stay
        // underneath.
        flushShapes();
        int contentX = paintX + text.contentOffsetX();
        double firstY = paintY + text.firstOffsetY();
        PaintStyle paintStyle = paintStyle(style);
        int baseColor = motion.hasPaintColors() ? motion.textColor() : paintStyle.textColor();
        int color = CssColor.multiplyAlpha(baseColor, opacity);
        List<CssTextShadow.PaintLayer> textShadows = paintStyle.textShadows(effectsMode);
        boolean smooth = UiTextSampling.smooth(style);
        for (int index = 0; index < text.lines().size(); index++) {
            class_5481 line = text.lines().get(index);
            List<StyledGlyph> glyphLine = text.glyphs().get(index);
            int measured = text.widths()[index];
            double alignedX;
            // The measured width is in native units, so it is multiplied by the scale. With
            // contentWidth 100, measured 30 and scale 2, the line is 60 wide: centre shifts it by
            // 20, right by 40. Any other value, such as justify, aligns left.
            switch (text.alignment()) {
                case "center" -> alignedX = contentX
                        + text.contentWidth() / 2.0D
                        - measured * text.scale() / 2.0D;
                case "right" -> alignedX = contentX
                        + text.contentWidth()
                        - measured * text.scale();
                default -> alignedX = contentX;
            }
            double unscaledX = alignedX;
            // Each line gets its own matrix push: it is translated to firstY + index × lineHeight,
            // then scaled so glyph coordinates are native units.
            context.method_51448().method_22903();
            context.method_51448().method_22904(
                    unscaledX,
                    firstY + index * text.lineHeight(),
                    0.0D);
            context.method_51448().method_22905(
                    text.scale(),
                    text.scale(),
                    1.0F);
            // Shadow offsets are divided by the scale because they are applied inside the scaled
            // matrix. A 2px offset at scale 2 becomes 1 native unit.
            for (CssTextShadow.PaintLayer layer : textShadows) {
                int shadowColor = CssColor.multiplyAlpha(layer.color(), opacity);
                drawText(
                        context,
                        line,
                        glyphLine,
                        round(layer.offsetX() / text.scale()),
                        round(layer.offsetY() / text.scale()),
                        shadowColor,
                        text.unscaledLetterSpacing(),
                        text.unscaledWordSpacing(),
                        smooth);
            }
            drawText(
                    context,
                    line,
                    glyphLine,
                    0,
                    0,
                    color,
                    text.unscaledLetterSpacing(),
                    text.unscaledWordSpacing(),
                    smooth);
            // The decoration uses the spaced, measured width, so underlines span letter spacing
            // too.
            drawTextDecoration(context, measured, color, text.decoration());
            context.method_51448().method_22909();
        }
    }

    /**
     * Picks the cheapest text path. Smooth text first tries the spacing-aware batch. Unspaced text
     * is a single draw. Letter spacing without word spacing tries the batch. Otherwise each glyph
     * is drawn on its own. Metrics record the glyph count against the number of draws.
     */
    private void drawText(
            class_332 context,
            class_5481 line,
            List<StyledGlyph> glyphs,
            int x,
            int y,
            int color,
            double letterSpacing,
            double wordSpacing,
            boolean smooth) {
        long textStarted = System.nanoTime();
        try {
            if (smooth
                    && letterSpacedTextBatch.draw(context, line, x, y, color, letterSpacing, wordSpacing, true)) {
                UiRenderMetrics.textRun(glyphs.size(), 1);
                return;
            }
            // Spacing under 0.001 native units in absolute value is treated as zero.
            boolean spaced = Math.abs(letterSpacing) >= 0.001D
                    || Math.abs(wordSpacing) >= 0.001D;
            if (!spaced) {
                UiRenderMetrics.textRun(glyphs.size(), 1);
                context.method_51430(textRenderer, line, x, y, color, false);
                return;
            }
            // The batch path here handles letter spacing only, so any word spacing goes to the
            // per-glyph loop.
            if (Math.abs(wordSpacing) < 0.001D
                    && letterSpacedTextBatch.draw(context, line, x, y, color, letterSpacing)) {
                UiRenderMetrics.textRun(glyphs.size(), 1);
                return;
            }

            UiRenderMetrics.textRun(glyphs.size(), glyphs.size());
            // The cursor stays a double and is rounded per glyph, so fractional spacing
            // accumulates. With advance 6, spacing 1 and word spacing 2, the glyph after a space
            // starts 9 units further on.
            double cursor = x;
            for (StyledGlyph glyph : glyphs) {
                context.method_51430(textRenderer, glyph.text(), round(cursor), y, color, false);
                cursor += glyph.advance() + letterSpacing + (glyph.wordSeparator() ? wordSpacing : 0.0D);
            }
        } finally {
            UiRenderMetrics.textNanos(System.nanoTime() - textStarted);
        }
    }

    /**
     * Draws one-pixel lines relative to the line's scaled origin, using textRenderer.field_2000 as
     * the font height. With height 9, the underline is on row 8 and the line-through on row 4.
     */
    private void drawTextDecoration(
            class_332 context,
            int width,
            int color,
            CssTextFeatures.Decoration decoration) {
        if (width <= 0) {
            return;
        }
        int fontHeight = Math.max(1, textRenderer.field_2000);
        if (decoration.underline()) {
            int y = Math.max(0, fontHeight - 1);
            context.method_25294(0, y, width, y + 1, color);
        }
        if (decoration.lineThrough()) {
            int y = Math.max(0, (fontHeight - 1) / 2);
            context.method_25294(0, y, width, y + 1, color);
        }
    }

    /**
     * Splits a line into single code points that keep their style, each measured by textRenderer
     * and flagged when CssTextProperties treats it as a word separator. Returning true visits
     * every code point.
     */
    private List<StyledGlyph> glyphs(class_5481 line) {
        List<StyledGlyph> glyphs = new ArrayList<>();
        line.accept((index, style, codePoint) -> {
            class_5481 text = class_5481.method_30741(codePoint, style);
            glyphs.add(new StyledGlyph(
                    text,
                    textRenderer.method_30880(text),
                    CssTextProperties.isWordSeparator(codePoint)));
            return true;
        });
        return glyphs;
    }

    /**
     * Draws an img texture using its cached placement. The paint is revalidated first and hidden
     * paints are skipped. Queued shapes are flushed before the texture draw, and the shader colour
     * alpha is set to the clamped opacity, then restored to opaque in the finally block.
     */
    private void drawImage(
            class_332 context,
            UiBox box,
            String reference,
            String objectFit,
            String objectPosition,
            String imageRendering,
            int x,
            int y,
            int width,
            int height,
            double opacity) {
        if (width <= 0 || height <= 0) {
            return;
        }
        ImagePaint image = imagePaints.get(box);
        if (image == null || !image.matches(reference, objectFit, objectPosition, imageRendering, width, height)) {
            image = createImagePaint(reference, objectFit, objectPosition, imageRendering, width, height);
            imagePaints.put(box, image);
        }
        if (!image.visible()) {
            return;
        }
        flushShapes();
        applyImageRendering(image.texture(), image.renderingPolicy());
        context.method_51422(1.0F, 1.0F, 1.0F, (float) Math.max(0.0D, Math.min(1.0D, opacity)));
        try {
            drawTexturePlacement(
                    context,
                    image.texture(),
                    image.metrics(),
                    image.placement().destination(),
                    image.placement().source(),
                    x,
                    y);
        } finally {
            context.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Clips an image to rounded corners when its own box has not already opened a rounded layer.
     * If the compositor declines, the layer and clip entry are removed at once and the image is
     * drawn without rounded corners.
     */
    private void drawImageWithRoundedClip(
            class_332 context,
            UiBox box,
            String reference,
            String objectFit,
            String objectPosition,
            String imageRendering,
            int x,
            int y,
            int width,
            int height,
            double opacity,
            SubpixelBox raster,
            ShapeRenderer.CornerRadii radii,
            boolean axisAligned,
            boolean alreadyClipped) {
        if (!alreadyClipped
                && shouldCompositeRoundedClip(
                true,
                radii,
                axisAligned,
                roundedClipCompositor.isFeatureEnabled())) {
            UiClipStack.RoundedRect region = new UiClipStack.RoundedRect(
                    (float) raster.x(),
                    (float) raster.y(),
                    (float) Math.max(0.0D, raster.width()),
                    (float) Math.max(0.0D, raster.height()),
                    new UiClipStack.CornerRadii(
                            radii.topLeft(),
                            radii.topRight(),
                            radii.bottomRight(),
                            radii.bottomLeft()));
            UiClipStack.State state = clipStack.push(region);
            UiRoundedClipCompositor.Layer layer = roundedClipCompositor.begin(
                    state.clip(),
                    () -> flushClipBoundary(context));
            // A composited layer also gets a scissor to the raster bounds. Closing the layer,
            // clearing the scissor and popping the stack happen in that order, even if drawImage
            // throws.
            if (layer.isComposited()) {
                context.method_44379(
                        raster.scissorLeft(),
                        raster.scissorTop(),
                        raster.scissorRight(),
                        raster.scissorBottom());
                UiRenderMetrics.clipChange();
                try {
                    drawImage(
                            context,
                            box,
                            reference,
                            objectFit,
                            objectPosition,
                            imageRendering,
                            x,
                            y,
                            width,
                            height,
                            opacity);
                } finally {
                    try {
                        layer.close();
                    } finally {
                        context.method_44380();
                        UiRenderMetrics.clipChange();
                        clipStack.pop(state);
                    }
                }
                return;
            }
            layer.close();
            clipStack.pop(state);
        }
        drawImage(
                context,
                box,
                reference,
                objectFit,
                objectPosition,
                imageRendering,
                x,
                y,
                width,
                height,
                opacity);
    }

    /**
     * Clips a background image to the box's rounded corners. The region covers the whole raster
     * box, while the image itself is drawn inside the border. Compositing is skipped when radii,
     * transform or feature rule it out, or when an identical clip is already on top.
     */
    private void drawBackgroundImageWithRoundedClip(
            class_332 context,
            UiBox box,
            PaintStyle style,
            int x,
            int y,
            int width,
            int height,
            double opacity,
            SubpixelBox raster,
            ShapeRenderer.CornerRadii radii,
            boolean axisAligned) {
        // The region compared with the clip stack uses the raster's fractional rectangle, so the
        // equality check must see exactly the values used when the clip was pushed.
        UiClipStack.RoundedRect region = new UiClipStack.RoundedRect(
                (float) raster.x(),
                (float) raster.y(),
                (float) Math.max(0.0D, raster.width()),
                (float) Math.max(0.0D, raster.height()),
                new UiClipStack.CornerRadii(
                        radii.topLeft(),
                        radii.topRight(),
                        radii.bottomRight(),
                        radii.bottomLeft()));
        // Skip compositing when the same rounded clip is already active.
        if (!shouldCompositeRoundedClip(
                true,
                radii,
                axisAligned,
                roundedClipCompositor.isFeatureEnabled())
                || hasActiveRoundedClip(region)) {
            drawBackgroundImage(
                    context,
                    box,
                    style,
                    x,
                    y,
                    width,
                    height,
                    opacity,
                    axisAligned);
            return;
        }
        UiClipStack.State state = clipStack.push(region);
        UiRoundedClipCompositor.Layer layer = roundedClipCompositor.begin(
                state.clip(),
                () -> flushClipBoundary(context));
        // If the compositor declines, nothing is left open, and the image is drawn without rounded
        // corners.
        if (!layer.isComposited()) {
            layer.close();
            clipStack.pop(state);
            drawBackgroundImage(context, box, style, x, y, width, height, opacity, axisAligned);
            return;
        }
        context.method_44379(
                raster.scissorLeft(),
                raster.scissorTop(),
                raster.scissorRight(),
                raster.scissorBottom());
        UiRenderMetrics.clipChange();
        try {
            // Passes true because compositing only happens on axis-aligned boxes, so the inner
            // rectangular scissor is valid.
            drawBackgroundImage(
                    context,
                    box,
                    style,
                    x,
                    y,
                    width,
                    height,
                    opacity,
                    true);
        } finally {
            try {
                layer.close();
            } finally {
                context.method_44380();
                UiRenderMetrics.clipChange();
                clipStack.pop(state);
            }
        }
    }

    /**
     * True only while some compositor layer is active and the top clip-stack entry equals the
     * region exactly.
     */
    private boolean hasActiveRoundedClip(UiClipStack.RoundedRect region) {
        UiClipStack.State current = clipStack.current();
        return roundedClipCompositor.activeDepth() > 0
                && current != null
                && current.clip().equals(region);
    }

    /**
     * Draws the cached background tiles. The paint is rebuilt when the style instance or size
     * changes. Queued shapes are flushed, filtering and alpha are applied, and the tiles are
     * scissored to the area unless a transform makes a screen-space scissor wrong.
     */
    private void drawBackgroundImage(
            class_332 context,
            UiBox box,
            PaintStyle style,
            int x,
            int y,
            int width,
            int height,
            double opacity,
            boolean axisAligned) {
        if (width <= 0 || height <= 0) {
            return;
        }
        BackgroundImagePaint image = backgroundImagePaints.get(box);
        if (image == null || !image.matches(style, width, height)) {
            image = createBackgroundImagePaint(style, width, height);
            backgroundImagePaints.put(box, image);
        }
        if (!image.visible()) {
            return;
        }

        flushShapes();
        applyImageRendering(image.texture(), image.style().imageRendering());
        context.method_51422(1.0F, 1.0F, 1.0F, (float) Math.max(0.0D, Math.min(1.0D, opacity)));
        if (axisAligned) {
            // Clip the whole repeated image to the given area so partial tiles
            // do not spill past it.
            context.method_44379(x, y, x + width, y + height);
            UiRenderMetrics.clipChange();
        }
        try {
            for (BackgroundImageLayout.Tile tile : image.tiles()) {
                drawTexturePlacement(
                        context,
                        image.texture(),
                        image.metrics(),
                        tile.destination(),
                        tile.source(),
                        x,
                        y);
            }
        } finally {
            if (axisAligned) {
                context.method_44380();
                UiRenderMetrics.clipChange();
            }
            // Restore the shader color for later draws.
            context.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Converts a placement into a texture blit. The source origin is clamped inside the texture,
     * the source size is limited to what remains, and the destination is at least one pixel. For a
     * 64-wide texture, source x 60 with width 10 becomes x 60 with width 4.
     */
    private static void drawTexturePlacement(
            class_332 context,
            class_2960 texture,
            TextureMetricsCache.Size metrics,
            ImagePlacement.Rect destination,
            ImagePlacement.Rect source,
            int originX,
            int originY) {
        int destinationX = originX + round(destination.x());
        int destinationY = originY + round(destination.y());
        int destinationWidth = Math.max(1, round(destination.width()));
        int destinationHeight = Math.max(1, round(destination.height()));
        float sourceX = (float) Math.max(0.0D, Math.min(metrics.width() - 1.0D, source.x()));
        float sourceY = (float) Math.max(0.0D, Math.min(metrics.height() - 1.0D, source.y()));
        int sourceWidth = Math.max(1, Math.min(
                metrics.width() - (int) Math.floor(sourceX),
                round(source.width())));
        int sourceHeight = Math.max(1, Math.min(
                metrics.height() - (int) Math.floor(sourceY),
                round(source.height())));
        // Calls method_51452 before every texture draw. The blit is given the full texture size so
        // source coordinates map correctly.
        context.method_51452();
        context.method_25293(
                texture,
                destinationX,
                destinationY,
                destinationWidth,
                destinationHeight,
                sourceX,
                sourceY,
                sourceWidth,
                sourceHeight,
                metrics.width(),
                metrics.height());
        UiRenderMetrics.textureOp(texture);
    }

    /**
     * Runs the painter inside method_51741 and catches any throwable so the buffered call can
     * return normally. Afterwards it rethrows: RuntimeException and Error as they are, anything
     * else wrapped in IllegalStateException.
     */
    private static void drawBuffered(class_332 context, Runnable painter) {
        Throwable[] failure = new Throwable[1];
        context.method_51741(() -> {
            try {
                painter.run();
            } catch (Throwable throwable) {
                failure[0] = throwable;
            }
        });
        Throwable throwable = failure[0];
        if (throwable instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (throwable instanceof Error error) {
            throw error;
        }
        if (throwable != null) {
            throw new IllegalStateException("Buffered UI paint failed", throwable);
        }
    }

    /**
     * Does nothing outside render, when no batch is active.
     */
    private void flushShapes() {
        if (activeShapeBatch != null) {
            activeShapeBatch.flush();
        }
    }

    private void flushClipBoundary(class_332 context) {
        // Shapes queued before a clip boundary must be drawn before it begins.
        flushShapes();
        // Called by every clip push, layer and boundary, so clip changes never apply to shapes
        // queued before them.
        context.method_51452();
    }

    /**
     * Blends the blurred backdrop into the box's rounded rectangle. It needs an axis-aligned box,
     * a positive backdrop radius and an available snapshot, and is skipped silently otherwise.
     * Fractional layout coordinates are used.
     */
    private void drawBackdropTexture(
            class_332 context,
            DecorationLayout decoration,
            double x,
            double y,
            double width,
            double height,
            double opacity,
            boolean axisAligned) {
        if (!axisAligned || decoration.paintStyle().backdropRadius() <= 0.0D) {
            return;
        }
        Optional<UiBackdropController.BackdropSnapshot> available = backdrop.snapshot();
        if (available.isEmpty()) {
            return;
        }
        ShapeRenderer.CornerRadii radii = decoration.radii();
        UiClipStack.RoundedRect destination = new UiClipStack.RoundedRect(
                (float) x,
                (float) y,
                (float) Math.max(0.0D, width),
                (float) Math.max(0.0D, height),
                new UiClipStack.CornerRadii(
                        radii.topLeft(),
                        radii.topRight(),
                        radii.bottomRight(),
                        radii.bottomLeft()));
        UiBackdropController.BackdropSnapshot texture = available.get();
        roundedClipCompositor.compositeTexture(
                texture.textureId(),
                texture.width(),
                texture.height(),
                destination,
                (float) opacity,
                () -> flushClipBoundary(context));
    }

    /**
     * Requires all four conditions and at least one positive corner. Radii of all zero return
     * false, because a plain scissor is enough.
     */
    static boolean shouldCompositeRoundedClip(
            boolean clipsChildren,
            ShapeRenderer.CornerRadii radii,
            boolean axisAligned,
            boolean featureEnabled) {
        if (!clipsChildren || !axisAligned || !featureEnabled || radii == null) {
            return false;
        }
        return radii.topLeft() > 0
                || radii.topRight() > 0
                || radii.bottomRight() > 0
                || radii.bottomLeft() > 0;
    }

    private static UiShapeBatch.CornerRadii batchRadii(ShapeRenderer.CornerRadii radii) {
        return new UiShapeBatch.CornerRadii(
                radii.topLeft(),
                radii.topRight(),
                radii.bottomRight(),
                radii.bottomLeft());
    }

    /**
     * Sets linear or nearest filtering per the policy on the texture object from
     * client.method_1531().method_4619. TextureFilterCache is cleared on invalidation, so the
     * setting is applied again after texture reloads.
     */
    private void applyImageRendering(class_2960 texture, ImageRenderingPolicy policy) {
        TextureFilterCache.apply(
                client.method_1531().method_4619(texture),
                policy.linearFiltering());
    }

    /**
     * Each shadow is tried on the batch on its own, so one list can mix batched shadows with ones
     * the fallback draws. The fallback receives only that shadow's layers for the current mode.
     */
    private void drawBoxShadow(
            class_332 context,
            List<CssBoxShadow.Spec> shadows,
            int x,
            int y,
            int width,
            int height,
            ShapeRenderer.CornerRadii radii,
            double opacity,
            UiEffectsMode effectsMode) {
        if (shadows.isEmpty()) {
            return;
        }
        long shadowStarted = System.nanoTime();
        try {
            for (CssBoxShadow.Spec shadow : shadows) {
                UiShapeBatch.Submission submission = activeShapeBatch.roundedShadow(
                        x,
                        y,
                        width,
                        height,
                        batchRadii(radii),
                        shadow,
                        opacity);
                if (submission == UiShapeBatch.Submission.UNSUPPORTED) {
                    drawLegacyBoxShadow(
                            context,
                            CssBoxShadow.layers(List.of(shadow), effectsMode),
                            x,
                            y,
                            width,
                            height,
                            radii,
                            opacity);
                }
            }
        } finally {
            UiRenderMetrics.shadowCpuNanos(System.nanoTime() - shadowStarted);
        }
    }

    /**
     * Fallback for shadows the shape batch cannot draw.
     */
    private void drawLegacyBoxShadow(
            class_332 context,
            List<CssBoxShadow.PaintLayer> layers,
            int x,
            int y,
            int width,
            int height,
            ShapeRenderer.CornerRadii radii,
            double opacity) {
        // Draws each layer directly. An inset layer becomes an outline ring of thickness
        // |expansion| (at least 1), scissored to the box. An outer layer becomes a rectangle grown
        // by its expansion. Expansion 4 at offset (2, 3) on a 40×20 box gives 48×28 at (x − 2, y −
        // 1) with radii increased by 4.
        for (CssBoxShadow.PaintLayer layer : layers) {
            int expansion = round(layer.expansion());
            if (layer.inset()) {
                int thickness = Math.max(1, Math.abs(expansion));
                flushShapes();
                context.method_44379(x, y, x + width, y + height);
                UiRenderMetrics.clipChange();
                try {
                    ShapeRenderer.roundedOutline(
                            context,
                            x + round(layer.offsetX()),
                            y + round(layer.offsetY()),
                            width,
                            height,
                            radii,
                            thickness,
                            CssColor.multiplyAlpha(layer.color(), opacity));
                } finally {
                    context.method_44380();
                    UiRenderMetrics.clipChange();
                }
                continue;
            }

            int shadowWidth = width + expansion * 2;
            int shadowHeight = height + expansion * 2;
            if (shadowWidth <= 0 || shadowHeight <= 0) {
                continue;
            }
            int shadowX = x + round(layer.offsetX()) - expansion;
            int shadowY = y + round(layer.offsetY()) - expansion;
            // Negative expansion shrinks the rectangle but leaves the radii as they are. Expansion
            // −3 on 40×20 gives 34×14.
            int growth = Math.max(0, expansion);
            ShapeRenderer.CornerRadii shadowRadii = new ShapeRenderer.CornerRadii(
                    radii.topLeft() + growth,
                    radii.topRight() + growth,
                    radii.bottomRight() + growth,
                    radii.bottomLeft() + growth);
            int shadowColor = CssColor.multiplyAlpha(layer.color(), opacity);
            ShapeRenderer.roundedRect(
                    context,
                    shadowX,
                    shadowY,
                    shadowWidth,
                    shadowHeight,
                    shadowRadii,
                    shadowColor);
        }
    }

    /**
     * Uses Double.compare, so −0.0 translation or rotation counts as a transform and the box is
     * treated as not axis-aligned.
     */
    private static boolean identityTransform(AnimatedProperties motion) {
        return Double.compare(motion.translateX(), 0.0D) == 0
                && Double.compare(motion.translateY(), 0.0D) == 0
                && Double.compare(motion.scaleX(), 1.0D) == 0
                && Double.compare(motion.scaleY(), 1.0D) == 0
                && Double.compare(motion.rotation(), 0.0D) == 0;
    }

    /**
     * Culling is allowed only when the box is not visible, clips its children and has no
     * transform, which limits it to the case where no descendant can appear.
     */
    static boolean safeToCullSubtree(
            boolean paintVisible,
            boolean clipsChildren,
            boolean axisAligned) {
        // A transform can move the current entry or any descendant into the visible
        // intersection of a clip whose own geometry is currently empty. Preserve the
        // traversal state until its paint clip proves that the whole subtree cannot
        // intersect the clip.
        return !paintVisible && clipsChildren && axisAligned;
    }

    /**
     * Paints the closed select: a trimmed label at x + 6, centred vertically, and an arrow near
     * the right edge, both at 45 percent opacity when disabled. An open select with options also
     * queues a popup positioned against the viewport.
     */
    private void drawCssSelectControl(
            class_332 context,
            UiElement element,
            PaintStyle style,
            UiSelectControlPaint.State state,
            ResponsiveContext responsive,
            int x,
            int y,
            int width,
            int height,
            double opacity) {
        double stateOpacity = opacity * (element.disabled() ? 0.45D : 1.0D);
        int textColor = CssColor.multiplyAlpha(style.textColor(), stateOpacity);
        // Reserves 22 pixels on the right for the arrow. A 100-wide select gives 78 pixels of
        // label text.
        int availableTextWidth = Math.max(1, width - 22);
        class_2960 provider = CompactNativeText.font(responsive.guiScale());
        class_5481 label =
                trimNativeControlText(state.selectedLabel(), availableTextWidth, provider);
        flushShapes();
        int textY = y + Math.max(0, (height - textRenderer.field_2000) / 2);
        context.method_51430(textRenderer, label, x + 6, textY, textColor, false);
        // The arrow centre is max(7, width − 11) from the left, so width 100 puts it at x + 89.
        drawSelectArrow(
                context,
                x + Math.max(7, width - 11),
                y + Math.max(4, height / 2),
                state.open(),
                textColor);
        if (!state.open() || state.options().isEmpty()) {
            return;
        }

        UiSelectControlPaint.Geometry geometry = UiSelectControlPaint.geometry(
                x,
                y,
                width,
                height,
                Math.max(1, round(responsive.viewportWidth())),
                Math.max(1, round(responsive.viewportHeight())),
                state.options().size(),
                state.visibleOptions());
        // Geometry that leaves no visible rows queues nothing.
        if (geometry.visibleRows() <= 0) {
            return;
        }
        // The popup is deferred so it paints after the rest of the tree,
        // outside ancestor clips.
        selectOverlays.add(new SelectOverlay(state, geometry, style, stateOpacity, provider));
    }

    /**
     * Draws each queued popup in order. Its frame, row highlight, selection marks and scroll
     * indicator go through the batch, which is flushed before the option labels are drawn.
     */
    private void paintSelectOverlays(class_332 context) {
        for (SelectOverlay overlay : selectOverlays) {
            UiSelectControlPaint.State state = overlay.state();
            UiSelectControlPaint.Geometry geometry = overlay.geometry();
            PaintStyle style = overlay.style();
            double opacity = overlay.opacity();
            int authoredBackground = style.backgroundColor();
            // A fully transparent authored background, alpha byte 0 read with >>> 24, falls back
            // to a fixed opaque popup colour, so options stay readable.
            int background = (authoredBackground >>> 24) == 0
                    ? CssColor.multiplyAlpha(0xFF160E20, opacity)
                    : CssColor.multiplyAlpha(authoredBackground, opacity);
            int border = CssColor.multiplyAlpha(style.textColor(), opacity * 0.52D);
            int accent = CssColor.multiplyAlpha(style.textColor(), opacity);
            int highlight = CssColor.multiplyAlpha(style.textColor(), opacity * 0.20D);
            UiShapeBatch.CornerRadii radii = UiShapeBatch.CornerRadii.uniform(3.0F);
            activeShapeBatch.borderedRoundedRect(
                    geometry.popupX(),
                    geometry.popupY(),
                    geometry.popupWidth(),
                    geometry.popupHeight(),
                    radii,
                    background,
                    1.0F,
                    border);

            // Draws only as many rows as both the geometry and the state's visible slice allow.
            int rowCount = Math.min(
                    geometry.visibleRows(),
                    state.visibleSlice().size());
            for (int row = 0; row < rowCount; row++) {
                int optionIndex = state.windowStart() + row;
                UiSelectControlPaint.Option option = state.options().get(optionIndex);
                // Rows start one pixel below the popup top. Row 2 with rowHeight 12 sits at popupY
                // + 25.
                int rowY = geometry.popupY() + 1 + row * geometry.rowHeight();
                if (optionIndex == state.highlightedIndex()) {
                    activeShapeBatch.roundedRect(
                            geometry.popupX() + 2,
                            rowY + 1,
                            Math.max(1, geometry.popupWidth() - 4),
                            Math.max(1, geometry.rowHeight() - 2),
                            2.0F,
                            highlight);
                }
                if (option.selected()) {
                    // The selection mark is a 2-pixel bar half a row tall, offset by a quarter row
                    // (at least 2). A row height of 12 gives a bar 6 tall starting 3 pixels down.
                    activeShapeBatch.roundedRect(
                            geometry.popupX() + 3,
                            rowY + Math.max(2, geometry.rowHeight() / 4),
                            2.0F,
                            Math.max(2, geometry.rowHeight() / 2),
                            1.0F,
                            accent);
                }
            }

            // Long lists do not have an authored scrollbar node. Keep this indicator
            // inside the popup rectangle.
            boolean scrollable = state.options().size() > geometry.visibleRows();
            // The thumb size matches the visible fraction and its position matches windowStart
            // over the maximum window. A 100-pixel track with 5 of 20 rows gives a thumb of 25.
            // Window 6 of 15 puts it 30 pixels down the 75 pixels of travel.
            if (scrollable) {
                int trackHeight = Math.max(1, geometry.popupHeight() - 4);
                int trackX = geometry.popupX() + geometry.popupWidth() - 5;
                int trackY = geometry.popupY() + 2;
                int thumbHeight = Math.max(
                        6,
                        (int) Math.round(
                                trackHeight
                                        * ((double) geometry.visibleRows()
                                        / state.options().size())));
                // The divisor is kept at least 1.
                int maximumWindow = Math.max(
                        1,
                        state.options().size() - geometry.visibleRows());
                int thumbTravel = Math.max(0, trackHeight - thumbHeight);
                int thumbY = trackY + (int) Math.round(
                        thumbTravel
                                * ((double) state.windowStart() / maximumWindow));
                activeShapeBatch.roundedRect(
                        trackX,
                        trackY,
                        2.0F,
                        trackHeight,
                        1.0F,
                        CssColor.multiplyAlpha(style.textColor(), opacity * 0.12D));
                activeShapeBatch.roundedRect(
                        trackX,
                        thumbY,
                        2.0F,
                        thumbHeight,
                        1.0F,
                        CssColor.multiplyAlpha(style.textColor(), opacity * 0.52D));
            }

            // The batch owns all filled shapes. Vanilla's text path has its own
            // ordering, so text must not be emitted until the rectangles above have
            // reached the buffered context or it can be hidden behind the popup.
            flushShapes();
            // Leaves 14 pixels of padding for labels, or 18 when the indicator takes space on the
            // right.
            int textWidth = Math.max(1, geometry.popupWidth() - (scrollable ? 18 : 14));
            for (int row = 0; row < rowCount; row++) {
                int optionIndex = state.windowStart() + row;
                UiSelectControlPaint.Option option = state.options().get(optionIndex);
                int rowY = geometry.popupY() + 1 + row * geometry.rowHeight();
                // Disabled options are drawn at 38 percent of the popup opacity.
                int optionColor = CssColor.multiplyAlpha(
                        style.textColor(),
                        opacity * (option.disabled() ? 0.38D : 1.0D));
                class_5481 optionLabel = trimNativeControlText(
                        option.label(),
                        textWidth,
                        overlay.fontProvider());
                context.method_51430(
                        textRenderer,
                        optionLabel,
                        geometry.popupX() + 8,
                        rowY + Math.max(0, (geometry.rowHeight() - textRenderer.field_2000) / 2),
                        optionColor,
                        false);
            }
        }
    }

    /**
     * Styles the text with the given font provider, trims it with method_1714 to the pixel width,
     * and turns it into a class_5481 through class_2477.method_10517().method_30934.
     */
    private class_5481 trimNativeControlText(
            String value,
            int width,
            class_2960 provider) {
        class_2561 styled = CssFontFamily.text(value, provider, "normal");
        return class_2477.method_10517().method_30934(
                textRenderer.method_1714(styled, width));
    }

    /**
     * Draws three one-pixel rows 2 × half + 1 wide. When closed, they widen 3, 5, 7 from top to
     * bottom. When open, they narrow 7, 5, 3, so the arrow flips.
     */
    private static void drawSelectArrow(
            class_332 context,
            int centerX,
            int centerY,
            boolean open,
            int color) {
        for (int row = 0; row < 3; row++) {
            int halfWidth = open ? 3 - row : row + 1;
            int y = centerY + row - 1;
            context.method_25294(
                    centerX - halfWidth,
                    y,
                    centerX + halfWidth + 1,
                    y + 1,
                    color);
        }
    }

    /**
     * Paints the built-in look of checkbox, radio and range inputs. The colours are text colour at
     * full, 34 percent and 16 percent alpha (26 percent when hovered), all dimmed to 45 percent
     * when disabled. Button-like and all other kinds draw nothing here.
     */
    private void drawCssInputControl(
            class_332 context,
            UiElement element,
            PaintStyle style,
            CssInputControlPaint.Kind kind,
            int x,
            int y,
            int width,
            int height,
            double opacity) {
        double stateOpacity = opacity * (element.disabled() ? 0.45D : 1.0D);
        int accent = CssColor.multiplyAlpha(style.textColor(), stateOpacity);
        int muted = CssColor.multiplyAlpha(style.textColor(), stateOpacity * 0.34D);
        int hover = CssColor.multiplyAlpha(
                style.textColor(),
                stateOpacity * (element.hovered() ? 0.26D : 0.16D));
        if (kind == CssInputControlPaint.Kind.CHECKBOX) {
            // The checkbox is a centred square with the shorter side as its size, at least 6. A
            // 20×14 box gives a 14-pixel square at x + 3 with corner radius 2.
            int size = Math.max(6, Math.min(width, height));
            int left = x + (width - size) / 2;
            int top = y + (height - size) / 2;
            boolean checked = CssInputControlPaint.checked(
                    element.hasAttribute("checked"),
                    element.attribute("checked"),
                    element.attribute("value"));
            UiShapeBatch.CornerRadii radii = UiShapeBatch.CornerRadii.uniform(Math.max(1, size / 5));
            activeShapeBatch.borderedRoundedRect(
                    left,
                    top,
                    size,
                    size,
                    radii,
                    checked ? accent : hover,
                    1.0F,
                    checked ? accent : muted);
            if (checked) {
                // The checkmark uses direct fills, so the box shape is flushed first and stays
                // underneath.
                flushShapes();
                drawCheckmark(context, left, top, size, CssColor.multiplyAlpha(0xFFFFFFFF, stateOpacity));
            }
            return;
        }
        if (kind == CssInputControlPaint.Kind.RADIO) {
            CssInputControlPaint.RadioGeometry geometry =
                    CssInputControlPaint.radioGeometry(x, y, width, height);
            boolean checked = CssInputControlPaint.checkedAttribute(
                    element.hasAttribute("checked"),
                    element.attribute("checked"));
            // A full corner radius turns the square into a circle. When checked, it gets a filled
            // dot.
            UiShapeBatch.CornerRadii radii = UiShapeBatch.CornerRadii.uniform(geometry.size() / 2.0F);
            activeShapeBatch.borderedRoundedRect(
                    geometry.x(),
                    geometry.y(),
                    geometry.size(),
                    geometry.size(),
                    radii,
                    checked ? hover : 0,
                    geometry.borderWidth(),
                    checked ? accent : muted);
            if (checked) {
                activeShapeBatch.roundedRect(
                        geometry.dotX(),
                        geometry.dotY(),
                        geometry.dotSize(),
                        geometry.dotSize(),
                        geometry.dotSize() / 2.0F,
                        accent);
            }
            return;
        }
        if (kind == CssInputControlPaint.Kind.BUTTON_LIKE) {
            // The label is painted by the caller through DirectText.
            return;
        }
        if (kind != CssInputControlPaint.Kind.RANGE) {
            return;
        }
        CssInputControlPaint.RangeState range = CssInputControlPaint.range(
                element.attribute("min"),
                element.attribute("max"),
                element.attribute("value"));
        CssInputControlPaint.RangeGeometry geometry =
                CssInputControlPaint.rangeGeometry(x, y, width, height, range.normalized());
        // The filled part of the range track is drawn over the muted full track from the same
        // start. Its width comes from the normalized value.
        activeShapeBatch.roundedRect(
                geometry.trackX(),
                geometry.trackY(),
                geometry.trackWidth(),
                geometry.trackHeight(),
                geometry.trackHeight() / 2,
                muted);
        activeShapeBatch.roundedRect(
                geometry.trackX(),
                geometry.trackY(),
                geometry.filledWidth(),
                geometry.trackHeight(),
                geometry.trackHeight() / 2,
                accent);
        // On hover, a halo 2 pixels larger on each side is drawn under the thumb.
        if (element.hovered()) {
            activeShapeBatch.roundedRect(
                    geometry.thumbX() - 2,
                    geometry.thumbY() - 2,
                    geometry.thumbSize() + 4,
                    geometry.thumbSize() + 4,
                    (geometry.thumbSize() + 4) / 2,
                    hover);
        }
        activeShapeBatch.roundedRect(
                geometry.thumbX(),
                geometry.thumbY(),
                geometry.thumbSize(),
                geometry.thumbSize(),
                geometry.thumbSize() / 2,
                accent);
    }

    /**
     * Draws the mark from square cells of size max(1, size / 7): three cells down-right, then five
     * cells up-right starting two cells along. At size 14, the cells are 2 pixels and start at (x
     * + 3, y + 7). Counted as eight fallback shapes.
     */
    private static void drawCheckmark(class_332 context, int x, int y, int size, int color) {
        long shapeStarted = System.nanoTime();
        try {
        int pixel = Math.max(1, size / 7);
        int startX = x + size / 4;
        int startY = y + size / 2;
        for (int index = 0; index < 3; index++) {
            context.method_25294(
                    startX + index * pixel,
                    startY + index * pixel,
                    startX + (index + 1) * pixel,
                    startY + (index + 1) * pixel,
                    color);
        }
        for (int index = 0; index < 5; index++) {
            int px = startX + 2 * pixel + index * pixel;
            int py = startY + 2 * pixel - index * pixel;
            context.method_25294(px, py, px + pixel, py + pixel, color);
        }
            UiRenderMetrics.fallbackShape(8);
        } finally {
            UiRenderMetrics.shapeCpuNanos(System.nanoTime() - shapeStarted);
        }
    }

    /**
     * Draws the track and thumb the scroll manager reports for this box, at least 2 pixels wide.
     * The thumb brightens while the pointer is over the track.
     */
    private void drawScrollbar(
            class_332 context,
            UiBox box,
            ComputedStyle style,
            UiScrollManager scroll,
            int mouseX,
            int mouseY,
            double opacity) {
        UiScrollManager.ScrollbarThumb thumb = scroll.scrollbar(box).orElse(null);
        if (thumb == null) {
            return;
        }
        boolean hovered = thumb.containsTrack(mouseX, mouseY);
        int trackColor = CssColor.multiplyAlpha(0x44231A2B, opacity);
        int thumbColor = CssColor.multiplyAlpha(hovered ? 0xD9E5BD6D : 0x99B99967, opacity);
        drawRoundedSubpixelRect(
                context,
                thumb.x(),
                thumb.trackY(),
                Math.max(2.0D, thumb.width()),
                Math.max(1.0D, thumb.trackHeight()),
                trackColor);
        drawRoundedSubpixelRect(
                context,
                thumb.x(),
                thumb.y(),
                Math.max(2.0D, thumb.width()),
                Math.max(1.0D, thumb.height()),
                thumbColor);
    }

    /**
     * Draws a pill-shaped rectangle at subpixel precision. The radius is half the shorter raster
     * side, at least 1, so a 4×30 bar gets radius 2.
     */
    private void drawRoundedSubpixelRect(
            class_332 context,
            double x,
            double y,
            double width,
            double height,
            int color) {
        SubpixelBox box = SubpixelBox.of(x, y, width, height);
        if (box.rasterWidth() <= 0 || box.rasterHeight() <= 0) {
            return;
        }
        pushSubpixel(context, box);
        try {
            activeShapeBatch.roundedRect(
                    box.rasterX(),
                    box.rasterY(),
                    box.rasterWidth(),
                    box.rasterHeight(),
                    Math.max(1, Math.min(box.rasterWidth(), box.rasterHeight()) / 2),
                    color);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private UiComponentContext componentContext(
            class_332 context,
            UiBox box,
            ComputedStyle style,
            BindingContext bindings,
            UiScrollManager scroll,
            int mouseX,
            int mouseY,
            float delta,
            double opacity) {
        // Tooltips reach this form, which passes no shape batch.
        return componentContext(
                context,
                box,
                style,
                bindings,
                scroll,
                mouseX,
                mouseY,
                delta,
                opacity,
                null);
    }

    private UiComponentContext componentContext(
            class_332 context,
            UiBox box,
            ComputedStyle style,
            BindingContext bindings,
            UiScrollManager scroll,
            int mouseX,
            int mouseY,
            float delta,
            double opacity,
            UiShapeBatch shapeBatch) {
        // The raster rectangle is computed the same way paint does, so components see the same
        // integer bounds as the box's decoration.
        SubpixelBox raster = SubpixelBox.of(
                box.x(),
                box.y() + scroll.paintOffsetY(box),
                box.width(),
                box.height());
        return new UiComponentContext(
                context,
                client,
                textRenderer,
                bindings,
                box.element(),
                style,
                raster.rasterX(),
                raster.rasterY(),
                raster.rasterWidth(),
                raster.rasterHeight(),
                mouseX,
                mouseY,
                delta,
                opacity,
                shapeBatch);
    }

    /**
     * Maps a point p to translate + origin + scale·rotate·(p − origin), with the origin taken from
     * transform-origin relative to the box. At scale 2 with the origin at the centre of (0, 0, 10,
     * 10), the corner (0, 0) moves to (−5, −5). Rotation in degrees goes through
     * class_7833.field_40718.
     */
    private static void applyTransform(
            class_332 context,
            double x,
            double y,
            double width,
            double height,
            AnimatedProperties motion,
            ComputedStyle style,
            ResponsiveContext responsive) {
        CssTransformOrigin.Origin origin = CssTransformOrigin.resolve(
                style.value("transform-origin", "50% 50%"),
                width,
                height,
                responsive);
        double centerX = x + origin.x();
        double centerY = y + origin.y();
        // Translation is applied unconditionally and before the origin shift, so it is not scaled
        // or rotated.
        context.method_51448().method_22904(motion.translateX(), motion.translateY(), 0.0D);
        if (Double.compare(motion.scaleX(), 1.0D) != 0
                || Double.compare(motion.scaleY(), 1.0D) != 0
                || Double.compare(motion.rotation(), 0.0D) != 0) {
            context.method_51448().method_22904(centerX, centerY, 0.0D);
            context.method_51448().method_22905(
                    (float) motion.scaleX(),
                    (float) motion.scaleY(),
                    1.0F);
            if (motion.rotation() != 0.0D) {
                context.method_51448().method_22907(
                        class_7833.field_40718.rotationDegrees((float) motion.rotation()));
            }
            context.method_51448().method_22904(-centerX, -centerY, 0.0D);
        }
    }

    /**
     * Reads background-color and falls back to the background shorthand. Any value containing a
     * gradient gives a transparent solid, because gradients are painted as separate layers. An
     * unparsable value also gives 0.
     */
    private static int backgroundColor(ComputedStyle style) {
        String value = style.value("background-color");
        if (value.isBlank()) {
            value = style.value("background");
        }
        if (value.toLowerCase(Locale.ROOT).contains("gradient(")) {
            return 0;
        }
        return CssColor.parse(value, 0);
    }

    /**
     * Releases the compositor and backdrop, stops listening for invalidations and clears every
     * cache. The AnimationEngine passed to the constructor is also closed here, so it must not be
     * shared with a renderer that stays in use.
     */
    @Override
    public void close() {
        roundedClipCompositor.close();
        backdrop.close();
        textureInvalidation.unsubscribe();
        textures.clear();
        textureMetrics.clear();
        TextureFilterCache.clear();
        svgRenderer.clear();
        preparedText.clear();
        animations.close();
        clearFrameCaches();
        animatedDocument = null;
        animatedLayout = null;
        animatedElements = List.of();
    }
}
