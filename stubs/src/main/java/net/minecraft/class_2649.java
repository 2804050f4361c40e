// Stand-in for the game (Yarn: network.packet.s2c.play.InventoryS2CPacket), written from the host's needs (the
// server player sends the slots of a screen handler it opens, the client's network handler puts them in its copy).
package net.minecraft;

public class class_2649 implements class_2596<class_2602> {
    private final int field_12146; // syncId
    private final int field_34034; // revision
    private final java.util.List<class_1799> field_12147; // contents
    private final class_1799 field_34035; // cursorStack

    public class_2649(int syncId, int revision, class_2371<class_1799> contents, class_1799 cursorStack) {
        this.field_12146 = syncId;
        this.field_34034 = revision;
        this.field_12147 = new java.util.ArrayList<>();
        for (class_1799 stack : contents) field_12147.add(stack.method_7972());
        this.field_34035 = cursorStack.method_7972();
    }

    @Override public void method_11054(class_2602 listener) { listener.method_11153(this); } // apply

    public int method_11440() { return field_12146; } // getSyncId

    public java.util.List<class_1799> method_11441() { return field_12147; } // getContents

    public class_1799 method_37437() { return field_34035; } // getCursorStack

    public int method_37438() { return field_34034; } // getRevision
}
