/*
 * After Better Combat's getAttributes returns, passes the item stack and the result to
 * BetterCombatRangeResolver and returns what the resolver produces.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.bettercombat.BetterCombatRangeResolver;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets this pack's range resolver adjust the weapon attributes Better Combat
 * returns for an item stack.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.WeaponRegistry", remap = false)
public abstract class BetterCombatStackRangeMixin {
    @Inject(method = "getAttributes", at = @At("RETURN"),
            cancellable = true, require = 1)
    private static void renrenix$applyStackRange(@Coerce Object candidate,
            CallbackInfoReturnable<Object> cir) {
        // @Coerce lets the argument be typed Object; anything that is not an item stack leaves the
        // result untouched.
        if (!(candidate instanceof class_1799 stack)) {
            return;
        }
        Object original = cir.getReturnValue();
        Object adjusted = BetterCombatRangeResolver.applyCustomRange(stack, original);
        // This is an identity comparison: the return value is replaced only when the resolver
        // hands back a different object.
        if (adjusted != original) {
            cir.setReturnValue(adjusted);
        }
    }
}
