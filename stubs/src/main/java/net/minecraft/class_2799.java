// Stand-in for the game (Yarn: network.packet.c2s.play.ClientStatusC2SPacket), written from the host's needs (the
// death screen's respawn button sends it, the server's handler respawns the dead player).
package net.minecraft;

public class class_2799 implements class_2596<class_2792> {
    private final class_2799.class_2800 field_12773; // mode

    public class_2799(class_2799.class_2800 mode) { this.field_12773 = mode; }

    @Override public void method_11054(class_2792 listener) { listener.method_12068(this); } // apply

    public class_2799.class_2800 method_12119() { return field_12773; } // getMode

    // network.packet.c2s.play.ClientStatusC2SPacket$Mode
    public enum class_2800 {
        field_12774 // PERFORM_RESPAWN (REQUEST_STATS is not sent here)
    }
}
