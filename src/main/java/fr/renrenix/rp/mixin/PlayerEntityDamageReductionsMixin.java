package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.MartialCombatManager;
import fr.renrenix.rp.jobs.combat.PursuitCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;

import net.minecraft.class_1282;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A server player's reductions, where the damage is applied, after a shield block (which applies
 * 0): the martial reductions, the paladin's ward, the pursuit guard and Résilience.
 */
@Mixin(class_1657.class)
public abstract class PlayerEntityDamageReductionsMixin {
    @WrapMethod(method = "applyDamage")
    private void renrenixRp$reductions(class_1282 source, float amount, Operation<Void> original) {
        if ((Object) this instanceof class_3222 victim) {
            amount = MartialCombatManager.modifyDamage(victim, source, amount);
            amount = PaladinCombatManager.mitigate(victim, source, amount);
            amount = PursuitCombatManager.mitigate(victim, source, amount);
            amount *= (float) JobSkillManager.aptitudeIncomingDamageMultiplier(victim);
        }
        original.call(source, amount);
    }
}
