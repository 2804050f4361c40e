// Stand-in for the game (Yarn: network.packet.c2s.play.PlayerInteractBlockC2SPacket), written from the mod's callers.
package net.minecraft;

/** A use of a hand on a block (right click on its face). */
public class class_2885 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final class_3965 blockHitResult;
    private final int sequence;

    public class_2885(class_1268 hand, class_3965 blockHitResult, int sequence) {
        this.hand = hand;
        this.blockHitResult = blockHitResult;
        this.sequence = sequence;
    }

    public class_1268 method_12546() { return hand; } // getHand
    public class_3965 method_12543() { return blockHitResult; } // getBlockHitResult
    public int method_42080() { return sequence; } // getSequence

    @Override public void method_11054(class_2792 listener) { listener.method_12046(this); } // apply
}
