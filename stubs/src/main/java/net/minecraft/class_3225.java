// Stand-in for the game (Yarn: server.network.ServerPlayerInteractionManager), written from the mod's callers.
package net.minecraft;

/** A player's game mode (and the one before it), and its use of blocks. */
public class class_3225 {
    protected final class_3222 field_14008; // player
    private class_1934 field_14005 = class_1934.field_9215; // gameMode
    private class_1934 field_25715; // previousGameMode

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

    /** Uses the block the player aims at: the block's onUse, else the held stack on it (spectators do nothing). */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) { // interactBlock
        if (field_14005 == class_1934.field_9219) return class_1269.field_5811;
        class_2680 state = world.method_8320(hitResult.method_17777());
        class_1269 result = state.onUse(world, player, hand, hitResult);
        if (result.method_23665() || stack.method_7960()) return result;
        return stack.method_7981(new class_1838(player, hand, hitResult));
    }
}
