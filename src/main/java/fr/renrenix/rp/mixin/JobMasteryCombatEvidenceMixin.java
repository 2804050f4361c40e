/*
 * Records job-mastery combat evidence after a living entity's damage call is accepted with a
 * positive amount, skipping training dummies. A player attacker is credited for hitting a
 * class_1588 or a player. A player victim is credited when the attacking entity is a class_1588 or
 * a player.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.mastery.JobMasteryActionEvidence;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class JobMasteryCombatEvidenceMixin {
    @Inject(method = "damage", at = @At("RETURN"))
    private void renrenix$recordAcceptedCombat(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValue() || amount <= 0F) return;
        class_1309 target = (class_1309) (Object) this;
        if (TrainingDummyManager.isDummy(target)) return;

        // In player-versus-player hits both checks pass, so the attacker and the victim each get
        // one combatEffect call for the same hit.
        if (source.method_5529() instanceof class_3222 attacker
                && (target instanceof class_1588 || target instanceof class_3222)) {
            JobMasteryActionEvidence.combatEffect(attacker);
        }
        if (target instanceof class_3222 victim
                && (source.method_5529() instanceof class_1588 || source.method_5529() instanceof class_3222)) {
            JobMasteryActionEvidence.combatEffect(victim);
        }
    }
}
