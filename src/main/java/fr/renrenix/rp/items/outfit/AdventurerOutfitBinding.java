/*
 * Maps a validated character sex to the Adventurer outfit, giving the set id and the registry ids
 * of its pieces. The two selections are built once from the outfit catalog when the class loads. A
 * catalog entry with blank ids or no pieces therefore fails at class initialization rather than at
 * lookup.
 */
package fr.renrenix.rp.items.outfit;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Source unique liant un état civil validé à la tenue Aventurier. */
public final class AdventurerOutfitBinding {
    private static final Map<String, Selection> BY_CHARACTER_SEX = Map.of(
            "male", selection("male", OutfitCatalog.ADVENTURER_MALE),
            "female", selection("female", OutfitCatalog.ADVENTURER_FEMALE)
    );

    private AdventurerOutfitBinding() { }

    /**
     * Matching trims and ignores case, so " Female " finds the female selection. Blank, null or
     * any other value gives an empty result.
     */
    public static Optional<Selection> forCharacterSex(String characterSex) {
        if (characterSex == null || characterSex.isBlank()) return Optional.empty();
        return Optional.ofNullable(BY_CHARACTER_SEX.get(characterSex.trim().toLowerCase(Locale.ROOT)));
    }

    private static Selection selection(String characterSex, OutfitCatalog.SetDefinition set) {
        return new Selection(characterSex, set.id(),
                set.pieces().stream().map(OutfitCatalog.PieceDefinition::registryId).toList());
    }

    /**
     * The compact constructor rejects blank ids and copies the piece list, so a selection always
     * holds at least one piece in an unmodifiable list.
     */
    public record Selection(String characterSex, String outfitSetId, List<String> pieceRegistryIds) {
        public Selection {
            if (characterSex == null || characterSex.isBlank() || outfitSetId == null || outfitSetId.isBlank()) {
                throw new IllegalArgumentException("An Adventurer outfit selection needs canonical ids");
            }
            pieceRegistryIds = List.copyOf(pieceRegistryIds);
            if (pieceRegistryIds.isEmpty()) {
                throw new IllegalArgumentException("An Adventurer outfit selection needs pieces");
            }
        }
    }
}
