/*
 * When the pack screen closes, passes the client's field_1887 and field_1846 option values to
 * ClientSettingsPreserver to keep the resource pack selection. Nothing is captured while the
 * options object is still null.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ClientSettingsPreserver;

import net.minecraft.class_310;
import net.minecraft.class_5375;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5375.class)
public abstract class PackScreenMixin {
    @Inject(method = "close", at = @At("TAIL"))
    private void renrenix$captureConfirmedResourcePacks(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1690 == null) return;
        ClientSettingsPreserver.captureResourcePackSelection(
                client.field_1690.field_1887, client.field_1690.field_1846);
    }
}
