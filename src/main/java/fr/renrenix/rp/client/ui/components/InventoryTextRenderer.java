package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.mixin.TextRendererAccessor;

import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/** Délégation explicite des primitives nécessaires au renderer réellement affiché. */
public final class InventoryTextRenderer extends class_327 {
    /**
     * Only the width and draw calls below are forwarded to source. Other inherited methods work
     * from the shared font storage.
     */
    private final class_327 source;

    public InventoryTextRenderer(class_327 source) {
        // Fonts and the validate-advance flag come from source through the accessor.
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
