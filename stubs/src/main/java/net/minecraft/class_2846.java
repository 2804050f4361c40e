// Stand-in for the game (Yarn: network.packet.c2s.play.PlayerActionC2SPacket), written from the mod's callers.
package net.minecraft;

/**
 * Keeps its fields in memory only, unlike the game's packet, which also reads itself from and
 * writes itself to a network byte buffer.
 */
public class class_2846 implements class_2596<class_2792> {
    private final class_2338 pos;
    private final class_2350 direction;
    private final class_2846.class_2847 action;
    private final int sequence;

    public class_2846(class_2846.class_2847 action, class_2338 pos, class_2350 direction, int sequence) {
        this.action = action;
        this.pos = pos.method_10062();
        this.direction = direction;
        this.sequence = sequence;
    }

    public class_2846(class_2846.class_2847 action, class_2338 pos, class_2350 direction) { this(action, pos, direction, 0); }

    public class_2338 method_12362() { return pos; } // getPos
    public class_2350 method_12360() { return direction; } // getDirection
    public class_2846.class_2847 method_12363() { return action; } // getAction
    public int method_42079() { return sequence; } // getSequence

    @Override public void method_11054(class_2792 listener) { listener.method_12066(this); } // apply

    // network.packet.c2s.play.PlayerActionC2SPacket$Action
    public enum class_2847 {
        field_12968, // START_DESTROY_BLOCK
        field_12971, // ABORT_DESTROY_BLOCK
        field_12973, // STOP_DESTROY_BLOCK
        field_12970, // DROP_ALL_ITEMS
        field_12975, // DROP_ITEM
        field_12974, // RELEASE_USE_ITEM
        field_12969 // SWAP_ITEM_WITH_OFFHAND
    }
}
