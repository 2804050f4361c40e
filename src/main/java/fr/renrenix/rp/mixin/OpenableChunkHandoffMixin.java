/*
 * Ties AnimatedOpenableClientRenderer's capture to each chunk rebuild task. render opens a
 * compilation keyed by field_20839's method_3670 value and stores the finished capture in a
 * per-task field. method_23619 hands that capture over with the built data, but only when no
 * failure is reported. Once the future returned by run completes, with or without a failure,
 * finishBuild releases the capture.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.AnimatedOpenableClientRenderer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_750;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.render.chunk.ChunkBuilder$BuiltChunk$RebuildTask")
public abstract class OpenableChunkHandoffMixin {
    @Shadow @Final private class_846.class_851 field_20839;
    /**
     * Set at the end of render and read later by the upload and release hooks, so each task
     * instance carries its own capture.
     */
    @Unique private AnimatedOpenableClientRenderer.BuildCapture renrenix$openableBuild;

    @Inject(method = "render", at = @At("HEAD"))
    private void renrenix$begin(float x, float y, float z, class_750 buffers,
                                 CallbackInfoReturnable<?> cir) {
        AnimatedOpenableClientRenderer.beginCompilation(field_20839.method_3670());
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void renrenix$finish(float x, float y, float z, class_750 buffers,
                                  CallbackInfoReturnable<?> cir) {
        // Fires only on a normal return, so if render throws, the field keeps its previous value.
        renrenix$openableBuild = AnimatedOpenableClientRenderer.finishCompilation();
    }

    @Inject(method = "method_23619", at = @At("RETURN"))
    private void renrenix$uploaded(class_846.class_849 data, List<?> uploads,
                                    Throwable failure, CallbackInfoReturnable<?> cir) {
        // A failed upload skips onChunkUploaded, but the capture is still released by the run
        // hook.
        if (failure == null) {
            AnimatedOpenableClientRenderer.onChunkUploaded(
                    renrenix$openableBuild, field_20839.method_3670(), data, field_20839.method_3677());
        }
    }

    @Inject(method = "run", at = @At("RETURN"))
    private void renrenix$release(class_750 buffers,
                                   CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // Copied into a local, so the callback finishes the capture present when run returned,
        // even if the field changes before the future completes.
        var capture = renrenix$openableBuild;
        // whenComplete fires on both success and failure, so the capture is released either way.
        cir.getReturnValue().whenComplete((result, failure) ->
                AnimatedOpenableClientRenderer.finishBuild(capture));
    }
}
