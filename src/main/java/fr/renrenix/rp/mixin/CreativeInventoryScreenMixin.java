package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.CreativeInventorySlotGuard;

import net.minecraft.class_1761;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes auxiliary RP slots from the creative inventory's local handler
 * when a tab of the matching type is selected.
 */
@Mixin(class_481.class)
public abstract class CreativeInventoryScreenMixin {
	@Inject(method = "setSelectedTab", at = @At("TAIL"))
	private void renrenixRp$hideAuxiliarySlotsInCreativeInventory(class_1761 group, CallbackInfo ci) {
		// Only tabs whose method_47312 is class_1761.class_7916.field_41053 trigger removal. Runs
		// at TAIL, after setSelectedTab has made its own changes to the handler.
		if (group.method_47312() != class_1761.class_7916.field_41053) return;
		CreativeInventorySlotGuard.removeAuxiliarySlots(((HandledScreenAccessor) this).renrenixRp$getHandler());
	}
}
