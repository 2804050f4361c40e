/*
 * This adjusts the value returned by getFarPlaneDistance through CelestialRiftProjection.farPlane.
 * It passes the original distance, whether the distant-rift client's celestial projection is
 * active, and whether a shader shadow pass is running.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.magic.visual.CelestialRiftProjection;
import fr.renrenix.rp.client.magic.visual.DistantRiftClient;
import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererCelestialRiftProjectionMixin {
    @Inject(method = "getFarPlaneDistance", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenixRp$keepCelestialWoundsInsideProjection(CallbackInfoReturnable<Float> callback) {
        float original = callback.getReturnValueF();
        float extended = CelestialRiftProjection.farPlane(
                original,
                DistantRiftClient.celestialProjectionActive(),
                MagicShaderCompatibility.shadowPass()
        );
        // The return value is overwritten only when farPlane changed it. require = 1 makes
        // applying the mixin fail if getFarPlaneDistance cannot be found.
        if (extended != original) {
            callback.setReturnValue(extended);
        }
    }
}
