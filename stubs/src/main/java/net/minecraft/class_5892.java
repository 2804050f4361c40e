// Stand-in for the game (Yarn: network.packet.s2c.play.DeathMessageS2CPacket), written from the host's needs (the
// server player's onDeath sends it, the client's network handler opens the death screen for its own player).
package net.minecraft;

public class class_5892 implements class_2596<class_2602> {
    private final int field_29133; // entityId
    private final class_2561 field_29135; // message

    public class_5892(int entityId, class_2561 message) {
        this.field_29133 = entityId;
        this.field_29135 = message;
    }

    @Override public void method_11054(class_2602 listener) { listener.method_34075(this); } // apply

    public int method_34144() { return field_29133; } // getEntityId

    public class_2561 method_34145() { return field_29135; } // getMessage
}
