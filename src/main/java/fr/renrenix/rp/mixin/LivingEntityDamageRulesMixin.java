package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.renrenix.rp.camp.CampManager;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.archer.ArcherProjectileDamageContext;
import fr.renrenix.rp.jobs.combat.MartialCombatManager;
import fr.renrenix.rp.jobs.combat.SamuraiCombatManager;
import fr.renrenix.rp.magic.RenrenixMagicDamageContext;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The damage rules that run before a blow lands: a player's parry, camp protection, the archer's
 * multipliers and a spell's ceiling; and whether a shield block holds. The victim's reductions
 * run after it, where the damage is applied (PlayerEntityDamageReductionsMixin).
 */
@Mixin(class_1309.class)
public abstract class LivingEntityDamageRulesMixin {
    @WrapMethod(method = "damage")
    private boolean renrenixRp$damageRules(class_1282 source, float amount,
            Operation<Boolean> original) {
        class_1309 self = (class_1309) (Object) this;
        class_3222 victim = self instanceof class_3222 player ? player : null;
        // A mob's blow on a player whose camp is being built, and a blow an armed parry meets,
        // never land.
        if (victim != null && (CampManager.cancelMobDamage(victim, source)
                || SamuraiCombatManager.tryParry(victim, source))) return false;
        amount = ArcherProjectileDamageContext.apply(source, amount);
        if (!RenrenixMagicDamageContext.isActive()) return original.call(source, amount);
        // A spell's hit is cut to its ceiling (the victim's reductions, applied later, only lower
        // it); one that touched only a dummy earns no progression.
        RenrenixMagicDamageContext.recordDamageTarget(TrainingDummyManager.isDummy(self));
        return original.call(source, RenrenixMagicDamageContext.limitDamage(amount));
    }

    @WrapOperation(
            method = "damage",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/LivingEntity;blockedByShield(Lnet/minecraft/entity/damage/DamageSource;)Z"),
            require = 1)
    private boolean renrenixRp$shieldBlockHolds(class_1309 self, class_1282 source,
            Operation<Boolean> original) {
        boolean blocked = original.call(self, source);
        if (!blocked || !(self instanceof class_3222 player)) return blocked;
        boolean holds = MartialCombatManager.acceptShieldBlock(player, source);
        if (holds) JobSkillManager.onMeaningfulShieldBlock(player, source);
        return holds;
    }
}
