/*
 * Broadcasts the visual state of one alchemy zone to nearby players over a custom channel. The
 * type, position, clamped size and age, remaining count and a flag byte are packed into a fresh
 * buffer for each eligible listener.
 */
package fr.renrenix.rp.jobs.alchemist;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class AlchemyVisualPackets {
    /**
     * The channel id that client handlers must register under.
     */
    public static final class_2960 FIELD =
            new class_2960("renrenix_rp", "alchemy_field_v1");
    public static final int RANGE = 48;

    private AlchemyVisualPackets() {}

    public static void send(class_3218 world, UUID id, AlchemyPreparationType type, class_243 center,
                            double radius, long age, int remaining, boolean burning,
                            boolean steam, boolean irritant, boolean catalysed, boolean burst) {
        // Invalid input sends nothing rather than throwing.
        if (world == null || id == null || type == null || center == null
                || !Double.isFinite(radius)) {
            return;
        }
        // Bit layout: 1 burning, 2 steam, 4 irritant, 8 catalysed, 16 burst.
        int flags = (burning ? 1 : 0) | (steam ? 2 : 0) | (irritant ? 4 : 0)
                | (catalysed ? 8 : 0) | (burst ? 16 : 0);
        // Compares squared distances, so 48 blocks becomes 2304, and skips players whose
        // `field_13987` is null.
        for (class_3222 listener : world.method_18766(player -> player.field_13987 != null
                && player.method_5707(center) <= RANGE * RANGE)) {
            // Clients without a handler for the channel are skipped individually.
            if (!ServerPlayNetworking.canSend(listener, FIELD)) continue;
            class_2540 buf = PacketByteBufs.create();
            // Write order is the wire format; the reader must consume the fields in exactly this
            // sequence.
            buf.method_10797(id);
            buf.writeByte(type.ordinal());
            buf.writeDouble(center.field_1352);
            buf.writeDouble(center.field_1351);
            buf.writeDouble(center.field_1350);
            // The radius is clamped to 0.25..4, the age to 0..1200 as a varint, and the remaining
            // count to 0..16, so each fits its encoded width.
            buf.writeFloat((float) Math.max(0.25, Math.min(4.0, radius)));
            buf.method_10804((int) Math.max(0L, Math.min(1_200L, age)));
            buf.writeByte(Math.max(0, Math.min(16, remaining)));
            buf.writeByte(flags);
            ServerPlayNetworking.send(listener, FIELD, buf);
        }
    }
}
