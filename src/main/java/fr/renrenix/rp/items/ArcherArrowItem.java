/*
 * Archer arrow item tied to one ArcherArrowType, which sets its rarity, its tooltip text and the
 * ammunition recorded on each fired arrow. Instead of calling the base arrow creation, method_7702
 * builds a plain arrow entity from the world and shooter, limits pickup of creative shots to
 * creative players, and hands the firing stack to ArcherProjectileData. The tooltip adds the
 * type's mastery and description plus a line for legendary or elemental types.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.archer.ArcherArrowType;
import fr.renrenix.rp.jobs.archer.ArcherProjectileData;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1744;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public final class ArcherArrowItem extends class_1744 {
    private final ArcherArrowType type;

    public ArcherArrowItem(class_1792.class_1793 settings, ArcherArrowType type) {
        // Legendary types set the item rarity on the settings before they reach the base
        // constructor; other types keep the settings as given.
        super(type.legendary() ? settings.method_7894(class_1814.field_8904) : settings);
        this.type = type;
    }

    public ArcherArrowType type() {
        return this.type;
    }

    @Override
    public class_1665 method_7702(class_1937 world, class_1799 stack, class_1309 shooter) {
        // The entity is built directly from world and shooter, so the stack's only effect on it is
        // the ammunition recorded below.
        class_1667 arrow = new class_1667(world, shooter);
        // Arrows fired by creative players can only be picked up in creative.
        if (shooter instanceof class_1657 player && player.method_7337()) {
            arrow.field_7572 = class_1665.class_1666.field_7594;
        }
        // If the entity does not implement ArcherProjectileData, the arrow is still returned, just
        // with no ammunition recorded.
        if (arrow instanceof ArcherProjectileData data) {
            data.renrenixRp$setAmmunition(stack);
        }
        return arrow;
    }

    @Override
    public void method_7851(
            class_1799 stack,
            class_1937 world,
            List<class_2561> lines,
            class_1836 context
    ) {
        // The base tooltip lines come first, followed by mastery, description and the usage lines.
        super.method_7851(stack, world, lines, context);
        lines.add(class_2561.method_43470("Archer · maîtrise " + this.type.mastery() + " requise")
                .method_27692(class_124.field_1065));
        lines.add(class_2561.method_43470(this.type.description()).method_27692(class_124.field_1080));
        // Legendary is checked first, so a type flagged both legendary and elemental shows only
        // the legendary line.
        if (this.type.legendary()) {
            lines.add(class_2561.method_43470("Légendaire · 6 s de reprise commune aux quatre pointes.")
                    .method_27692(class_124.field_1076));
        } else if (this.type.elemental()) {
            lines.add(class_2561.method_43470("Une décharge élémentaire toutes les 1,8 s. Cadence favorise l’alternance.")
                    .method_27692(class_124.field_1063));
        }
        lines.add(class_2561.method_43470("Arc ou arbalète · choix dans le carquois ou en main secondaire.")
                .method_27692(class_124.field_1063));
        lines.add(class_2561.method_43470("Une flèche par tir, même avec Infinité.")
                .method_27692(class_124.field_1063));
    }
}
