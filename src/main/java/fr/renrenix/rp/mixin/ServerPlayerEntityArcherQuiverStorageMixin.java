/*
 * After vanilla copies a player into a new entity, such as on respawn, the old entity's quiver
 * contents are copied into the new one.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.ArcherQuiverHolder;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Copie le contenu du quiver lorsque le joueur est recopié dans une nouvelle entité. */
@Mixin(class_3222.class)
public abstract class ServerPlayerEntityArcherQuiverStorageMixin {

    @Inject(method = "copyFrom", at = @At("TAIL"))
    private void renrenixRp$copyArcherQuiverStorage(class_3222 oldPlayer, boolean alive, CallbackInfo ci) {
        ArcherQuiverHolder source = (ArcherQuiverHolder) oldPlayer;
        ArcherQuiverHolder target = (ArcherQuiverHolder) this;
        // Runs at the tail, after vanilla copying, and ignores the alive flag. The quiver
        // therefore carries over both on death and on a non-death copy.
        target.renrenixRp$getArcherQuiver().copyFrom(source.renrenixRp$getArcherQuiver());
    }
}
