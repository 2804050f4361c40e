/*
 * Keeps the last fervor values and administrator diagnostic lines sent by the server in static
 * fields, and draws those lines as a boxed overlay at the top left of the HUD. Packets are parsed
 * where they arrive and applied on the client executor. Joining or leaving a server resets
 * everything to empty.
 */
package fr.renrenix.rp.client.combat;

import fr.renrenix.rp.jobs.combat.JobCombatStatus;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5481;

/** Client-only read model and administrator diagnostic overlay for Paladin Fervor. */
public final class JobCombatClient {
    private static int fervor;
    private static int maximum;
    private static List<String> debug = List.of();

    private JobCombatClient() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(JobCombatStatus.CHANNEL, (client, handler, buf, sender) -> {
            boolean paladin = buf.readBoolean();
            int value = buf.method_10816();
            int max = buf.method_10816();
            int count = buf.method_10816();
            // A count outside 0 to 8 drops the whole packet before any line is read.
            if (count < 0 || count > 8) return;
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < count; i++) lines.add(buf.method_10800(240));
            client.execute(() -> {
                // Updates are applied only if method_1562() still returns the handler that
                // received the packet, so data from a previous connection is discarded.
                if (client.method_1562() != handler) return;
                // A non-paladin status zeroes both values, which makes fervorText() empty.
                fervor = paladin ? clamp(value) : 0;
                maximum = paladin ? clamp(max) : 0;
                debug = List.copyOf(lines);
            });
        });

        HudRenderCallback.EVENT.register((context, delta) -> {
            class_310 client = class_310.method_1551();
            // Nothing is drawn when there are no debug lines, when client.field_1690.field_1842 is
            // set, or when client.field_1755 is non-null.
            if (debug.isEmpty() || client.field_1690.field_1842 || client.field_1755 != null) return;
            int width = Math.min(420, context.method_51421() - 16);
            int x = 8;
            int y = 8;
            List<class_5481> lines = new ArrayList<>();
            lines.add(class_2561.method_43470("Diagnostic administrateur \u00b7 /competencesadmin debug off").method_30937());
            for (String line : debug) lines.addAll(client.field_1772.method_1728(class_2561.method_43470(line), width - 12));
            // Visible lines are capped by an 11-pixel pitch within half of method_51443() less 24,
            // and never fall below one. A value of 240 allows (120 - 24) / 11 = 8 lines, and
            // wrapped text past that is cut.
            int count = Math.max(1, Math.min(lines.size(), (context.method_51443() / 2 - 24) / 11));
            context.method_25294(x, y, x + width, y + 8 + count * 11, 0xDD101224);
            int lineY = y + 4;
            for (int i = 0; i < count; i++, lineY += 11) {
                // The header line uses the first colour and every other line uses the second.
                context.method_51430(client.field_1772, lines.get(i), x + 6, lineY, i == 0 ? 0xE9CC8C : 0xF5EFDB, true);
            }
        });
    }

    public static String fervorText() {
        // Gives "F 7/20" for fervor 7 of 20, and an empty string when maximum is zero.
        return maximum > 0 ? "F " + fervor + "/" + maximum : "";
    }

    private static void clear() {
        fervor = 0;
        maximum = 0;
        debug = List.of();
    }

    private static int clamp(int value) {
        // Keeps received values in 0 to 10000, so -5 becomes 0 and 12000 becomes 10000.
        return Math.max(0, Math.min(10_000, value));
    }
}
