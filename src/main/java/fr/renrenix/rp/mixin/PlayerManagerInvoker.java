/*
 * Exposes savePlayerData of class_3324 through a cast to this interface, so that a single
 * class_3222 can be saved on demand.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3324.class)
public interface PlayerManagerInvoker {
    @Invoker("savePlayerData")
    void renrenixRp$savePlayerData(class_3222 player);
}
