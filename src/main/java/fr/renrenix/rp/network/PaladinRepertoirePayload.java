/*
 * Extends the sacred state with a bitmask of available spells, one bit per
 * PaladinMagicPolicy.REPERTOIRE entry, and writes it as six bytes. read rebuilds the value through
 * the constructor and then rejects trailing bytes. A decoded value therefore obeys the same rules
 * as one built on the server.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.magic.PaladinMagicPolicy;

import net.minecraft.class_2540;

/**
 * Server-truth repertoire sent to the client. When authorized, the bitmask always contains the ordinary
 * spells and the selected slot; otherwise every field stays zero.
 */
public record PaladinRepertoirePayload(
        boolean authorized,
        int selectedSlot,
        int mana,
        int availableMask
) {
    public static final PaladinRepertoirePayload LOCKED = new PaladinRepertoirePayload(false, 0, 0, 0);

    public PaladinRepertoirePayload {
        // Mask holding every repertoire bit. With five entries it is 0b11111, so a mask with bit 5
        // set is rejected.
        int all = (1 << PaladinMagicPolicy.REPERTOIRE.size()) - 1;
        if (selectedSlot < 0 || selectedSlot >= PaladinMagicPolicy.REPERTOIRE.size()
                || mana < 0 || mana > 200
                || availableMask < 0 || (availableMask & ~all) != 0
                || authorized && ((availableMask & PaladinMagicPolicy.ORDINARY_MASK)
                        != PaladinMagicPolicy.ORDINARY_MASK
                        || (availableMask & (1 << selectedSlot)) == 0)
                || !authorized && (selectedSlot != 0 || mana != 0 || availableMask != 0)) {
            throw new IllegalArgumentException("Invalid sacred repertoire");
        }
    }

    public void write(class_2540 out) {
        out.writeBoolean(authorized);
        out.writeByte(selectedSlot);
        out.writeShort(mana);
        out.writeShort(availableMask);
    }

    public static PaladinRepertoirePayload read(class_2540 in) {
        int authorized = in.readUnsignedByte();
        if (authorized > 1) {
            throw new IllegalArgumentException("Invalid sacred authorization");
        }
        PaladinRepertoirePayload result = new PaladinRepertoirePayload(
                authorized == 1, in.readUnsignedByte(), in.readUnsignedShort(),
                in.readUnsignedShort());
        if (in.isReadable()) {
            throw new IllegalArgumentException("Trailing sacred repertoire");
        }
        return result;
    }
}
