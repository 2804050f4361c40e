/*
 * Mixin accessor on class_1735 that reads its inventory and id fields and generates setters for x
 * and y. @Mutable lets those setters write fields that are declared final.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1735;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1735.class)
public interface SlotAccessor {
    @Accessor("inventory")
    class_1263 renrenixRp$getInventory();

    @Accessor("id")
    int renrenixRp$getId();

    @Mutable
    @Accessor("x")
    void renrenixRp$setX(int value);

    @Mutable
    @Accessor("y")
    void renrenixRp$setY(int value);
}
