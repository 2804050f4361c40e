/*
 * At the head of the server-side attack on class_3222, before the rest of that method runs, this
 * decides how WeaponReachCapabilityManager publishes the player's reach. If AttackWeaponContext is
 * active for the player's method_5667 value and the player has an active offhand scope, only the
 * offhand is refreshed; in every other case the full synchronization runs.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.combat.weapon.AttackWeaponContext;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_3222.class, priority = 1100)
public abstract class ServerPlayerEntityWeaponReachMixin {
    /**
     * require = 1 makes mixin application fail if the attack method is not found, so this hook is
     * never silently skipped.
     */
    @Inject(
            method = "attack(Lnet/minecraft/entity/Entity;)V",
            at = @At("HEAD"),
            require = 1
    )
    private void renrenixRp$publishWeaponReachBeforeGuard(
            class_1297 target,
            CallbackInfo ci
    ) {
        class_3222 player = (class_3222) (Object) this;
        if (AttackWeaponContext.active(player.method_5667())
                && WeaponReachCapabilityManager.hasActiveOffhandScope(player)) {
            WeaponReachCapabilityManager.refreshOffhandForAttack(player);
        } else {
            WeaponReachCapabilityManager.synchronizeForAttack(player);
        }
    }
}
