/*
 * Queues rounded-rectangle shapes (solid, bordered, linear or radial gradient, and box shadow) and
 * draws them through an analytic shader as one quad per shape in a single buffer. When that shader
 * is missing or a draw fails, it paints the shapes on the CPU instead. Each public submit method
 * builds a Shape, packs it with UiShapeVertexFormat and pairs it with a CpuFallback of the same
 * paint kind. submitPacked then either queues the shape with a copy of the current matrix, or,
 * with no shader, flushes the queue and paints the shape at once. flush writes and draws every
 * queued quad, or repaints the same commands on the CPU under their captured matrices, and always
 * empties the queue. The queue is a reusable slot pool capped at MAX_SHAPES_PER_DRAW, and reset
 * demands an empty queue, so callers must flush before switching contexts.
 */
package fr.renrenix.rp.client.ui.engine.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

public final class UiShapeBatch {
    /**
     * Upper bound on queued shapes per draw. It is also the largest capacity the pool accepts, and
     * reaching it makes submitPacked flush on its own.
     */
    public static final int MAX_SHAPES_PER_DRAW = 2048;

    /**
     * A packed shape and its CpuFallback must carry the same kind, or submitPacked throws.
     */
    public enum PaintKind {
        SOLID,
        LINEAR_GRADIENT,
        RADIAL_GRADIENT,
        SHADOW
    }

    public enum Backend {
        ANALYTIC_SHADER,
        COMPATIBILITY_FALLBACK
    }

    /**
     * BATCHED means the shape was queued for the shader. FALLBACK means it was painted on the CPU
     * at once. UNSUPPORTED means there is no shader and UiShapeFallback cannot paint this kind, so
     * nothing is drawn. SKIPPED means the shape is invisible or collapsed.
     */
    public enum Submission {
        BATCHED,
        FALLBACK,
        UNSUPPORTED,
        SKIPPED
    }

    public record CornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        public static final CornerRadii ZERO = new CornerRadii(0f, 0f, 0f, 0f);

        /**
         * A non-finite radius throws, and a negative one is clamped to zero, so every stored
         * radius is finite and at least zero.
         */
        public CornerRadii {
            topLeft = nonNegativeFinite(topLeft, "topLeft");
            topRight = nonNegativeFinite(topRight, "topRight");
            bottomRight = nonNegativeFinite(bottomRight, "bottomRight");
            bottomLeft = nonNegativeFinite(bottomLeft, "bottomLeft");
        }

        public static CornerRadii uniform(float radius) {
            float clean = nonNegativeFinite(radius, "radius");
            return new CornerRadii(clean, clean, clean, clean);
        }

        /**
         * Finds the smallest factor that lets each pair of radii sharing an edge fit that edge,
         * then scales all four radii by it so their proportions hold. For example, width 10 with
         * topLeft 8 and topRight 8 sums to 16, so the scale is 10/16 = 0.625 and the radii become
         * 5, 5 and so on. Returns this unchanged when nothing overflows, and ZERO when either size
         * is not positive.
         */
        public CornerRadii normalized(float width, float height) {
            if (width <= 0f || height <= 0f) return ZERO;
            float scale = 1f;
            scale = pairScale(scale, width, topLeft + topRight);
            scale = pairScale(scale, width, bottomLeft + bottomRight);
            scale = pairScale(scale, height, topLeft + bottomLeft);
            scale = pairScale(scale, height, topRight + bottomRight);
            return scale >= 1f ? this : new CornerRadii(
                topLeft * scale,
                topRight * scale,
                bottomRight * scale,
                bottomLeft * scale
            );
        }

