/*
 * Before any class_437 screen handles a resize, asks the inventory view of screens that implement
 * InventoryCompanionHost to remember its focus, but only while the limited inventory is in use.
 * The hook sits on the common base screen class, so the instanceof test limits it to host screens
 * such as the one InventoryScreenMixin extends.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.LimitedInventoryClient;
import fr.renrenix.rp.client.ui.InventoryCompanionHost;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class InventoryScreenResizeFocusMixin {
    @Inject(method = "resize", at = @At("HEAD"))
    private void renrenixRp$rememberInventoryFocus(
            class_310 client,
            int width,
            int height,
            CallbackInfo ci
    ) {
        if (LimitedInventoryClient.usesLimitedInventory()
                && this instanceof InventoryCompanionHost host) {
            // Runs at HEAD, before the resize rebuilds the screen, so the focus is captured from
            // the state that existed before the rebuild.
            host.renrenixRp$inventoryView().rememberFocusBeforeResize();
        }
    }
}
