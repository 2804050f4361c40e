/*
 * Sends text to the whole server on the HRP chat channel through ChatChannelServerNetworking. The
 * per-player methods keep no state: update, forget and clearRuntime have empty bodies, and any
 * non-null player counts as visible.
 */
package fr.renrenix.rp.presence;

import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class HrpVisibilityManager {
    private HrpVisibilityManager() {}
    public static void update(class_3222 ignored, boolean ignored2) {}
    public static boolean isVisible(class_3222 player) { return player != null; }
    public static void broadcast(MinecraftServer server, class_2561 text) { ChatChannelServerNetworking.broadcast(server, ChatChannel.HRP, text); }
    public static void forget(class_3222 ignored) {}
    public static void clearRuntime() {}
}
