/*
 * Implements TextFieldFontBridge on class_342, so other code can swap the text renderer stored in
 * field_2105 after construction.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.font.TextFieldFontBridge;

import net.minecraft.class_327;
import net.minecraft.class_342;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_342.class)
public abstract class TextFieldWidgetFontMixin implements TextFieldFontBridge {
    @Mutable
    @Shadow @Final private class_327 field_2105;

    @Override
    public void renrenixRp$setTextRenderer(class_327 textRenderer) {
        // A null argument is ignored and the current renderer is kept.
        if (textRenderer != null) {
            field_2105 = textRenderer;
        }
    }
}
