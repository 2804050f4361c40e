/*
 * Mixin generates this getter at load; casting a class_7529 here returns its editBox field as a
 * class_7530.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_7529;
import net.minecraft.class_7530;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the EditBox backing an EditBoxWidget. */
@Mixin(class_7529.class)
public interface EditBoxWidgetAccessor {
	@Accessor("editBox")
	class_7530 renrenix$getEditBox();
}
