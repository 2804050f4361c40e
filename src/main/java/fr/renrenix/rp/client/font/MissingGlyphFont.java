/*
 * Wraps a code-point lookup so that it returns only real glyphs, never the shared missing-glyph
 * marker. The public constructor binds the lookup to a fallback storage and compares results
 * against the standard marker, while the package-private constructor accepts any resolver and
 * marker.
 */
package fr.renrenix.rp.client.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Objects;
import java.util.function.IntFunction;

import net.minecraft.class_377;
import net.minecraft.class_379;
import net.minecraft.class_390;
import net.minecraft.class_7191;

/**
 * Read-only view over a fallback font storage that exposes only glyphs the fallback actually
 * provides; missing glyphs, invalid code points and surrogates resolve to null.
 */
public final class MissingGlyphFont implements class_390 {
    private final IntFunction<class_379> resolver;
    private final class_379 missing;

    public MissingGlyphFont(class_377 fallbackStorage) {
        this(codepoint -> fallbackStorage.method_2011(codepoint, false), class_7191.field_37899);
    }

    MissingGlyphFont(IntFunction<class_379> resolver, class_379 missing) {
        this.resolver = Objects.requireNonNull(resolver);
        this.missing = Objects.requireNonNull(missing);
    }

    @Override
    public class_379 method_2040(int codepoint) {
        // Lone surrogate values pass Character.isValidCodePoint, so they are excluded separately
        // before the resolver is asked.
        if (!Character.isValidCodePoint(codepoint)
            || codepoint >= Character.MIN_SURROGATE && codepoint <= Character.MAX_SURROGATE) {
            return null;
        }

        class_379 glyph = resolver.apply(codepoint);
        // This is an identity comparison, so only the exact marker instance counts as missing; an
        // equal but distinct glyph object is returned.
        return glyph == missing ? null : glyph;
    }

    @Override
    public IntSet method_27442() {
        // Returns the shared empty set no matter what the resolver can supply.
        return IntSets.EMPTY_SET;
    }
}
