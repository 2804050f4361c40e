// Stand-in for the game (Yarn: network.listener.ClientPlayPacketListener), written from the mod's callers.
package net.minecraft;

public interface class_2602 extends class_2547 {
}
