/*
 * Renders a subtree of UI into pooled offscreen framebuffers and composites each result back into
 * its parent through a rounded-clip shader, with a plain textured draw as the fallback. begin
 * picks the parent target (the client's main target or the innermost active layer), runs the
 * caller's flush, takes the pooled framebuffer for the current depth, clears it, enters offscreen
 * capture and pushes a Frame. Closing the returned Layer calls finish, and layers must be closed
 * in reverse order of begin or the whole stack is abandoned. compositeTexture draws an arbitrary
 * texture through the same mask without pushing a layer. A failure sets runtimeHealthy to false,
 * after which begin returns pass-through layers until rearmAfterResourceReload sees a different
 * shader; close defers GL release to the render thread when called elsewhere.
 */
package fr.renrenix.rp.client.ui.engine.render.clip;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.render.UiOffscreenRenderState;
import fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.class_276;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.lwjgl.opengl.GL11;

/**
 * Offscreen compositor that applies the rounded clip shader to a whole clip subtree.
 *
 * <p>Clipped descendants are rendered into a transparent framebuffer and that texture is
 * composited through the dedicated rounded-clip shader.
 *
 * <p>Any failure before descendant rendering falls back to a pass-through layer and
 * disables further rounded clips; after descendant rendering has begun, a failed masked
 * composite replays that one layer without its mask. This keeps UI visible though
 * rounded edges may be temporarily lost.
 */
public final class UiRoundedClipCompositor implements AutoCloseable {
    /**
     * Consulted on every activation check through featureEnabledByProperty when the public
     * constructor is used; parsed with Boolean.parseBoolean, so only "true" in any letter case
     * keeps the feature on, and an unset property means on.
     */
    public static final String FEATURE_PROPERTY = "renrenix.ui.roundedClipCompositor";
    /**
     * Read once in the public constructor with Integer.getInteger; a missing or non-numeric value
     * yields DEFAULT_MAX_NESTING_DEPTH, and the result is then clamped by resolveMaximumDepth.
     */
    public static final String MAX_DEPTH_PROPERTY = "renrenix.ui.roundedClipMaxDepth";
    public static final int DEFAULT_MAX_NESTING_DEPTH = 4;
    /**
     * Upper bound used by resolveMaximumDepth; since acquire indexes framebuffers by depth and
     * depth stays below maximumDepth, it also bounds how many pooled framebuffers begin can
     * create.
     */
    public static final int HARD_MAX_NESTING_DEPTH = 8;

    private final class_310 client;
    private final BooleanSupplier featureEnabled;
    private final int maximumDepth;
    /**
     * One framebuffer per nesting depth, index 0 for the outermost layer; slots may be null until
     * acquire first fills them, and entries are reused across frames rather than recreated.
     */
    private final List<class_6367> pool = new ArrayList<>();
    /**
     * Open layers in begin order: peekLast is the innermost, whose target becomes the parent of
     * the next begin, and peekFirst's parent is the root target rebound on recovery or close.
     */
    private final Deque<Frame> active = new ArrayDeque<>();
    /**
     * Bypass reasons already warned about, so each reason warns at most once until
     * rearmAfterResourceReload removes the runtime and shader ones.
     */
    private final EnumSet<Activation> loggedBypasses = EnumSet.noneOf(Activation.class);

    /**
     * Size the pool was last prepared for; the initial -1 makes the first preparePool call run,
     * and close resets it so a later size is never assumed to match.
     */
    private int pooledWidth = -1;
    private int pooledHeight = -1;
    /**
     * Cleared by disableRuntime on any GL or shader failure; while false, chooseActivation yields
     * RUNTIME_DISABLED and clips fail open.
     */
    private boolean runtimeHealthy = true;
    private boolean runtimeFailureLogged;
    /**
     * Shader in effect when the runtime was disabled; rearming requires the registry to offer a
     * different instance, so a reload that returns the same shader leaves the compositor disabled.
     */
    private class_5944 runtimeFailureShader;
    /**
     * Last shader that passed activation; disableRuntime records it as the failing shader when the
     * registry offers none at that moment.
     */
    private class_5944 observedShader;
    /**
     * Volatile because close may run off the render thread, where it only flips state and
     * schedules the GL release.
     */
    private volatile boolean closed;

    public UiRoundedClipCompositor(class_310 client) {
        this(client, UiRoundedClipCompositor::featureEnabledByProperty,
                resolveMaximumDepth(Integer.getInteger(MAX_DEPTH_PROPERTY, DEFAULT_MAX_NESTING_DEPTH)));
    }

