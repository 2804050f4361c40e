package fr.renrenix.rp.network;

import java.util.UUID;

import net.minecraft.class_2540;

public record ShamanSpiritStatePayload(UUID nonce, int sequence, boolean open, boolean accepted, String message, ShamanSpiritSnapshot snapshot) {
    /**
     * An opening response must carry sequence 0.
     */
    public ShamanSpiritStatePayload { if (nonce == null || sequence < 0 || (open && sequence != 0) || message == null || message.length() > 256 || snapshot == null) throw new IllegalArgumentException("Invalid spirit response"); }

    public void write(class_2540 buf) { buf.method_10797(nonce); buf.method_10804(sequence); buf.writeBoolean(open); buf.writeBoolean(accepted); buf.method_10788(message, 256); snapshot.writeExtended(buf); }
    /**
     * Arguments are evaluated left to right, matching write's order. The snapshot travels in its
     * extended form, so the ether spirit's slot and cooldown come through. Any leftover byte is
     * rejected.
     */
    public static ShamanSpiritStatePayload read(class_2540 buf) { var payload = new ShamanSpiritStatePayload(buf.method_10790(), buf.method_10816(), ShamanSpiritSnapshot.readFlag(buf), ShamanSpiritSnapshot.readFlag(buf), buf.method_10800(256), ShamanSpiritSnapshot.readExtended(buf)); if (buf.isReadable()) throw new IllegalArgumentException("Trailing spirit response"); return payload; }
}
