/*
 * Keeps, for each player, a boolean in the entity data tracker telling whether the archer quiver
 * holds arrows, so the value can be read through the tracker on every side. The entry is
 * registered as false in initDataTracker. At the end of each tick the quiver storage is checked
 * with ArcherArrowInventory.containsArrow and the result is written back, except in worlds whose
 * field_9236 flag is set, where the hook returns at once and the value is only read.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.items.outfit.ArcherArrowInventory;
import fr.renrenix.rp.items.outfit.OutfitPlayerState;
import fr.renrenix.rp.jobs.archer.ArcherQuiverInventory;

import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the archer-arrow state available to every client and updates it only on the server.
 */
@Mixin(class_1657.class)
public abstract class PlayerEntityOutfitStateMixin implements OutfitPlayerState {
    @Unique
    private static final class_2940<Boolean> RENRENIX_ARCHER_HAS_ARROWS = class_2945.method_12791(
            class_1657.class,
            class_2943.field_13323
    );

    @Inject(method = "initDataTracker", at = @At("TAIL"), require = 1)
    private void renrenixRp$startOutfitStateTracking(CallbackInfo ci) {
        renrenixRp$outfitPlayer().method_5841().method_12784(RENRENIX_ARCHER_HAS_ARROWS, false);
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void renrenixRp$refreshArcherArrowState(CallbackInfo ci) {
        class_1657 player = renrenixRp$outfitPlayer();
        if (player.method_37908().field_9236) return;

        renrenixRp$setHasArcherArrows(ArcherArrowInventory.containsArrow(ArcherQuiverInventory.storage(player)));
    }

    @Override
    public boolean renrenixRp$hasArcherArrows() {
        return renrenixRp$outfitPlayer().method_5841().method_12789(RENRENIX_ARCHER_HAS_ARROWS);
    }

    @Override
    public void renrenixRp$setHasArcherArrows(boolean hasArrows) {
        class_2945 tracker = renrenixRp$outfitPlayer().method_5841();
        // The value is checked on every tick, so comparing first limits writes to the ticks where
        // the answer changes, for example the tick the last arrow leaves the quiver.
        if (tracker.method_12789(RENRENIX_ARCHER_HAS_ARROWS) != hasArrows) {
            tracker.method_12778(RENRENIX_ARCHER_HAS_ARROWS, hasArrows);
        }
    }

    /**
     * The double cast through Object is needed because the mixin class does not itself extend
     * class_1657, although at runtime this is the player instance the mixin is merged into.
     */
    @Unique
    private class_1657 renrenixRp$outfitPlayer() {
        return (class_1657) (Object) this;
    }
}
