/*
 * Cancels render at its head after drawing the fixed world-entry panel, then calls class_437's
 * render through super so child widgets still draw. No other method of class_434 is touched.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.screen.RenrenixMenuStyle;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_434;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the raw world-chunk progress screen without changing its lifecycle. */
@Mixin(class_434.class)
public abstract class DownloadingTerrainScreenMixin extends class_437 {
	protected DownloadingTerrainScreenMixin(class_2561 title) { super(title); }

	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void renrenixRp$renderWorldEntry(class_332 context, int mouseX, int mouseY, float delta,
			CallbackInfo ci) {
		RenrenixMenuStyle.drawConnection(context, this.field_22789, this.field_22790,
				"ENTRÉE DANS RENRENIX", "Préparation du monde…");
		super.method_25394(context, mouseX, mouseY, delta);
		// Cancelling after the super call means the original render body never runs, so only this
		// panel shows.
		ci.cancel();
	}
}
