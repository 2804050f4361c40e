// Stand-in for the game (Yarn: network.packet.c2s.play.ClickSlotC2SPacket), written from the host's needs (the
// client's interaction manager sends a click on a slot of the open screen, the server's handler runs it).
package net.minecraft;

/** A click on a slot of the open screen handler. */
public class class_2813 implements class_2596<class_2792> {
    private final int field_12819; // syncId
    private final int field_12818; // slot
    private final int field_12817; // button
    private final class_1713 field_12815; // actionType

    public class_2813(int syncId, int slot, int button, class_1713 actionType) {
        this.field_12819 = syncId;
        this.field_12818 = slot;
        this.field_12817 = button;
        this.field_12815 = actionType;
    }

    @Override public void method_11054(class_2792 listener) { listener.method_12076(this); } // apply

    public int method_12194() { return field_12819; } // getSyncId
    public int method_12192() { return field_12818; } // getSlot
    public int method_12193() { return field_12817; } // getButton
    public class_1713 method_12195() { return field_12815; } // getActionType
}
