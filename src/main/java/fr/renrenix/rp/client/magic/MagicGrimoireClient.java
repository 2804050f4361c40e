/*
 * Connects the grimoire to the client. It registers canInspectEther as the view check, and on each
 * open packet it decodes the content and shows it in a GrimoireBookScreen.
 */
package fr.renrenix.rp.client.magic;

import fr.renrenix.rp.client.screen.GrimoireBookScreen;
import fr.renrenix.rp.items.MagicGrimoireViewAccess;
import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.network.MagicGrimoirePackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class MagicGrimoireClient {
    private MagicGrimoireClient() {
    }

    public static void register() {
        MagicGrimoireViewAccess.viewer(MagicGrimoireClient::canInspectEther);
        ClientPlayNetworking.registerGlobalReceiver(MagicGrimoirePackets.OPEN, (client, handler, buffer, sender) -> {
            // The buffer is decoded at once in the receiver, and only the decoded content is
            // passed to the client task.
            MagicGrimoireContent content = MagicGrimoirePackets.read(buffer);
            client.execute(() -> {
                // Drops the packet if the connection changed before the task ran, or if there is
                // no world or player.
                if (client.method_1562() != handler || client.field_1687 == null || client.field_1724 == null) return;
                client.method_1507(new GrimoireBookScreen(content));
            });
        });
    }

    public static boolean canInspectEther() {
        class_746 player = class_310.method_1551().field_1724;
        // A paladin-authorized client can never inspect ether; otherwise ether authorization or
        // player.method_7337() grants it.
        return !PaladinMagicClient.authorized()
            && (MagicSpellHudState.etherAuthorized() || player != null && player.method_7337());
    }
}
