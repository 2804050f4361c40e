/*
 * Associates each magic school with a sigil: an index into a shared atlas of 96-pixel cells, an
 * accent colour and a separate texture path. Lookups go from an element, an element ordinal or a
 * school name to the matching entry, and return null when nothing matches.
 */
package fr.renrenix.rp.client.magic;

import fr.renrenix.rp.magic.MagicElement;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;

public record MagicSchoolArt(String id, int atlasIndex, int accent) {
    public static final class_2960 ATLAS = new class_2960("renrenix_rp", "textures/gui/magic/schools/school_sigils.png");
    public static final int CELL = 96;
    /**
     * The atlas is 384 by 192 pixels, with four columns and two rows; ALL fills cells 0 to 6, read
     * row-major.
     */
    public static final int ATLAS_WIDTH = CELL * 4;
    public static final int ATLAS_HEIGHT = CELL * 2;

    public static final List<MagicSchoolArt> ALL = List.of(
        new MagicSchoolArt("feu", 0, 0xFFFFC06B),
        new MagicSchoolArt("eau", 1, 0xFFB4EEE8),
        new MagicSchoolArt("terre", 2, 0xFFD3D18D),
        new MagicSchoolArt("air", 3, 0xFFDAF4E6),
        new MagicSchoolArt("lumiere", 4, 0xFFFFF2BD),
        new MagicSchoolArt("tenebres", 5, 0xFFC5BEDC),
        new MagicSchoolArt("ether", 6, 0xFFE4EFF5)
    );

    public class_2960 texture() { return new class_2960("renrenix_rp", "textures/gui/magic/schools/" + id + ".png"); }

    public static MagicSchoolArt of(MagicElement element) {
        return element == null ? null : of(element.school().name());
    }

    public static MagicSchoolArt of(String school) {
        if (school == null) return null;
        // NFD splits accents into separate marks, which are then stripped before case folding and
        // trimming, so "Lumière" and " TÉNÈBRES " become lumiere and tenebres.
        String id = Normalizer.normalize(school, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .trim();
        // Returns the first entry with an exactly equal id, or null.
        return ALL.stream().filter(art -> art.id.equals(id)).findFirst().orElse(null);
    }

    /** Maps an element ordinal to its school art; null when the index is out of range. */
    public static MagicSchoolArt fromLegacyIndex(int index) {
        MagicElement[] values = MagicElement.values();
        return index >= 0 && index < values.length ? of(values[index]) : null;
    }
}
