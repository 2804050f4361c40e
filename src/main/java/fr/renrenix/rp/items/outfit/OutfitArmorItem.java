/*
 * Armor item for one piece of an outfit set, keeping both catalog definitions so callers can find
 * which set and piece an equipped item belongs to. The armor slot comes from the piece definition.
 * The constructor rejects a piece that is not listed in the given set, so each item stays
 * consistent with its catalog entry.
 */
package fr.renrenix.rp.items.outfit;

import java.util.Objects;

import net.minecraft.class_1738;
import net.minecraft.class_1740;
import net.minecraft.class_1792;

/** Pièce de tenue rattachée à son ensemble du catalogue. */
public final class OutfitArmorItem extends class_1738 {
    private final OutfitCatalog.SetDefinition set;
    private final OutfitCatalog.PieceDefinition piece;

    public OutfitArmorItem(
            OutfitCatalog.SetDefinition set,
            OutfitCatalog.PieceDefinition piece,
            class_1792.class_1793 settings
    ) {
        super(class_1740.field_7897, piece.armorType(), settings);
        this.set = Objects.requireNonNull(set, "set");
        this.piece = Objects.requireNonNull(piece, "piece");
        // Membership is tested with the set's own piece list, so the piece must be equal to one of
        // its entries.
        if (!set.pieces().contains(piece)) {
            throw new IllegalArgumentException(
                    "Piece does not belong to outfit set " + set.id());
        }
    }

    public OutfitCatalog.SetDefinition outfitSet() {
        return set;
    }

    public OutfitCatalog.PieceDefinition outfitPiece() {
        return piece;
    }
}
