/*
 * Applies configured durability from CustomArmorDurability to item stacks. getMaxDamage returns
 * the configured value when it is above zero, and isDamageable reads the stack's maximum instead
 * of the item's. The durability bar's step and colour are recomputed from the stack's method_7919
 * and method_7936. Stacks without a positive configured value keep every vanilla result.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.armor.CustomArmorDurability;
import fr.renrenix.rp.combat.weapon.WeaponDurabilityDisplay;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackArmorDurabilityMixin {
    /**
     * `isDamageable` lit le maximum de l'item ; la redirection utilise celui
     * de la pile, qui tient compte de la durabilité configurée.
     */
    @Redirect(
            method = "isDamageable",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/item/Item;getMaxDamage()I"
            )
    )
    private int renrenix$damageableMaximum(class_1792 item) {
        // Reading the maximum from the stack instead of the item means a positive configured value
        // counts here, even when the item's own maximum is zero.
        return ((class_1799) (Object) this).method_7936();
    }

    @Inject(method = "getMaxDamage", at = @At("RETURN"), cancellable = true)
    private void renrenix$customMaximum(CallbackInfoReturnable<Integer> cir) {
        int configured = CustomArmorDurability.configured((class_1799) (Object) this);
        // Zero or a negative value means nothing is configured, and vanilla's maximum stands.
        if (configured > 0) {
            cir.setReturnValue(configured);
        }
    }

    @Inject(method = "getItemBarStep", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenix$customBarStep(CallbackInfoReturnable<Integer> cir) {
        class_1799 stack = (class_1799) (Object) this;
        if (CustomArmorDurability.configured(stack) > 0) {
            // The step is computed by WeaponDurabilityDisplay.barStep from the stack's method_7919
            // and method_7936 values, so it follows the configured maximum rather than the item's
            // own.
            cir.setReturnValue(WeaponDurabilityDisplay.barStep(
                    stack.method_7919(),
                    stack.method_7936()
            ));
        }
    }

    @Inject(method = "getItemBarColor", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenix$customBarColor(CallbackInfoReturnable<Integer> cir) {
        class_1799 stack = (class_1799) (Object) this;
        if (CustomArmorDurability.configured(stack) > 0) {
            float remaining = WeaponDurabilityDisplay.remainingFraction(
                    stack.method_7919(),
                    stack.method_7936()
            );
            // The colour comes from method_15369 with the remaining fraction divided by three as
            // its first argument and 1.0 for the other two. For example, a remaining fraction of
            // 0.6 passes 0.2.
            cir.setReturnValue(class_3532.method_15369(remaining / 3.0F, 1.0F, 1.0F));
        }
    }
}
