// Stand-in for the game (Yarn: server.network.ServerPlayerInteractionManager), written from the mod's callers.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

/** A player's game mode (and the one before it), its use of blocks and items, and its breaking of blocks. */
public class class_3225 {
    protected final class_3222 field_14008; // player
    private class_1934 field_14005 = class_1934.field_9215; // gameMode
    private class_1934 field_25715; // previousGameMode
    private class_2338 field_20327; // miningPos

    public class_3225(class_3222 player) { this.field_14008 = player; }

    public class_1934 method_14257() { return field_14005; } // getGameMode

    public class_1934 method_30119() { return field_25715; } // getPreviousGameMode

    public boolean method_30118(class_1934 gameMode) { // changeGameMode
        if (gameMode == field_14005) return false;
        method_14261(gameMode, field_14005);
        return true;
    }

    /** Sets the mode and the abilities that come with it. */
    protected void method_14261(class_1934 gameMode, class_1934 previousGameMode) { // setGameMode
        this.field_25715 = previousGameMode;
        this.field_14005 = gameMode;
        class_1656 abilities = field_14008.method_31549();
        boolean creative = gameMode == class_1934.field_9220;
        boolean spectator = gameMode == class_1934.field_9219;
        abilities.field_7478 = creative || spectator;
        abilities.field_7477 = creative;
        abilities.field_7480 = creative || spectator;
        if (!abilities.field_7478) abilities.field_7479 = false;
        if (spectator) abilities.field_7479 = true;
        abilities.field_7476 = !(gameMode == class_1934.field_9216 || spectator);
    }

    public boolean method_14268() { return field_14005.method_8386(); } // isCreative

    /**
     * Uses the block the player aims at, as the game does with Fabric's hook: UseBlockCallback first (a result other
     * than PASS is the answer); a spectator only opens the block's screen; a sneaking player holding something skips
     * the block's onUse; then the held stack is used on the block.
     */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) { // interactBlock
        class_1269 event = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hitResult);
        if (event != class_1269.field_5811) return event;
        class_2338 pos = hitResult.method_17777();
        class_2680 state = world.method_8320(pos);
        if (field_14005 == class_1934.field_9219) {
            class_3908 factory = state.method_26196(world, pos);
            if (factory == null) return class_1269.field_5811;
            player.method_17355(factory);
            return class_1269.field_5812;
        }
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_5715() && holding)) {
            class_1269 result = state.onUse(world, player, hand, hitResult);
            if (result.method_23665()) return result;
        }
        if (stack.method_7960() || player.method_7357().method_7904(stack.method_7909())) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1269 result = stack.method_7981(new class_1838(player, hand, hitResult));
        if (method_14268()) stack.method_7939(count);
        return result;
    }

    /**
     * Uses the held stack in the air, as the game does with Fabric's hook: UseItemCallback first (a result other than
     * PASS is the answer); spectators and items cooling down do nothing; then the item's use, whose stack replaces the
     * held one.
     */
    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) { // interactItem
        class_1271<class_1799> event = UseItemCallback.EVENT.invoker().interact(player, world, hand);
        if (event.method_5467() != class_1269.field_5811) return event.method_5467();
        if (field_14005 == class_1934.field_9219 || player.method_7357().method_7904(stack.method_7909())) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1271<class_1799> used = stack.method_7909().method_7836(world, player, hand);
        class_1799 result = used.method_5466();
        if (result != stack) player.method_6122(hand, result);
        if (method_14268() && !result.method_7960()) result.method_7939(count);
        if (result.method_7960()) player.method_6122(hand, class_1799.field_8037);
        return used.method_5467();
    }

    /**
     * A block-breaking action from the client. Starting fires Fabric's AttackBlockCallback first (a result other than
     * PASS cancels the action); a creative player then breaks the block at once, others break one of no hardness at
     * once and mine a breakable one until they stop (the stand-in trusts the client's timing); aborting forgets it.
     */
    public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence) { // processBlockBreakingAction
        class_3218 world = field_14008.method_51469();
        if (action == class_2846.class_2847.field_12968) {
            if (AttackBlockCallback.EVENT.invoker().interact(field_14008, world, class_1268.field_5808, pos, direction) != class_1269.field_5811) return;
            if (method_14268()) { method_14266(pos); return; }
            if (restricted()) return;
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) return;
            float hardness = state.method_26204().field_23155.hardness;
            if (hardness == 0.0F) method_14266(pos);
            else if (hardness > 0.0F) field_20327 = pos.method_10062();
        } else if (action == class_2846.class_2847.field_12973) {
            if (pos.equals(field_20327)) method_14266(pos);
            field_20327 = null;
        } else if (action == class_2846.class_2847.field_12971) {
            field_20327 = null;
        }
    }

    /**
     * Breaks the block for the player, as the game does with Fabric's hooks: refused for spectators and adventure
     * players; PlayerBlockBreakEvents.BEFORE may refuse it; the block's onBreak, its removal, then AFTER. Nothing drops
     * (loot tables are not simulated).
     */
    public boolean method_14266(class_2338 pos) { // tryBreakBlock
        class_3218 world = field_14008.method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (restricted()) return false;
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, field_14008, pos, state, blockEntity)) return false;
        state.method_26204().method_9576(world, pos, state, field_14008);
        if (world.method_8650(pos, false)) PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, field_14008, pos, state, blockEntity);
        return true;
    }

    /** isBlockBreakingRestricted for the mode: spectators and adventure players (no CanDestroy items here). */
    private boolean restricted() { return field_14005 == class_1934.field_9219 || field_14005 == class_1934.field_9216; }
}
