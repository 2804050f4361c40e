/*
 * Turns any text renderer into a readable renderer that uses the opaque vanilla greys and the
 * vanilla uniform provider. A renderer that is already readable is reconfigured in place rather
 * than wrapped again.
 */
package fr.renrenix.rp.client.font;

import net.minecraft.class_327;

/** Provides a readable text renderer using the vanilla uniform provider for sign rendering. */
public final class SignUniformFont {
    private SignUniformFont() {
    }

    public static class_327 wrap(class_327 source) {
        if (source == null) {
            throw new IllegalArgumentException("A source text renderer is required");
        }

        // The existing instance is changed, so every other holder of it sees the new palette and
        // provider.
        if (source instanceof RenrenixReadableTextRenderer readable) {
            readable.setPalette(0xFFE0E0E0, 0xFFA0A0A0);
            readable.setFontProvider(UniformFontSelector.VANILLA_UNIFORM);
            return readable;
        }

        // With the vanilla greys as the palette, vanilla grey text keeps its vanilla colors.
        RenrenixReadableTextRenderer readable = new RenrenixReadableTextRenderer(
            source,
            0xFFE0E0E0,
            0xFFA0A0A0
        );
        readable.setFontProvider(UniformFontSelector.VANILLA_UNIFORM);
        return readable;
    }
}
