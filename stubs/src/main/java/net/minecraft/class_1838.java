// Stand-in for the game (Yarn: item.ItemUsageContext), written from the mod's callers.
package net.minecraft;

/**
 * Unlike the game's ItemUsageContext, this stub has no shouldCancelInteraction or getPlayerYaw.
 */
public class class_1838 {
    private final class_1657 player;
    private final class_1268 hand;
    private final class_3965 hit;
    private final class_1937 world;
    private final class_1799 stack;

    public class_1838(class_1657 player, class_1268 hand, class_3965 hit) {
        this(player.method_37908(), player, hand, player.method_5998(hand), hit);
    }

    protected class_1838(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
        this.stack = stack;
        this.world = world;
    }

    protected final class_3965 method_30344() { return hit; } // getHitResult
    public class_2338 method_8037() { return hit.method_17777(); } // getBlockPos
    public class_2350 method_8038() { return hit.method_17780(); } // getSide
    public class_243 method_17698() { return hit.method_17784(); } // getHitPos
    public boolean method_17699() { return hit.method_17781(); } // hitsInsideBlock
    public class_1799 method_8041() { return stack; } // getStack
    public class_1657 method_8036() { return player; } // getPlayer
    public class_1268 method_20287() { return hand; } // getHand
    public class_1937 method_8045() { return world; } // getWorld
    public class_2350 method_8042() { return player == null ? class_2350.field_11043 : player.method_5735(); } // getHorizontalPlayerFacing
}
