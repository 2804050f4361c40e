/*
 * Hooks Better Combat's offhand helper so a weapon context stays open exactly while offhand
 * attributes are active. Calling setAttributesForOffHandAttack with true opens the context, and
 * calling it with false closes it. The redirect around the offhand action forces the false call
 * when that action throws.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.combat.weapon.AttackWeaponContext;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the offhand stack used by Better Combat's offhand helper and
 * restores the main-hand attributes when the offhand action fails.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.PlayerAttackHelper", remap = false)
public abstract class BetterCombatOffhandContextMixin {
    /**
     * Replaces the Runnable.run call inside offhandAttributes; Mixin passes the call's receiver
     * first, then the target method's own parameters.
     */
    @Redirect(method = "offhandAttributes",
            at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"),
            require = 1)
    private static void renrenix$runOffhandActionSafely(Runnable action, class_1657 player,
            Runnable ignoredOriginalAction) {
        try {
            action.run();
        } catch (RuntimeException | Error failure) {
            // Restore the main-hand attributes before rethrowing.
            try {
                // This goes through the shadowed method, so the HEAD injection below also runs
                // with false and closes the context.
                setAttributesForOffHandAttack(player, false);
            } catch (RuntimeException | Error restorationFailure) {
                failure.addSuppressed(restorationFailure);
            }
            // The original failure is rethrown unchanged; a restoration failure is only attached
            // to it as suppressed.
            throw failure;
        }
    }

    @Inject(method = "setAttributesForOffHandAttack", at = @At("HEAD"), require = 1)
    private static void renrenix$trackOffhandWeapon(class_1657 player, boolean useOffHand,
            CallbackInfo ci) {
        if (useOffHand) {
            // A null player gives null for both the id and the stack rather than throwing; the
            // reach manager is told only for server-side players.
            AttackWeaponContext.begin(player == null ? null : player.method_5667(),
                    player == null ? null : player.method_6079());
            if (player instanceof class_3222 serverPlayer) {
                WeaponReachCapabilityManager.beginOffHandAttack(serverPlayer);
            }
        } else {
            renrenix$closeContext(player);
        }
    }

    @Shadow(remap = false)
    private static void setAttributesForOffHandAttack(class_1657 player, boolean useOffHand) {
        // Mixin binds this to the real method, so this body never runs.
        throw new AssertionError();
    }

    private static void renrenix$closeContext(class_1657 player) {
        AttackWeaponContext.end(player == null ? null : player.method_5667());
        if (player instanceof class_3222 serverPlayer) {
            WeaponReachCapabilityManager.endOffHandAttack(serverPlayer);
        }
    }
}
