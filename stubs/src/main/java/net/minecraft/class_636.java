// Stand-in for the game (Yarn: client.network.ClientPlayerInteractionManager), written from the mod's callers.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_636 {
    private final class_310 field_3712; // client
    private final class_634 field_3720; // networkHandler
    private class_1934 field_3719; // gameMode
    private class_2338 field_3714 = new class_2338(-1, -1, -1); // currentBreakingPos
    private float field_3715; // currentBreakingProgress
    private boolean field_3717; // breakingBlock
    private int field_3721; // lastSelectedSlot
    private int sequence; // stand-in: the last sequence number given to a predicted action

    public class_636(class_310 client, class_634 networkHandler) {
        this.field_3712 = client;
        this.field_3720 = networkHandler;
    }

    public class_1934 method_2920() { return field_3719; } // getCurrentGameMode

    public void method_2907(class_1934 gameMode) { this.field_3719 = gameMode; } // setGameMode

    public float method_2904() { return 4.5F; } // getReachDistance

    public boolean method_2914() { return field_3719 == class_1934.field_9220 || field_3719 == class_1934.field_9219; } // hasCreativeInventory

    /** The use key released: the server is told (the game's player-action packet), and the client's player stops using. */
    public void method_2897(class_1657 player) { // stopUsingItem
        method_2911();
        field_3720.method_2883(new class_2846(class_2846.class_2847.field_12974, class_2338.field_10980, class_2350.field_11033));
        player.method_6075();
    }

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
     * Uses the held item in the air, as the game does with Fabric's hook: UseItemCallback first (a result other than
     * PASS answers, and SUCCESS still tells the server); spectators do nothing; else the selected slot is synced and the
     * use goes to the server while the client predicts it with its own stack.
     */
    public class_1269 method_2919(class_1657 player, class_1268 hand) { // interactItem
        class_1269 fabric = UseItemCallback.EVENT.invoker().interact(player, player.method_37908(), hand).method_5467();
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) method_41931(field_3712.field_1687, sequence -> new class_2886(hand, sequence));
            return fabric;
        }
        if (field_3719 == class_1934.field_9219) return class_1269.field_5811;
        method_2911();
        class_1269[] result = {class_1269.field_5811};
        method_41931(field_3712.field_1687, sequence -> {
            class_1799 stack = player.method_5998(hand);
            if (!player.method_7357().method_7904(stack.method_7909())) {
                class_1271<class_1799> used = stack.method_7909().method_7836(player.method_37908(), player, hand);
                if (used.method_5466() != stack) player.method_6122(hand, used.method_5466());
                result[0] = used.method_5467();
            }
            return new class_2886(hand, sequence);
        });
        return result[0];
    }

    /**
     * Uses a hand on a block, as the game does with Fabric's hook: UseBlockCallback first (a result other than PASS
     * answers, and SUCCESS still tells the server); else the selected slot is synced and the use goes to the server while
     * the client predicts it (method_41934).
     */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) { // interactBlock
        class_1269 fabric = UseBlockCallback.EVENT.invoker().interact(player, player.method_37908(), hand, hitResult);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) method_41931(field_3712.field_1687, sequence -> new class_2885(hand, hitResult, sequence));
            return fabric;
        }
        method_2911();
        class_1269[] result = new class_1269[1];
        method_41931(field_3712.field_1687, sequence -> {
            result[0] = method_41934(player, hand, hitResult);
            return new class_2885(hand, hitResult, sequence);
        });
        return result[0];
    }

    /** The client's own half of a block use: the block's onUse (unless sneaking with something held), then the stack's. */
    private class_1269 method_41934(class_746 player, class_1268 hand, class_3965 hitResult) { // interactBlockInternal
        if (field_3719 == class_1934.field_9219) return class_1269.field_5812;
        class_638 world = field_3712.field_1687;
        class_1799 stack = player.method_5998(hand);
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_5715() && holding)) {
            class_1269 result = world.method_8320(hitResult.method_17777()).onUse(world, player, hand, hitResult);
            if (result.method_23665()) return result;
        }
        if (stack.method_7960() || player.method_7357().method_7904(stack.method_7909())) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1269 result = stack.method_7981(new class_1838(player, hand, hitResult));
        if (method_2914()) stack.method_7939(count);
        return result;
    }

    /**
     * Uses a hand on an entity, as the game does with Fabric's hook: UseEntityCallback first (a result other than PASS
     * answers, and SUCCESS still tells the server); else the selected slot is synced and the use goes to the server.
     * The client holds no copy of the world's entities here, so its own half of the use is left out.
     */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) { // interactEntity
        class_1269 fabric = UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, null);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) field_3720.method_2883(class_2824.method_34207(entity, player.method_5715(), hand));
            return fabric;
        }
        method_2911();
        field_3720.method_2883(class_2824.method_34207(entity, player.method_5715(), hand));
        return class_1269.field_5811;
    }

    /**
     * Attacks an entity, as the game does with Fabric's hook: AttackEntityCallback first (a result other than PASS ends
     * it, and SUCCESS still tells the server); else the selected slot is synced and the attack goes to the server (the
     * client's own half is left out, as for method_2905).
     */
    public void method_2918(class_1657 player, class_1297 target) { // attackEntity
        class_1269 fabric = AttackEntityCallback.EVENT.invoker().interact(player, player.method_37908(), class_1268.field_5808, target, null);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) field_3720.method_2883(class_2824.method_34206(target, player.method_5715()));
            return;
        }
        method_2911();
        field_3720.method_2883(class_2824.method_34206(target, player.method_5715()));
    }

    /** Tells the server the hotbar slot the client's player selected, when it changed. */
    public void method_2911() { // syncSelectedSlot
        int slot = field_3712.field_1724.method_31548().field_7545;
        if (slot == field_3721) return;
        field_3721 = slot;
        field_3720.method_2883(new class_2868(slot));
    }

    /** A click on a slot of the player's open screen handler: the client's copy runs it, then it goes to the server. */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) { // clickSlot
        class_1703 handler = player.field_7512;
        if (syncId != handler.field_7763) return;
        handler.method_7593(slotId, button, actionType, player);
        field_3720.method_2883(new class_2813(syncId, slotId, button, actionType));
    }

    public boolean method_2923() { return field_3717; } // isBreakingBlock
}
