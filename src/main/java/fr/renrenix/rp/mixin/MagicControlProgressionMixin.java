/*
 * Watches status effects and healing on living entities while a RenrenixMagicDamageContext is
 * active, and reports each outcome to that context. Each report also says whether the target is a
 * training dummy. Outside an active context, both wrappers just forward to the original method. An
 * effect is recorded with the amplifier held before the call, the one requested and whether the
 * original accepted it. A heal is first limited by the context, then recorded as health before and
 * after.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.magic.RenrenixMagicDamageContext;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_1309.class)
public abstract class MagicControlProgressionMixin {
    @WrapMethod(method = "addStatusEffect(Lnet/minecraft/entity/effect/StatusEffectInstance;Lnet/minecraft/entity/Entity;)Z")
    private boolean renrenix$observeControl(class_1293 effect, class_1297 source, Operation<Boolean> original) {
        if (!RenrenixMagicDamageContext.isActive()) return original.call(effect, source);
        class_1309 target = (class_1309) (Object) this;
        // The existing effect of the same type is read before the original call, because after it
        // the target may already hold the new instance.
        class_1293 before = target.method_6112(effect.method_5579());
        // -1 marks that the target had no effect of this type, which is below any real amplifier.
        // For example, a fresh effect at amplifier 0 records -1 and 0.
        int previousAmplifier = before == null ? -1 : before.method_5578();
        int requestedAmplifier = effect.method_5578();
        // The original's own result is reported, so a refused effect is recorded as not applied
        // and is still returned to the caller as false.
        boolean applied = original.call(effect, source);
        RenrenixMagicDamageContext.recordStatusEffectTarget(TrainingDummyManager.isDummy(target), applied,
                previousAmplifier, requestedAmplifier);
        return applied;
    }

    @WrapMethod(method = "heal(F)V")
    private void renrenix$observeHealing(float amount, Operation<Void> original) {
        if (!RenrenixMagicDamageContext.isActive()) {
            original.call(amount);
            return;
        }
        class_1309 target = (class_1309) (Object) this;
        // The heal is cut to the spell's ceiling. Health is read before and after the real heal, so
        // the record reflects the actual change rather than the requested amount.
        float before = target.method_6032();
        original.call(RenrenixMagicDamageContext.limitHealing(amount));
        RenrenixMagicDamageContext.recordHealingTarget(TrainingDummyManager.isDummy(target), before, target.method_6032());
    }
}
