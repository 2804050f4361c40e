// Stand-in for the game (Yarn: network.packet.c2s.play.CloseHandledScreenC2SPacket), written from the host's needs
// (the client's player closes its container screen, the server closes the handler it has open).
package net.minecraft;

public class class_2815 implements class_2596<class_2792> {
    private final int field_12827; // syncId

    public class_2815(int syncId) { this.field_12827 = syncId; }

    @Override public void method_11054(class_2792 listener) { listener.method_12054(this); } // apply

    public int method_36168() { return field_12827; } // getSyncId
}
