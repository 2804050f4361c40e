// Stand-in for the game (Yarn: server.network.ServerLoginNetworkHandler), written from the mod's callers and the start's logins.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A connection logging in. After the client's hello (its profile), the first tick runs Fabric API's login query phase
 * (StandInHooks.queryLogin: answered at once in this one process); each tick tries acceptPlayer until it accepts: the
 * player is made and joins the server. A login still waiting after 600 ticks is disconnected; disconnecting prints
 * the reason and closes the connection.
 */
public class class_3248 {
    private final net.minecraft.server.MinecraftServer field_14162; // server
    public final class_2535 field_14158; // connection
    private int field_14156; // loginTicks
    private GameProfile field_14160; // profile
    private boolean accepted;
    private boolean queried;

    public class_3248(net.minecraft.server.MinecraftServer server, class_2535 connection) {
        this.field_14162 = server;
        this.field_14158 = connection;
    }

    /** The client's hello (LoginHelloC2SPacket) as an offline server takes it: the name's offline profile. */
    public void hello(String name) {
        field_14160 = method_14375(new GameProfile(null, name));
    }

    protected GameProfile method_14375(GameProfile profile) { // toOfflineProfile
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8)), profile.getName());
    }

    /** One tick of the login: acceptPlayer is tried while the profile is known and nobody has been accepted. */
    public void method_18784() { // tick
        if (field_14160 != null && !queried) {
            queried = true;
            net.fabricmc.fabric.impl.StandInHooks.queryLogin(this, field_14162);
        }
        if (field_14160 != null && !accepted && field_14158.method_10758()) method_14384();
        if (field_14156++ == 600) method_14380(class_2561.method_43471("multiplayer.disconnect.slow_login"));
    }

    /** True once the player joined the server. */
    public boolean accepted() {
        return accepted;
    }

    public void method_14380(class_2561 reason) { // disconnect
        System.out.println("[login disconnected: " + reason.getString() + "]");
        field_14158.method_10747(reason);
    }

    /** The player is made with the profile and joins the server (bans and the whitelist are the mod's, at join). */
    public void method_14384() { // acceptPlayer
        accepted = true;
        method_33800(new class_3222(field_14162, field_14162.method_30002(), field_14160));
    }

    private void method_33800(class_3222 player) { // addToServer
        field_14162.method_3760().method_14570(field_14158, player);
    }
}
