/*
 * Broadcasts an Ether impact at a point to players in the owner's world who are close enough and
 * can receive the channel. Each receiving player gets a packet with a shared random id, the three
 * coordinates and the ultimate flag. Nothing is stored between calls.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.jobs.shaman.ShamanEtherAccess;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Émission sans état d'un impact Éther, filtrée à la distance et aux capacités du client. */
public final class ShamanEtherImpactPackets {
    public static final class_2960 IMPACT = new class_2960("renrenix_rp", "shaman_ether_impact_v1");
    /**
     * The radius is in blocks and is compared as a square against the observer's distance.
     */
    public static final double RADIUS = 16.0;

    private ShamanEtherImpactPackets() {}

    public static void emit(class_3222 owner, class_243 center, boolean ultimate) {
        // Returns silently when the owner, the owner's server or the center is missing, when the
        // server check or ShamanEtherAccess.allowed fails, or when any coordinate is not finite.
        if (owner == null || owner.method_5682() == null || !owner.method_5682().method_18854()
                || !ShamanEtherAccess.allowed(owner) || center == null || !Double.isFinite(center.field_1352)
                || !Double.isFinite(center.field_1351) || !Double.isFinite(center.field_1350))
            return;
        // All copies of one impact share the same id, so each receiver gets a single identifier
        // for it.
        UUID id = UUID.randomUUID();
        for (class_3222 observer : owner.method_51469().method_18456()) {
            // Compares against RADIUS squared (256), so a player exactly 16 blocks away is
            // skipped. Players whose client has not registered IMPACT are also skipped.
            if (observer.method_5707(center) >= RADIUS * RADIUS || !ServerPlayNetworking.canSend(observer, IMPACT))
                continue;
            // A new buffer is built for each observer. Its layout is id, x, y, z and the ultimate
            // flag.
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10797(id);
            buffer.writeDouble(center.field_1352);
            buffer.writeDouble(center.field_1351);
            buffer.writeDouble(center.field_1350);
            buffer.writeBoolean(ultimate);
            ServerPlayNetworking.send(observer, IMPACT, buffer);
        }
    }
}
