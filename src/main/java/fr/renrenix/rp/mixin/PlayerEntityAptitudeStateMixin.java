/*
 * Gives each player a breath multiplier kept in the entity data tracker, and periodically applies
 * job aptitude vitals to class_3222 players. The multiplier entry is registered in
 * initDataTracker, which also sets renrenix$breathTracked. The getter returns 1 and the setter
 * does nothing until that flag is set. A tick hook at HEAD calls JobAptitudeVitals.apply on the
 * first tick it sees and afterwards whenever field_6012 is a multiple of 20.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.jobs.aptitude.JobAptitudeAirState;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeVitals;

import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerEntityAptitudeStateMixin implements JobAptitudeAirState {
    @Unique
    private static final class_2940<Float> RENRENIX_BREATH = class_2945.method_12791(
            class_1657.class,
            class_2943.field_13320
    );
    @Unique
    private boolean renrenix$aptitudesInitialized;
    @Unique
    private boolean renrenix$breathTracked;

    @Inject(method = "initDataTracker", at = @At("TAIL"), require = 1)
    private void renrenix$trackBreath(CallbackInfo ci) {
        ((class_1657) (Object) this).method_5841().method_12784(RENRENIX_BREATH, 1.0F);
        renrenix$breathTracked = true;
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 1)
    private void renrenix$applyVitals(CallbackInfo ci) {
        // The first pass ignores the counter, so vitals are applied at once instead of waiting for
        // the next multiple of 20; after that, values such as 20 and 40 trigger a pass and 21 does
        // not.
        if ((Object) this instanceof class_3222 player
                && (!renrenix$aptitudesInitialized || player.field_6012 % 20 == 0)) {
            JobAptitudeVitals.apply(player);
            renrenix$aptitudesInitialized = true;
        }
    }

    @Override
    public float renrenixRp$breathMultiplier() {
        if (!renrenix$breathTracked) {
            return 1.0F;
        }
        return ((class_1657) (Object) this).method_5841().method_12789(RENRENIX_BREATH);
    }

    @Override
    public void renrenixRp$setBreathMultiplier(float multiplier) {
        if (!renrenix$breathTracked) {
            return;
        }

        // Clamps the value to the range 1 to 2 and maps NaN or infinities to 1; for example, 3.5
        // becomes 2 and 0.4 becomes 1.
        float value = Float.isFinite(multiplier)
                ? Math.max(1.0F, Math.min(2.0F, multiplier))
                : 1.0F;
        class_2945 tracker = ((class_1657) (Object) this).method_5841();
        if (tracker.method_12789(RENRENIX_BREATH) != value) {
            tracker.method_12778(RENRENIX_BREATH, value);
        }
    }
}
