/*
 * Stops fluids that HazardousPlacementPolicy marks as restricted from being placed from a bucket,
 * unless the player passes the method_5687(2) check. Both hooks read the shadowed fluid field. use
 * returns early with the held stack, so the bucket stays filled. placeFluid returns false before
 * any fluid is placed, which also covers calls that do not pass through use.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.HazardousPlacementPolicy;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1755;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3611;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1755.class)
public abstract class BucketItemMixin {
    /**
     * The class_3611 value held by this bucket, checked against the policy by both hooks.
     */
    @Shadow
    @Final
    private class_3611 field_7905;

    /** Ensures the filled bucket is never consumed by a right-click without admin operation authority. */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$keepFilledRestrictedBucket(
            class_1937 world,
            class_1657 player,
            class_1268 hand,
            CallbackInfoReturnable<class_1271<class_1799>> cir
    ) {
        if (!HazardousPlacementPolicy.isRestrictedFluid(field_7905)
                || player.method_5687(2)) {
            return;
        }
        class_1799 stack = player.method_5998(hand);
        // The message is sent only when method_8608 is false, but the result below is set either
        // way.
        if (!world.method_8608()) {
            player.method_7353(RpText.error("Vous ne pouvez pas placer d'eau ou de lave."), true);
        }
        // Returning the held stack itself as the result leaves the filled bucket in the hand.
        cir.setReturnValue(class_1271.method_22431(stack));
    }

    /**
     * Blocks the concrete world mutation used by every bucket placement before the fluid is emptied.
     */
    @Inject(method = "placeFluid", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$blockWaterAndLavaPlacement(
            @Nullable class_1657 player,
            class_1937 world,
            class_2338 pos,
            @Nullable class_3965 hitResult,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only the server-side path is blocked. A null player still gets blocked for a restricted
        // fluid, because only a non-null player can pass the permission check. For example: no
        // player, lava configured as restricted, server world, and the call returns false with no
        // message.
        if (world.method_8608() || !HazardousPlacementPolicy.isRestrictedFluid(field_7905) || (player != null && player.method_5687(2))) {
            return;
        }
        if (player != null) {
            player.method_7353(RpText.error("Vous ne pouvez pas placer d'eau ou de lave."), true);
        }
        cir.setReturnValue(false);
    }
}
