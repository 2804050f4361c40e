// Stand-in for the game (Yarn: network.packet.c2s.play.UpdateSelectedSlotC2SPacket), written from the mod's callers.
package net.minecraft;

/** The hotbar slot the client selected (0 to 8). */
public class class_2868 implements class_2596<class_2792> {
    private final int field_13052; // selectedSlot

    public class_2868(int selectedSlot) { this.field_13052 = selectedSlot; }

    public int method_12442() { return field_13052; } // getSelectedSlot

    @Override public void method_11054(class_2792 listener) { listener.method_12056(this); } // apply
}
