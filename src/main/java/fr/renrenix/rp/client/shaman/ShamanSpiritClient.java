/*
 * Connects spirit packets to the client. register also registers the communion and ether impact
 * receivers, then listens for spirit state packets. Whenever a fresh state reports an open menu
 * and the action channel is usable, it answers at once with a close action. send writes an action
 * payload to the action channel and fails loudly when that channel can't be used.
 */
package fr.renrenix.rp.client.shaman;

import fr.renrenix.rp.network.ShamanSpiritActionPayload;
import fr.renrenix.rp.network.ShamanSpiritPackets;
import fr.renrenix.rp.network.ShamanSpiritStatePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Client-side adapter between Spirit packets and the rendering/GUI layer. */
public final class ShamanSpiritClient {
    private ShamanSpiritClient() {
    }

    public static void register() {
        ShamanCommunionClient.register();
        ShamanEtherImpactClient.register();
        // Malformed state packets are dropped; valid ones are acted on only on the client thread,
        // for the same connection and world.
        ClientPlayNetworking.registerGlobalReceiver(ShamanSpiritPackets.STATE, (client, handler, buffer, sender) -> {
            ShamanSpiritStatePayload state;
            try {
                state = ShamanSpiritStatePayload.read(buffer);
            } catch (RuntimeException invalid) {
                return;
            }
            class_638 packetWorld = client.field_1687;
            client.execute(() -> {
                if (client.method_1562() != handler || client.field_1687 == null || client.field_1687 != packetWorld) return;
                if (state.open() && available()) {
                    // The reply uses sequence 1 with the state's nonce, so the open menu is closed
                    // immediately.
                    send(new ShamanSpiritActionPayload(state.nonce(), 1, "close", ""));
                }
            });
        });
    }

    public static boolean available() {
        // Requires a live connection and a server that has registered the action channel.
        return class_310.method_1551().method_1562() != null
                && ClientPlayNetworking.canSend(ShamanSpiritPackets.ACTION);
    }

    public static void send(ShamanSpiritActionPayload request) {
        // Throws rather than silently dropping the request; callers are expected to check
        // available first.
        if (request == null || !available()) throw new IllegalStateException("Spirit channel unavailable");
        class_2540 buffer = PacketByteBufs.create();
        request.write(buffer);
        ClientPlayNetworking.send(ShamanSpiritPackets.ACTION, buffer);
    }
}
