/*
 * Turns ether impact packets into camera shake for a nearby local player. The packet carries a
 * UUID, a centre and an ultimate flag, and is rejected when malformed, followed by extra bytes or
 * holding non-finite coordinates. On the client thread it is dropped if the connection or world
 * changed, or if the player is 16 or more blocks away. Otherwise the shake strength falls off
 * linearly with distance.
 */
package fr.renrenix.rp.client.shaman;

import fr.renrenix.rp.client.magic.visual.EtherCameraShake;
import fr.renrenix.rp.network.ShamanEtherImpactPackets;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_638;

public final class ShamanEtherImpactClient {
    private ShamanEtherImpactClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ShamanEtherImpactPackets.IMPACT,
                (client, handler, buffer, sender) -> {
                    UUID id;
                    class_243 center;
                    boolean ultimate;
                    try {
                        id = buffer.method_10790();
                        center = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                        ultimate = buffer.readBoolean();
                        // Trailing bytes or non-finite coordinates mean the packet doesn't match
                        // the expected layout, so it is ignored.
                        if (buffer.isReadable() || !Double.isFinite(center.field_1352)
                                || !Double.isFinite(center.field_1351) || !Double.isFinite(center.field_1350)) return;
                    } catch (RuntimeException invalid) {
                        return;
                    }
                    // Captured on the network thread so a world change before the task runs can be
                    // detected.
                    class_638 packetWorld = client.field_1687;
                    client.execute(() -> {
                        if (client.method_1562() != handler || client.field_1687 == null
                                || client.field_1687 != packetWorld || client.field_1724 == null) return;
                        double distance = client.field_1724.method_19538().method_1022(center);
                        if (distance >= 16.0D) return;
                        // Shake strength falls off linearly with distance
                        float strength = (ultimate ? 0.35F : 0.22F) * (float) (1.0D - distance / 16.0D);
                        // Ultimate impacts also use the longer 850 value for the last argument,
                        // against 600 otherwise.
                        EtherCameraShake.observeWorldPulse(id, center, 0, strength, true,
                                ultimate ? 850L : 600L);
                    });
                });
    }
}
