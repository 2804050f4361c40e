// Stand-in for the game (Yarn: client.network.OtherClientPlayerEntity), written from the mod's callers.
package net.minecraft;

public class class_745 extends class_742 {
    public class_745(class_638 world, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
    }
}
