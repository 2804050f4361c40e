// Stand-in for the game (Yarn: network.packet.c2s.play.ClientCommandC2SPacket), written from the mod's callers.
package net.minecraft;

/** A change of the player's stance sent by the client (here: the sneak key pressed or released). */
public class class_2848 implements class_2596<class_2792> {
    private final int entityId;
    private final class_2848.class_2849 field_12978; // mode

    public class_2848(class_1297 entity, class_2848.class_2849 mode) {
        this.entityId = entity.method_5628();
        this.field_12978 = mode;
    }

    public class_2848.class_2849 method_12365() { return field_12978; } // getMode

    @Override public void method_11054(class_2792 listener) { listener.method_12045(this); } // apply

    // network.packet.c2s.play.ClientCommandC2SPacket$Mode
    public enum class_2849 {
        field_12979, // PRESS_SHIFT_KEY
        field_12984 // RELEASE_SHIFT_KEY (the other modes are not sent here)
    }
}
