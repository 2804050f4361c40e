/*
 * Encodes a staff capability snapshot as a version byte followed by its mask, and decodes
 * strictly, throwing DecoderException on a wrong version, a negative or unknown-bit mask, or
 * trailing bytes.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;

import io.netty.handler.codec.DecoderException;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class StaffCapabilityProtocol {
    public static final class_2960 SYNC =
            new class_2960("renrenix_rp", "staff_capability_sync");
    public static final int VERSION = 1;

    private StaffCapabilityProtocol() {
    }

    public static void write(class_2540 buf, StaffCapabilitySnapshot snapshot) {
        buf.writeByte(VERSION);
        buf.method_10804(snapshot.mask());
    }

    public static StaffCapabilitySnapshot read(class_2540 buf) {
        int version = buf.readUnsignedByte();
        if (version != VERSION) {
            throw new DecoderException("Unsupported staff capability protocol: " + version);
        }

        int mask = buf.method_10816();
        // Any bit outside StaffCapability.knownMask() rejects the whole snapshot instead of being
        // dropped.
        if (mask < 0 || (mask & ~StaffCapability.knownMask()) != 0) {
            throw new DecoderException("Invalid staff capability mask: " + mask);
        }
        if (buf.isReadable()) {
            throw new DecoderException("Trailing bytes in staff capability snapshot");
        }
        return StaffCapabilitySnapshot.fromMask(mask);
    }
}
