/*
 * Mixin supplies the body at load time; casting a class_481 to this interface lets callers run its
 * setSelectedTab directly.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1761;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the creative inventory screen's tab selection. */
@Mixin(class_481.class)
public interface CreativeInventoryScreenAccessor {
	@Invoker("setSelectedTab")
	void renrenixRp$selectInventoryTab(class_1761 tab);
}
