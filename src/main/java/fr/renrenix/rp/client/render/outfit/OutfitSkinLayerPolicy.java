package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.Objects;

import net.minecraft.class_1657;
import net.minecraft.class_1664;

/**
 * Decides when vanilla skin overlay layers are hidden behind an outfit.
 *
 * <p>Pant leg overlays are never hidden; the cape is hidden when the outfit
 * replaces the vanilla cape.</p>
 */
public final class OutfitSkinLayerPolicy {
    private OutfitSkinLayerPolicy() {
    }

    /**
     * True hides the vanilla overlay for that part; a null argument throws.
     */
    public static boolean shouldHide(class_1657 player, class_1664 modelPart) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(modelPart, "modelPart");
        return switch (modelPart) {
            case field_7563 ->
                OutfitCoverageMask.suppressesOuter(player, OutfitCatalog.Part.HEAD);
            case field_7564 ->
                OutfitCoverageMask.suppressesOuter(player, OutfitCatalog.Part.BODY);
            case field_7568 ->
                OutfitCoverageMask.suppressesOuter(player, OutfitCatalog.Part.LEFT_ARM);
            case field_7570 ->
                OutfitCoverageMask.suppressesOuter(player, OutfitCatalog.Part.RIGHT_ARM);
            // These two parts are never hidden, whatever the outfit covers.
            case field_7566, field_7565 ->
                false;
            case field_7559 ->
                OutfitCoverageMask.replacesVanillaCape(player);
            // Every other part stays visible.
            default -> false;
        };
    }
}
