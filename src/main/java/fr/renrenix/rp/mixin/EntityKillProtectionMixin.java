package fr.renrenix.rp.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1531;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels server-side kills of armor stands carrying the protection tag.
 */
@Mixin(class_1531.class)
public abstract class EntityKillProtectionMixin {
	/**
	 * Cancels only when the world's field_9236 is false, the entity is a class_1531 and it carries
	 * the exact renrenix_protected_armor_stand tag. All other kills proceed.
	 */
	@Inject(method = "kill", at = @At("HEAD"), cancellable = true)
	private void renrenixRp$protectMarkedArmorStand(CallbackInfo ci) {
		class_1297 entity = (class_1297) (Object) this;
		if (!entity.method_37908().field_9236
				&& entity instanceof class_1531
				&& entity.method_5752().contains(
						"renrenix_protected_armor_stand")) ci.cancel();
	}
}
