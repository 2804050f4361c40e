/*
 * Rewrites the target argument at the head of setTarget. A class_3222 player that
 * CampManager.protectedPlayer reports is replaced by null, so the mob ends up with no target;
 * every other target passes through unchanged.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.camp.CampManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Mobs cannot target players that CampManager currently protects. */
@Mixin(class_1308.class)
public abstract class CampMobTargetMixin {
    @ModifyVariable(method = "setTarget", at = @At("HEAD"), argsOnly = true, require = 1)
    private class_1309 renrenix$campConstructionTarget(class_1309 target) {
        return target instanceof class_3222 player && CampManager.protectedPlayer(player)
                ? null
                : target;
    }
}
