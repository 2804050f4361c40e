/*
 * Keeps named decorative portals in decorative_portals.json and pushes the whole sorted list to
 * clients over the DECORATIVE_PORTAL_SYNC channel. Every mutator loads the file, edits one entry
 * found by normalized id, saves, then broadcasts, so no state is cached between calls. Values are
 * clamped or wrapped both when set and again on load through normalize, so broadcast packets carry
 * in-range numbers. sync sends the same packet to a single player.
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

/** Portails décoratifs synchronisés vers les clients. */
public final class DecorativePortalManager {
    /**
     * Radius bounds; a stored radius of zero or less is treated as unset and replaced by the
     * default.
     */
    public static final float DEFAULT_RADIUS = 6.0f;
    public static final float MIN_RADIUS = 1.0f;
    public static final float MAX_RADIUS = 48.0f;
    public static final int DEFAULT_VISIBILITY_DISTANCE = 600;
    public static final int MIN_VISIBILITY_DISTANCE = 32;
    public static final int MAX_VISIBILITY_DISTANCE = 2048;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DecorativePortalManager() {}

    /**
     * Creates the portal or moves an existing one, keeping its radius, rotation and distance;
     * returns null when the id is invalid. Example: block (10, 64, -3) becomes centre (10.5, 64.5,
     * -2.5).
     */
    public static DecorativePortal set(class_3218 world, String rawId, class_2338 position) {
        String id = normalizeId(rawId);
        if (id.isBlank()) return null;
        Data data = load(world.method_8503());
        DecorativePortal portal = find(data, id);
        if (portal == null) {
            portal = new DecorativePortal();
            portal.id = id;
            data.portals.add(portal);
        }
        // The world is kept as text; normalize falls back to minecraft:overworld when it is blank.
        portal.world = world.method_27983().method_29177().toString();
        portal.x = position.method_10263() + 0.5d;
        portal.y = position.method_10264() + 0.5d;
        portal.z = position.method_10260() + 0.5d;
        normalize(portal);
        save(world.method_8503(), data);
        broadcast(world.method_8503());
        return portal;
    }

    /**
     * Returns null without saving for an unknown id; otherwise clamps, e.g. 60 becomes 48 and 0.5
     * becomes 1.
     */
    public static DecorativePortal setRadius(MinecraftServer server, String rawId, float radius) {
        Data data = load(server);
        DecorativePortal portal = find(data, normalizeId(rawId));
        if (portal == null) return null;
        portal.radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
        persist(server, data);
        return portal;
    }

    /**
     * Each angle is wrapped into the range from -180 to 180, e.g. 270 becomes -90.
     */
    public static DecorativePortal setRotation(MinecraftServer server, String rawId, float pitch, float yaw, float roll) {
        Data data = load(server);
        DecorativePortal portal = find(data, normalizeId(rawId));
        if (portal == null) return null;
        portal.pitch = wrapDegrees(pitch);
        portal.yaw = wrapDegrees(yaw);
        portal.roll = wrapDegrees(roll);
        persist(server, data);
        return portal;
    }

    public static DecorativePortal setVisibilityDistance(MinecraftServer server, String rawId, int distance) {
        Data data = load(server);
        DecorativePortal portal = find(data, normalizeId(rawId));
        if (portal == null) return null;
        // Clamped into 32 to 2048, e.g. 10 becomes 32; unlike normalize, zero is not mapped to the
        // default here.
        portal.visibilityDistance = Math.max(MIN_VISIBILITY_DISTANCE, Math.min(MAX_VISIBILITY_DISTANCE, distance));
        persist(server, data);
        return portal;
    }

    public static boolean remove(MinecraftServer server, String rawId) {
        Data data = load(server);
        String id = normalizeId(rawId);
        // An invalid id normalizes to the empty string, which matches nothing because load drops
        // entries whose ids are blank.
        boolean removed = data.portals.removeIf(portal -> id.equals(portal.id));
        // Only writes and broadcasts when an entry was actually removed.
        if (removed) {
            save(server, data);
            broadcast(server);
        }
        return removed;
    }

    public static List<DecorativePortal> list(MinecraftServer server) {
        // Sorting by id gives clients the same order on every sync.
        return load(server).portals.stream().sorted(Comparator.comparing(portal -> portal.id)).toList();
    }

    public static void sync(class_3222 player) {
        // Players without the channel registered are skipped rather than sent an unknown packet.
        if (ServerPlayNetworking.canSend(player, RenrenixPackets.DECORATIVE_PORTAL_SYNC)) {
            ServerPlayNetworking.send(player, RenrenixPackets.DECORATIVE_PORTAL_SYNC, write(list(player.method_5682())));
        }
    }

