// Stand-in for Fabric API (fabric-networking-api-v1: PacketSender), written from the mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Sends packets back to the other side of a connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_2960 channelName, class_2540 buf);
}
