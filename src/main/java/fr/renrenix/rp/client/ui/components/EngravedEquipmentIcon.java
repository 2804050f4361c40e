/*
 * Swaps the background sprite of an empty equipment slot for an engraved texture. forSlot reads
 * the slot's sprite pair from method_7679, matches the path of its second element against five
 * empty-slot sprite paths and builds a renrenix_rp texture path, returning null when there is no
 * pair or no match. draw draws that texture only when one was found and slot.method_7681() is
 * false.
 */
package fr.renrenix.rp.client.ui.components;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Pair;

import net.minecraft.class_1735;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Remplace les silhouettes vanilla des emplacements d'équipement vides par leurs versions gravées. */
public final class EngravedEquipmentIcon {
    private EngravedEquipmentIcon() {}

    public static class_2960 forSlot(class_1735 slot) {
        Pair<class_2960, class_2960> sprite = slot.method_7679();
        if (sprite == null) {
            return null;
        }

        String type = switch (sprite.getSecond().method_12832()) {
            case "item/empty_armor_slot_helmet" -> "helmet";
            case "item/empty_armor_slot_chestplate" -> "chestplate";
            case "item/empty_armor_slot_leggings" -> "leggings";
            case "item/empty_armor_slot_boots" -> "boots";
            // The shield sprite maps to the file named offhand.
            case "item/empty_armor_slot_shield" -> "offhand";
            default -> null;
        };
        // For example, the helmet sprite gives textures/gui/equipment/engraved/helmet.png under
        // the renrenix_rp namespace.
        return type == null ? null : new class_2960("renrenix_rp", "textures/gui/equipment/engraved/" + type + ".png");
    }

    public static void draw(class_332 context, class_1735 slot) {
        class_2960 texture = forSlot(slot);
        if (texture == null || slot.method_7681()) {
            return;
        }

        context.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            // Drawn as 16 by 16 at the slot's own position fields, with blending enabled and
            // disabled again in finally.
            context.method_25293(texture, slot.field_7873, slot.field_7872, 16, 16, 0, 0, 256, 256, 256, 256);
            context.method_51452();
        } finally {
            RenderSystem.disableBlend();
        }
    }
}