    public static void broadcast(MinecraftServer server) {
        // The packet is built once; each player is sent its own copy of the bytes so one send does
        // not disturb the buffer used for the next.
        class_2540 data = write(list(server));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, RenrenixPackets.DECORATIVE_PORTAL_SYNC)) {
                ServerPlayNetworking.send(player, RenrenixPackets.DECORATIVE_PORTAL_SYNC, new class_2540(data.copy()));
            }
        }
    }

    /**
     * Trims and lowercases, then accepts 1 to 32 characters from a-z, 0-9, underscore and hyphen;
     * anything else becomes the empty string, which callers treat as invalid. Example: " Gate_1 "
     * gives "gate_1", "my gate" gives "".
     */
    public static String normalizeId(String rawId) {
        if (rawId == null) return "";
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        return id.length() <= 32 && id.matches("[a-z0-9_-]+") ? id : "";
    }

    /**
     * Layout is a varint count followed, per portal, by id, world, three doubles, four floats and
     * a varint distance; any reader must use this exact order. The 32 limit on id matches
     * normalizeId.
     */
    private static class_2540 write(List<DecorativePortal> portals) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(portals.size());
        for (DecorativePortal portal : portals) {
            buf.method_10788(portal.id, 32);
            buf.method_10788(portal.world, 128);
            buf.writeDouble(portal.x);
            buf.writeDouble(portal.y);
            buf.writeDouble(portal.z);
            buf.writeFloat(portal.radius);
            buf.writeFloat(portal.pitch);
            buf.writeFloat(portal.yaw);
            buf.writeFloat(portal.roll);
            buf.method_10804(portal.visibilityDistance);
        }
        return buf;
    }

    private static void persist(MinecraftServer server, Data data) {
        save(server, data);
        broadcast(server);
    }

    private static Data load(MinecraftServer server) {
        return SafeJsonStorage.load(
                file(server),
                GSON,
                Data.class,
                Data::new,
                data -> {
                    if (data.portals == null) data.portals = new ArrayList<>();
                    // Null entries and entries with invalid ids are dropped before normalize runs.
                    data.portals.removeIf(portal -> portal == null || normalizeId(portal.id).isBlank());
                    data.portals.forEach(DecorativePortalManager::normalize);
                },
                "decorative_portals.json"
        );
    }

    private static void save(MinecraftServer server, Data data) {
        SafeJsonStorage.save(file(server), GSON, data, "decorative_portals.json");
    }

    private static DecorativePortal find(Data data, String id) {
        if (id == null || id.isBlank()) return null;
        for (DecorativePortal portal : data.portals) if (id.equals(portal.id)) return portal;
        return null;
    }

    /**
     * Repairs a single entry loaded from JSON or just edited, so a hand-edited file cannot send
     * out-of-range values.
     */
    private static void normalize(DecorativePortal portal) {
        portal.id = normalizeId(portal.id);
        portal.world = portal.world == null || portal.world.isBlank() ? "minecraft:overworld" : portal.world.trim();
        portal.radius = clamp(portal.radius <= 0f ? DEFAULT_RADIUS : portal.radius, MIN_RADIUS, MAX_RADIUS);
        portal.pitch = wrapDegrees(portal.pitch);
        portal.yaw = wrapDegrees(portal.yaw);
        portal.roll = wrapDegrees(portal.roll);
        portal.visibilityDistance = portal.visibilityDistance <= 0
                ? DEFAULT_VISIBILITY_DISTANCE
                : Math.max(MIN_VISIBILITY_DISTANCE, Math.min(MAX_VISIBILITY_DISTANCE, portal.visibilityDistance));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Java's % keeps the sign, so both ends are corrected: -190 becomes 170 and 540 becomes 180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped < -180.0f) {
            return wrapped + 360.0f;
        }
        if (wrapped > 180.0f) {
            return wrapped - 360.0f;
        }
        return wrapped;
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("decorative_portals.json");
    }

    /**
     * Gson fills these fields by name, so renaming one changes the JSON keys in the stored file.
     */
    public static final class DecorativePortal {
        public String id = "";
        public String world = "minecraft:overworld";
        public double x;
        public double y;
        public double z;
        public float radius = DEFAULT_RADIUS;
        public float pitch;
        public float yaw;
        public float roll;
        public int visibilityDistance = DEFAULT_VISIBILITY_DISTANCE;
    }

    /**
     * Root object of the JSON file; load replaces a null list so callers can iterate it directly.
     */
    private static final class Data { private List<DecorativePortal> portals = new ArrayList<>(); }
}
