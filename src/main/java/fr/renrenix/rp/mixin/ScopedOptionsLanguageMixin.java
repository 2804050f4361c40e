/*
 * At every return of class_2477.getInstance, swaps in ScopedOptionsLanguage.active() when that is
 * non-null, so callers asking for the global language get the scoped one while a scope is active.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import net.minecraft.class_2477;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2477.class)
public abstract class ScopedOptionsLanguageMixin {
    @Inject(method = "getInstance", at = @At("RETURN"), cancellable = true, require = 1)
    private static void renrenix$optionsLanguage(CallbackInfoReturnable<class_2477> cir) {
        class_2477 scopedLanguage = ScopedOptionsLanguage.active();
        // A null active language leaves the original return value untouched.
        if (scopedLanguage != null) cir.setReturnValue(scopedLanguage);
    }
}
