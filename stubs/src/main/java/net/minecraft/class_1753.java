// Stand-in for the game (Yarn: item.BowItem), written from the mod's callers.
package net.minecraft;

/** A bow: drawn while the use key is held (with an arrow, or in creative); released, it shoots as far as it was drawn. */
public class class_1753 extends class_1811 {
    public class_1753(class_1792.class_1793 settings) { super(settings); }

    @Override public java.util.function.Predicate<class_1799> method_19268() { return field_18281; } // getProjectiles

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
        class_1799 bow = user.method_5998(hand);
        if (!user.method_31549().field_7477 && user.method_18808(bow).method_7960()) return class_1271.method_22431(bow);
        user.method_6019(hand);
        return class_1271.method_22428(bow);
    }

    @Override public int method_7881(class_1799 stack) { return 72000; } // getMaxUseTime

    @Override public class_1839 method_7853(class_1799 stack) { return class_1839.field_8953; } // getUseAction

    /**
     * Released: drawn long enough (a tenth of the full pull), the server makes the arrow item's arrow and shoots it along
     * the player's look at up to 3 blocks a tick; the arrow is used up (kept in creative) and the bow worn by one.
     */
    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) { // onStoppedUsing
        if (!(user instanceof class_1657 player)) return;
        boolean creative = player.method_31549().field_7477;
        class_1799 arrows = player.method_18808(stack);
        if (arrows.method_7960() && !creative) return;
        if (arrows.method_7960()) arrows = new class_1799(class_1802.field_8107);
        float pull = method_7722(method_7881(stack) - remainingUseTicks);
        if (pull < 0.1F) return;
        if (!world.field_9236) {
            class_1744 arrowItem = (class_1744) (arrows.method_7909() instanceof class_1744 ? arrows.method_7909() : class_1802.field_8107);
            class_1665 arrow = arrowItem.method_7702(world, arrows, player);
            arrow.method_24919(player, player.method_36455(), player.method_36454(), 0.0F, pull * 3.0F, 1.0F);
            stack.method_7956(1, player, p -> p.method_20236(player.method_6058()));
            if (creative) arrow.field_7572 = class_1665.class_1666.field_7594;
            world.method_8649(arrow);
        }
        if (!creative) {
            arrows.method_7934(1);
            if (arrows.method_7960()) player.method_31548().method_7378(arrows);
        }
        player.method_7259(class_3468.field_15372.method_14956(this));
    }

    /** How far the bow is drawn after that many ticks of use: 0 to 1, full after 20 ticks. */
    public static float method_7722(int useTicks) { // getPullProgress
        float seconds = useTicks / 20.0F;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }
}
