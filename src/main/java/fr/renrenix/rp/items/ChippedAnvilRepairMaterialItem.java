/*
 * Repair material item whose tooltip adds two translated lines: one keyed from the item's own
 * translation key plus ".tooltip", and a line shared by every instance about the station.
 */
package fr.renrenix.rp.items;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public final class ChippedAnvilRepairMaterialItem extends class_1792 {
    public ChippedAnvilRepairMaterialItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public void method_7851(
            class_1799 stack,
            class_1937 world,
            List<class_2561> tooltip,
            class_1836 context
    ) {
        // Deriving the key from the item's translation key gives each registered instance its own
        // tooltip text without an extra field.
        tooltip.add(class_2561.method_43471(this.method_7876() + ".tooltip")
                .method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("item.renrenix_rp.repair_material.station")
                .method_27692(class_124.field_1063));
    }
}
