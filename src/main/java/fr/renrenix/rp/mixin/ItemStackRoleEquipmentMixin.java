/*
 * Stops two kinds of item use by server players before vanilla runs: use on a block and use on an
 * entity. Each hook first asks StaminaManager.denyCombatItemUse. Only when stamina allows the use
 * does it check RoleEquipmentRules for the matching UseContext, and a forbidden use goes through
 * deny. Both denials return field_5814. Users that are not class_3222, including a null user from
 * the block context, pass through untouched.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackRoleEquipmentMixin {
    @Inject(method = "useOnBlock", at = @At("HEAD"), cancellable = true)
    private void renrenix$denyForbiddenWeaponBlockAbility(
            class_1838 context,
            CallbackInfoReturnable<class_1269> cir
    ) {
        class_1657 user = context.method_8036();
        if (user instanceof class_3222 player) {
            // Stamina is checked first, so a stamina denial returns without the role message even
            // when the role rule would also forbid the item.
            if (StaminaManager.denyCombatItemUse(player, self())) {
                cir.setReturnValue(class_1269.field_5814);
            } else if (RoleEquipmentRules.isForbidden(player, self(), RoleEquipmentRules.UseContext.USE_ON_BLOCK)) {
                deny(player, self(), cir);
            }
        }
    }

    @Inject(method = "useOnEntity", at = @At("HEAD"), cancellable = true)
    private void renrenix$denyForbiddenWeaponEntityAbility(
            class_1657 user,
            class_1309 entity,
            class_1268 hand,
            CallbackInfoReturnable<class_1269> cir
    ) {
        if (user instanceof class_3222 player) {
            if (StaminaManager.denyCombatItemUse(player, self())) {
                cir.setReturnValue(class_1269.field_5814);
            } else if (RoleEquipmentRules.isForbidden(player, self(), RoleEquipmentRules.UseContext.USE_ON_ENTITY)) {
                deny(player, self(), cir);
            }
        }
    }

    /**
     * Casts the mixin instance back to the stack it is applied to.
     */
    private class_1799 self() {
        return (class_1799) (Object) this;
    }

    /**
     * Shared by both hooks, so block use and entity use send the same message to the player and
     * return the same field_5814 result.
     */
    private static void deny(
            class_3222 player,
            class_1799 stack,
            CallbackInfoReturnable<class_1269> cir
    ) {
        player.method_7353(RpText.error(RoleEquipmentRules.deniedMessage(player, stack)), true);
        cir.setReturnValue(class_1269.field_5814);
    }
}
