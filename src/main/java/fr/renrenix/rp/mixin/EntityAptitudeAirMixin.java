/*
 * At the return of getMaxAir, entities that also implement JobAptitudeAirState get the original
 * result replaced by JobAptitudeVitals.airCapacity(original, breath multiplier). All other
 * entities keep the original value.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.jobs.aptitude.JobAptitudeAirState;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeVitals;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the maximum air of entities carrying a breath multiplier.
 */
@Mixin(class_1297.class)
public abstract class EntityAptitudeAirMixin {
	/**
	 * require = 1 makes loading fail if the getMaxAir injection point is not found.
	 */
	@Inject(method = "getMaxAir", at = @At("RETURN"), cancellable = true, require = 1)
	private void renrenix$breathCapacity(CallbackInfoReturnable<Integer> cir) {
		if (this instanceof JobAptitudeAirState state) {
			cir.setReturnValue(JobAptitudeVitals.airCapacity(cir.getReturnValue(), state.renrenixRp$breathMultiplier()));
		}
	}

}
