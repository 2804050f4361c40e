/*
 * Text renderer that copies another one: the superclass is built from the source's font storage
 * supplier and advance-validation flag, both read through TextRendererAccessor, and the two
 * overridden methods, a width query and a draw call, pass their arguments unchanged to the source
 * and return its result.
 */
package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.mixin.TextRendererAccessor;

import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/** Délégation explicite des primitives nécessaires au renderer réellement affiché. */
public final class ChippedAnvilTextRenderer extends class_327 {
    private final class_327 source;

    public ChippedAnvilTextRenderer(class_327 source) {
        // The source must implement TextRendererAccessor, otherwise the casts throw
        // ClassCastException.
        super(((TextRendererAccessor) source)::renrenix$getFontStorage, ((TextRendererAccessor) source).renrenix$getValidateAdvance());
        this.source = source;
    }

    @Override
    public int method_30880(class_5481 text) {
        return source.method_30880(text);
    }

    @Override
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                    class_4597 consumers, class_327.class_6415 layer, int backgroundColor, int light) {
        return source.method_22942(text, x, y, color, shadow, matrix, consumers, layer, backgroundColor, light);
    }
}
