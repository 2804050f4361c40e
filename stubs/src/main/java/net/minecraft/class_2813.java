// Stand-in for the game (Yarn: network.packet.c2s.play.ClickSlotC2SPacket), written from the host's needs (the
// client's interaction manager sends a click on a slot of the open screen, the server's handler runs it).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/** A click on a slot of the open screen handler, with the stacks the client's copy changed and its cursor stack. */
public class class_2813 implements class_2596<class_2792> {
    private final int field_12819; // syncId
    private final int field_34037; // revision
    private final int field_12818; // slot
    private final int field_12817; // button
    private final class_1713 field_12815; // actionType
    private final class_1799 field_12816; // stack
    private final Int2ObjectMap<class_1799> field_29540; // modifiedStacks

    public class_2813(int syncId, int revision, int slot, int button, class_1713 actionType, class_1799 stack, Int2ObjectMap<class_1799> modifiedStacks) {
        this.field_12819 = syncId;
        this.field_34037 = revision;
        this.field_12818 = slot;
        this.field_12817 = button;
        this.field_12815 = actionType;
        this.field_12816 = stack;
        this.field_29540 = modifiedStacks;
    }

    @Override public void method_11054(class_2792 listener) { listener.method_12076(this); } // apply

    public int method_12194() { return field_12819; } // getSyncId
    public int method_37440() { return field_34037; } // getRevision
    public int method_12192() { return field_12818; } // getSlot
    public int method_12193() { return field_12817; } // getButton
    public class_1713 method_12195() { return field_12815; } // getActionType
    public class_1799 method_12190() { return field_12816; } // getStack
    public Int2ObjectMap<class_1799> method_34678() { return field_29540; } // getModifiedStacks
}
