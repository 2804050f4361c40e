/*
 * Block entity with no state of its own, bound to the type that ModBlockEntities registers for the
 * justice crystal.
 */
package fr.renrenix.rp.blocks;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public final class JusticeCrystalBlockEntity extends class_2586 {
    public JusticeCrystalBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.JUSTICE_CRYSTAL, pos, state);
    }
}
