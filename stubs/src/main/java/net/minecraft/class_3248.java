// Stand-in for the game (Yarn: server.network.ServerLoginNetworkHandler), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A connection logging in: its profile; disconnecting prints the reason. */
public class class_3248 {
    private final net.minecraft.server.MinecraftServer field_14162; // server
    public final class_2535 field_14158; // connection
    private int field_14156; // loginTicks
    private GameProfile field_14160; // profile

    public class_3248(net.minecraft.server.MinecraftServer server, class_2535 connection) {
        this.field_14162 = server;
        this.field_14158 = connection;
    }

    public void method_14380(class_2561 reason) { // disconnect
        System.out.println("[login disconnected: " + reason.getString() + "]");
    }

    public void method_14384() {} // acceptPlayer
}
