// Stand-in for the game (Yarn: client.network.SequencedPacketCreator), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_7204 {
    class_2596 predict(int sequence);
}
