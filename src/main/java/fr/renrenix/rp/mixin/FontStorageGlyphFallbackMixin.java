/*
 * This lets the font storage install another storage as its missing-glyph fallback. Any
 * MissingGlyphFont wrapper is first removed from field_2247. A new wrapper around the fallback is
 * then inserted just before the first class_376 entry, or at the end if there is none. Finally
 * method_51597 is called on both field_2257 and field_2253.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.font.MissingGlyphFallbackStorage;
import fr.renrenix.rp.client.font.MissingGlyphFont;

import java.util.List;

import net.minecraft.class_376;
import net.minecraft.class_377;
import net.minecraft.class_390;
import net.minecraft.class_8532;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_377.class)
public abstract class FontStorageGlyphFallbackMixin implements MissingGlyphFallbackStorage {
    @Shadow @Final private List<class_390> field_2247;
    @Shadow @Final private class_8532<?> field_2257;
    @Shadow @Final private class_8532<?> field_2253;

    @Override
    public void renrenixRp$setMissingGlyphFallback(class_377 fallback) {
        // Removing first makes repeated calls replace the wrapper instead of stacking new ones.
        // Passing null, or this storage itself, only removes it.
        field_2247.removeIf(MissingGlyphFont.class::isInstance);
        if (fallback != null && fallback != (Object) this) {
            int insertionIndex = field_2247.size();
            for (int index = 0; index < field_2247.size(); index++) {
                if (field_2247.get(index) instanceof class_376) {
                    insertionIndex = index;
                    break;
                }
            }
            field_2247.add(insertionIndex, new MissingGlyphFont(fallback));
        }

        field_2257.method_51597();
        field_2253.method_51597();
    }
}
