/*
 * Encodes the sacred magic state as four bytes: an authorized flag, a slot byte and a mana short.
 * The constructor enforces slot 0..4 and mana 0..200, and requires slot and mana to be zero when
 * unauthorized, so LOCKED is the only unauthorized value.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_2540;

/**
 * Sacred magic state sent to the client. Slot and mana stay zero when the player is not authorized.
 */
public record PaladinMagicPayload(
        boolean authorized,
        int selectedSlot,
        int mana
) {
    public static final PaladinMagicPayload LOCKED = new PaladinMagicPayload(false, 0, 0);
    public PaladinMagicPayload {
        if (selectedSlot < 0 || selectedSlot >= 5
                || mana < 0 || mana > 200
                || !authorized && (selectedSlot != 0 || mana != 0)) {
            throw new IllegalArgumentException("Invalid sacred magic state");
        }
    }

    public void write(class_2540 buffer) {
        buffer.writeBoolean(authorized);
        buffer.writeByte(selectedSlot);
        buffer.writeShort(mana);
    }

    public static PaladinMagicPayload read(class_2540 buffer) {
        // The flag is read as a raw byte so that values other than 0 and 1 are rejected instead of
        // coerced to true.
        int authorized = buffer.readUnsignedByte();
        if (authorized > 1) {
            throw new IllegalArgumentException("Invalid sacred permission");
        }
        PaladinMagicPayload result = new PaladinMagicPayload(
                authorized == 1, buffer.readUnsignedByte(), buffer.readUnsignedShort());
        // Any byte left after the four expected ones rejects the packet, even though the decoded
        // state was valid.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing sacred magic state");
        }
        return result;
    }
}
