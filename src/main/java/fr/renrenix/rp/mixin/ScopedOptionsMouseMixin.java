/*
 * Wraps mouse scroll and file-drop handling in class_312 in a scope from
 * ScopedOptionsLanguage.forCurrentScreen(), so text looked up while those events reach a screen
 * goes through the scoped language. Both wrappers forward their arguments unchanged.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_312.class)
public abstract class ScopedOptionsMouseMixin {
    @WrapMethod(method = "onMouseScroll")
    private void renrenix$optionsScroll(
            long window,
            double horizontalAmount,
            double verticalAmount,
            Operation<Void> original) {
        // The scope is picked when the event arrives and closed by try-with-resources after the
        // original handler returns or throws.
        try (var ignored = ScopedOptionsLanguage.forCurrentScreen()) {
            original.call(window, horizontalAmount, verticalAmount);
        }
    }

    @WrapMethod(method = "onFilesDropped")
    private void renrenix$optionsFiles(
            long window,
            List<Path> paths,
            Operation<Void> original) {
        // Dropped files take the same path as scrolling, with the path list passed on as is.
        try (var ignored = ScopedOptionsLanguage.forCurrentScreen()) {
            original.call(window, paths);
        }
    }
}