    UiRoundedClipCompositor(
            class_310 client,
            BooleanSupplier featureEnabled,
            int maximumDepth
    ) {
        this.client = Objects.requireNonNull(client, "client");
        this.featureEnabled = Objects.requireNonNull(featureEnabled, "featureEnabled");
        // Clamped here as well, so the package-private constructor also stays within
        // 1..HARD_MAX_NESTING_DEPTH; for example 0 becomes 1 and 12 becomes 8.
        this.maximumDepth = resolveMaximumDepth(maximumDepth);
    }

    /**
     * Starts a rounded clip layer. The callback must flush pending GUI geometry
     * before the offscreen target is bound; an active scissor is suspended while the
     * target is cleared and restored afterwards.
     */
    public Layer begin(UiClipStack.RoundedRect clip, Runnable flushPendingGeometry) {
        UiClipStack.RoundedRect safeClip = Objects.requireNonNull(clip, "clip");
        Runnable flush = Objects.requireNonNull(flushPendingGeometry, "flushPendingGeometry");
        // A nested clip's parent is the enclosing layer's framebuffer, so it composites into that
        // layer rather than straight into the main target.
        class_276 parent = active.isEmpty() ? client.method_1522() : active.peekLast().target;
        // A null parent gives size 0, which chooseActivation reports as INVALID_VIEWPORT.
        int parentWidth = parent == null ? 0 : parent.field_1482;
        int parentHeight = parent == null ? 0 : parent.field_1481;
        class_5944 currentShader = UiRoundedClipShaderRegistry.shader().orElse(null);

        Activation activation = chooseActivation(
                featureEnabled.getAsBoolean(),
                currentShader != null,
                RenderSystem.isOnRenderThread(),
                !closed,
                runtimeHealthy,
                active.size(),
                maximumDepth,
                parentWidth,
                parentHeight
        );
        // Every non-active outcome returns a pass-through Layer, so the caller still draws its
        // content directly, only without rounding; a null parent is reported as INVALID_VIEWPORT
        // whatever the other checks returned.
        if (activation != Activation.ACTIVE || parent == null) {
            reportBypass(parent == null ? Activation.INVALID_VIEWPORT : activation);
            return Layer.passThrough();
        }
        // Remembered so a later disableRuntime can name this shader as the failing one even if the
        // registry no longer offers it.
        observedShader = currentShader;

        boolean captureEntered = false;
        try {
            // Pending geometry belongs to the parent target and must be drawn before
            // the offscreen target is bound.
            flush.run();
            // The pool is resized only at the outermost begin, because nested layers are sized
            // from a parent that is itself a pooled framebuffer of the root size.
            if (active.isEmpty()) {
                preparePool(parentWidth, parentHeight);
            }
            // Depth is the number of open layers, so the first layer uses slot 0, a layer nested
            // inside it slot 1, and so on.
            class_6367 target = acquire(active.size(), parentWidth, parentHeight);
            target.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
            clearTransparent(target);

            // captureEntered records that endCapture is owed if a later step throws.
            UiOffscreenRenderState.beginCapture();
            captureEntered = true;
            // Logical size is clamped to at least 1 so CompositeQuad.from derives a scale instead
            // of returning its empty quad.
            Frame frame = new Frame(
                    parent,
                    target,
                    safeClip,
                    flush,
                    Math.max(1, client.method_22683().method_4486()),
                    Math.max(1, client.method_22683().method_4502())
            );
            active.addLast(frame);
            return new Layer(this, frame, true);
        } catch (RuntimeException exception) {
            if (captureEntered) {
                try {
                    UiOffscreenRenderState.endCapture();
                } catch (RuntimeException stateFailure) {
                    exception.addSuppressed(stateFailure);
                    // If endCapture itself fails, its exception is attached to the original and
                    // the capture state is reset wholesale.
                    UiOffscreenRenderState.reset();
                }
            }
            // Rebinding the parent lets the caller keep drawing where it would have drawn without
            // this layer.
            restoreTarget(parent);
            disableRuntime("could not begin an offscreen layer", exception);
            return Layer.passThrough();
        }
    }

