/*
 * Mixin applies this interface to class_7764, so its instances can be cast to it to read the image
 * field.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sprite's backing image. */
@Mixin(class_7764.class)
public interface SpriteContentsAccessor {
    @Accessor("image")
    class_1011 renrenixRp$getImage();
}
