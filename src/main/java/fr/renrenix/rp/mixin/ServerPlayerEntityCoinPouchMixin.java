/*
 * When a player is copied into a new entity, the new pouch is emptied and then rebuilt from the
 * old pouch's serialized contents.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.CoinPouchHolder;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Copie la bourse lorsque le joueur est recopié dans une nouvelle entité. */
@Mixin(class_3222.class)
public abstract class ServerPlayerEntityCoinPouchMixin {

    @Inject(method = "copyFrom", at = @At("TAIL"))
    private void renrenixRp$copyCoinPouch(class_3222 oldPlayer, boolean alive, CallbackInfo ci) {
        CoinPouchHolder source = (CoinPouchHolder) oldPlayer;
        CoinPouchHolder target = (CoinPouchHolder) this;
        // Clearing first makes the read a replacement, not a merge with whatever the new entity's
        // pouch already holds.
        target.renrenixRp$getCoinPouch().method_5448();
        // Copying goes through serialization and the sanitizing read, so the new pouch gets its
        // own stacks built from the old one's data.
        target.renrenixRp$getCoinPouch().readSanitizedNbt(source.renrenixRp$getCoinPouch().method_7660());
    }
}