    /**
     * Composites a texture through the rounded mask into the current target.
     * Returning false means the caller should use its own fail-open rectangular draw.
     */
    public boolean compositeTexture(
            int textureId,
            int sourceWidth,
            int sourceHeight,
            UiClipStack.RoundedRect destination,
            float opacity,
            Runnable flushPendingGeometry
    ) {
        UiClipStack.RoundedRect safeDestination = Objects.requireNonNull(destination, "destination");
        Runnable flush = Objects.requireNonNull(flushPendingGeometry, "flushPendingGeometry");
        // Opacity is validated before any GL work and outside the fail-open handling, so a
        // non-finite value throws to the caller.
        float safeOpacity = opacity(opacity);
        class_276 target = active.isEmpty() ? client.method_1522() : active.peekLast().target;
        int targetWidth = target == null ? 0 : target.field_1482;
        int targetHeight = target == null ? 0 : target.field_1481;
        class_5944 shader = UiRoundedClipShaderRegistry.shader().orElse(null);
        // Depth 0 against a limit of 1 makes the depth check pass, since compositing a texture
        // pushes no layer.
        Activation activation = chooseActivation(
                featureEnabled.getAsBoolean(),
                shader != null,
                RenderSystem.isOnRenderThread(),
                !closed,
                runtimeHealthy,
                0,
                1,
                targetWidth,
                targetHeight
        );
        // An invalid texture id or source size is reported as INVALID_VIEWPORT, and false tells
        // the caller to draw the texture itself.
        if (activation != Activation.ACTIVE || target == null || textureId <= 0
                || sourceWidth <= 0 || sourceHeight <= 0) {
            reportBypass(target == null || textureId <= 0 || sourceWidth <= 0 || sourceHeight <= 0
                    ? Activation.INVALID_VIEWPORT : activation);
            return false;
        }
        observedShader = shader;
        // A source texture id equal to the target's method_30277() is refused as a feedback loop,
        // with the warning logged only the first time.
        if (textureId == target.method_30277()) {
            if (loggedBypasses.add(Activation.TEXTURE_FEEDBACK)) {
                UiLog.warn("Rounded UI texture composite refused a source/destination feedback loop; the caller must use its fallback");
            }
            return false;
        }

        try {
            // Pending geometry is flushed first so it is drawn before, and therefore beneath, the
            // composited texture.
            flush.run();
            drawMaskedTexture(
                    textureId,
                    sourceWidth,
                    sourceHeight,
                    targetWidth,
                    targetHeight,
                    Math.max(1, client.method_22683().method_4486()),
                    Math.max(1, client.method_22683().method_4502()),
                    safeDestination,
                    safeOpacity,
                    shader
            );
            restoreTarget(target);
            return true;
        } catch (RuntimeException exception) {
            // The failure is handed to the shader registry and the target rebound; runtimeHealthy
            // is not changed here, so later layers still go through chooseActivation as before.
            UiRoundedClipShaderRegistry.disableAfterCompositeFailure(exception);
            restoreTarget(target);
            UiLog.warn("Rounded UI texture composite failed; the caller must use its fallback ({})", exception.toString());
            return false;
        }
    }

    public int activeDepth() {
        return active.size();
    }

    public int pooledLayerCount() {
        return pool.size();
    }

    public int maximumDepth() {
        return maximumDepth;
    }

    /**
     * Reports false once closed even if the supplier still answers true.
     */
    public boolean isFeatureEnabled() {
        return !closed && featureEnabled.getAsBoolean();
    }

    /**
     * Re-enables the shader path after a resource reload once a different shader
     * than the one that failed is available.
     */
    public boolean rearmAfterResourceReload() {
        // Rearming needs an open compositor with no layer in progress, a runtime currently marked
        // unhealthy, and a shader present that is not the one recorded at failure.
        class_5944 currentShader = UiRoundedClipShaderRegistry.shader().orElse(null);
        boolean rearm = shouldRearmAfterResourceReload(
                !closed,
                active.isEmpty(),
                runtimeHealthy,
                currentShader != null,
                currentShader != runtimeFailureShader
        );
        if (!rearm) {
            return false;
        }
        // Resetting the failure bookkeeping lets the next failure log again, and removing the two
        // bypass entries lets those warnings fire once more.
        runtimeHealthy = true;
        runtimeFailureLogged = false;
        runtimeFailureShader = null;
        observedShader = currentShader;
        loggedBypasses.remove(Activation.RUNTIME_DISABLED);
        loggedBypasses.remove(Activation.SHADER_UNAVAILABLE);
        UiLog.info("Rounded UI clip compositor re-armed after shader resource reload");
        return true;
    }

