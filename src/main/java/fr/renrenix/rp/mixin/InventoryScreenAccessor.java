/*
 * Exposes the screen's private recipeBook field, so InventoryScreenMixin can reach the recipe book
 * and call it before initialising its own view.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_490;
import net.minecraft.class_507;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_490.class)
public interface InventoryScreenAccessor {
    @Accessor("recipeBook")
    class_507 renrenixRp$getRecipeBook();
}
