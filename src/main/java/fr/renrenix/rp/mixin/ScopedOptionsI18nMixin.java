/*
 * Redirects each GETSTATIC read of the language field inside translate and hasTranslation through
 * ScopedOptionsLanguage.resolve, so those lookups can use a different class_2477 than the one
 * stored in field_25290. Nothing here writes the stored field.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.language.ScopedOptionsLanguage;

import net.minecraft.class_1074;
import net.minecraft.class_2477;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1074.class)
public abstract class ScopedOptionsI18nMixin {
    @Shadow
    private static volatile class_2477 field_25290;

    /**
     * With require = 1, Mixin fails to apply unless at least one matching field read is redirected
     * across both target methods.
     */
    @Redirect(
            method = {"translate", "hasTranslation"},
            at =
                    @At(
                            value = "FIELD",
                            opcode = Opcodes.GETSTATIC,
                            target =
                                    "Lnet/minecraft/client/resource/language/I18n;"
                                            + "language:Lnet/minecraft/util/Language;"),
            require = 1)
    private static class_2477 renrenix$optionsLanguage() {
        // The stored value is passed through as resolve's input rather than bypassed.
        return ScopedOptionsLanguage.resolve(field_25290);
    }
}
