/*
 * Attaches an ArcherQuiverStorage to each player, stores it in the player's custom NBT under
 * RenrenixArcherQuiver, and lets the quiver decide which ammunition a weapon uses. The storage is
 * created lazily by renrenixRp$getArcherQuiver. The save, load and projectile hooks all go through
 * that getter, so none of them sees null.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.ArcherQuiverHolder;
import fr.renrenix.rp.data.ArcherQuiverStorage;
import fr.renrenix.rp.jobs.archer.ArcherQuiverManager;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntityArcherQuiverStorageMixin implements ArcherQuiverHolder {
    @Unique
    private ArcherQuiverStorage renrenixRp$archerQuiverStorage;

    @Override
    public ArcherQuiverStorage renrenixRp$getArcherQuiver() {
        // The storage is created on first access, whichever hook or caller gets there first, and
        // that same instance is returned from then on.
        if (renrenixRp$archerQuiverStorage == null) {
            renrenixRp$archerQuiverStorage = new ArcherQuiverStorage();
        }
        return renrenixRp$archerQuiverStorage;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void renrenixRp$writeArcherQuiverStorage(class_2487 nbt, CallbackInfo ci) {
        nbt.method_10566("RenrenixArcherQuiver", renrenixRp$getArcherQuiver().toNbt());
    }

    /**
     * When the key is missing or is not a compound, an empty compound is passed instead, so
     * readNbt is called on every load, including for a profile saved without a quiver.
     */
    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void renrenixRp$readArcherQuiverStorage(class_2487 nbt, CallbackInfo ci) {
        // 10 = compound tag type
        renrenixRp$getArcherQuiver().readNbt(
                nbt.method_10573("RenrenixArcherQuiver", 10)
                        ? nbt.method_10562("RenrenixArcherQuiver")
                        : new class_2487()
        );
    }

    /**
     * The ammunition chosen in the quiver, when it resolves for the weapon, is what the weapon
     * shoots; otherwise the game's own search runs.
     */
    @Inject(method = "getProjectileType", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$chosenQuiverAmmunition(class_1799 weapon, CallbackInfoReturnable<class_1799> cir) {
        class_1799 chosen = ArcherQuiverManager.resolve((class_1657) (Object) this, weapon);
        // An empty stack from resolve leaves the return value unset, so getProjectileType goes on
        // with its own search.
        if (!chosen.method_7960()) {
            cir.setReturnValue(chosen);
        }
    }
}
