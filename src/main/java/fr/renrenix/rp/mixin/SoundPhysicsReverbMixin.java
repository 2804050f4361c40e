/*
 * Applied only when the SoundPhysics class is present. @Pseudo tolerates a missing target, and
 * require = 0 lets the injection match nothing without failing.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.sound.AcousticRoomController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Optional SoundPhysics compatibility: scales the reverb arguments of its setEnvironment call
 * by the current room multiplier.
 */
@Pseudo
@Mixin(targets = "com.sonicether.soundphysics.SoundPhysics", remap = false)
public abstract class SoundPhysicsReverbMixin {
    @ModifyArgs(
            method = "evaluateEnvironment",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/sonicether/soundphysics/SoundPhysics;setEnvironment(IFFFFFFFFFF)V",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static void renrenix$adaptReverbToRoomSize(Args args) {
        float multiplier = AcousticRoomController.reverbMultiplier();
        // The setEnvironment descriptor takes one int and then ten floats. Only indexes 1 through
        // 4 are scaled, while index 0 and indexes 5 to 10 pass through untouched. With a
        // multiplier of 0.5, an argument of 0.8 becomes 0.4.
        for (int argument = 1; argument <= 4; argument++) {
            // args.get yields a boxed Float, so it is unboxed before the multiply and the float
            // result is stored back in the same slot.
            args.set(argument, ((Float) args.get(argument)).floatValue() * multiplier);
        }
    }
}
