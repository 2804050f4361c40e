package fr.renrenix.rp.mixin;

import fr.renrenix.rp.damage.CustomDamageProjectile;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.jobs.archer.ArcherAmmunition;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherProjectileCombatService;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1665;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs an arrow's entity damage (the damage captured on it from its weapon, if any, in place of
 * its own) through the archer combat service, which deals it itself, and gives the archer skill
 * shots and ammunition their flight on each tick.
 */
@Mixin(class_1665.class)
public abstract class PersistentProjectileEntityArcherCombatMixin {
    @Redirect(
            method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;damage(Lnet/minecraft/entity/damage/DamageSource;F)Z"),
            require = 1)
    private boolean renrenixRp$archerDamage(class_1297 target, class_1282 source, float amount) {
        CustomDamageProjectile custom = (CustomDamageProjectile) (Object) this;
        return ArcherProjectileCombatService.damage((class_1665) (Object) this, target, source,
                (float) CustomItemDamage.impact(custom.renrenixRp$getCustomDamage(),
                        custom.renrenixRp$getCustomCriticalDamage(),
                        custom.renrenixRp$getCustomCriticalChance(), amount));
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 1)
    private void renrenixRp$archerFlight(CallbackInfo ci) {
        class_1665 arrow = (class_1665) (Object) this;
        ArcherCombatManager.projectileTick(arrow);
        ArcherAmmunition.projectileTick(arrow);
    }
}
