/*
 * Hooks damage and tick on class_1530, but acts only when the instance is also a class_1534; other
 * subclasses return at once. Damage returns false without running the original unless the attacker
 * is a class_1657 whose method_7337 is true. The tick is skipped whenever method_6888 is false.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1530;
import net.minecraft.class_1534;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Paintings can only be damaged by creative-mode players, and skip their tick
 * while unsupported so they are not dropped.
 */
@Mixin(class_1530.class)
public abstract class PaintingProtectionMixin {
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$protectPaintingDamage(
            class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof class_1534)) return;
        // A null attacker fails the instanceof test below and is refused like any other source.
        class_1297 attacker = source.method_5529();
        // Only creative-mode players may break paintings.
        if (attacker instanceof class_1657 player && player.method_7337()) return;
        cir.setReturnValue(false);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$protectUnsupportedPainting(CallbackInfo ci) {
        if (!((Object) this instanceof class_1534)) return;
        class_1530 self = (class_1530) (Object) this;
        // Cancelling at HEAD skips the whole tick, not just the drop, for as long as method_6888
        // stays false.
        if (!self.method_6888()) ci.cancel();
    }
}
