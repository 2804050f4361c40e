// Stand-in for the game (Yarn: client.network.ClientPlayerInteractionManager), written from the mod's callers.
package net.minecraft;

public class class_636 {
    private final class_310 field_3712; // client
    private final class_634 field_3720; // networkHandler
    private class_1934 field_3719; // gameMode

    public class_636(class_310 client, class_634 networkHandler) {
        this.field_3712 = client;
        this.field_3720 = networkHandler;
    }

    public class_1934 method_2920() { return field_3719; } // getCurrentGameMode

    /** Stand-in only: the game mode the server gave. */
    public void setGameMode(class_1934 gameMode) { this.field_3719 = gameMode; }

    public float method_2904() { return 4.5F; } // getReachDistance

    public boolean method_2914() { return field_3719 == class_1934.field_9220 || field_3719 == class_1934.field_9219; } // hasCreativeInventory

    public void method_2897(class_1657 player) {} // stopUsingItem

    public void method_2925() {} // cancelBlockBreaking
}
