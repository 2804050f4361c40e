/*
 * Runs two class_310 screen operations inside a ScopedOptionsLanguage scope chosen for the screen
 * involved. setScreen first lets adoptChild see both the current field_1755 value and the incoming
 * screen, then opens a scope for the incoming screen around the original call. The resize call
 * made from onResolutionChanged runs inside a scope for the screen being resized.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_310.class)
public abstract class ScopedOptionsMinecraftClientMixin {
    @WrapMethod(method = "setScreen")
    private void renrenix$optionsTransition(class_437 next, Operation<Void> original) {
        var client = (class_310) (Object) this;
        // Runs before the scope opens and before the original setScreen runs, so adoptChild
        // receives the field_1755 value held before this switch.
        ScopedOptionsLanguage.adoptChild(client.field_1755, next);
        // Try-with-resources closes the scope even when the original call throws, so a failure
        // cannot leave it open.
        try (var ignored = ScopedOptionsLanguage.forScreen(next)) {
            original.call(next);
        }
    }

    @WrapOperation(
            method = "onResolutionChanged",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screen/Screen;"
                            + "resize(Lnet/minecraft/client/MinecraftClient;II)V"),
            require = 1)
    private void renrenix$optionsResize(
            class_437 screen,
            class_310 client,
            int scaledWidth,
            int scaledHeight,
            Operation<Void> original) {
        // Only this one resize invocation is wrapped; the rest of onResolutionChanged runs outside
        // the scope.
        try (var ignored = ScopedOptionsLanguage.forScreen(screen)) {
            original.call(screen, client, scaledWidth, scaledHeight);
        }
    }
}
