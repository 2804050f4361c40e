/*
 * Stops entities other than class_1657 from paying out experience, and wraps every damage call in
 * a MobExperienceContext scope. The dropXp hook cancels the drop outright, and the getXpToDrop
 * hook forces the amount to zero. The damage wrapper picks a player-action scope, a mob-action
 * scope or no scope. The choice depends on the entity type, the world's field_9236 flag and
 * whether orbs are suppressed.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.data.MobExperienceContext;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityXpMixin {
    @Inject(method = "dropXp", at = @At("HEAD"), cancellable = true)
    private void renrenix$noMobExperiencePayout(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole drop for other entities, while class_1657 instances
        // run the original method unchanged.
        if (!((Object) this instanceof class_1657)) ci.cancel();
    }

    @WrapMethod(method = "damage")
    private boolean renrenix$scopeMobDamage(class_1282 source, float amount, Operation<Boolean> original) {
        // Player damage is scoped only while orbs are suppressed; other living
        // entities are scoped as mob actions on the server side.
        if ((Object) this instanceof class_1657) {
            return MobExperienceContext.suppressesOrbs()
                    ? MobExperienceContext.duringPlayerAction(() -> original.call(source, amount))
                    : original.call(source, amount);
        }
        // When the world's field_9236 is set, the damage runs with no scope, so only other worlds
        // reach the mob-action scope below.
        if (((class_1309) (Object) this).method_37908().field_9236) return original.call(source, amount);
        return MobExperienceContext.duringMobAction(() -> original.call(source, amount));
    }

    @Inject(method = "getXpToDrop", at = @At("HEAD"), cancellable = true)
    private void renrenix_rp$disableNonPlayerXpDrops(CallbackInfoReturnable<Integer> cir) {
        // Setting 0 at HEAD means the original amount is never computed for these entities, while
        // class_1657 keeps its computed value.
        if (!((Object) this instanceof class_1657)) cir.setReturnValue(0);
    }
}
