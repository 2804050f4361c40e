/*
 * Gives every class_1308 a spawn reason that other code reads through the MobSpawnOrigin
 * interface. The reason is captured from initialize's class_3730 argument. MobSpawnProvenance
 * writes it into the entity's custom NBT on save and reads it back on load, so it survives a
 * reload. An entity that has never gone through initialize or a load keeps null. The setter lets
 * other code assign the reason directly.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.MobSpawnOrigin;
import fr.renrenix.rp.data.MobSpawnProvenance;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class MobEntitySpawnOriginMixin implements MobSpawnOrigin {
    /**
     * Null until initialize runs, a load restores it, or the setter assigns it.
     */
    @Unique private class_3730 renrenixRp$spawnReason;

    @Override
    public class_3730 renrenixRp$spawnReason() {
        return renrenixRp$spawnReason;
    }

    @Override
    public void renrenixRp$spawnReason(class_3730 reason) {
        renrenixRp$spawnReason = reason;
    }

    @Inject(method = "initialize", at = @At("HEAD"), require = 1)
    private void renrenixRp$recordInitialization(class_5425 world, class_1266 difficulty,
                                                  class_3730 reason, class_1315 data, class_2487 nbt,
                                                  CallbackInfoReturnable<class_1315> cir) {
        // Recorded at HEAD, so the value is already set even if the rest of initialize throws.
        renrenixRp$spawnReason = reason;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"), require = 1)
    private void renrenixRp$saveProvenance(class_2487 nbt, CallbackInfo ci) {
        // Written at TAIL, after the original custom data, into the same compound. A null reason
        // is passed to MobSpawnProvenance.write as is.
        MobSpawnProvenance.write(nbt, renrenixRp$spawnReason);
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"), require = 1)
    private void renrenixRp$restoreProvenance(class_2487 nbt, CallbackInfo ci) {
        // Replaces the field with whatever MobSpawnProvenance.read returns for this compound,
        // overwriting any earlier value.
        renrenixRp$spawnReason = MobSpawnProvenance.read(nbt);
    }
}
