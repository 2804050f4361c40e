/*
 * Mixin interface on class_327 that invokes getFontStorage for a class_2960 id, returning a
 * class_377, and reads the validateAdvance flag.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_377;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_327.class)
public interface TextRendererAccessor {
    @Invoker("getFontStorage")
    class_377 renrenix$getFontStorage(class_2960 id);

    @Accessor("validateAdvance")
    boolean renrenix$getValidateAdvance();
}
