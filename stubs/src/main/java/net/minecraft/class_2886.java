// Stand-in for the game (Yarn: network.packet.c2s.play.PlayerInteractItemC2SPacket), written from the mod's callers.
package net.minecraft;

/** A use of a hand's item in the air (right click on nothing). */
public class class_2886 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final int sequence;

    public class_2886(class_1268 hand, int sequence) {
        this.hand = hand;
        this.sequence = sequence;
    }

    public class_1268 method_12551() { return hand; } // getHand
    public int method_42081() { return sequence; } // getSequence

    @Override public void method_11054(class_2792 listener) { listener.method_12065(this); } // apply
}
