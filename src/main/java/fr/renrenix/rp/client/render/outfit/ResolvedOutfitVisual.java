/*
 * Pairs an outfit armor item with the loaded mesh that will draw it, or yields nothing when no
 * usable mesh exists. Resolution checks the item first, then picks a mesh id from the set's
 * variant binding and the wearer's state, then looks it up through OutfitMeshLoader. The mesh is
 * kept only if it covers at least one part of the piece. renders then gates each part on both the
 * piece and the mesh.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitArmorItem;
import fr.renrenix.rp.items.outfit.OutfitCatalog;
import fr.renrenix.rp.items.outfit.OutfitPlayerState;

import java.util.Optional;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

/** One resolved outfit visual: the outfit item paired with the mesh chosen to render it. */
record ResolvedOutfitVisual(OutfitArmorItem outfit, OutfitMesh mesh) {

    static Optional<ResolvedOutfitVisual> resolve(class_1799 stack, class_1309 entity, class_1304 expectedSlot) {
        // Items that are not outfit pieces, and pieces meant for another slot, resolve to empty.
        if (!(stack.method_7909() instanceof OutfitArmorItem outfit) || outfit.outfitPiece().slot() != expectedSlot) return Optional.empty();
        return resolve(outfit, entity);
    }

    static Optional<ResolvedOutfitVisual> resolve(OutfitArmorItem outfit, class_1309 entity) {
        class_2960 meshId = selectMesh(outfit, entity);
        return OutfitMeshLoader.get(meshId)
            .filter(mesh -> outfit.outfitPiece().parts().stream().anyMatch(mesh::hasPart))
            .map(mesh -> new ResolvedOutfitVisual(outfit, mesh));
    }

    static class_2960 selectMesh(OutfitArmorItem outfit, class_1309 entity) {
        OutfitCatalog.SetDefinition set = outfit.outfitSet();
        if (set.variantBinding() == OutfitCatalog.VariantBinding.ARCHER_ARROW_INVENTORY
            && entity instanceof class_1657 player && player instanceof OutfitPlayerState state) {
            return set.meshOrDefault(state.renrenixRp$hasArcherArrows() ? "full" : "empty");
        }
        return set.defaultMesh();
    }

    boolean renders(OutfitCatalog.Part part) {
        return outfit.outfitPiece().parts().contains(part) && mesh.hasPart(part);
    }
}
