/*
 * Attaches a CoinPouchInventory to each player and stores it in the player's custom NBT as a list
 * under RenrenixCoinPouch. Loading first clears the pouch, then reads only a list of compounds
 * through readSanitizedNbt. It also removes a RenrenixGuildArmband key found in the loaded NBT and
 * logs that removal. The pouch is created lazily, so these hooks and any other caller of the
 * getter share one instance.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.CoinPouchHolder;
import fr.renrenix.rp.data.CoinPouchInventory;

import net.minecraft.class_1657;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerEntityCoinPouchMixin implements CoinPouchHolder {
    @Unique
    private static final String RENRENIX_POUCH_NBT = "RenrenixCoinPouch";
    @Unique
    private static final String LEGACY_DELETED_ARMBAND_NBT = "RenrenixGuildArmband";

    @Unique
    private CoinPouchInventory renrenixRp$coinPouch;

    @Override
    public CoinPouchInventory renrenixRp$getCoinPouch() {
        if (renrenixRp$coinPouch == null) {
            renrenixRp$coinPouch = new CoinPouchInventory();
        }
        return renrenixRp$coinPouch;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void renrenixRp$writeCoinPouch(class_2487 nbt, CallbackInfo ci) {
        nbt.method_10566(RENRENIX_POUCH_NBT, renrenixRp$getCoinPouch().method_7660());
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void renrenixRp$readCoinPouch(class_2487 nbt, CallbackInfo ci) {
        CoinPouchInventory pouch = renrenixRp$getCoinPouch();
        // Clearing before reading means a profile without a pouch list ends up with an empty pouch
        // instead of keeping items from an earlier load on the same instance.
        pouch.method_5448();

        // 9 = liste, 10 = compound
        if (nbt.method_10573(RENRENIX_POUCH_NBT, 9)) {
            pouch.readSanitizedNbt(nbt.method_10554(RENRENIX_POUCH_NBT, 10));
        }

        // Une ancienne donnée de brassard n'est lue que pour être supprimée du profil.
        if (nbt.method_10545(LEGACY_DELETED_ARMBAND_NBT)) {
            nbt.method_10551(LEGACY_DELETED_ARMBAND_NBT);
            RenrenixRpMod.LOGGER.info("Ancienne donnée de brassard supprimée proprement du profil joueur.");
        }
    }
}
