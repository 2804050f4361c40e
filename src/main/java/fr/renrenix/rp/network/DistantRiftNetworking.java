/*
 * Every 10 world ticks, gathers the live temporal and reality rift projectiles in a world into
 * DistantRiftPayload snapshots. Each player whose client has the channel then receives up to the
 * 16 nearest rifts that are in range, tagged with the world's identifier. The packet is sent even
 * when the list is empty. register hooks tick into the end of every world tick once.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.magic.visual.MagicProjectileEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class DistantRiftNetworking {
    public static final class_2960 CHANNEL = new class_2960("renrenix_rp", "distant_sky_rifts");
    private static boolean registered;

    private DistantRiftNetworking() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_WORLD_TICK.register(DistantRiftNetworking::tick);
    }

    private static void tick(class_3218 world) {
        // Runs only on world times that are a multiple of 10 and only when the world has players.
        if (world.method_8510() % 10L != 0L || world.method_18456().isEmpty()) return;
        ArrayList<DistantRiftPayload.Rift> active = new ArrayList<>();
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof MagicProjectileEntity rift && !rift.method_31481()
                    && DistantRiftPayload.allowed(rift.spellId())
                    && ("temporal_rift".equals(rift.shape()) || "reality_rift".equals(rift.shape()))) {
                // For example, started at 100 and now 130 gives age 30; a rift with lifetime 30 is
                // then skipped.
                long age = world.method_8510() - rift.started();
                if (age < 0L || age >= rift.lifetime()) continue;
                try {
                    DistantRiftPayload.Rift snapshot = new DistantRiftPayload.Rift(rift.method_5667(), rift.spellId(),
                            rift.method_19538(), rift.endOffset(), rift.radius(), (int) age, rift.lifetime());
                    // The snapshot is kept only when its shape matches the entity's reported
                    // shape.
                    if (snapshot.shape().equals(rift.shape())) active.add(snapshot);
                } catch (IllegalArgumentException ignored) {
                    // Rifts whose data fails validation are skipped instead of failing the whole tick.
                }
            }
        }

        for (class_3222 player : world.method_18456()) {
            if (!ServerPlayNetworking.canSend(player, CHANNEL)) continue;
            // In-range rifts are sorted by squared distance to the player and cut to the nearest
            // 16.
            List<DistantRiftPayload.Rift> selected = active.stream()
                    .filter(rift -> DistantRiftPayload.inRange(player.method_33571(), rift.origin()))
                    .sorted(Comparator.comparingDouble(rift -> player.method_5707(rift.origin())))
                    .limit(16L)
                    .toList();
            class_2540 buffer = PacketByteBufs.create();
            // The payload carries the world's registry key identifier along with the selected
            // rifts.
            new DistantRiftPayload(world.method_27983().method_29177(), selected).write(buffer);
            ServerPlayNetworking.send(player, CHANNEL, buffer);
        }
    }
}
