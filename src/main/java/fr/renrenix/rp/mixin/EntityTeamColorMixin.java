/*
 * At the head of getTeamColorValue, entities that MagicTargetIndicator.isTarget accepts return a
 * fixed red and skip the original body. All others fall through to their normal team color.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.MagicTargetIndicator;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the RP magic target indicator precedence over the entity's normal
 * team color.
 */
@Mixin(class_1297.class)
public abstract class EntityTeamColorMixin {
	/**
	 * Packed as 0xRRGGBB: red is 0xFF, and green and blue are each 0x20.
	 */
	private static final int MAGIC_TARGET_RED = 0xFF2020;

	@Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
	private void renrenixRp$useRedMagicTargetColor(CallbackInfoReturnable<Integer> cir) {
		if (MagicTargetIndicator.isTarget((class_1297) (Object) this)) {
			cir.setReturnValue(MAGIC_TARGET_RED);
		}
	}
}