    /**
     * Ends the innermost layer: flushes its pending geometry into the offscreen target, pops it,
     * ends capture, rebinds the parent, then draws the layer into the parent masked, or unmasked
     * if masking fails.
     */
    private void finish(Frame frame) {
        // After close the stack is already cleared and the framebuffers are being released, so a
        // late Layer.close does nothing.
        if (closed || frame == null) {
            return;
        }
        // Closing anything but the innermost layer abandons every open layer and disables the
        // runtime rather than guessing which framebuffer to return to.
        if (active.peekLast() != frame) {
            recoverUnbalancedStack();
            return;
        }

        RuntimeException flushFailure = null;
        // A flush failure is held until the layer has been composited, so already-captured content
        // still reaches the parent before the runtime is disabled.
        try {
            frame.flush.run();
        } catch (RuntimeException exception) {
            flushFailure = exception;
        }
        // Popped even after a failed flush so the stack stays balanced for the enclosing layer.
        active.removeLast();

        try {
            UiOffscreenRenderState.endCapture();
            frame.target.method_1240();
            frame.parent.method_1235(true);
        } catch (RuntimeException exception) {
            // If the parent cannot be restored nothing is composited; the layer's content is
            // dropped for this frame and the runtime disabled.
            UiOffscreenRenderState.reset();
            restoreTarget(frame.parent);
            disableRuntime("could not restore the parent framebuffer", exception);
            return;
        }

        boolean composited = false;
        class_5944 shader = UiRoundedClipShaderRegistry.shader().orElse(null);
        // With no shader registered, composited stays false and the unmasked path runs, reporting
        // SHADER_UNAVAILABLE once.
        if (shader != null) {
            try {
                compositeMasked(frame, shader);
                composited = true;
            } catch (RuntimeException exception) {
                UiRoundedClipShaderRegistry.disableAfterCompositeFailure(exception);
                UiLog.warn("Rounded UI clip composite failed; retrying this layer without its rounded mask ({})",
                        exception.toString());
            }
        }
        // The unmasked fallback draws the whole layer texture over the whole parent, keeping the
        // content but losing the rounded corners.
        if (!composited) {
            try {
                compositeUnmasked(frame);
                reportBypass(Activation.SHADER_UNAVAILABLE);
            } catch (RuntimeException exception) {
                disableRuntime("could not execute the fail-open unmasked composite", exception);
            }
        }
        // Rebinds the parent once more so the caller continues drawing into it whichever composite
        // path ran.
        restoreTarget(frame.parent);
        if (flushFailure != null) {
            disableRuntime("the renderer flush failed at a clip boundary", flushFailure);
        }
    }

    /**
     * Source and destination sizes match at begin time, because pooled framebuffers are sized from
     * the root target; the full opacity of 1.0 leaves the layer's own alpha unchanged.
     */
    private void compositeMasked(Frame frame, class_5944 shader) {
        drawMaskedTexture(
                frame.target.method_30277(),
                frame.target.field_1482,
                frame.target.field_1481,
                frame.parent.field_1482,
                frame.parent.field_1481,
                frame.logicalWidth,
                frame.logicalHeight,
                frame.clip,
                1.0F,
                shader
        );
    }

    /**
     * Draws one quad covering the clip bounds in destination pixels and leaves the rounded cut to
     * the shader, driven by the uniforms set below.
     */
    private void drawMaskedTexture(
            int textureId,
            int sourceWidth,
            int sourceHeight,
            int destinationWidth,
            int destinationHeight,
            int logicalWidth,
            int logicalHeight,
            UiClipStack.RoundedRect clip,
            float opacity,
            class_5944 shader
    ) {
        CompositeQuad quad = CompositeQuad.from(
                clip,
                destinationWidth,
                destinationHeight,
                logicalWidth,
                logicalHeight
        );
        // A clip entirely outside the target, or with zero area, draws nothing and still returns
        // normally as a success.
        if (quad.isEmpty()) {
            return;
        }

        // All six uniforms are looked up before the buffer is started, so a shader lacking one
        // throws before any vertex is written.
        class_284 framebufferSize = requiredUniform(shader, "FramebufferSize");
        class_284 sourceSize = requiredUniform(shader, "SourceSize");
        class_284 guiScale = requiredUniform(shader, "GuiScale");
        class_284 clipRect = requiredUniform(shader, "ClipRect");
        class_284 cornerRadii = requiredUniform(shader, "CornerRadii");
        class_284 opacityUniform = requiredUniform(shader, "Opacity");
        UiClipStack.Rect bounds = clip.bounds();
        UiClipStack.CornerRadii radii = clip.radii();

        // The quad is in destination pixels. The mask parameters remain in GUI units
        // and are converted by GuiScale in the shader.
        shader.method_34583("DiffuseSampler", textureId);
        framebufferSize.method_1255(destinationWidth, destinationHeight);
        sourceSize.method_1255(sourceWidth, sourceHeight);
        guiScale.method_1255(quad.guiScaleX, quad.guiScaleY);
        clipRect.method_35657(bounds.x(), bounds.y(), bounds.width(), bounds.height());
        cornerRadii.method_35657(
                radii.topLeft(),
                radii.topRight(),
                radii.bottomRight(),
                radii.bottomLeft()
        );
        opacityUniform.method_1251(opacity);

        class_287 buffer = class_289.method_1348().method_1349();
        boolean premultipliedComposite = false;
        try {
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
            writeTexturedQuad(buffer, quad);
            prepareCompositeState();
            // premultipliedComposite pairs begin with end, so the end call in finally runs only
            // when begin succeeded.
            UiOffscreenRenderState.beginPremultipliedComposite();
            premultipliedComposite = true;
            RenderSystem.setShader(() -> shader);
            // The shader colour is reset to opaque white so a tint left by earlier GUI drawing
            // does not multiply the layer.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            class_286.method_43433(buffer.method_1326());
            UiRenderMetrics.shaderBind(shader);
            UiRenderMetrics.textureSubmission(textureId);
        } catch (RuntimeException exception) {
            // After the cleanup the exception is rethrown so finish or compositeTexture choose
            // their own fallback.
            if (buffer.method_22893()) {
                buffer.method_1343();
            }
            throw exception;
        } finally {
            if (premultipliedComposite) {
                try {
                    UiOffscreenRenderState.endPremultipliedComposite();
                } catch (RuntimeException exception) {
                    UiOffscreenRenderState.reset();
                    disableRuntime("could not leave premultiplied composite state", exception);
                }
            }
            // GUI render state is restored on every path, success or failure.
            restoreCompositeState();
        }
    }

