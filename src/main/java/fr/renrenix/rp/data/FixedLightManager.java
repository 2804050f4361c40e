/*
 * Keeps named fixed light points in a pretty-printed JSON file, renrenix-rp/fixlights.json, under
 * the server's save folder, and pushes the full list to clients. No copy is kept in memory: every
 * operation loads the file, changes the list, saves it and then broadcasts the whole sorted list
 * to every player who can receive the sync channel. Ids pass through normalizeId, and radius and
 * visibility distance are clamped on every load and every set. The sync method serves a single
 * player.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.SafeJsonStorage;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class FixedLightManager {
    /**
     * Radius is kept within 0.5 to 32 and visibility distance within 16 to 2048; new lights start
     * at 4 and 150.
     */
    public static final float DEFAULT_RADIUS = 4.0F;
    public static final float MIN_RADIUS = 0.5F;
    public static final float MAX_RADIUS = 32.0F;
    public static final int DEFAULT_VISIBILITY_DISTANCE = 150;
    public static final int MIN_VISIBILITY_DISTANCE = 16;
    public static final int MAX_VISIBILITY_DISTANCE = 2048;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FixedLightManager() {
    }

    /**
     * Creates the light if the normalized id is new, otherwise moves the existing one. Its radius
     * and visibility distance are kept. Example: " Lamp_1 " becomes "lamp_1" and updates the
     * stored "lamp_1" entry. An invalid id returns null and writes nothing.
     */
    public static FixedLight set(class_3218 world, String rawId, class_2338 position) {
        String id = normalizeId(rawId);
        if (id.isBlank()) {
            return null;
        }

        Data data = load(world.method_8503());
        FixedLight light = find(data, id);
        if (light == null) {
            light = new FixedLight();
            light.id = id;
            light.radius = DEFAULT_RADIUS;
            light.visibilityDistance = DEFAULT_VISIBILITY_DISTANCE;
            data.lights.add(light);
        }

        // The world is stored as the string form of the world's registry key, which is what the
        // sync packet sends.
        light.world = world.method_27983().method_29177().toString();
        light.x = position.method_10263();
        light.y = position.method_10264();
        light.z = position.method_10260();
        normalize(light);
        save(world.method_8503(), data);
        broadcast(world.method_8503());
        return light;
    }

    public static FixedLight setRadius(MinecraftServer server, String rawId, float radius) {
        Data data = load(server);
        FixedLight light = find(data, normalizeId(rawId));
        if (light == null) {
            return null;
        }
        // Out-of-range values are clamped, not rejected: 50 becomes 32 and 0.1 becomes 0.5.
        light.radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
        save(server, data);
        broadcast(server);
        return light;
    }

    public static FixedLight setVisibilityDistance(MinecraftServer server, String rawId, int distance) {
        Data data = load(server);
        FixedLight light = find(data, normalizeId(rawId));
        if (light == null) {
            return null;
        }
        // For example, 5000 is stored as 2048 and 3 as 16.
        light.visibilityDistance = Math.max(MIN_VISIBILITY_DISTANCE, Math.min(MAX_VISIBILITY_DISTANCE, distance));
        save(server, data);
        broadcast(server);
        return light;
    }

    public static boolean remove(MinecraftServer server, String rawId) {
        Data data = load(server);
        String id = normalizeId(rawId);
        // An invalid raw id normalizes to "", which matches nothing because load drops blank ids,
        // so the result is false and nothing is saved or sent.
        boolean removed = data.lights.removeIf(light -> id.equals(light.id));
        if (removed) {
            save(server, data);
            broadcast(server);
        }
        return removed;
    }

    /**
     * Sorting by id gives clients the same order regardless of insertion order in the file.
     */
    public static List<FixedLight> list(MinecraftServer server) {
        return load(server).lights.stream()
                .sorted(Comparator.comparing(light -> light.id))
                .toList();
    }

    public static void sync(class_3222 player) {
        // Players whose client has not registered the sync channel are skipped, here and in
        // broadcast.
        if (!ServerPlayNetworking.canSend(player, RenrenixPackets.FIXED_LIGHT_SYNC)) {
            return;
        }
        ServerPlayNetworking.send(player, RenrenixPackets.FIXED_LIGHT_SYNC, write(list(player.method_5682())));
    }

    public static void broadcast(MinecraftServer server) {
        // The payload is built once; each player then gets a separate copy of its bytes, so no
        // buffer is shared between sends.
        net.minecraft.class_2540 data = write(list(server));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, RenrenixPackets.FIXED_LIGHT_SYNC)) {
                ServerPlayNetworking.send(player, RenrenixPackets.FIXED_LIGHT_SYNC, new net.minecraft.class_2540(data.copy()));
            }
        }
    }

    /**
     * Trims and lowercases with the root locale, then accepts only 1 to 32 characters from a-z,
     * 0-9, underscore and hyphen. Null, "Main Light" (it contains a space) or a 40-character name
     * all give "".
     */
    public static String normalizeId(String rawId) {
        if (rawId == null) {
            return "";
        }
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        if (id.length() < 1 || id.length() > 32 || !id.matches("[a-z0-9_-]+")) {
            return "";
        }
        return id;
    }

    /**
     * Writes the count, then per light: the id and world with limits of 32 and 128, the three
     * coordinates, the radius and the visibility distance. The receiving side must read them in
     * exactly this order.
     */
    private static net.minecraft.class_2540 write(List<FixedLight> lights) {
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(Unpooled.buffer());
        buf.method_10804(lights.size());
        for (FixedLight light : lights) {
            buf.method_10788(light.id, 32);
            buf.method_10788(light.world, 128);
            buf.writeInt(light.x);
            buf.writeInt(light.y);
            buf.writeInt(light.z);
            buf.writeFloat(light.radius);
            buf.method_10804(light.visibilityDistance);
        }
        return buf;
    }

    private static Data load(MinecraftServer server) {
        // The repair step replaces a missing list, drops null entries and entries whose id does
        // not normalize, then normalizes the rest. Bad hand edits to the file therefore never
        // reach find or the clients.
        return SafeJsonStorage.load(file(server), GSON, Data.class, Data::new, data -> {
            if (data.lights == null) {
                data.lights = new ArrayList<>();
            }
            data.lights.removeIf(light -> light == null || normalizeId(light.id).isBlank());
            for (FixedLight light : data.lights) {
                normalize(light);
            }
        }, "fixlights.json");
    }

    private static void save(MinecraftServer server, Data data) {
        SafeJsonStorage.save(file(server), GSON, data, "fixlights.json");
    }

    /**
     * A blank id returns null at once, so invalid input never matches a stored light.
     */
    private static FixedLight find(Data data, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (FixedLight light : data.lights) {
            if (id.equals(light.id)) {
                return light;
            }
        }
        return null;
    }

    private static void normalize(FixedLight light) {
        light.id = normalizeId(light.id);
        // A blank world falls back to the overworld.
        light.world = light.world == null || light.world.isBlank() ? "minecraft:overworld" : light.world.trim();
        // A non-positive radius means unset and becomes the default, not the minimum: 0 gives 4,
        // 0.2 gives 0.5 and 40 gives 32.
        light.radius = clamp(light.radius <= 0.0F ? DEFAULT_RADIUS : light.radius, MIN_RADIUS, MAX_RADIUS);
        // Likewise, 0 or less gives 150, 10 gives 16 and 9999 gives 2048.
        light.visibilityDistance = light.visibilityDistance <= 0
                ? DEFAULT_VISIBILITY_DISTANCE
                : Math.max(MIN_VISIBILITY_DISTANCE, Math.min(MAX_VISIBILITY_DISTANCE, light.visibilityDistance));
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("fixlights.json");
    }

    /**
     * Public fields are what Gson writes to and reads from the JSON file. The defaults apply to
     * fields that are absent.
     */
    public static final class FixedLight {
        public String id = "";
        public String world = "minecraft:overworld";
        public int x;
        public int y;
        public int z;
        public float radius = DEFAULT_RADIUS;
        public int visibilityDistance = DEFAULT_VISIBILITY_DISTANCE;
    }

    /**
     * Root object of the JSON file, holding the lights array.
     */
    private static final class Data {
        private List<FixedLight> lights = new ArrayList<>();
    }
}
