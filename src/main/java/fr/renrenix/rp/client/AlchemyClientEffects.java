/*
 * Keeps a short-lived set of alchemy fields sent by the server and draws each one as particles on
 * the client. The FIELD receiver checks each packet on the network thread, then moves onto the
 * client thread to insert, refresh or remove a Field under its UUID. On each new world time, tick
 * drops expired or distant fields and, on even times only, draws the nearest ones within a
 * particle budget. AlchemyVisualPattern.sample produces the grains and emit turns each into a
 * particle. All shared state is reset by clear whenever the connection or world changes.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.jobs.alchemist.AlchemyVisualPackets;
import fr.renrenix.rp.jobs.alchemist.AlchemyVisualPattern;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client-only rendering for the server-authored alchemy field contract. */
public final class AlchemyClientEffects {

    /**
     * Live fields keyed by the server's UUID. It is only read or written inside client.execute or
     * the client tick, so the plain HashMap is never used from two threads.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * The world the stored fields belong to; if the client's world differs, every stored field is
     * discarded first.
     */
    private static net.minecraft.class_638 activeWorld;
    /**
     * World time of the last processed tick; starting at Long.MIN_VALUE lets the first real tick
     * through.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static final int MAX_FIELDS = 64;
    private static final int MAX_VISIBLE_FIELDS = 8;

    private AlchemyClientEffects() {
    }

    /**
     * Registers the packet receiver and the connection and tick listeners; it should run once,
     * since each call registers them again.
     */
    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(AlchemyVisualPackets.FIELD,
                (client, handler, buf, response) -> {
                    // Reads must follow the sender's write order exactly; any shift misreads every
                    // later value.
                    var id = buf.method_10790();
                    int kind = buf.readUnsignedByte();
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    float radius = buf.readFloat();
                    int age = buf.method_10816();
                    int remaining = buf.readUnsignedByte();
                    int flags = buf.readUnsignedByte();
                    // Rejects the whole packet if the kind has no matching AlchemyPreparationType,
                    // a coordinate is not finite or exceeds 30,000,000 in x or z, the radius is
                    // outside 0.25 to 4.0, the age is outside 0 to 1200, remaining exceeds 16 or
                    // flags exceeds 31 (five bits).
                    if (kind >= fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType.values().length
                            || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                            || Math.abs(x) > 30_000_000.0 || Math.abs(z) > 30_000_000.0
                            || !Float.isFinite(radius) || radius < 0.25F || radius > 4.0F
                            || age < 0 || age > 1200 || remaining > 16 || flags > 31) {
                        return;
                    }
                    // The world is captured on the network thread so the task can tell whether the
                    // world changed before it ran.
                    var packetWorld = client.field_1687;
                    client.execute(() -> {
                        // Drops the update if the connection handler or world changed in between,
                        // so a field from an old world never lands in the new one.
                        if (client.method_1562() != handler || client.field_1687 == null
                                || client.field_1687 != packetWorld) return;
                        if (activeWorld != client.field_1687) {
                            clear();
                            activeWorld = client.field_1687;
                        }
                        // remaining of 0 is the server's removal message for that UUID.
                        if (remaining == 0) {
                            FIELDS.remove(id);
                            return;
                        }
                        // Once 64 fields are stored, unknown UUIDs are ignored, but known ones can
                        // still be refreshed.
                        if (FIELDS.size() >= MAX_FIELDS && !FIELDS.containsKey(id)) return;
                        var previous = FIELDS.get(id);
                        // bit 4 requests a burst, kept until the field is next drawn
                        FIELDS.put(id, new Field(
                                fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType.values()[kind],
                                new net.minecraft.class_243(x, y, z), radius, id.getLeastSignificantBits(),
                                age, client.field_1687.method_8510(), remaining, flags,
                                (flags & 16) != 0 || previous != null && previous.burst));
                    });
                });
        // Clears on connection start and disconnect so no field survives into another session.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(AlchemyClientEffects::tick);
    }

    /**
     * Runs at the end of every client tick; with no world or no player everything is cleared.
     */
    private static void tick(net.minecraft.class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            clear();
            return;
        }
        if (activeWorld != client.field_1687) {
            clear();
            activeWorld = client.field_1687;
        }
        long now = client.field_1687.method_8510();
        // Several client ticks can share one world time; the guard stops a field ageing or
        // emitting twice for the same value. Nothing happens while client.method_1493() is true.
        if (lastTick == now || client.method_1493()) return;
        lastTick = now;
        // A field expires once the elapsed time reaches remaining, e.g. received 100 with
        // remaining 8 goes at 108. It is also dropped if time runs backwards or its method_5707
        // value from the player exceeds 2304.0.
        FIELDS.values().removeIf(field -> now - field.received >= field.remaining
                || now < field.received
                || client.field_1724.method_5707(field.center) > 2304.0);
        // particles are only emitted on even ticks
        if ((now & 1L) != 0) return;
        // Only the eight fields with the smallest method_5707 value from the player are drawn.
        var visible = FIELDS.values().stream()
                .sorted(Comparator.comparingDouble(field -> client.field_1724.method_5707(field.center)))
                .limit(MAX_VISIBLE_FIELDS).toList();
        // The total grain budget per drawn tick depends on the client option read here: 36, 54, or
        // 84 for any other value.
        int remainingBudget = switch (client.field_1690.method_42475().method_41753()) {
            case field_18199 -> 36;
            case field_18198 -> 54;
            default -> 84;
        };
        int waiting = visible.size();
        for (Field field : visible) {
            // The leftover budget is split over the fields not yet drawn. With 84 and three
            // fields, the first gets 84/3 = 28; if it uses 20, the next gets 64/2 = 32.
            int fairShare = Math.max(1, remainingBudget / Math.max(1, waiting--));
            // A burst asks for 42 grains; otherwise 20, or 10 when the method_5707 value exceeds
            // 576.0.
            int requested = field.burst ? 42
                    : client.field_1724.method_5707(field.center) > 576.0 ? 10 : 20;
            var frame = new AlchemyVisualPattern.Frame(field.type, field.radius, field.seed,
                    field.age + (now - field.received), (field.flags & 1) != 0,
                    (field.flags & 2) != 0, (field.flags & 4) != 0,
                    (field.flags & 8) != 0, field.burst);
            int used = AlchemyVisualPattern.sample(frame, Math.min(requested, fairShare),
                    grain -> emit(client, field.center, grain));
            // The burst is used once: later ticks draw the field normally until a packet with flag
            // 16 arrives again.
            field.burst = false;
            remainingBudget -= used;
            if (remainingBudget <= 0) break;
        }
    }

    /**
     * Spawns one particle at the field centre plus the grain offset, with the grain's velocity.
     * The switch covers each Matter constant named here.
     */
    private static void emit(net.minecraft.class_310 client, net.minecraft.class_243 center,
            AlchemyVisualPattern.Grain grain) {
        net.minecraft.class_2394 effect = switch (grain.matter()) {
            case OIL, ACID -> dust(grain.color());
            case FLAME -> net.minecraft.class_2398.field_11240;
            case SOOT -> net.minecraft.class_2398.field_11237;
            case FROST -> net.minecraft.class_2398.field_28013;
            case MIST, FUME, VAPOUR -> net.minecraft.class_2398.field_11204;
            case HERB -> net.minecraft.class_2398.field_28803;
            case GLIMMER -> net.minecraft.class_2398.field_11207;
            case ARC -> net.minecraft.class_2398.field_29644;
        };
        var particle = client.field_1713.method_3056(effect,
                center.field_1352 + grain.x(), center.field_1351 + grain.y(), center.field_1350 + grain.z(),
                grain.vx(), grain.vy(), grain.vz());
        // The particle manager may return null, so there is nothing to adjust.
        if (particle == null) return;
        int c = grain.color();
        // Splits the packed 0xRRGGBB colour into three 0 to 1 channels, e.g. 0xFF8000 gives 1.0,
        // about 0.502 and 0.0.
        particle.method_3084(((c >> 16) & 0xFF) / 255.0F, ((c >> 8) & 0xFF) / 255.0F,
                (c & 0xFF) / 255.0F);
        particle.method_3087(grain.size());
        particle.method_3077(grain.lifetime());
    }

    /**
     * Builds a dust effect with the same channel split and a fixed scale of 1.0.
     */
    private static net.minecraft.class_2390 dust(int color) {
        return new net.minecraft.class_2390(new org.joml.Vector3f(
                ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F), 1.0F);
    }

    /**
     * Also resets lastTick so that the next world's first tick is processed.
     */
    private static void clear() {
        FIELDS.clear();
        activeWorld = null;
        lastTick = Long.MIN_VALUE;
    }

    /**
     * One field as last sent by the server. Only burst changes after creation.
     */
    private static final class Field {
        final fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType type;
        final net.minecraft.class_243 center;
        final float radius;
        /**
         * Seed for the pattern, taken from the UUID's low bits so the same field draws the same
         * way on every update.
         */
        final long seed;
        /**
         * World time when the packet was applied. The frame age is the server age plus the time
         * since then.
         */
        final long received;
        final int age;
        final int remaining;
        final int flags;
        boolean burst;

        Field(fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType type,
                net.minecraft.class_243 center, float radius, long seed, int age, long received,
                int remaining, int flags, boolean burst) {
            this.type = type;
            this.center = center;
            this.radius = radius;
            this.seed = seed;
            this.age = age;
            this.received = received;
            this.remaining = remaining;
            this.flags = flags;
            this.burst = burst;
        }
    }
}