    /**
     * Fallback composite with the shader from class_757.method_34542: copies the whole layer
     * texture onto the full target with its own matrices, ignoring the clip.
     */
    private void compositeUnmasked(Frame frame) {
        class_5944 shader = class_757.method_34542();
        if (shader == null) {
            throw new IllegalStateException("Minecraft position/texture shader is unavailable");
        }

        int width = frame.target.field_1482;
        int height = frame.target.field_1481;
        // The U and V extents are the ratios field_1480/field_1482 and field_1477/field_1481; when
        // each pair is equal they are 1.0 and the whole texture is sampled.
        float maximumU = (float) frame.target.field_1480 / frame.target.field_1482;
        float maximumV = (float) frame.target.field_1477 / frame.target.field_1481;
        shader.method_34583("Sampler0", frame.target.method_30277());
        // Matrix uniforms are set directly for this draw: the model translation moves z=0 to
        // -2000, which the orthographic near 1000 and far 3000 place in the middle of the depth
        // range.
        if (shader.field_29470 != null) {
            shader.field_29470.method_1250(new org.joml.Matrix4f().translation(0.0F, 0.0F, -2000.0F));
        }
        // Passing height as bottom and 0 as top makes y grow downward in framebuffer pixels.
        if (shader.field_29471 != null) {
            shader.field_29471.method_1250(
                    new org.joml.Matrix4f().setOrtho(0.0F, width, height, 0.0F, 1000.0F, 3000.0F));
        }

        class_287 buffer = class_289.method_1348().method_1349();
        boolean bound = false;
        boolean premultipliedComposite = false;
        try {
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
            // The vertex at y=height gets v=0 and the one at y=0 gets v=maximumV, flipping
            // vertically because OpenGL textures store their rows bottom-up.
            buffer.method_22912(0.0, height, 0.0).method_22913(0.0F, 0.0F).method_1344();
            buffer.method_22912(width, height, 0.0).method_22913(maximumU, 0.0F).method_1344();
            buffer.method_22912(width, 0.0, 0.0).method_22913(maximumU, maximumV).method_1344();
            buffer.method_22912(0.0, 0.0, 0.0).method_22913(0.0F, maximumV).method_1344();
            prepareCompositeState();
            UiOffscreenRenderState.beginPremultipliedComposite();
            premultipliedComposite = true;
            shader.method_34586();
            // bound ensures method_34585 runs only after method_34586 succeeded.
            bound = true;
            class_286.method_43437(buffer.method_1326());
            UiRenderMetrics.shaderBind(shader);
            UiRenderMetrics.textureSubmission(frame.target.method_30277());
        } catch (RuntimeException exception) {
            if (buffer.method_22893()) {
                buffer.method_1343();
            }
            throw exception;
        } finally {
            if (bound) {
                shader.method_34585();
            }
            if (premultipliedComposite) {
                try {
                    UiOffscreenRenderState.endPremultipliedComposite();
                } catch (RuntimeException exception) {
                    UiOffscreenRenderState.reset();
                    disableRuntime("could not leave fail-open composite state", exception);
                }
            }
            restoreCompositeState();
        }
    }

    /**
     * Corners are written bottom-left, bottom-right, top-right, top-left, the same order as the
     * unmasked path, each with the coordinates CompositeQuad.from computed.
     */
    private static void writeTexturedQuad(class_287 buffer, CompositeQuad quad) {
        buffer.method_22912(quad.left, quad.bottom, 0.0)
                .method_22913(quad.uLeft, quad.vBottom)
                .method_1344();
        buffer.method_22912(quad.right, quad.bottom, 0.0)
                .method_22913(quad.uRight, quad.vBottom)
                .method_1344();
        buffer.method_22912(quad.right, quad.top, 0.0)
                .method_22913(quad.uRight, quad.vTop)
                .method_1344();
        buffer.method_22912(quad.left, quad.top, 0.0)
                .method_22913(quad.uLeft, quad.vTop)
                .method_1344();
    }

