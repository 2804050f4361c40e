// Stand-in for the game (Yarn: network.packet.s2c.play.GameStateChangeS2CPacket), written from the host's needs
// (the server player's changeGameMode sends it, the client's network handler sets its interaction manager's mode).
package net.minecraft;

public class class_2668 implements class_2596<class_2602> {
    public static final class_2668.class_5402 field_25648 = new class_2668.class_5402(3); // GAME_MODE_CHANGED
    private final class_2668.class_5402 field_12199; // reason
    private final float field_12198; // value

    public class_2668(class_2668.class_5402 reason, float value) {
        this.field_12199 = reason;
        this.field_12198 = value;
    }

    @Override public void method_11054(class_2602 listener) { listener.method_11085(this); } // apply

    public class_2668.class_5402 method_11491() { return field_12199; } // getReason

    public float method_11492() { return field_12198; } // getValue

    // network.packet.s2c.play.GameStateChangeS2CPacket$Reason
    public static class class_5402 {
        final int field_25658; // id

        public class_5402(int id) { this.field_25658 = id; }
    }
}
