/*
 * Mixin-generated invokers that let code holding a class_8113 cast it here and read its display
 * size, view range and shadow values as floats.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_8113.class)
public interface DisplayEntityAccessor {
	@Invoker("getDisplayWidth")
	float renrenixRp$getDisplayWidth();

	@Invoker("getDisplayHeight")
	float renrenixRp$getDisplayHeight();

	@Invoker("getViewRange")
	float renrenixRp$getViewRange();

	@Invoker("getShadowRadius")
	float renrenixRp$getShadowRadius();

	@Invoker("getShadowStrength")
	float renrenixRp$getShadowStrength();
}
