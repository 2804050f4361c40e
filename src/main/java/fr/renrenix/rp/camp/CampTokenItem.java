package fr.renrenix.rp.camp;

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
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Single-use camp kit. Its NBT names the model and carries a random token; using it inside the
 * model's authorised zone asks CampManager to build the camp, which consumes the kit.
 */
public final class CampTokenItem extends class_1792 {
    public static final class_2960 ID = new class_2960("renrenix_rp", "camp_kit");
    public static final class_1792 ITEM = new CampTokenItem(new class_1792.class_1793().method_7889(1));
    private static boolean registered;

    private CampTokenItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /** Idempotent. */
    public static void register() {
        if (registered) return;
        registered = true;
        class_2378.method_10230(class_7923.field_41178, ID, ITEM);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // The client only shows the swing; the server decides.
        if (world.field_9236) return class_1271.method_22427(stack);
        if (!(user instanceof class_3222 player)) return class_1271.method_22430(stack);
        player.method_7353(RpText.info(CampManager.use(player, stack)), true);
        return class_1271.method_22427(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43470("Kit de campement à usage unique").method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43470("Clic droit dans la zone prévue pour établir le camp").method_27692(class_124.field_1080));
    }
}