    /**
     * A missing uniform becomes an exception, so the composite falls back instead of drawing with
     * an incomplete mask.
     */
    private static class_284 requiredUniform(class_5944 shader, String name) {
        class_284 uniform = shader.method_34582(name);
        if (uniform == null) {
            throw new IllegalStateException("rounded clip shader is missing uniform " + name);
        }
        return uniform;
    }

    /**
     * Alpha is written too, since layers are later sampled as textures and their transparency
     * decides what shows through.
     */
    private static void prepareCompositeState() {
        // Write full RGBA without depth testing or culling.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    private static void restoreCompositeState() {
        UiOffscreenRenderState.restoreGuiState();
    }

    /**
     * Resizes every existing pooled framebuffer when the root size changes; on the very first call
     * the pool is empty, so only the recorded size changes.
     */
    private void preparePool(int width, int height) {
        if (width == pooledWidth && height == pooledHeight) {
            return;
        }
        for (class_6367 framebuffer : pool) {
            // The clear colour and nearest filtering that acquire applies to a new framebuffer are
            // applied again after each resize.
            framebuffer.method_1234(width, height, class_310.field_1703);
            framebuffer.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
            framebuffer.method_1232(GL11.GL_NEAREST);
        }
        pooledWidth = width;
        pooledHeight = height;
    }

    /**
     * Pads the pool with nulls up to the requested depth, creates the framebuffer in that slot on
     * first use and resizes it if its size differs; depth 2 on an empty pool adds three slots and
     * fills only slot 2.
     */
    private class_6367 acquire(int depth, int width, int height) {
        while (pool.size() <= depth) {
            pool.add(null);
        }
        class_6367 framebuffer = pool.get(depth);
        if (framebuffer == null) {
            framebuffer = new class_6367(width, height, false, class_310.field_1703);
            framebuffer.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
            framebuffer.method_1232(GL11.GL_NEAREST);
            pool.set(depth, framebuffer);
        } else if (framebuffer.field_1482 != width || framebuffer.field_1481 != height) {
            framebuffer.method_1234(width, height, class_310.field_1703);
        }
        return framebuffer;
    }

    /**
     * The GL scissor box is saved and scissoring disabled so the clear covers the whole
     * framebuffer; the box is restored in finally even if clearing throws.
     */
    private static void clearTransparent(class_6367 target) {
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] scissor = scissorEnabled ? new int[4] : null;
        if (scissorEnabled) {
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            RenderSystem.disableScissor();
        }
        try {
            target.method_1230(class_310.field_1703);
            target.method_1235(true);
        } finally {
            if (scissorEnabled) {
                RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
        }
    }

    /**
     * Drops every open layer, resets capture state, rebinds the outermost parent (or the client's
     * main target when none is open) and disables the runtime.
     */
    private void recoverUnbalancedStack() {
        class_276 root = active.isEmpty() ? client.method_1522() : active.peekFirst().parent;
        active.clear();
        UiOffscreenRenderState.reset();
        restoreTarget(root);
        disableRuntime("clip layers were closed out of LIFO order",
                new IllegalStateException("unbalanced rounded clip compositor stack"));
    }

    /**
     * Off the render thread nothing is touched, since GL calls belong to that thread; a failed
     * rebind disables the runtime instead of throwing.
     */
    private void restoreTarget(class_276 target) {
        if (target == null || !RenderSystem.isOnRenderThread()) {
            return;
        }
        try {
            target.method_1235(true);
        } catch (RuntimeException exception) {
            disableRuntime("could not rebind a framebuffer", exception);
        }
    }

    /**
     * Only the first failure is logged until rearm, but every call updates runtimeFailureShader.
     */
    private void disableRuntime(String reason, RuntimeException exception) {
        runtimeHealthy = false;
        class_5944 currentShader = UiRoundedClipShaderRegistry.shader().orElse(null);
        runtimeFailureShader = currentShader != null ? currentShader : observedShader;
        if (!runtimeFailureLogged) {
            runtimeFailureLogged = true;
            UiLog.warn("Rounded UI clip compositor {}; future clips will fail open ({})",
                    reason, exception.toString());
        }
    }

