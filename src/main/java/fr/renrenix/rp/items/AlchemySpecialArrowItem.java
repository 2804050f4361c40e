/*
 * Alchemy arrow item whose configured arrow id is stored on the stack through
 * AlchemySpecialArrowData, shown in the tooltip and copied onto the fired projectile on the
 * server. create builds a stack of at most one full stack carrying that id, or the empty stack
 * when the id cannot be written.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.alchemy.AlchemyProjectileData;
import fr.renrenix.rp.jobs.alchemy.AlchemySpecialArrowData;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1744;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public final class AlchemySpecialArrowItem extends class_1744 {
    public AlchemySpecialArrowItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1665 method_7702(class_1937 world, class_1799 stack, class_1309 shooter) {
        class_1665 arrow = super.method_7702(world, stack, shooter);
        // The id is copied only on the server and only when the projectile implements
        // AlchemyProjectileData; otherwise the base arrow is returned without it.
        if (!world.field_9236 && arrow instanceof AlchemyProjectileData projectileData) {
            projectileData.renrenixRp$setAlchemyArrowId(AlchemySpecialArrowData.read(stack));
        }
        return arrow;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        String id = AlchemySpecialArrowData.read(stack);
        // A blank id read from the stack is shown as an unconfigured preparation instead of an
        // empty name.
        tooltip.add(class_2561.method_43470(id.isBlank() ? "Préparation chimique non configurée" : "Projectile alchimique : " + id)
                .method_27692(id.isBlank() ? class_124.field_1080 : class_124.field_1065));
        tooltip.add(class_2561.method_43470("Projectile consommé normalement au tir").method_27692(class_124.field_1063));
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return false;
    }

    public static class_1799 create(class_1792 item, String arrowId, int count) {
        if (item == null || count <= 0) return class_1799.field_8037;
        // The count is capped at the item's max stack size, so asking for 100 with a max of 64
        // gives 64; a zero or negative count returns the empty stack.
        class_1799 arrows = new class_1799(item, Math.min(item.method_7882(), count));
        // If write rejects the id, the prepared stack is dropped and the empty stack is returned.
        return AlchemySpecialArrowData.write(arrows, arrowId) ? arrows : class_1799.field_8037;
    }
}
