/*
 * Reports to PaladinCombatManager each accepted hit by an active paladin player that lowered the
 * target's health plus method_6067 total. At HEAD a combined total is pushed, or -1 for an
 * ineligible target, and at RETURN it is popped and compared with the total after damage. The
 * per-entity deque pairs each RETURN with its own HEAD in last-in, first-out order, so damage
 * calls nested on the same entity keep separate entries.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;

import java.util.ArrayDeque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityPaladinOutcomeMixin {
    /**
     * Created lazily on the first paladin hit against this entity and holds one entry for each
     * damage call by an active paladin that is still in progress.
     */
    @Unique
    private ArrayDeque<Float> renrenix$paladinHealth;

    @Inject(method = "damage", at = @At("HEAD"))
    private void renrenix$paladinBefore(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!(source.method_5529() instanceof class_3222 paladin)
                || !JobCombatSupport.active(paladin, "paladin")) return;
        if (renrenix$paladinHealth == null) renrenix$paladinHealth = new ArrayDeque<>();
        class_1309 self = (class_1309) (Object) this;
        boolean eligible = JobCombatSupport.validHostile(paladin, self)
                && !TrainingDummyManager.isDummy(self);
        // An ineligible target still pushes an entry so pushes and pops stay balanced; -1 makes
        // the later strict comparison fail for any non-negative total.
        renrenix$paladinHealth.push(eligible ? self.method_6032() + self.method_6067() : -1F);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void renrenix$paladinAcceptedHit(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!(source.method_5529() instanceof class_3222 paladin)
                || !JobCombatSupport.active(paladin, "paladin")) return;
        if (renrenix$paladinHealth == null || renrenix$paladinHealth.isEmpty()) return;
        float before = renrenix$paladinHealth.pop();
        class_1309 self = (class_1309) (Object) this;
        // For example, a total of 20 before and 14 after confirms the hit, while 20 before and 20
        // after (fully absorbed) does not. A rejected call or a non-positive amount also skips it,
        // after its entry has been popped.
        if (!cir.getReturnValueZ() || !(amount > 0F) || !(before > self.method_6032() + self.method_6067())) return;
        PaladinCombatManager.onConfirmedHit(paladin);
    }
}
