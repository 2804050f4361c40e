/*
 * Text renderer that draws through its own font lookup, which sends the default font id to a
 * switchable provider and passes every other id to the source renderer's storage. Every draw
 * override remaps two vanilla grey colors to a mutable palette and forces shadow off before
 * delegating to the superclass. The palette and the provider can both be changed after
 * construction, and each change affects all later draws by the same instance.
 */
package fr.renrenix.rp.client.font;

import fr.renrenix.rp.mixin.TextRendererAccessor;

import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_377;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/** Vanilla-compatible renderer using Renrenix's explicitly selected readable font provider storage. */
public final class RenrenixReadableTextRenderer extends class_327 {
    /**
     * Vanilla colors are matched on their RGB bits only, so these carry no alpha; the readable
     * replacements carry full alpha.
     */
    private static final int VANILLA_EDITABLE_TEXT = 0x00E0E0E0;
    private static final int VANILLA_MUTED_TEXT = 0x00A0A0A0;
    private static final int READABLE_EDITABLE_TEXT = 0xFFF4F0E8;
    private static final int READABLE_MUTED_TEXT = 0xFFBFA982;

    /**
     * The same object is the superclass's font lookup, so changing its provider here redirects the
     * renderer itself.
     */
    private final ReadableFontStorage readableFontStorage;
    private int editableTextColor;
    private int mutedTextColor;

    public RenrenixReadableTextRenderer(class_327 source) {
        this(source, READABLE_EDITABLE_TEXT, READABLE_MUTED_TEXT);
    }

    public RenrenixReadableTextRenderer(class_327 source, int editableTextColor, int mutedTextColor) {
        this(new ReadableFontStorage(source), source, editableTextColor, mutedTextColor);
    }

    /**
     * The storage is built by the public constructor and passed in, because it must reach super
     * and also be kept in a field, and a constructor cannot read its own fields before calling
     * super.
     */
    private RenrenixReadableTextRenderer(
        ReadableFontStorage readableFontStorage,
        class_327 source,
        int editableTextColor,
        int mutedTextColor
    ) {
        super(readableFontStorage, validateAdvance(source));
        this.readableFontStorage = readableFontStorage;
        // A color whose alpha byte is zero is made opaque here, so 0x00F4F0E8 becomes 0xFFF4F0E8.
        setPalette(opaqueLegacyColor(editableTextColor), opaqueLegacyColor(mutedTextColor));
    }

    /**
     * Colors are stored as given, without the opaque conversion that the constructor applies.
     */
    public void setPalette(int editableTextColor, int mutedTextColor) {
        this.editableTextColor = editableTextColor;
        this.mutedTextColor = mutedTextColor;
    }

    /** Points the default font to the given provider; returns whether it changed. */
    public boolean setFontProvider(class_2960 fontId) {
        return readableFontStorage.setDefaultProvider(fontId);
    }

    private static boolean validateAdvance(class_327 source) {
        return accessor(source).renrenix$getValidateAdvance();
    }

    private static TextRendererAccessor accessor(class_327 source) {
        return (TextRendererAccessor) source;
    }

    private int readableColor(int color) {
        return remapVanillaColor(color, editableTextColor, mutedTextColor);
    }

    /**
     * Only the RGB bits are compared, and the alphas are multiplied together. For 0x80E0E0E0 with
     * editable 0xFFF4F0E8, (128*255+127)/255 = 128, giving 0x80F4F0E8. An input alpha of zero
     * counts as 255, so 0x00E0E0E0 gives 0xFFF4F0E8.
     */
    static int remapVanillaColor(int color, int editableTextColor, int mutedTextColor) {
        int replacement = switch (color & 0x00FF_FFFF) {
            case VANILLA_EDITABLE_TEXT -> editableTextColor;
            case VANILLA_MUTED_TEXT -> mutedTextColor;
            default -> color;
        };
        // This covers unmatched colors and a palette entry identical to the input. Either way the
        // input is returned unchanged, including a zero alpha.
        if (replacement == color) {
            return color;
        }

        int sourceAlpha = alpha(color);
        int replacementAlpha = replacement >>> 24;
        // Adding 0x7F rounds the 0..65025 product to the nearest value in 0..255 instead of
        // truncating it.
        int combinedAlpha = (sourceAlpha * replacementAlpha + 0x7F) / 0xFF;
        return (combinedAlpha << 24) | (replacement & 0x00FF_FFFF);
    }

    private static int opaqueLegacyColor(int color) {
        return (color >>> 24) == 0 ? 0xFF00_0000 | color : color;
    }

    private static int alpha(int color) {
        int alpha = color >>> 24;
        // A zero alpha byte is treated as fully opaque.
        return alpha == 0 ? 0xFF : alpha;
    }

    private static final class ReadableFontStorage implements Function<class_2960, class_377> {
        private final Function<class_2960, class_377> delegate;
        /**
         * This starts at the uniform-with-icons provider, and the null case of setDefaultProvider
         * returns to the same value.
         */
        private class_2960 defaultProvider = UniformFontSelector.UNIFORM_WITH_ICONS;

        private ReadableFontStorage(class_327 source) {
            TextRendererAccessor sourceAccessor = accessor(source);
            // The method reference goes to the source's storage on every lookup, so this object
            // keeps no copy of it.
            this.delegate = sourceAccessor::renrenix$getFontStorage;
        }

        @Override
        public class_377 apply(class_2960 fontId) {
            // Only the default font id is redirected; every other id is passed through unchanged,
            // including explicitly requested providers.
            return delegate.apply(UniformFontSelector.DEFAULT_FONT.equals(fontId) ? defaultProvider : fontId);
        }

        private boolean setDefaultProvider(class_2960 fontId) {
            class_2960 next = fontId == null ? UniformFontSelector.UNIFORM_WITH_ICONS : fontId;
            if (next.equals(defaultProvider)) {
                return false;
            }
            defaultProvider = next;
            return true;
        }
    }

    /**
     * The color goes through the palette remap, and false always replaces the caller's shadow
     * flag; all other arguments pass through unchanged.
     */
    @Override
    public int method_27521(
        String text,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int backgroundColor,
        int light
    ) {
        return super.method_27521(
            text,
            x,
            y,
            readableColor(color),
            false,
            matrix,
            vertexConsumers,
            layerType,
            backgroundColor,
            light
        );
    }

    /**
     * This applies the same color remap and forced no-shadow as the other draw overrides, and
     * passes the right-to-left flag through.
     */
    @Override
    public int method_27522(
        String text,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int backgroundColor,
        int light,
        boolean rightToLeft
    ) {
        return super.method_27522(
            text,
            x,
            y,
            readableColor(color),
            false,
            matrix,
            vertexConsumers,
            layerType,
            backgroundColor,
            light,
            rightToLeft
        );
    }

    /**
     * This applies the same remap and no-shadow rule to component text.
     */
    @Override
    public int method_30882(
        class_2561 text,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int backgroundColor,
        int light
    ) {
        return super.method_30882(
            text,
            x,
            y,
            readableColor(color),
            false,
            matrix,
            vertexConsumers,
            layerType,
            backgroundColor,
            light
        );
    }

    /**
     * This applies the same remap and no-shadow rule to ordered text.
     */
    @Override
    public int method_22942(
        class_5481 text,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int backgroundColor,
        int light
    ) {
        return super.method_22942(
            text,
            x,
            y,
            readableColor(color),
            false,
            matrix,
            vertexConsumers,
            layerType,
            backgroundColor,
            light
        );
    }
}
