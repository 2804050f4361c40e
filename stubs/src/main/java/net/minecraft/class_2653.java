// Stand-in for the game (Yarn: network.packet.s2c.play.ScreenHandlerSlotUpdateS2CPacket), written from the mod's callers.
package net.minecraft;

/** Sets one slot on the client; sync id -1 means the cursor stack, -2 the player's inventory. */
public class class_2653 implements class_2596<class_2602> {
    private final int syncId;
    private final int revision;
    private final int slot;
    private final class_1799 stack;

    public class_2653(int syncId, int revision, int slot, class_1799 stack) {
        this.syncId = syncId;
        this.revision = revision;
        this.slot = slot;
        this.stack = stack.method_7972();
    }

    public int method_11452() { return syncId; } // getSyncId
    public int method_11450() { return slot; } // getSlot
    public class_1799 method_11449() { return stack; } // getStack
    public int method_37439() { return revision; } // getRevision

    @Override public void method_11054(class_2602 listener) { listener.method_11109(this); } // apply
}
