/*
 * Echoes a command's feedback to staff as a "chat.type.admin" message styled with two class_124
 * formats. When game rule class_1928.field_19400 is on, it goes to every online staff player
 * except the one who produced the output, over the STAFF chat channel. When game rule
 * class_1928.field_19397 is on and the output is not the server, the server also gets a copy.
 */
package fr.renrenix.rp.commands.support;

import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;

import net.minecraft.class_124;
import net.minecraft.class_1928;
import net.minecraft.class_2165;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Routes command feedback to staff players through the staff chat channel. */
public final class StaffCommandFeedbackRouter {
    private StaffCommandFeedbackRouter() {
    }

    public static void route(MinecraftServer server, class_2165 output, class_2561 sourceName, class_2561 message) {
        // A null server, source name or message makes the whole call do nothing.
        if (server == null || sourceName == null || message == null) return;
        class_2561 staffMessage = class_2561.method_43469("chat.type.admin", sourceName, message)
            .method_27695(class_124.field_1080, class_124.field_1056);

        if (server.method_3767().method_8355(class_1928.field_19400)) {
            for (class_3222 player : server.method_3760().method_14571()) {
                // The producer is excluded by reference comparison with output, and non-staff
                // players are skipped.
                if (player == output || !StaffManager.isStaff(player)) continue;
                ChatChannelServerNetworking.send(player, ChatChannel.STAFF, staffMessage);
            }
        }

        // If the output is the server itself, no server copy is sent.
        if (output != server && server.method_3767().method_8355(class_1928.field_19397)) {
            server.method_43496(staffMessage);
        }
    }
}
