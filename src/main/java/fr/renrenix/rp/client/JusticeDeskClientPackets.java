/*
 * Handles the server packet that opens the justice desk screen. The packet is decoded on the
 * networking thread, then the client thread either refreshes the desk screen already open for the
 * same NPC or opens a new one.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.JusticeDeskHtmlScreen;
import fr.renrenix.rp.network.JusticeDeskPackets;
import fr.renrenix.rp.network.JusticeDeskSnapshot;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_437;

public final class JusticeDeskClientPackets {
    private JusticeDeskClientPackets() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(JusticeDeskPackets.OPEN, (client, handler, buffer, sender) -> {
            try {
                // Decoding happens before execute, so a malformed buffer is dropped here and no
                // screen is touched.
                JusticeDeskSnapshot snapshot = JusticeDeskPackets.read(buffer);
                client.execute(() -> {
                    class_437 current = client.field_1755;
                    // If the open screen is for the same NPC, the snapshot is applied in place so
                    // the screen keeps its state instead of being rebuilt.
                    if (current instanceof JusticeDeskHtmlScreen screen && screen.npcId() == snapshot.npcId()) {
                        screen.apply(snapshot);
                    } else {
                        client.method_1507(new JusticeDeskHtmlScreen(snapshot));
                    }
                });
            } catch (RuntimeException malformedPacket) {
                // Malformed packets are ignored.
            }
        });
    }
}
