/*
 * At HEAD a frame is pushed for every damage call on a living entity, whatever the source. At
 * RETURN the matching frame is popped and, if the total fell, PursuitCombatManager is informed for
 * a player attacker and for a player victim. MagicRuntime.onSuccessfulDamage is called for any
 * entity whose total fell.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.combat.PursuitCombatManager;
import fr.renrenix.rp.magic.MagicRuntime;

import java.util.ArrayDeque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the target's health and whether the attacker counts as hostile before vanilla
 * damage processing, then completes the outcome only if the accepted hit lowered the health.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityPursuitCombatMixin {
    /**
     * Each entity owns its own stack of frames, and last-in, first-out order lets nested damage
     * calls on the same entity match their own frames.
     */
    @Unique
    private final ArrayDeque<Frame> renrenixRp$pursuitFrames = new ArrayDeque<>();

    private record Frame(float health, boolean hostile) {}

    @Inject(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z", at = @At("HEAD"), require = 1)
    private void renrenixRp$capturePursuitImpact(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        boolean hostile = source.method_5529() instanceof class_3222 owner
                && JobCombatSupport.validHostile(owner, self);
        // The hostile flag is computed before damage is applied, so later state changes such as
        // death do not affect it.
        renrenixRp$pursuitFrames.push(new Frame(self.method_6032() + self.method_6067(), hostile));
    }

    @Inject(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z", at = @At("RETURN"), require = 1)
    private void renrenixRp$completePursuitImpact(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (renrenixRp$pursuitFrames.isEmpty()) return;
        // The frame is popped before the accepted and amount checks, so rejected hits still drop
        // their frame and the stack depth stays balanced.
        Frame frame = renrenixRp$pursuitFrames.pop();
        class_1309 self = (class_1309) (Object) this;
        if (!cir.getReturnValueZ() || amount <= 0F) return;
        // For example, a frame total of 20 and a current total of 20 returns here, while 17 goes
        // on; a total that rose also returns.
        if (self.method_6032() + self.method_6067() >= frame.health()) return;

        if (source.method_5529() instanceof class_3222 owner) {
            PursuitCombatManager.acceptedHit(owner, self, source, frame.hostile());
        }
        if (self instanceof class_3222 victim) PursuitCombatManager.receivedHit(victim);
        MagicRuntime.onSuccessfulDamage(self, source);
    }
}
