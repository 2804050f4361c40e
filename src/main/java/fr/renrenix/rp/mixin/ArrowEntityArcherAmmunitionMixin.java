package fr.renrenix.rp.mixin;

import fr.renrenix.rp.items.ArcherArrowItem;
import fr.renrenix.rp.jobs.archer.ArcherProjectileData;

import net.minecraft.class_1667;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns a single special archer arrow as the pickup stack of an arrow
 * entity carrying archer ammunition.
 */
@Mixin(class_1667.class)
public abstract class ArrowEntityArcherAmmunitionMixin {
	@Inject(method = "asItemStack", at = @At("RETURN"), cancellable = true, require = 1)
	private void renrenixRp$recoverSpecialArrow(CallbackInfoReturnable<class_1799> result) {
		// Only arrows implementing ArcherProjectileData carry stored ammunition. Other arrows keep
		// the original pickup stack.
		if (!(this instanceof ArcherProjectileData data)) {
			return;
		}

		class_1799 ammo = data.renrenixRp$getAmmunition();
		// Ammunition that is not an ArcherArrowItem leaves the returned stack as it was.
		if (ammo.method_7909() instanceof ArcherArrowItem) {
			// The stored ammunition may hold several arrows, but only one
			// projectile exists here.
			class_1799 copy = ammo.method_7972();
			copy.method_7939(1);
			result.setReturnValue(copy);
		}
	}
}
