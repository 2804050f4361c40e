// Stand-in for the game (Yarn: server.world.EntityTrackingListener), written from the mod's callers.
package net.minecraft;

public interface class_5629 {
    void method_14364(class_2596<?> packet); // sendPacket
}
