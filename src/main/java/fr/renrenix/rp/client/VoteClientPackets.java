/*
 * Sets up the client side of the vote menu. Three global receivers decode OPEN_MENU, OPEN_LINK and
 * LINK_ERROR payloads with VotePackets, then run their screen work through client.execute, and
 * requestSite sends the chosen site back on SELECT_SITE. A payload that throws a RuntimeException
 * while decoding is logged and dropped before any screen is touched.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.screen.VoteChestHtmlScreen;
import fr.renrenix.rp.client.screen.VoteLinkReceiver;
import fr.renrenix.rp.network.VotePackets;
import fr.renrenix.rp.vote.VoteMenuSnapshot;
import fr.renrenix.rp.vote.VoteSite;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/** Réception côté client des paquets du menu de vote. */
public final class VoteClientPackets {
    private VoteClientPackets() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(VotePackets.OPEN_MENU,
                (client, handler, buffer, responseSender) -> {
                    VoteMenuSnapshot snapshot;
                    // Decoding happens inside the receiver, before execute, so only the decoded
                    // snapshot is carried into the deferred task.
                    try {
                        snapshot = VotePackets.readMenu(buffer);
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Paquet de menu de vote refusé.", exception);
                        return;
                    }
                    // Each valid menu packet builds a new VoteChestHtmlScreen from its snapshot.
                    client.execute(() -> client.method_1507(new VoteChestHtmlScreen(snapshot)));
                });

        ClientPlayNetworking.registerGlobalReceiver(VotePackets.OPEN_LINK,
                (client, handler, buffer, responseSender) -> {
                    VotePackets.LinkResponse response;
                    try {
                        response = VotePackets.readOpenLink(buffer);
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Lien de vote serveur refusé.", exception);
                        return;
                    }
                    client.execute(() -> {
                        // The current screen (field_1755) is checked only when the task runs, so a
                        // reply that arrives after the player has left a VoteLinkReceiver screen
                        // is dropped silently.
                        if (client.field_1755 instanceof VoteLinkReceiver screen) {
                            screen.acceptServerLink(response.site(), response.url());
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(VotePackets.LINK_ERROR,
                (client, handler, buffer, responseSender) -> {
                    VotePackets.ErrorResponse response;
                    try {
                        response = VotePackets.readLinkError(buffer);
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Erreur de lien de vote invalide.", exception);
                        return;
                    }
                    client.execute(() -> {
                        if (client.field_1755 instanceof VoteLinkReceiver screen) {
                            screen.acceptServerError(response.site(), response.message());
                        }
                    });
                });
    }

    /**
     * Returns false without sending when the site is null or inactive, or when SELECT_SITE cannot
     * be sent on this connection. The site's wire id is the only payload.
     */
    public static boolean requestSite(VoteSite site) {
        if (site == null || !site.active() || !ClientPlayNetworking.canSend(VotePackets.SELECT_SITE)) {
            return false;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(site.wireId());
        ClientPlayNetworking.send(VotePackets.SELECT_SITE, buffer);
        return true;
    }
}
