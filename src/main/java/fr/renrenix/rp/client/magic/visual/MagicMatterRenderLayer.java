/*
 * Provides two shared layers for magic matter, one writing depth and one not, built from the same
 * phase list around the MagicMatterShader program. A Scope connects the superclass's begin and end
 * callbacks. Begin snapshots the graphics state into a GraphicsState and then starts the phases.
 * End stops the phases and replays the snapshot. The draw override runs end even when the draw
 * throws, and it merges failures from drawing, phase teardown and restore into one rethrown
 * exception, with the later ones attached as suppressed.
 */
package fr.renrenix.rp.client.magic.visual;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1921;
import net.minecraft.class_285;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_8251;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/** Owns and restores the graphics state for both custom magic-matter draws. */
public final class MagicMatterRenderLayer extends class_1921 {
    private static final class_1921 DEPTH_WRITING = create(true);
    private static final class_1921 TRANSLUCENT = create(false);

    /**
     * This is the same Scope whose begin and end were handed to the superclass constructor, so
     * draw can finish what the superclass started.
     */
    private final Scope scope;

    private static class_1921 create(boolean writeDepth) {
        // Only the last phase differs between the two instances. beginPhase and endPhase both walk
        // this list front to back.
        List<class_4668> phases = List.of(
                new class_4668.class_5942(MagicMatterShader::shader),
                field_21370,
                field_21348,
                field_21345,
                field_21383,
                field_21386,
                writeDepth ? field_21349 : field_21350
        );
        // The state is read each time begin runs, not when the layer is built. The snapshot's
        // restore becomes the Runnable that end calls.
        Scope scope = new Scope(() -> {
            GraphicsState state = new GraphicsState();
            return state::restore;
        }, () -> phases.forEach(class_4668::method_23516),
                () -> phases.forEach(class_4668::method_23518));
        return new MagicMatterRenderLayer(writeDepth, scope);
    }

    private MagicMatterRenderLayer(boolean writeDepth, Scope scope) {
        super(writeDepth ? "renrenix_magic_matter_depth" : "renrenix_magic_matter_translucent",
                class_290.field_1580,
                class_293.class_5596.field_27382, 65_536, false, true,
                scope::begin, scope::end);
        this.scope = scope;
    }

    public static class_1921 layer() {
        return layer(false);
    }

    public static class_1921 layer(boolean writeDepth) {
        return writeDepth ? DEPTH_WRITING : TRANSLUCENT;
    }

    /**
     * A second end, after the superclass already ended the scope, sees active as false and
     * returns.
     */
    @Override
    public void method_23012(class_287 buffer, class_8251 sorter) {
        scope.draw(() -> super.method_23012(buffer, sorter));
    }

    /**
     * Holds one begin/end pair and is not reentrant. A second begin before end throws and leaves
     * the first snapshot in place, while an end with no begin does nothing.
     */
    static final class Scope {
        private final Supplier<Runnable> capture;
        private final Runnable beginPhase;
        private final Runnable endPhase;
        private Runnable restore;
        private boolean active;

        Scope(Supplier<Runnable> capture, Runnable beginPhase, Runnable endPhase) {
            this.capture = capture;
            this.beginPhase = beginPhase;
            this.endPhase = endPhase;
        }

        void begin() {
            if (active) throw new IllegalStateException("Magic matter layer is already drawing");
            // The snapshot is taken before the phases start, so restore returns to the caller's
            // state and not to the layer's.
            restore = capture.get();
            active = true;
            beginPhase.run();
        }

        void end() {
            if (!active) return;
            // The fields are cleared before teardown, so even if endPhase or release throws, the
            // next begin is accepted.
            active = false;
            Runnable release = restore;
            restore = null;
            Throwable failure = null;
            try {
                endPhase.run();
            } catch (RuntimeException | Error thrown) {
                failure = thrown;
            }
            // Restore runs even if endPhase failed. When both fail, the endPhase error is thrown
            // with the restore error as suppressed.
            try {
                release.run();
            } catch (RuntimeException | Error thrown) {
                if (failure == null) failure = thrown;
                else failure.addSuppressed(thrown);
            }
            rethrow(failure);
        }

        void draw(Runnable submit) {
            // Uses the same merge rule as end: a submit failure wins, and an end failure is added
            // to it as suppressed.
            Throwable failure = null;
            try {
                submit.run();
            } catch (RuntimeException | Error thrown) {
                failure = thrown;
            } finally {
                try {
                    end();
                } catch (RuntimeException | Error thrown) {
                    if (failure == null) failure = thrown;
                    else failure.addSuppressed(thrown);
                }
            }
            rethrow(failure);
        }

        private static void rethrow(Throwable failure) {
            if (failure instanceof RuntimeException runtime) throw runtime;
            if (failure instanceof Error error) throw error;
        }
    }

    /**
     * Snapshot of depth, blend, cull, blend factors, GL program, current and material shaders, the
     * active unit and the first three texture units. It must be built on the render thread.
     */
    private static final class GraphicsState {
        final boolean depthMask;
        final boolean depth;
        final boolean blend;
        final boolean cull;
        final int depthFunction;
        final int program;
        final int srcRgb;
        final int dstRgb;
        final int srcAlpha;
        final int dstAlpha;
        final int activeTexture;
        final class_5944 shader;
        final class_5944 materialProgram;
        final int[] shaderTextures = new int[3];
        final int[] textureBindings = new int[3];

        GraphicsState() {
            RenderSystem.assertOnRenderThread();
            shader = RenderSystem.getShader();
            materialProgram = MagicMatterShader.shader();
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            try {
                // Reading a unit's binding needs that unit active. The finally puts the caller's
                // unit back even if a read throws.
                for (int i = 0; i < 3; i++) {
                    shaderTextures[i] = RenderSystem.getShaderTexture(i);
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                    textureBindings[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                }
            } finally {
                RenderSystem.activeTexture(activeTexture);
            }
        }

        /**
         * Nested finally blocks make each group run even if an earlier one throws: shaders and
         * program first, then the texture units, then blend, cull and depth. A throw in a later
         * block replaces one from an earlier block.
         */
        void restore() {
            try {
                try {
                    if (materialProgram != null) materialProgram.method_34585();
                } finally {
                    RenderSystem.setShader(() -> shader);
                    try {
                        // method_34586 is called on the old shader only when its method_1270
                        // equals the captured program id. The captured id is then passed to
                        // class_285.method_22094 in every case.
                        if (shader != null && shader.method_1270() == program) shader.method_34586();
                    } finally {
                        class_285.method_22094(program);
                    }
                }
            } finally {
                try {
                    for (int i = 0; i < 3; i++) {
                        RenderSystem.setShaderTexture(i, shaderTextures[i]);
                        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                        RenderSystem.bindTexture(textureBindings[i]);
                    }
                } finally {
                    // The loop left unit 2 active, so the saved unit is put back here. The four
                    // blend factors are restored separately, which keeps any RGB/alpha split from
                    // before the draw.
                    RenderSystem.activeTexture(activeTexture);
                    RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
                    if (blend) RenderSystem.enableBlend();
                    else RenderSystem.disableBlend();
                    if (cull) RenderSystem.enableCull();
                    else RenderSystem.disableCull();
                    if (depth) RenderSystem.enableDepthTest();
                    else RenderSystem.disableDepthTest();
                    RenderSystem.depthFunc(depthFunction);
                    RenderSystem.depthMask(depthMask);
                }
            }
        }
    }
}
