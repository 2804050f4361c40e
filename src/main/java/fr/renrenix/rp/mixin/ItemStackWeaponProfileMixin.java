/*
 * Replaces several item-stack results with values from CustomWeaponProfile when the stack has a
 * configured weapon profile, and leaves the vanilla result alone otherwise. The attribute,
 * maximum-durability, damageable, bar-step and bar-colour hooks all run at RETURN, read the
 * vanilla value and overwrite it only when the profile supplies something different or a
 * configured maximum exists. The postHit redirect wraps the item's own hit hook so that configured
 * weapons still lose durability on hits the item ignores. CustomWeaponProfile.maxDurability(stack)
 * decides, in every hook, whether a stack counts as configured.
 */
package fr.renrenix.rp.mixin;

import com.google.common.collect.Multimap;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.combat.weapon.WeaponDurabilityDisplay;

import java.util.OptionalInt;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackWeaponProfileMixin {
    /**
     * Uses reference comparison, so the return value is replaced only when overrideAttributes
     * hands back a different object; returning the same instance it was given means no change.
     */
    @Inject(method = "getAttributeModifiers", at = @At("RETURN"), cancellable = true)
    private void renrenixRp$applyWeaponProfile(class_1304 slot,
            CallbackInfoReturnable<Multimap<class_1320, class_1322>> cir) {
        class_1799 stack = (class_1799) (Object) this;
        Multimap<class_1320, class_1322> original = cir.getReturnValue();
        Multimap<class_1320, class_1322> overridden = CustomWeaponProfile.overrideAttributes(original, slot, stack);
        if (overridden != original) {
            cir.setReturnValue(overridden);
        }
    }

    @Inject(method = "getMaxDamage", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenixRp$applyMaximumDurability(CallbackInfoReturnable<Integer> cir) {
        class_1799 stack = (class_1799) (Object) this;
        // The vanilla maximum is passed in as the fallback, so an unconfigured stack gets the same
        // number back and nothing is written.
        int original = cir.getReturnValue();
        int overridden = CustomWeaponProfile.effectiveMaxDurability(stack, original);
        if (overridden != original) {
            cir.setReturnValue(overridden);
        }
    }

    @Inject(method = "isDamageable", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenixRp$applyDamageableProfile(CallbackInfoReturnable<Boolean> cir) {
        class_1799 stack = (class_1799) (Object) this;
        // Forces true for a configured stack unless it has a tag whose "Unbreakable" flag is set;
        // when method_7985 is false the tag is never read. This hook only ever sets true, so
        // vanilla true or false stands for unconfigured stacks.
        if (CustomWeaponProfile.maxDurability(stack).isPresent()
                && (!stack.method_7985() || !stack.method_7969().method_10577("Unbreakable"))) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getItemBarStep", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenixRp$applyDurabilityBarStep(CallbackInfoReturnable<Integer> cir) {
        class_1799 stack = (class_1799) (Object) this;
        OptionalInt maximum = CustomWeaponProfile.maxDurability(stack);
        if (maximum.isPresent()) {
            // The bar is scaled against the configured maximum instead of the vanilla one, using
            // the damage value method_7919 reports.
            cir.setReturnValue(WeaponDurabilityDisplay.barStep(stack.method_7919(), maximum.getAsInt()));
        }
    }

    @Inject(method = "getItemBarColor", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenixRp$applyDurabilityBarColor(CallbackInfoReturnable<Integer> cir) {
        class_1799 stack = (class_1799) (Object) this;
        OptionalInt maximum = CustomWeaponProfile.maxDurability(stack);
        if (maximum.isPresent()) {
            float remaining = WeaponDurabilityDisplay.remainingFraction(stack.method_7919(), maximum.getAsInt());
            // The first argument grows from 0 with nothing remaining to 1/3 at full durability;
            // for example, 0.75 remaining gives 0.25.
            cir.setReturnValue(class_3532.method_15369(remaining / 3.0F, 1.0F, 1.0F));
        }
    }

    /**
     * Keeps the item's own post-hit result; configured weapons whose item neither
     * handled the hit nor changed the stack's damage lose one point of durability.
     */
    @Redirect(
            method = "postHit(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/entity/player/PlayerEntity;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/Item;postHit(Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/entity/LivingEntity;)Z"),
            require = 1
    )
    private boolean renrenixRp$consumeConfiguredDurabilityOnHit(class_1792 item,
            class_1799 stack,
            class_1309 target,
            class_1309 attacker) {
        // Both values are read before the item's own hook runs, so a change that the hook makes
        // can be detected afterwards.
        boolean configured = CustomWeaponProfile.maxDurability(stack).isPresent();
        int previousDamage = stack.method_7919();
        boolean handled = item.method_7873(stack, target, attacker);
        // A stack that became empty, or whose damage value moved during the item's hook, counts as
        // already consumed, so no second point is taken.
        boolean alreadyConsumed = stack.method_7960() || stack.method_7919() != previousDamage;

        if (!handled && configured && !alreadyConsumed) {
            // Takes exactly one point. The callback picks field_5810 only when method_6079 returns
            // this very stack object, and otherwise falls back to field_5808.
            stack.method_7956(1, attacker, consumedStack -> {
                if (consumedStack instanceof class_1657 player) {
                    class_1268 hand = player.method_6079() == stack ? class_1268.field_5810 : class_1268.field_5808;
                    player.method_20236(hand);
                }
            });
            // Reports the hit as handled because durability was consumed here.
            return true;
        }

        // An unconfigured stack whose item changed its damage also returns true here, even though
        // the item's hook returned false.
        return handled || alreadyConsumed;
    }
}
