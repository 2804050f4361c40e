// Stand-in for the game (Yarn: network.listener.ServerPlayPacketListener), written from the mod's callers.
package net.minecraft;

public interface class_2792 extends class_2547 {
    void method_12066(class_2846 packet); // onPlayerAction

    void method_12062(class_2824 packet); // onPlayerInteractEntity

    void method_12046(class_2885 packet); // onPlayerInteractBlock

    void method_12065(class_2886 packet); // onPlayerInteractItem

    void method_12056(class_2868 packet); // onUpdateSelectedSlot

    void method_12076(class_2813 packet); // onClickSlot

    void method_12054(class_2815 packet); // onCloseHandledScreen

    void method_12045(class_2848 packet); // onClientCommand

    void method_12068(class_2799 packet); // onClientStatus
}
