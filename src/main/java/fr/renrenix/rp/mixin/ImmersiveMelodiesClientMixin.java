/*
 * This hooks the static playNote of the Immersive Melodies client class. Whether the entity is a
 * class_1657 is passed to ImmersiveMelodiesEntityPolicy.allowsPerformer, and false is returned
 * before the note plays when the policy refuses. @Pseudo lets the mixin name a class that may be
 * absent at compile time, and remapping is off because that class lies outside the game's
 * mappings. require = 1 still demands that playNote be found when the mixin applies.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.melodies.ImmersiveMelodiesEntityPolicy;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Restricts note playback in the Immersive Melodies client to allowed performers.
 */
@Pseudo
@Mixin(targets = "immersive_melodies.Client", remap = false)
public abstract class ImmersiveMelodiesClientMixin {
    @Inject(target = @Desc(value = "playNote", args = {class_1297.class, int.class, int.class}, ret = boolean.class),
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void renrenix$preventNonPlayerNotes(class_1297 entity, int note, int instrument,
                                                        CallbackInfoReturnable<Boolean> callback) {
        // Notes from a disallowed performer are not played.
        if (!ImmersiveMelodiesEntityPolicy.allowsPerformer(entity instanceof class_1657)) {
            callback.setReturnValue(false);
        }
    }
}