        /**
         * Keeps the running factor when the pair fits or both radii are zero; otherwise it lowers
         * the factor to available/requested, never raising it.
         */
        private static float pairScale(float current, float available, float requested) {
            return requested <= available || requested == 0f ? current : Math.min(current, available / requested);
        }
    }

    public record Shape(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        int fillColor,
        float borderWidth,
        int borderColor
    ) {
        /**
         * Coordinates must be finite, while width, height and border width are also clamped to
         * zero or more. A null radii becomes ZERO. Colors are not checked.
         */
        public Shape {
            x = finite(x, "x");
            y = finite(y, "y");
            width = nonNegativeFinite(width, "width");
            height = nonNegativeFinite(height, "height");
            radii = java.util.Objects.requireNonNullElse(radii, CornerRadii.ZERO);
            borderWidth = nonNegativeFinite(borderWidth, "borderWidth");
        }

        public static Shape solid(float x, float y, float width, float height, CornerRadii radii, int fillColor) {
            return new Shape(x, y, width, height, radii, fillColor, 0f, 0);
        }

        /**
         * Needs a positive size plus a visible paint. Either the fill's top eight bits are
         * non-zero, or there is a positive border width whose color has non-zero top bits. A
         * 0x00FF0000 fill with no border is therefore invisible.
         */
        public boolean visible() {
            return width > 0f && height > 0f
                && (fillColor >>> 24 != 0 || (borderWidth > 0f && borderColor >>> 24 != 0));
        }
    }

    public record ShadowGeometry(
        float quadX,
        float quadY,
        float quadWidth,
        float quadHeight,
        float sourceX,
        float sourceY,
        float sourceWidth,
        float sourceHeight,
        CornerRadii sourceRadii,
        float blurRadius,
        float spreadRadius,
        boolean inset
    ) {
        /**
         * The quad fields describe the area actually drawn, and the source fields describe the box
         * casting the shadow. Blur is clamped to zero or more, but spread may stay negative, which
         * shrinks the source.
         */
        public ShadowGeometry {
            quadX = finite(quadX, "quadX");
            quadY = finite(quadY, "quadY");
            quadWidth = nonNegativeFinite(quadWidth, "quadWidth");
            quadHeight = nonNegativeFinite(quadHeight, "quadHeight");
            sourceX = finite(sourceX, "sourceX");
            sourceY = finite(sourceY, "sourceY");
            sourceWidth = nonNegativeFinite(sourceWidth, "sourceWidth");
            sourceHeight = nonNegativeFinite(sourceHeight, "sourceHeight");
            sourceRadii = java.util.Objects.requireNonNullElse(sourceRadii, CornerRadii.ZERO);
            blurRadius = nonNegativeFinite(blurRadius, "blurRadius");
            spreadRadius = finite(spreadRadius, "spreadRadius");
        }
    }

    /**
     * Strategy that CpuFallback.paint delegates to. EXACT sends solid shapes to
     * UiShapeFallback.draw, and sends gradients to ShapeRenderer using the position, size and
     * radii that UiShapeFallback.plan derives from the shape.
     */
    interface CpuShapePainter {
        final CpuShapePainter EXACT = new CpuShapePainter() {
            @Override public void solid(class_332 context, Shape shape) {
                UiShapeFallback.draw(context, shape);
            }

            @Override public void linear(
                class_332 context,
                Shape shape,
                CssLinearGradient.Spec gradient,
                double opacity
            ) {
                UiShapeFallback.Plan plan = UiShapeFallback.plan(shape);
                ShapeRenderer.roundedLinearGradient(
                    context, plan.x(), plan.y(), plan.width(), plan.height(),
                    plan.radii(), gradient, opacity
                );
            }

            @Override public void radial(
                class_332 context,
                Shape shape,
                CssRadialGradient.Spec gradient,
                double opacity
            ) {
                UiShapeFallback.Plan plan = UiShapeFallback.plan(shape);
                ShapeRenderer.roundedRadialGradient(
                    context, plan.x(), plan.y(), plan.width(), plan.height(),
                    plan.radii(), gradient, opacity
                );
            }
        };

        void solid(class_332 context, Shape shape);
        void linear(
            class_332 context,
            Shape shape,
            CssLinearGradient.Spec gradient,
            double opacity
        );
        void radial(
            class_332 context,
            Shape shape,
            CssRadialGradient.Spec gradient,
            double opacity
        );
    }

    /**
     * Records how to repaint one shape on the CPU. Solid and shadow paints share one instance
     * each, while gradients keep their spec and an opacity clamped to [0, 1]. For example, 1.5
     * becomes 1.0 and -0.2 becomes 0.0, and a non-finite opacity throws.
     */
    static final class CpuFallback {
        private static final CpuFallback SOLID = new CpuFallback(PaintKind.SOLID, null, null, 1.0);
        private static final CpuFallback SHADOW = new CpuFallback(PaintKind.SHADOW, null, null, 1.0);

        private final PaintKind paintKind;
        private final CssLinearGradient.Spec linearGradient;
        private final CssRadialGradient.Spec radialGradient;
        private final double opacity;

        private CpuFallback(
            PaintKind paintKind,
            CssLinearGradient.Spec linearGradient,
            CssRadialGradient.Spec radialGradient,
            double opacity
        ) {
            this.paintKind = java.util.Objects.requireNonNull(paintKind, "paintKind");
            this.linearGradient = linearGradient;
            this.radialGradient = radialGradient;
            if (!Double.isFinite(opacity)) throw new IllegalArgumentException("opacity must be finite");
            this.opacity = Math.max(0.0, Math.min(1.0, opacity));
        }

        static CpuFallback solid() {
            return SOLID;
        }

        static CpuFallback linear(CssLinearGradient.Spec gradient, double opacity) {
            return new CpuFallback(
                PaintKind.LINEAR_GRADIENT,
                java.util.Objects.requireNonNull(gradient, "gradient"),
                null,
                opacity
            );
        }

        static CpuFallback radial(CssRadialGradient.Spec gradient, double opacity) {
            return new CpuFallback(
                PaintKind.RADIAL_GRADIENT,
                null,
                java.util.Objects.requireNonNull(gradient, "gradient"),
                opacity
            );
        }

        static CpuFallback shadow() {
            return SHADOW;
        }

        PaintKind paintKind() {
            return paintKind;
        }

        CssLinearGradient.Spec linearGradient() {
            return linearGradient;
        }

        CssRadialGradient.Spec radialGradient() {
            return radialGradient;
        }

        double opacity() {
            return opacity;
        }

        void paint(class_332 context, Shape shape, CpuShapePainter painter) {
            java.util.Objects.requireNonNull(shape, "shape");
            java.util.Objects.requireNonNull(painter, "painter");
            switch (paintKind) {
                // A shadow's queued Shape is its padded quad, filled with the shadow color and the
                // source radii. This path therefore fills that quad as a solid rounded rectangle
                // and computes no blur.
                case SOLID, SHADOW -> painter.solid(context, shape);
                case LINEAR_GRADIENT -> painter.linear(context, shape, linearGradient, opacity);
                case RADIAL_GRADIENT -> painter.radial(context, shape, radialGradient, opacity);
            }
        }
    }

    /**
     * Reusable queue slot. The matrix is copied into the slot's own Matrix4f, so later changes to
     * the live matrix do not move a shape that is already queued.
     */
    static final class QueuedShape {
        private Shape shape;
        private UiShapeVertexFormat.PackedShape packed;
        private CpuFallback cpuFallback;
        private final Matrix4f matrix = new Matrix4f();

        void capture(
            Shape shape,
            UiShapeVertexFormat.PackedShape packed,
            CpuFallback cpuFallback,
            Matrix4f matrix
        ) {
            this.shape = java.util.Objects.requireNonNull(shape, "shape");
            this.packed = java.util.Objects.requireNonNull(packed, "packed");
            this.cpuFallback = java.util.Objects.requireNonNull(cpuFallback, "cpuFallback");
            this.matrix.set(java.util.Objects.requireNonNull(matrix, "matrix"));
        }

        /**
         * Drops the references so a cleared slot does not keep shapes alive. The matrix object
         * stays in place for reuse.
         */
        void releasePayload() {
            shape = null;
            packed = null;
            cpuFallback = null;
        }

        Shape shape() {
            return shape;
        }

        UiShapeVertexFormat.PackedShape packed() {
            return packed;
        }

        CpuFallback cpuFallback() {
            return cpuFallback;
        }

        Matrix4f matrix() {
            return matrix;
        }
    }

    /**
     * Slots are allocated lazily and kept across clears, so steady use allocates nothing.
     * highWaterMark counts the slots allocated so far, which equals the largest size ever reached.
     */
    static final class QueuedShapePool {
        private final QueuedShape[] slots;
        private int size;
        private int highWaterMark;

        QueuedShapePool(int capacity) {
            if (capacity <= 0 || capacity > MAX_SHAPES_PER_DRAW) {
                throw new IllegalArgumentException("capacity must be in [1, " + MAX_SHAPES_PER_DRAW + "]");
            }
            this.slots = new QueuedShape[capacity];
        }

        void add(
            Shape shape,
            UiShapeVertexFormat.PackedShape packed,
            CpuFallback cpuFallback,
            Matrix4f matrix
        ) {
            // Throws on overflow. submitPacked flushes as soon as the size reaches capacity, so
            // its adds do not get here.
            if (size >= slots.length) throw new IllegalStateException("Shape command pool is full");
            QueuedShape queued = slots[size];
            if (queued == null) {
                queued = new QueuedShape();
                slots[size] = queued;
                highWaterMark++;
            }
            queued.capture(shape, packed, cpuFallback, matrix);
            size++;
        }

        QueuedShape get(int index) {
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
            return slots[index];
        }

        int size() {
            return size;
        }

        boolean isEmpty() {
            return size == 0;
        }

        int capacity() {
            return slots.length;
        }

        int highWaterMark() {
            return highWaterMark;
        }

        void clear() {
            // Only the first size slots hold payload, so only those are released; the slot objects
            // themselves are kept.
            for (int index = 0; index < size; index++) slots[index].releasePayload();
            size = 0;
        }
    }

    /**
     * Replaced only by reset. Both CPU painting and flush draw through this context.
     */
    private class_332 context;
    private final QueuedShapePool commands = new QueuedShapePool(MAX_SHAPES_PER_DRAW);
    /**
     * Scratch copy that holds the live matrix while fallback swaps in each command's captured
     * matrix.
     */
    private final Matrix4f fallbackRestore = new Matrix4f();

    public UiShapeBatch(class_332 context) {
        reset(context);
    }

    public void reset(class_332 context) {
        // Queued shapes were captured under the current context, so switching contexts with work
        // pending throws instead of dropping or misplacing that work.
        if (!commands.isEmpty()) throw new IllegalStateException("Cannot reset a shape batch with pending work");
        commands.clear();
        this.context = java.util.Objects.requireNonNull(context, "context");
    }

    public Submission roundedRect(
        float x,
        float y,
        float width,
        float height,
        float radius,
        int fillColor
    ) {
        // The single radius is applied to all four corners after it is clamped to zero or more.
        return submit(Shape.solid(x, y, width, height, CornerRadii.uniform(radius), fillColor));
    }

    public Submission roundedRect(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        int fillColor
    ) {
        return submit(Shape.solid(x, y, width, height, radii, fillColor));
    }

    public Submission borderedRoundedRect(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        int fillColor,
        float borderWidth,
        int borderColor
    ) {
        return submit(new Shape(x, y, width, height, radii, fillColor, borderWidth, borderColor));
    }

    /** Analytic gradient path. */
    public Submission roundedLinearGradient(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        CssLinearGradient.Spec gradient,
        double opacity
    ) {
        // The gradient's start color becomes the shape's fill color, so the visibility check and
        // the packing see that color.
        java.util.Objects.requireNonNull(gradient, "gradient");
        Shape shape = Shape.solid(x, y, width, height, radii, gradient.startColor());
        return submitPacked(shape,
            UiShapeVertexFormat.packLinear(shape, gradient, opacity),
            CpuFallback.linear(gradient, opacity));
    }

    /** Analytic gradient path. */
    public Submission roundedRadialGradient(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        CssRadialGradient.Spec gradient,
        double opacity
    ) {
        java.util.Objects.requireNonNull(gradient, "gradient");
        // The center color becomes the fill, just as the start color does for linear gradients.
        Shape shape = Shape.solid(x, y, width, height, radii, gradient.centerColor());
        return submitPacked(shape,
            UiShapeVertexFormat.packRadial(shape, gradient, opacity),
            CpuFallback.radial(gradient, opacity));
    }

    /** Analytic outer/inset shadow path drawn as one quad. */
    public Submission roundedShadow(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        CssBoxShadow.Spec shadow,
        double opacity
    ) {
        java.util.Objects.requireNonNull(shadow, "shadow");
        ShadowGeometry geometry = shadowGeometry(x, y, width, height, radii, shadow);
        // Skips when spread has collapsed the source box (for example spread -30 on a 40-wide
        // box), when opacity is not positive, or when the shadow color's top eight bits are zero.
        if (geometry.sourceWidth() <= 0f || geometry.sourceHeight() <= 0f || opacity <= 0.0
            || shadow.color() >>> 24 == 0) {
            return Submission.SKIPPED;
        }
        // The drawn shape spans the padded quad, not the source box, so the blur falloff fits
        // inside it.
        Shape quad = Shape.solid(
            geometry.quadX(), geometry.quadY(), geometry.quadWidth(), geometry.quadHeight(),
            geometry.sourceRadii(), shadow.color()
        );
        return submitPacked(quad,
            UiShapeVertexFormat.packShadow(quad, geometry, opacity),
            CpuFallback.shadow());
    }

    /**
     * Capture a shape for the analytic batch. When the shader is unavailable,
     * the compatibility fallback flushes the queue and draws immediately.
     */
    public Submission submit(Shape shape) {
        Shape safe = java.util.Objects.requireNonNull(shape, "shape");
        return submitPacked(safe, UiShapeVertexFormat.pack(safe), CpuFallback.solid());
    }

    private Submission submitPacked(
        Shape shape,
        UiShapeVertexFormat.PackedShape packed,
        CpuFallback cpuFallback
    ) {
        // Guards the rule that the CPU repaint matches what the shader would draw.
        if (cpuFallback.paintKind() != packed.paintKind()) {
            throw new IllegalArgumentException("CPU fallback must match packed paint kind");
        }
        if (!packed.visible()) return Submission.SKIPPED;
        if (chooseBackend(UiShapeShaderRegistry.isAvailable())
            == Backend.COMPATIBILITY_FALLBACK) {
            // Earlier queued shapes are drawn before this one is painted, so on-screen order
            // matches submission order.
            flush();
            Submission submission = unavailableShaderSubmission(packed.paintKind());
            // The queue has still been flushed, but nothing is painted for this shape.
            if (submission == Submission.UNSUPPORTED) return submission;
            long shapeStarted = System.nanoTime();
            try {
                cpuFallback.paint(context, shape, CpuShapePainter.EXACT);
            } finally {
                // Time is recorded even when painting throws.
                UiRenderMetrics.shapeCpuNanos(System.nanoTime() - shapeStarted);
            }
            return submission;
        }
        // The current matrix is copied into the slot, which fixes where this shape lands
        // regardless of later transforms.
        commands.add(shape, packed, cpuFallback, context.method_51448().method_23760().method_23761());
        // Flushing at the cap keeps the pool from ever being full at the next add.
        if (commands.size() >= MAX_SHAPES_PER_DRAW) flush();
        return Submission.BATCHED;
    }

    /**
     * Returns how many queued shapes were handled, whether by the shader or on the CPU, or 0 when
     * the queue is empty. The commands are cleared and the elapsed time recorded on every exit,
     * including exceptions.
     */
    public int flush() {
        if (commands.isEmpty()) return 0;
        long shapeStarted = System.nanoTime();
        try {
        int shapeCount = commands.size();
        try {
            class_5944 shader = UiShapeShaderRegistry.shader().orElse(null);
            // The shader can disappear between queueing and flushing, so the queued commands are
            // painted on the CPU and counted as handled.
            if (shader == null) {
                // Shader is unavailable; paint the queued shapes on the CPU.
                fallback(shapeCount);
                return shapeCount;
            }

            // Flush pending GUI work before drawing with the shape shader.
            context.method_51452();
            // Puts the GUI render state back before the custom shader draw.
            UiOffscreenRenderState.restoreGuiState();
            class_287 buffer = class_289.method_1348().method_1349();
            try {
                // Starts a quad buffer in the shape vertex format. writeQuad then adds four
                // vertices per queued shape, all in queue order.
                buffer.method_1328(
                    class_293.class_5596.field_27382,
                    UiShapeVertexFormat.FORMAT
                );
                for (int index = 0; index < shapeCount; index++) {
                    writeQuad(buffer, commands.get(index));
                }

                // The shader color is set to white so it does not tint the packed colors. Depth
                // testing and culling are switched off for this draw, and the finally block
                // switches them back on.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.setShader(() -> shader);
                RenderSystem.disableDepthTest();
                RenderSystem.disableCull();
                // Issues the whole batch in one draw, then records metrics only after that draw
                // returns.
                class_286.method_43433(buffer.method_1326());
                UiRenderMetrics.shaderBind(shader);
                recordSuccessfulFlush(shapeCount);
            } catch (RuntimeException exception) {
                // On a failed draw, the buffer is closed if it is still open, and the registry is
                // told to disable the shader after the failure. The same commands are then painted
                // on the CPU, so the frame still shows them.
                if (buffer.method_22893()) buffer.method_1343();
                UiShapeShaderRegistry.disableAfterRenderFailure(exception);
                fallback(shapeCount);
                return shapeCount;
            } finally {
                // Restore global GL state even if the draw call aborts.
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            return shapeCount;
        } finally {
            // Runs after success, CPU fallback or an exception, so a failed flush never leaves
            // stale commands that would block reset.
            commands.clear();
        }
        } finally {
            UiRenderMetrics.shapeCpuNanos(System.nanoTime() - shapeStarted);
        }
    }

    public int queuedShapeCount() {
        return commands.size();
    }

    public static Backend activeBackend() {
        return chooseBackend(UiShapeShaderRegistry.isAvailable());
    }

    static Backend chooseBackend(boolean shaderAvailable) {
        return shaderAvailable ? Backend.ANALYTIC_SHADER
            : Backend.COMPATIBILITY_FALLBACK;
    }

    /**
     * Asks UiShapeFallback whether this paint kind has a CPU path; anything other than UNSUPPORTED
     * maps to FALLBACK.
     */
    static Submission unavailableShaderSubmission(PaintKind paintKind) {
        return UiShapeFallback.support(java.util.Objects.requireNonNull(paintKind, "paintKind"))
            == UiShapeFallback.Support.UNSUPPORTED
            ? Submission.UNSUPPORTED
            : Submission.FALLBACK;
    }

    /**
     * In the inset branch, the quad is the box itself, the source is shifted by the shadow offset,
     * and spread is passed through unchanged. In the outer branch, spread is applied to the
     * geometry: the source grows by spread on each side and the quad adds padding of max(1,
     * ceil(blur + 1)). For example, a 100x40 box at (10, 20) with offset (2, 3), blur 4 and spread
     * 2 gives a 104x44 source, padding 5, a quad at (5, 16) sized 114x54, and source origin (5,
     * 5).
     */
    static ShadowGeometry shadowGeometry(
        float x,
        float y,
        float width,
        float height,
        CornerRadii radii,
        CssBoxShadow.Spec shadow
    ) {
        java.util.Objects.requireNonNull(radii, "radii");
        java.util.Objects.requireNonNull(shadow, "shadow");
        float safeWidth = nonNegativeFinite(width, "width");
        float safeHeight = nonNegativeFinite(height, "height");
        float offsetX = finite((float) shadow.offsetX(), "offsetX");
        float offsetY = finite((float) shadow.offsetY(), "offsetY");
        float blur = nonNegativeFinite((float) shadow.blurRadius(), "blurRadius");
        float spread = finite((float) shadow.spreadRadius(), "spreadRadius");

        // Inset shadows are drawn inside the box, so the quad needs no padding.
        if (shadow.inset()) {
            return new ShadowGeometry(x, y, safeWidth, safeHeight,
                offsetX, offsetY, safeWidth, safeHeight,
                radii.normalized(safeWidth, safeHeight), blur, spread, true);
        }

        float sourceWidth = Math.max(0f, safeWidth + spread * 2f);
        float sourceHeight = Math.max(0f, safeHeight + spread * 2f);
        float padding = Math.max(1f, (float) Math.ceil(blur + 1f));
        float quadX = x + offsetX - spread - padding;
        float quadY = y + offsetY - spread - padding;
        float quadWidth = sourceWidth + padding * 2f;
        float quadHeight = sourceHeight + padding * 2f;
        // Each radius grows by spread, is clamped at zero, and is normalized to the source size.
        // With radius 6 and spread 2 the result is 8, or 0 for a radius 1 with spread -3.
        CornerRadii sourceRadii = new CornerRadii(
            Math.max(0f, radii.topLeft() + spread),
            Math.max(0f, radii.topRight() + spread),
            Math.max(0f, radii.bottomRight() + spread),
            Math.max(0f, radii.bottomLeft() + spread)
        ).normalized(sourceWidth, sourceHeight);

        // In both branches the source position is relative to the quad's top-left. Spread is
        // passed as 0 here because it is already built into the source size and radii.
        return new ShadowGeometry(quadX, quadY, quadWidth, quadHeight,
            padding, padding, sourceWidth, sourceHeight, sourceRadii,
            blur, 0f, false);
    }

    /**
     * Emits top-left, bottom-left, bottom-right and then top-right vertices, each transformed by
     * the captured matrix. Each vertex carries local coordinates from 0 to the packed width and
     * height. The right and bottom edges come from the packed size, while the origin comes from
     * the shape.
     */
    private void writeQuad(class_287 buffer, QueuedShape queued) {
        Shape shape = queued.shape();
        UiShapeVertexFormat.PackedShape packed = queued.packed();
        Matrix4f matrix = queued.matrix();
        float left = shape.x(), top = shape.y();
        float right = left + packed.width(), bottom = top + packed.height();
        UiShapeVertexFormat.writeVertex(buffer, matrix, left, top, 0f, 0f, packed);
        UiShapeVertexFormat.writeVertex(buffer, matrix, left, bottom, 0f, packed.height(), packed);
        UiShapeVertexFormat.writeVertex(buffer, matrix, right, bottom, packed.width(), packed.height(), packed);
        UiShapeVertexFormat.writeVertex(buffer, matrix, right, top, packed.width(), 0f, packed);
    }

    /**
     * Temporarily overwrites the context's live matrix with each command's captured matrix, so the
     * CPU paint lands where the shader quad would have. The finally block restores the saved
     * matrix even if a paint throws.
     */
    private void fallback(int shapeCount) {
        Matrix4f live = context.method_51448().method_23760().method_23761();
        fallbackRestore.set(live);
        try {
            for (int index = 0; index < shapeCount; index++) {
                QueuedShape queued = commands.get(index);
                live.set(queued.matrix());
                queued.cpuFallback().paint(context, queued.shape(), CpuShapePainter.EXACT);
            }
        } finally {
            live.set(fallbackRestore);
        }
    }

    /**
     * Swaps the captured matrix into the live one for a single paint, using a fresh copy for the
     * restore, and puts the original back even when the paint throws.
     */
    static void withCapturedMatrix(Matrix4f live, Matrix4f captured, Runnable paint) {
        java.util.Objects.requireNonNull(live, "live");
        java.util.Objects.requireNonNull(captured, "captured");
        java.util.Objects.requireNonNull(paint, "paint");
        Matrix4f restore = new Matrix4f(live);
        try {
            live.set(captured);
            paint.run();
        } finally {
            live.set(restore);
        }
    }

    static Matrix4f snapshotMatrix(Matrix4f matrix) {
        return new Matrix4f(java.util.Objects.requireNonNull(matrix, "matrix"));
    }

    /**
     * Records one logical shape per queued shape, the quad count and a single flush. A count of
     * zero or less records nothing.
     */
    static void recordSuccessfulFlush(int shapes) {
        if (shapes <= 0) return;
        UiRenderMetrics.shapeBatchActive();
        for (int index = 0; index < shapes; index++) UiRenderMetrics.logicalShape();
        UiRenderMetrics.quadInstances(shapes);
        UiRenderMetrics.shapeBatchFlush();
    }

    /**
     * Throws on NaN or infinity, naming the offending field, and returns the value unchanged
     * otherwise.
     */
    private static float finite(float value, String name) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
        return value;
    }

    /**
     * Checks finiteness first, then clamps negatives to zero, so -3 becomes 0 while NaN throws.
     */
    private static float nonNegativeFinite(float value, String name) {
        return Math.max(0f, finite(value, name));
    }
}
