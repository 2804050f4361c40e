/*
 * Registers the client side of the profile picture exchange. An open packet either refreshes the
 * selector screen already shown or opens a new one. A state packet fills ClientProfilePictures,
 * and a join hook clears the local map and asks the server for a fresh snapshot. Packet bytes are
 * read on the network thread, while the screen and the shared picture map are touched only inside
 * client.execute, on the client thread.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.ProfilePictureHtmlScreen;
import fr.renrenix.rp.network.ProfilePicturePackets;
import fr.renrenix.rp.profile.ProfilePictureCatalog;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_437;

public final class ProfilePictureClientNetworking {
    private ProfilePictureClientNetworking() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ProfilePicturePackets.OPEN, (client, handler, buf, responseSender) -> {
            String selected = buf.method_10800(32);
            String notice = buf.method_10800(160);
            client.execute(() -> {
                class_437 currentScreen = client.field_1755;
                // An open selector always takes the new selection and notice. Without one, a new
                // screen opens only when the notice is null or blank, so a packet carrying a
                // notice is dropped.
                if (currentScreen instanceof ProfilePictureHtmlScreen screen) {
                    screen.applyServerState(selected, notice);
                } else if (shouldOpenWithoutCurrentSelector(notice)) {
                    client.method_1507(new ProfilePictureHtmlScreen(selected, notice));
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ProfilePicturePackets.STATE, (client, handler, buf, responseSender) -> {
            boolean replace = buf.readBoolean();
            int count = buf.method_10816();
            // A count outside 0 to 150 drops the whole packet before any entry is read.
            if (count < 0 || count > 150) {
                return;
            }

            Map<UUID, String> update = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                UUID uuid = buf.method_10790();
                String id = buf.method_10800(32);
                // Empty ids are kept along with catalog-allowed ones. Other ids are skipped only
                // after being read, so the buffer stays aligned for the next entry.
                if (id.isEmpty() || ProfilePictureCatalog.isAllowed(id)) {
                    update.put(uuid, id);
                }
            }
            client.execute(() -> {
                if (replace) {
                    ClientProfilePictures.replace(update);
                } else {
                    ClientProfilePictures.update(update);
                }
            });
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            ClientProfilePictures.clear();
            // The clear runs on every join. The request goes out only if the server has registered
            // the channel, so servers without it receive nothing.
            if (ClientPlayNetworking.canSend(ProfilePicturePackets.REQUEST_STATE)) {
                ClientPlayNetworking.send(ProfilePicturePackets.REQUEST_STATE, new class_2540(Unpooled.buffer()));
            }
        }));
    }

    static boolean shouldOpenWithoutCurrentSelector(String notice) {
        return notice == null || notice.isBlank();
    }
}
