/*
 * Passes each death of a non-player entity, killed by a player attacker, to
 * QuestManager.handleKillStep.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.QuestManager;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Advances quest kill steps when a player kills a non-player entity on the server.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityQuestKillMixin {
    @Inject(method = "onDeath", at = @At("TAIL"))
    private void renrenix_rp$trackQuestKill(class_1282 source, CallbackInfo ci) {
        if (!(source.method_5529() instanceof class_3222 player)) return;
        class_1309 killed = (class_1309) (Object) this;
        // Player victims are skipped, and so is any world where method_8608 returns true, so only
        // non-player deaths on the other side reach QuestManager.
        if (killed instanceof class_3222 || killed.method_37908().method_8608()) return;
        QuestManager.handleKillStep(player, killed);
    }
}
