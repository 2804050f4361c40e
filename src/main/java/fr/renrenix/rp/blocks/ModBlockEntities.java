/*
 * Registers the block entity type for the justice crystal when this class is initialised.
 */
package fr.renrenix.rp.blocks;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ModBlockEntities {
    /**
     * The builder reads ModBlocks.CRISTAL_JUSTICE, so ModBlocks initialises first;
     * JusticeCrystalBlockEntity's constructor in turn reads this field.
     */
    public static final class_2591<JusticeCrystalBlockEntity> JUSTICE_CRYSTAL = class_2378.method_10230(
            class_7923.field_41181,
            new class_2960("renrenix_rp", "cristal_justice"),
            FabricBlockEntityTypeBuilder.create(JusticeCrystalBlockEntity::new, ModBlocks.CRISTAL_JUSTICE).build()
    );

    private ModBlockEntities() {
    }

    /**
     * Has no body, but calling it forces class initialisation, which runs the registration above.
     */
    public static void register() {
    }
}
