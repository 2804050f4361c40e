/*
 * Replaces the attribute modifiers a stack reports for a slot with ones built from a configured
 * protection value from CustomArmorProtection. The override happens only when a value is
 * configured and ArmorEquipmentResolver.supportsSlot accepts the stack, the slot and the vanilla
 * modifiers. In that case the method returns whatever overrideAttributes builds from the vanilla
 * multimap.
 */
package fr.renrenix.rp.mixin;

import com.google.common.collect.Multimap;

import fr.renrenix.rp.armor.ArmorEquipmentResolver;
import fr.renrenix.rp.armor.CustomArmorProtection;

import java.util.OptionalDouble;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackArmorProtectionMixin {
    @Inject(method = "getAttributeModifiers", at = @At("RETURN"), cancellable = true)
    private void renrenixRp$overrideArmorProtection(
            class_1304 slot,
            CallbackInfoReturnable<Multimap<class_1320, class_1322>> cir
    ) {
        class_1799 stack = (class_1799) (Object) this;
        OptionalDouble configured = CustomArmorProtection.get(stack);
        // Both early returns leave the vanilla multimap as the result, so stacks without a
        // configured value keep their vanilla attributes.
        if (configured.isEmpty()) {
            return;
        }
        // The same vanilla result goes to both the slot check and the override, so both work from
        // identical modifiers.
        if (!ArmorEquipmentResolver.supportsSlot(stack, slot, cir.getReturnValue())) {
            return;
        }
        cir.setReturnValue(
                CustomArmorProtection.overrideAttributes(
                        cir.getReturnValue(),
                        slot,
                        configured.getAsDouble()
                )
        );
    }
}
