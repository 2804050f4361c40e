// Stand-in for the game (Yarn: network.packet.Packet), written from the mod's callers.
package net.minecraft;

/** A packet; the stand-in packets are plain data (there is no wire between the two sides here). */
public interface class_2596<T extends class_2547> {
    default void method_11052(class_2540 buf) {} // write
    default void method_11054(T listener) {} // apply
}
