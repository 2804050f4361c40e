/*
 * Lets an object receive a font storage to use as its missing-glyph fallback.
 */
package fr.renrenix.rp.client.font;

import net.minecraft.class_377;

public interface MissingGlyphFallbackStorage {
    void renrenixRp$setMissingGlyphFallback(class_377 fallbackStorage);
}
