// Stand-in for the game (Yarn: network.listener.PacketListener), written from the mod's callers.
package net.minecraft;

public interface class_2547 {
    default void method_10839(class_2561 reason) {} // onDisconnected
    default boolean method_48106() { return true; } // isConnectionOpen
}