    /**
     * FEATURE_DISABLED and CLOSED are silent; other reasons log once each, and TEXTURE_FEEDBACK
     * falls to the empty default because compositeTexture logs it itself.
     */
    private void reportBypass(Activation activation) {
        if (activation == Activation.ACTIVE || activation == Activation.FEATURE_DISABLED
                || activation == Activation.CLOSED || !loggedBypasses.add(activation)) {
            return;
        }
        switch (activation) {
            case SHADER_UNAVAILABLE ->
                    UiLog.warn("Rounded UI clip shader is unavailable; clipping will fail open");
            case OFF_RENDER_THREAD ->
                    UiLog.warn("Rounded UI clipping was requested off the render thread; clipping will fail open");
            case DEPTH_LIMIT -> UiLog.warn(
                    "Rounded UI clip nesting exceeded {} layers; deeper clips will fail open",
                    maximumDepth
            );
            case INVALID_VIEWPORT -> UiLog.warn(
                    "Rounded UI clip target has an invalid viewport; clipping will fail open");
            case RUNTIME_DISABLED -> UiLog.warn(
                    "Rounded UI clip compositor is disabled after a render failure; clipping will fail open");
            default -> {
            }
        }
    }

    /**
     * State is dropped at once on the calling thread, while GL work (resetting capture, rebinding
     * the outermost parent, calling method_1238 on each framebuffer) runs on the render thread,
     * immediately or through recordRenderCall.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        class_276 root = active.isEmpty() ? null : active.peekFirst().parent;
        active.clear();
        // Copied before the pool is cleared so the deferred release still holds the framebuffers,
        // skipping unfilled null slots.
        List<class_6367> releasing = pool.stream()
                .filter(Objects::nonNull)
                .toList();
        pool.clear();
        pooledWidth = -1;
        pooledHeight = -1;
        Runnable release = () -> {
            UiOffscreenRenderState.reset();
            if (root != null) {
                root.method_1235(true);
            }
            for (class_6367 framebuffer : releasing) {
                framebuffer.method_1238();
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }

    static boolean featureEnabledByProperty() {
        return Boolean.parseBoolean(System.getProperty(FEATURE_PROPERTY, "true"));
    }

    /**
     * Clamps into 1..HARD_MAX_NESTING_DEPTH: 4 stays 4, 20 becomes 8, -3 becomes 1.
     */
    static int resolveMaximumDepth(int requested) {
        return Math.max(1, Math.min(HARD_MAX_NESTING_DEPTH, requested));
    }

    /**
     * Checks run in a fixed order and the first failing one decides: a closed compositor reports
     * CLOSED even off the render thread, a zero-size target reports INVALID_VIEWPORT even without
     * a shader, and with maximumDepth 4 a begin with four open layers gets DEPTH_LIMIT, allowing
     * at most four nested layers.
     */
    static Activation chooseActivation(
            boolean featureEnabled,
            boolean shaderAvailable,
            boolean renderThread,
            boolean open,
            boolean runtimeHealthy,
            int depth,
            int maximumDepth,
            int parentWidth,
            int parentHeight
    ) {
        if (!open) {
            return Activation.CLOSED;
        }
        if (!featureEnabled) {
            return Activation.FEATURE_DISABLED;
        }
        if (!runtimeHealthy) {
            return Activation.RUNTIME_DISABLED;
        }
        if (!renderThread) {
            return Activation.OFF_RENDER_THREAD;
        }
        if (parentWidth <= 0 || parentHeight <= 0) {
            return Activation.INVALID_VIEWPORT;
        }
        if (!shaderAvailable) {
            return Activation.SHADER_UNAVAILABLE;
        }
        if (depth >= maximumDepth) {
            return Activation.DEPTH_LIMIT;
        }
        return Activation.ACTIVE;
    }

    static boolean shouldRearmAfterResourceReload(
            boolean open,
            boolean idle,
            boolean runtimeHealthy,
            boolean shaderAvailable,
            boolean shaderChanged
    ) {
        // An already healthy compositor never rearms, and neither does one with a layer still
        // open.
        return open && idle && !runtimeHealthy && shaderAvailable && shaderChanged;
    }

    /**
     * Outcome of chooseActivation, and the key for once-only bypass warnings; TEXTURE_FEEDBACK is
     * used only by the feedback refusal in compositeTexture.
     */
    enum Activation {
        ACTIVE,
        FEATURE_DISABLED,
        SHADER_UNAVAILABLE,
        OFF_RENDER_THREAD,
        CLOSED,
        RUNTIME_DISABLED,
        INVALID_VIEWPORT,
        DEPTH_LIMIT,
        TEXTURE_FEEDBACK
    }

