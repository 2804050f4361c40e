package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

/**
 * Computes which player skin parts are hidden by worn outfit pieces.
 *
 * <p>A model such as a shirt can reasonably leave the head or hands exposed. Its
 * separate masks say which skin parts were replaced by the cloth and
 * which were removed from the outer skin layer.</p>
 */
public final class OutfitCoverageMask {
    /**
     * These are the four slots equipmentSlot maps parts to. Set.of throws on duplicates when the
     * class loads. Its iteration order is unspecified, which does not matter because results are
     * merged into sets.
     */
    private static final Set<class_1304> OUTFIT_SLOTS = Set.of(
            class_1304.field_6169,
            class_1304.field_6174,
            class_1304.field_6172,
            class_1304.field_6166);

    private OutfitCoverageMask() {
    }

    /** Replacement and removal masks. */
    public record Coverage(
            Set<OutfitCatalog.Part> baseCoveredParts,
            Set<OutfitCatalog.Part> suppressedOuterParts) {
        /**
         * Set.copyOf yields unmodifiable sets and throws NullPointerException for a null set or a
         * null element.
         */
        public Coverage {
            baseCoveredParts = Set.copyOf(baseCoveredParts);
            suppressedOuterParts = Set.copyOf(suppressedOuterParts);
        }

        public boolean isEmpty() {
            return baseCoveredParts.isEmpty() && suppressedOuterParts.isEmpty();
        }
    }

    /** Collects the masks from every outfit equipment slot of the player. */
    public static Coverage forPlayer(class_1657 player) {
        Objects.requireNonNull(player, "player");
        EnumSet<OutfitCatalog.Part> baseCovered =
                EnumSet.noneOf(OutfitCatalog.Part.class);
        EnumSet<OutfitCatalog.Part> suppressedOuter =
                EnumSet.noneOf(OutfitCatalog.Part.class);
        for (class_1304 slot : OUTFIT_SLOTS) {
            class_1799 equipped = player.method_6118(slot);
            // A slot that resolves to no visual contributes nothing to either mask.
            ResolvedOutfitVisual.resolve(equipped, player, slot)
                    .ifPresent(visual -> {
                        OutfitCatalog.PieceDefinition piece =
                                visual.outfit().outfitPiece();
                        // A part counts only if the piece declares it and the resolved variant
                        // renders it. Parts that are declared but not rendered leave the skin
                        // visible.
                        piece.baseCoveredSkinParts().stream()
                                .filter(visual::renders)
                                .forEach(baseCovered::add);
                        piece.suppressedOuterSkinParts().stream()
                                .filter(visual::renders)
                                .forEach(suppressedOuter::add);
                    });
        }
        return new Coverage(baseCovered, suppressedOuter);
    }

    /** Whether this player and part should replace the base visible skin. */
    public static boolean coversBase(class_1657 player, OutfitCatalog.Part part) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(part, "part");
        return resolvesMask(
                player,
                part,
                true);
    }

    /** Whether the distinct outer layer must be suppressed. */
    public static boolean suppressesOuter(class_1657 player,
            OutfitCatalog.Part part) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(part, "part");
        return resolvesMask(
                player,
                part,
                false);
    }

    /**
     * Looks only at the slot the part maps to, and applies the same declared-and-rendered rule as
     * forPlayer.
     */
    private static boolean resolvesMask(class_1657 player,
            OutfitCatalog.Part part,
            boolean baseLayer) {
        class_1304 slot = equipmentSlot(part);
        // STATIC has no slot, so it is never covered or suppressed.
        if (slot == null) {
            return false;
        }
        return ResolvedOutfitVisual.resolve(
                        player.method_6118(slot),
                        player,
                        slot)
                .map(visual -> {
                    OutfitCatalog.PieceDefinition piece =
                            visual.outfit().outfitPiece();
                    Set<OutfitCatalog.Part> mask = baseLayer
                            ? piece.baseCoveredSkinParts()
                            : piece.suppressedOuterSkinParts();
                    return mask.contains(part)
                            && visual.renders(part);
                })
                .orElse(false);
    }

    private static class_1304 equipmentSlot(OutfitCatalog.Part part) {
        // A switch expression without a default must be exhaustive, so a new Part constant will
        // not compile until it is mapped here.
        return switch (part) {
            case HEAD -> class_1304.field_6169;
            case BODY, LEFT_ARM, RIGHT_ARM, CAPE -> class_1304.field_6174;
            case LEFT_LEG, RIGHT_LEG -> class_1304.field_6172;
            case LEFT_BOOT, RIGHT_BOOT -> class_1304.field_6166;
            case STATIC -> null;
        };
    }

    /**
     * Whether the worn chest piece replaces the vanilla player cape.
     *
     * <p>Only when its set declares the replacement and the cape part is
     * actually rendered.</p>
     */
    static boolean replacesVanillaCape(class_1657 player) {
        // Only the slot that BODY and CAPE map to is consulted.
        return ResolvedOutfitVisual.resolve(
                        player.method_6118(class_1304.field_6174),
                        player,
                        class_1304.field_6174)
                .map(visual -> {
                    OutfitCatalog.SetDefinition set =
                            visual.outfit().outfitSet();
                    return shouldReplaceVanillaCape(
                            set.replacesVanillaCape(),
                            visual.renders(OutfitCatalog.Part.CAPE));
                })
                .orElse(false);
    }

    /** Combines catalog intent with the resolved renderable variant state. */
    static boolean shouldReplaceVanillaCape(boolean replacementDeclared,
            boolean capeGeometryRendered) {
        return replacementDeclared && capeGeometryRendered;
    }
}
