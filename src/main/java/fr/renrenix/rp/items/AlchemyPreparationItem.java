/*
 * Throwable alchemist preparation whose name, tooltip and use all come from one
 * AlchemyPreparationType. A right-click is resolved only on the server, where the type goes to
 * AlchemyCombatManager.launch, and the launch result decides whether the use counts as a success
 * or a failure. On the client the use is reported as successful without launching anything.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class AlchemyPreparationItem extends class_1792 {
    private final AlchemyPreparationType type;

    public AlchemyPreparationItem(AlchemyPreparationType type, class_1792.class_1793 settings) {
        super(settings);
        this.type = type;
    }

    public AlchemyPreparationType preparationType() {
        return this.type;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // The name ignores the stack's own data and shows the type label, so every stack of one
        // item reads the same.
        return class_2561.method_43470(this.type.label());
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // No launch happens on the client; the real throw runs only in the server-side call below.
        if (world.field_9236) return class_1271.method_22427(stack);
        // Only a server player can launch; any other user, or a launch that returns false, gives a
        // failure result, and this method itself never changes the stack.
        return user instanceof class_3222 player && AlchemyCombatManager.launch(player, hand, this.type)
                ? class_1271.method_22427(stack) : class_1271.method_22431(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43470("Préparation d'Alchimiste · maîtrise " + this.type.mastery()).method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43470("Clic droit : lancer la fiole vers le sol").method_27692(class_124.field_1080));
        // The switch lists each preparation type with no default branch, so a new constant in the
        // type enum stops this expression from compiling until a line is written for it.
        String effect = switch (this.type) {
            case INCENDIARY -> "Dépose une huile : chaleur ou Feu alchimique pour l'enflammer";
            case CRYOGENIC -> "Gel ralentissant · avec un feu actif : vapeur affaiblissante";
            case CORROSIVE -> "Acide : réduit temporairement l'armure des monstres";
            case TOXIC -> "Nappe toxique : dégâts progressifs dans une petite zone";
            case STIMULANT -> "Brume tonique pour vous et vos alliés · sert aussi aux remèdes";
            case UNSTABLE -> "Catalyse une seule nappe voisine : réaction plus rapide";
        };
        tooltip.add(class_2561.method_43470(effect).method_27692(class_124.field_1063));
        tooltip.add(class_2561.method_43470("Fabriquée à l'alambic · une fiole consommée en survie").method_27692(class_124.field_1080));
    }
}
