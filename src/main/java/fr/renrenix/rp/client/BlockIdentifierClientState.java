/*
 * Registers a key binding and, at the end of each client tick, sends one empty toggle packet per
 * queued press. A packet is sent only while a player and network handler exist and the server
 * accepts that channel.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.data.BlockIdentifierManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class BlockIdentifierClientState {
    private static class_304 toggle;

    private BlockIdentifierClientState() {}

    public static void register() {
        toggle = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.renrenix_rp.block_identifier",
                class_3675.class_307.field_1668,
                295, // F6
                "key.categories.renrenix_rp"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every press queued since the last tick, so two presses in one tick
            // send two packets. Presses made while disconnected are consumed and dropped.
            while (toggle.method_1436()) {
                if (client.field_1724 != null && client.method_1562() != null
                        && ClientPlayNetworking.canSend(BlockIdentifierManager.TOGGLE)) {
                    ClientPlayNetworking.send(BlockIdentifierManager.TOGGLE, PacketByteBufs.create());
                }
            }
        });
    }
}
