/*
 * Adds a resting flag to players, kept in the entity data tracker and registered as false in
 * initDataTracker. While the flag is true, canResetTimeBySleeping answers false and getSleepTimer
 * answers 0, without the game's own logic running. wakeUp clears the flag at its start.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.events.RpRestingPlayer;

import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntityRpBedRestMixin implements RpRestingPlayer {

    @Unique
    private static final class_2940<Boolean> RENRENIX_RP_REST = class_2945.method_12791(
            class_1657.class,
            class_2943.field_13323
    );

    @Inject(method = "initDataTracker", at = @At("TAIL"))
    private void renrenix$restTracker(CallbackInfo ci) {
        ((class_1657) (Object) this).method_5841().method_12784(RENRENIX_RP_REST, false);
    }

    @Override
    public boolean renrenix$isResting() {
        return ((class_1657) (Object) this).method_5841().method_12789(RENRENIX_RP_REST);
    }

    @Override
    public void renrenix$setResting(boolean value) {
        ((class_1657) (Object) this).method_5841().method_12778(RENRENIX_RP_REST, value);
    }

    @Inject(method = "canResetTimeBySleeping", at = @At("HEAD"), cancellable = true)
    private void renrenix$noTimeSkip(CallbackInfoReturnable<Boolean> cir) {
        if (renrenix$isResting()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returning 0 here keeps any effect driven by the sleep timer at its starting value for the
     * whole time the player rests.
     */
    @Inject(method = "getSleepTimer", at = @At("HEAD"), cancellable = true)
    private void renrenix$noBlackout(CallbackInfoReturnable<Integer> cir) {
        if (renrenix$isResting()) {
            cir.setReturnValue(0);
        }
    }

    /**
     * The flag is cleared at HEAD of wakeUp whatever skipTimer and updatePlayers are, so every
     * wake-up ends the rest before the game's own wake-up code reads the timer or the time-reset
     * check.
     */
    @Inject(method = "wakeUp(ZZ)V", at = @At("HEAD"))
    private void renrenix$leaveRest(boolean skipTimer, boolean updatePlayers, CallbackInfo ci) {
        renrenix$setResting(false);
    }
}