    /**
     * Clamps into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; NaN and infinities throw.
     */
    private static float opacity(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("opacity must be finite");
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** One pushed clip layer; closing is idempotent and must occur in descendant-first order. */
    public static final class Layer implements AutoCloseable {
        /**
         * owner and frame are null for pass-through layers, which makes their close a no-op.
         */
        private final UiRoundedClipCompositor owner;
        private final Frame frame;
        /**
         * True only for layers returned from the active path of begin.
         */
        private final boolean composited;
        private boolean closed;

        private Layer(UiRoundedClipCompositor owner, Frame frame, boolean composited) {
            this.owner = owner;
            this.frame = frame;
            this.composited = composited;
        }

        private static Layer passThrough() {
            return new Layer(null, null, false);
        }

        public boolean isComposited() {
            return composited;
        }

        /**
         * The closed flag means only the first close reaches finish, so repeated closes cannot pop
         * an enclosing layer.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (owner != null) {
                owner.finish(frame);
            }
        }
    }

    /**
     * Holds what finish needs for one layer: the framebuffer to return to, the offscreen
     * framebuffer, the clip, the caller's flush, and the GUI logical size captured at begin.
     */
    private static final class Frame {
        private final class_276 parent;
        private final class_6367 target;
        private final UiClipStack.RoundedRect clip;
        private final Runnable flush;
        private final int logicalWidth;
        private final int logicalHeight;

        private Frame(
                class_276 parent,
                class_6367 target,
                UiClipStack.RoundedRect clip,
                Runnable flush,
                int logicalWidth,
                int logicalHeight
        ) {
            this.parent = parent;
            this.target = target;
            this.clip = clip;
            this.flush = flush;
            this.logicalWidth = logicalWidth;
            this.logicalHeight = logicalHeight;
        }
    }

    /**
     * Destination-pixel rectangle and matching texture coordinates for a clip, plus the
     * pixels-per-GUI-unit scale passed to the shader.
     */
    static final class CompositeQuad {
        private final float left;
        private final float top;
        private final float right;
        private final float bottom;
        private final float uLeft;
        private final float vTop;
        private final float uRight;
        private final float vBottom;
        private final float guiScaleX;
        private final float guiScaleY;

        private CompositeQuad(
                float left,
                float top,
                float right,
                float bottom,
                float uLeft,
                float vTop,
                float uRight,
                float vBottom,
                float guiScaleX,
                float guiScaleY
        ) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.uLeft = uLeft;
            this.vTop = vTop;
            this.uRight = uRight;
            this.vBottom = vBottom;
            this.guiScaleX = guiScaleX;
            this.guiScaleY = guiScaleY;
        }

        /**
         * Example: a 1920x1080 framebuffer with a 960x540 logical size gives scale 2; bounds x=10,
         * y=20, right()=110, bottom()=70 give pixels 20, 40, 220, 140, u from 0.0104 to 0.1146,
         * vTop 0.963 and vBottom 0.870.
         */
        static CompositeQuad from(
                UiClipStack.RoundedRect clip,
                int framebufferWidth,
                int framebufferHeight,
                int logicalWidth,
                int logicalHeight
        ) {
            Objects.requireNonNull(clip, "clip");
            // Any non-positive size gives an all-zero quad, which isEmpty reports so nothing is
            // drawn.
            if (framebufferWidth <= 0 || framebufferHeight <= 0
                    || logicalWidth <= 0 || logicalHeight <= 0) {
                return new CompositeQuad(0.0F, 0.0F, 0.0F, 0.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F);
            }
            float guiScaleX = (float) framebufferWidth / logicalWidth;
            float guiScaleY = (float) framebufferHeight / logicalHeight;
            UiClipStack.Rect bounds = clip.bounds();
            // Clamping keeps a partly offscreen clip inside the framebuffer; one fully outside
            // collapses to zero width or height.
            float left = clamp(bounds.x() * guiScaleX, 0.0F, framebufferWidth);
            float top = clamp(bounds.y() * guiScaleY, 0.0F, framebufferHeight);
            float right = clamp(bounds.right() * guiScaleX, 0.0F, framebufferWidth);
            float bottom = clamp(bounds.bottom() * guiScaleY, 0.0F, framebufferHeight);
            float uLeft = left / framebufferWidth;
            // V is measured from the bottom row in OpenGL textures while GUI y grows downward,
            // hence one minus the fraction.
            float vTop = 1.0F - top / framebufferHeight;
            float uRight = right / framebufferWidth;
            float vBottom = 1.0F - bottom / framebufferHeight;
            return new CompositeQuad(left, top, right, bottom,
                    uLeft, vTop, uRight, vBottom, guiScaleX, guiScaleY);
        }

        /**
         * Inverted or zero-area rectangles count as empty.
         */
        boolean isEmpty() {
            return right <= left || bottom <= top;
        }

        float left() {
            return left;
        }

        float top() {
            return top;
        }

        float right() {
            return right;
        }

        float bottom() {
            return bottom;
        }

        float uLeft() {
            return uLeft;
        }

        float vTop() {
            return vTop;
        }

        float uRight() {
            return uRight;
        }

        float vBottom() {
            return vBottom;
        }

        float guiScaleX() {
            return guiScaleX;
        }

        float guiScaleY() {
            return guiScaleY;
        }

        private static float clamp(float value, float minimum, float maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }
}
