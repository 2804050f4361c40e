/*
 * Item that, when used on the server, finds the player's wand and adds PROGRESS_AMOUNT mastery to
 * it. It consumes one tome unless the player's field_7477 ability flag is set, plays a sound and
 * reports the new progress. On the client it returns at once with no change, and a user that is
 * not a class_3222 gets no effect. The tier is read before progress is added, so the messages and
 * the readiness check use the tier in effect when the tome was used. When no wand is found, or the
 * wand's tier needs no progress, the tome is kept and only a message is sent.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.utils.RpText;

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
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Tome qui ajoute de la maîtrise au Bâton d'Renrenix tenu ou rangé par le joueur. */
public class MagicMasteryTomeItem extends class_1792 {
    public static final int PROGRESS_AMOUNT = 120;

    public MagicMasteryTomeItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 tome = user.method_5998(hand);
        if (world.field_9236) return class_1271.method_22427(tome);
        if (!(user instanceof class_3222 player)) return class_1271.method_22430(tome);
        // Search order: the hand opposite the tome, then both hands, then the main inventory list.
        class_1799 wand = findWand(player, hand);
        if (wand.method_7960()) {
            player.method_7353(RpText.error("Aucun Bâton d'Renrenix trouvé dans vos mains ou votre sac."), false);
            return class_1271.method_22431(tome);
        }
        MagicWandItem.normalize(wand);
        MagicTier tier = MagicWandItem.getTier(wand);
        // A tier whose requirement is zero or less counts as fully mastered, and the tome is not
        // consumed.
        if (tier.progressRequired() <= 0) {
            player.method_7353(RpText.info("Ce bâton a déjà atteint sa maîtrise maximale."), false);
            return class_1271.method_22427(tome);
        }
        int before = MagicWandItem.getProgress(wand);
        // before is kept so the rank-up notice fires only on the use that crosses the threshold.
        // With a requirement of 300, going from 200 to 320 announces it, but a later use starting
        // at 320 does not.
        boolean ready = MagicWandItem.addProgress(wand, PROGRESS_AMOUNT);
        int after = MagicWandItem.getProgress(wand);
        if (!player.method_31549().field_7477) tome.method_7934(1);
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        player.method_51469().method_8396(null, player.method_24515(), class_3417.field_15119,
                class_3419.field_15248, 1.0F, 0.9F);
        player.method_7353(RpText.success("Maîtrise du bâton : " + after + "/" + tier.progressRequired() + "."), false);
        if (ready && before < tier.progressRequired()) {
            player.method_7353(RpText.info("Le bâton est prêt pour le rang "
                    + tier.next().displayName() + ". Utilisez la Table Magique."), false);
        }
        return class_1271.method_22427(tome);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // This text repeats the value 120 literally, so it must be changed together with
        // PROGRESS_AMOUNT.
        tooltip.add(class_2561.method_43470("Ajoute 120 points de maîtrise au Bâton d'Renrenix.")
                .method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43470("Fonctionne avec un bâton tenu ou rangé dans l'inventaire.")
                .method_27692(class_124.field_1080));
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return false;
    }

    private static class_1799 findWand(class_3222 player, class_1268 tomeHand) {
        // Because the tome's own hand holds the tome, the two hand checks after this one can in
        // practice only match this same opposite hand.
        class_1799 opposite = player.method_5998(tomeHand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808);
        if (opposite.method_31574(ModItems.BATON_RENRENIX)) return opposite;
        if (player.method_6047().method_31574(ModItems.BATON_RENRENIX)) return player.method_6047();
        if (player.method_6079().method_31574(ModItems.BATON_RENRENIX)) return player.method_6079();
        // The first matching stack wins, and it is returned itself rather than a copy, so the
        // caller's changes apply to the inventory slot in place.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack.method_31574(ModItems.BATON_RENRENIX)) return stack;
        }
        // The caller detects this empty result through method_7960 and reports that no wand was
        // found.
        return class_1799.field_8037;
    }
}
