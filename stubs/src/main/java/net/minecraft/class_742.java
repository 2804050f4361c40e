// Stand-in for the game (Yarn: client.network.AbstractClientPlayerEntity), written from the mod's callers.
package net.minecraft;

/**
 * Unlike the game, cape and elytra textures are always null, and the skin comes from the UUID
 * alone, never from the player list entry.
 */
public abstract class class_742 extends class_1657 {
    public final class_638 field_17892; // clientWorld
    private final java.util.UUID profileId;

    public class_742(class_638 world, com.mojang.authlib.GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_17892 = world;
        this.profileId = profile == null ? null : profile.getId();
    }

    private class_640 playerListEntry() {
        class_634 handler = class_310.method_1551().method_1562();
        return handler == null ? null : handler.method_2871(method_5667());
    }

    @Override
    public boolean method_7325() { // isSpectator
        class_640 entry = playerListEntry();
        return entry != null && entry.method_2958() == class_1934.field_9219;
    }

    @Override
    public boolean method_7337() { // isCreative
        class_640 entry = playerListEntry();
        return entry != null && entry.method_2958() == class_1934.field_9220;
    }

    public class_2960 method_3117() { return class_1068.method_4648(profileId); } // getSkinTexture

    public class_2960 method_3119() { return null; } // getCapeTexture

    public class_2960 method_3122() { return null; } // getElytraTexture

    public boolean method_3125() { return false; } // canRenderCapeTexture

    public boolean method_3126() { return false; } // canRenderElytraTexture
}
