/*
 * Wraps each Runnable.run() call inside the EMF root part's animate and triggerManualAnimation.
 * The root part and the deferred original run are handed to NpcFiniteAnimation.evaluate, which
 * decides how the animation is run.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.renrenix.rp.client.render.NpcFiniteAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Runs EMF model animations through the NPC finite-transform check. */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPartRoot", remap = false)
public abstract class EmfNpcFiniteAnimationMixin {
	/**
	 * require = 1 makes loading fail unless at least one matching call site is found across both
	 * methods.
	 */
	@WrapOperation(method = { "animate", "triggerManualAnimation" },
			at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V", remap = false),
			remap = false, require = 1)
	private void renrenix$keepNpcTransformsFinite(Runnable animation, Operation<Void> original) {
		NpcFiniteAnimation.evaluate(this, () -> original.call(animation));
	}
}
