// Stand-in for the game (Yarn: network.listener.ClientPlayPacketListener), written from the mod's callers.
package net.minecraft;

public interface class_2602 extends class_2547 {
    void method_11085(class_2668 packet); // onGameStateChange

    void method_17587(class_3944 packet); // onOpenScreen

    void method_11153(class_2649 packet); // onInventory

    void method_11109(class_2653 packet); // onScreenHandlerSlotUpdate

    void method_43596(class_7439 packet); // onGameMessage

    void method_34075(class_5892 packet); // onDeathMessage

    void method_11117(class_2724 packet); // onPlayerRespawn

    void method_11136(class_2626 packet); // onBlockUpdate
}
