// Stand-in for the game (Yarn: client.network.ClientPlayerInteractionManager), written from the mod's callers.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_636 {
    private final class_310 field_3712; // client
    private final class_634 field_3720; // networkHandler
    private class_1934 field_3719; // gameMode
    private class_2338 field_3714 = new class_2338(-1, -1, -1); // currentBreakingPos
    private float field_3715; // currentBreakingProgress
    private boolean field_3717; // breakingBlock
    private int sequence; // stand-in: the last sequence number given to a predicted action

    public class_636(class_310 client, class_634 networkHandler) {
        this.field_3712 = client;
        this.field_3720 = networkHandler;
    }

    public class_1934 method_2920() { return field_3719; } // getCurrentGameMode

    public void method_2907(class_1934 gameMode) { this.field_3719 = gameMode; } // setGameMode

    public float method_2904() { return 4.5F; } // getReachDistance

    public boolean method_2914() { return field_3719 == class_1934.field_9220 || field_3719 == class_1934.field_9219; } // hasCreativeInventory

    public void method_2897(class_1657 player) {} // stopUsingItem

    public void method_2925() { field_3717 = false; } // cancelBlockBreaking

    /**
     * Starts breaking a block: the start goes to the server; in creative the block breaks at once, else it breaks
     * once its progress is full (see method_2902).
     */
    public boolean method_2910(class_2338 pos, class_2350 direction) { // attackBlock
        class_638 world = field_3712.field_1687;
        if (world == null) return false;
        Boolean fabric = fireAttackBlock(world, pos, direction);
        if (fabric != null) return fabric;
        if (field_3719 == class_1934.field_9219) return false;
        method_41931(world, sequence -> new class_2846(class_2846.class_2847.field_12968, pos, direction, sequence));
        if (field_3719 == class_1934.field_9220) {
            method_2899(pos);
            return true;
        }
        field_3717 = true;
        field_3714 = pos;
        field_3715 = 0.0F;
        return true;
    }

    /** One tick of breaking: a quarter of the block each tick (there is no hardness here); when full, the stop goes out and the block breaks. */
    public boolean method_2902(class_2338 pos, class_2350 direction) { // updateBlockBreakingProgress
        if (!field_3717 || !pos.equals(field_3714)) return method_2910(pos, direction);
        field_3715 += 0.25F;
        if (field_3715 >= 1.0F) {
            field_3717 = false;
            method_41931(field_3712.field_1687, sequence -> new class_2846(class_2846.class_2847.field_12973, pos, direction, sequence));
            method_2899(pos);
        }
        return true;
    }

    /**
     * Fabric's AttackBlockCallback, fired first: a result other than PASS answers (true for SUCCESS) and, when
     * accepted, still sends the start to the server; null when every listener passes.
     */
    private Boolean fireAttackBlock(class_638 world, class_2338 pos, class_2350 direction) {
        class_1269 result = AttackBlockCallback.EVENT.invoker().interact(field_3712.field_1724, world, class_1268.field_5808, pos, direction);
        if (result == class_1269.field_5811) return null;
        if (result.method_23665()) method_41931(world, sequence -> new class_2846(class_2846.class_2847.field_12968, pos, direction, sequence));
        return result == class_1269.field_5812;
    }

    /** Breaks the block on the client side (the server's answer confirms it). */
    public boolean method_2899(class_2338 pos) { // breakBlock
        class_638 world = field_3712.field_1687;
        if (world == null || world.method_8320(pos).method_26215()) return false;
        return world.method_8652(pos, class_2246.field_10124.method_9564(), 11);
    }

    /** Sends the packet the creator makes for the next sequence number. */
    private void method_41931(class_638 world, class_7204 packetCreator) { // sendSequencedPacket
        field_3720.method_2883(packetCreator.predict(++sequence));
    }

    /**
     * Uses the held item on the client (the packet that tells the server is not modelled here), after Fabric's
     * UseItemCallback, whose result other than PASS answers.
     */
    public class_1269 method_2919(class_1657 player, class_1268 hand) { // interactItem
        class_1269 fabric = UseItemCallback.EVENT.invoker().interact(player, player.method_37908(), hand).method_5467();
        if (fabric != class_1269.field_5811) return fabric;
        if (field_3719 == class_1934.field_9219) return class_1269.field_5811;
        class_1799 stack = player.method_5998(hand);
        class_1271<class_1799> result = stack.method_7909().method_7836(player.method_37908(), player, hand);
        if (result.method_5466() != stack) player.method_6122(hand, result.method_5466());
        return result.method_5467();
    }
}
