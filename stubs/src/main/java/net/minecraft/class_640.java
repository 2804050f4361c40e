// Stand-in for the game (Yarn: client.network.PlayerListEntry), written from the mod's callers.
package net.minecraft;

/**
 * Unlike the game, the latency stays 0, and the skin and model are derived only from the profile's
 * UUID.
 */
public class class_640 {
    private final com.mojang.authlib.GameProfile profile;
    private class_1934 gameMode;
    private int latency;
    private class_2561 displayName;

    public class_640(com.mojang.authlib.GameProfile profile, boolean secureChatEnforced) {
        this.profile = profile;
    }

    public com.mojang.authlib.GameProfile method_2966() { return profile; } // getProfile

    public class_1934 method_2958() { return gameMode; } // getGameMode

    public void method_2963(class_1934 gameMode) { this.gameMode = gameMode; } // setGameMode

    public int method_2959() { return latency; } // getLatency

    public class_2960 method_2968() { return class_1068.method_4648(profile.getId()); } // getSkinTexture

    public String method_2977() { return class_1068.method_4648(profile.getId()).method_12832().contains("slim") ? "slim" : "default"; } // getModel

    public class_2561 method_2971() { return displayName; } // getDisplayName

    public void method_2962(class_2561 displayName) { this.displayName = displayName; } // setDisplayName
}
