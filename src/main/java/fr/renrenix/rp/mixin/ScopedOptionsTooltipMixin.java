/*
 * Takes over class_7919.getLines while a ScopedOptionsLanguage is active, building the lines from
 * field_41102 with class_7919.method_47406 and caching them per scoped language instance. When no
 * scope is active the original method runs and its own result is returned.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import java.util.List;

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7919.class)
public abstract class ScopedOptionsTooltipMixin {
    @Shadow
    @Final
    private class_2561 field_41102;

    /**
     * Records which scoped language the cached lines were built for; a different active instance
     * triggers a rebuild.
     */
    @Unique
    private class_2477 renrenix$optionsCachedLanguage;

    @Unique
    private List<class_5481> renrenix$optionsFrenchLines;

    @Inject(
            method = "getLines",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private void renrenix$optionsTooltip(
            class_310 client,
            CallbackInfoReturnable<List<class_5481>> callback) {
        class_2477 scopedLanguage = ScopedOptionsLanguage.active();
        // Returning here without setting a value lets the original getLines run.
        if (scopedLanguage == null) return;
        // Compared by reference, so any new class_2477 instance rebuilds the lines; a null list
        // also forces a build on first use.
        if (scopedLanguage != renrenix$optionsCachedLanguage
                || renrenix$optionsFrenchLines == null) {
            renrenix$optionsFrenchLines = class_7919.method_47406(client, this.field_41102);
            renrenix$optionsCachedLanguage = scopedLanguage;
        }
        // The same cached list object is returned on every hit for one language, so callers share
        // it.
        callback.setReturnValue(renrenix$optionsFrenchLines);
    }
}
