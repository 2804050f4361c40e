/*
 * Registers, at most once per run, a client receiver for BlacksmithPackets.OPEN. The receiver
 * decodes a BlacksmithSnapshot from the buffer straight away and defers the rest to
 * client.execute. There, a snapshot whose responseTo equals BlacksmithSnapshot.INITIAL opens a new
 * BlacksmithHtmlScreen. Any other snapshot goes to the current screen, but only if that screen is
 * already a BlacksmithHtmlScreen.
 */
package fr.renrenix.rp.client.network;

import fr.renrenix.rp.client.screen.BlacksmithHtmlScreen;
import fr.renrenix.rp.jobs.forge.BlacksmithSnapshot;
import fr.renrenix.rp.network.BlacksmithPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_437;

public final class BlacksmithClientPackets {
    /**
     * Guards register so that repeated calls do not add the receiver twice.
     */
    private static boolean registered;

    private BlacksmithClientPackets() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(BlacksmithPackets.OPEN, (client, handler, buffer, sender) -> {
            BlacksmithSnapshot snapshot = BlacksmithSnapshot.read(buffer);
            client.execute(() -> {
                // The snapshot is dropped when client.field_1687 or field_1724 is null.
                if (client.field_1687 == null || client.field_1724 == null) return;
                if (snapshot.responseTo().equals(BlacksmithSnapshot.INITIAL)) {
                    client.method_1507(new BlacksmithHtmlScreen(snapshot));
                    return;
                }
                class_437 screen = client.field_1755;
                if (screen instanceof BlacksmithHtmlScreen smith) smith.accept(snapshot);
            });
        });
    }
}
