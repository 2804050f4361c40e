/*
 * Mixin invoker interface giving other code a way to call the screen handler's protected
 * slot-adding and stack-insertion methods; callers cast a handler to this interface to reach them.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Expose l'ajout d'emplacement et l'insertion de pile d'un gestionnaire d'écran.
 */
@Mixin(class_1703.class)
public interface ScreenHandlerInvoker {

    @Invoker("addSlot")
    class_1735 renrenixRp$addSlot(class_1735 slot);

    @Invoker("insertItem")
    boolean renrenixRp$insertItem(class_1799 stack, int startIndex, int endIndex, boolean fromLast);
}
