/*
 * Opens a ScopedOptionsLanguage scope for this class_437 around the screen methods init,
 * clearAndInit, initTabNavigation, renderWithTooltip and narrateScreen, so text they resolve goes
 * through the scoped language. The static wrapScreenError wrapper has no screen instance, so it
 * uses forCurrentScreen instead. Each wrapper forwards its arguments unchanged and closes its
 * scope with try-with-resources once the original returns or throws.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_437.class)
public abstract class ScopedOptionsScreenMixin {
    @WrapMethod(method = "init(Lnet/minecraft/client/MinecraftClient;II)V")
    private void renrenix$optionsInit(
            class_310 client,
            int width,
            int height,
            Operation<Void> original) {
        // Scoped by this screen instance rather than the client's current screen, so a screen
        // initialised before it becomes current still gets its own scope.
        try (var ignored = ScopedOptionsLanguage.forScreen((class_437) (Object) this)) {
            original.call(client, width, height);
        }
    }

    /**
     * One wrapper serves both listed methods, which share a signature taking no arguments beyond
     * the Operation.
     */
    @WrapMethod(method = {"clearAndInit", "initTabNavigation"})
    private void renrenix$optionsRebuild(Operation<Void> original) {
        try (var ignored = ScopedOptionsLanguage.forScreen((class_437) (Object) this)) {
            original.call();
        }
    }

    @WrapMethod(method = "renderWithTooltip")
    private void renrenix$optionsRender(
            class_332 context,
            int mouseX,
            int mouseY,
            float deltaTicks,
            Operation<Void> original) {
        // Covers the whole render call, so text resolved while drawing sees the same scope as
        // init.
        try (var ignored = ScopedOptionsLanguage.forScreen((class_437) (Object) this)) {
            original.call(context, mouseX, mouseY, deltaTicks);
        }
    }

    @WrapMethod(method = "narrateScreen")
    private void renrenix$optionsNarrate(boolean forceNarration, Operation<Void> original) {
        // Narration text is built inside the scope too, so spoken text follows the same language
        // as the drawn text.
        try (var ignored = ScopedOptionsLanguage.forScreen((class_437) (Object) this)) {
            original.call(forceNarration);
        }
    }

    @WrapMethod(method = "wrapScreenError")
    private static void renrenix$optionsEvent(
            Runnable eventHandler,
            String action,
            String screenName,
            Operation<Void> original) {
        // The scope follows whatever forCurrentScreen reports when the handler runs, not the
        // screen named by screenName.
        try (var ignored = ScopedOptionsLanguage.forCurrentScreen()) {
            original.call(eventHandler, action, screenName);
        }
    }
}
