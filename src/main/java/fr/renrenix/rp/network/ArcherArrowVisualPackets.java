/*
 * Turns archer arrow moments (flight, impact, elemental effect, beam) into fixed-size 70-byte
 * packets and sends them to nearby players. Server code calls flight on an arrow's ticks, impact
 * on an entity hit, and elemental for spell effects. Each builds a validated Event and writes it
 * to every observer that passes range, channel and budget checks. All sends share one per-player
 * BUDGET, which register clears on disconnect and server stop. read is the exact inverse of write
 * and rejects any other length.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.jobs.archer.ArcherAmmunition;
import fr.renrenix.rp.jobs.archer.ArcherArrowType;
import fr.renrenix.rp.jobs.archer.ArcherArrowVisualBudget;
import fr.renrenix.rp.jobs.archer.ArcherProjectileData;

import java.util.HashSet;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ArcherArrowVisualPackets {
    /**
     * Channel id used both for canSend checks and for the payload itself.
     */
    public static final class_2960 EVENT = new class_2960("renrenix_rp", "archer_arrow_visual_v1");
    public static final int FLIGHT_INTERVAL_TICKS = 4;
    public static final int TRACK_TTL_TICKS = 12;
    public static final int MAX_FLIGHT_AGE = 160;
    /**
     * Byte count of one encoded Event: 1 kind + 1 type + 4 id + 16 UUID + 6 doubles × 8 = 70.
     */
    public static final int PACKET_BYTES = 70;
    /**
     * Speeds are compared as squared lengths, so the real limit is a squared length of 256.
     */
    public static final double MAX_SPEED = 16.0D;
    /**
     * Compared squared as well, so the limit is 2304 squared blocks.
     */
    public static final double OBSERVER_RADIUS = 48.0D;

    /**
     * Shared by every send path and keyed by observer UUID, so flight, impact and elemental
     * packets all draw on the same per-player allowance.
     */
    private static final ArcherArrowVisualBudget BUDGET = new ArcherArrowVisualBudget();
    private static boolean registered;

    private ArcherArrowVisualPackets() {}

    public enum Kind { FLIGHT, IMPACT, ELEMENTAL, BEAM }

    public record Event(Kind kind, ArcherArrowType type, int projectileId,
            UUID projectileUuid, class_243 position, class_243 velocity) {
        /**
         * Every Event passes through this check, whether built for sending or decoded by read, so
         * a malformed peer packet throws instead of producing an event.
         */
        public Event {
            if (kind == null || type == null || projectileId < 0 || projectileUuid == null
                    || !validPosition(position) || !finite(velocity)
                    || velocity.method_1027() > MAX_SPEED * MAX_SPEED) {
                throw new IllegalArgumentException("Invalid Archer arrow visual");
            }
        }
    }

    /**
     * Field order here must match the read order in read.
     */
    public static void write(class_2540 out, Event event) {
        out.writeByte(event.kind().ordinal());
        out.writeByte(event.type().ordinal());
        out.writeInt(event.projectileId());
        out.method_10797(event.projectileUuid());
        out.writeDouble(event.position().field_1352);
        out.writeDouble(event.position().field_1351);
        out.writeDouble(event.position().field_1350);
        out.writeDouble(event.velocity().field_1352);
        out.writeDouble(event.velocity().field_1351);
        out.writeDouble(event.velocity().field_1350);
    }

    public static Event read(class_2540 in) {
        // An exact length is required, so any truncated or padded buffer is refused before
        // decoding.
        if (in.readableBytes() != PACKET_BYTES) {
            throw new IllegalArgumentException("Invalid Archer visual length");
        }
        int kind = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        // Unsigned bytes are never negative, so only the upper bound of each enum's ordinal range
        // needs checking.
        if (kind >= Kind.values().length || type >= ArcherArrowType.values().length) {
            throw new IllegalArgumentException("Unknown Archer visual kind");
        }
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // the same order write produced it.
        return new Event(Kind.values()[kind], ArcherArrowType.values()[type],
                in.readInt(), in.method_10790(), new class_243(in.readDouble(), in.readDouble(), in.readDouble()),
                new class_243(in.readDouble(), in.readDouble(), in.readDouble()));
    }

    public static void register() {
        // Repeated calls would register the listeners twice, so the flag makes this idempotent.
        if (registered) return;
        registered = true;
        // Drops the leaving player's budget entry so the map does not keep entries for
        // disconnected players.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BUDGET.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> BUDGET.clear());
    }

    public static void flight(class_1665 arrow, ArcherArrowType type) {
        // Skips arrows outside a server world, removed arrows, ticks that are not due, and slow
        // arrows whose squared speed is under 0.08.
        if (!(arrow.method_37908() instanceof class_3218 world) || arrow.method_31481()
                || !flightDue(arrow.field_6012) || arrow.method_18798().method_1027() < 0.08D) return;
        send(world, arrow, type, Kind.FLIGHT, arrow.method_19538());
    }

    public static boolean flightDue(int age) {
        // Due at ages 0, 1, then every multiple of 4 up to 160; for example 6 and 164 are not due.
        return age >= 0 && age <= MAX_FLIGHT_AGE && (age == 1 || age % FLIGHT_INTERVAL_TICKS == 0);
    }

    public static void impact(class_1665 arrow, class_1309 target, ArcherArrowType type) {
        if (!(arrow.method_37908() instanceof class_3218 world) || target.method_37908() != world || target.method_5767()) return;
        // Fallback impact point is the target's feet raised by 55% of its height.
        class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.55D, 0.0D);
        // Projectiles that recorded their own hit point use it, and the others use the center.
        class_243 position = arrow instanceof ArcherProjectileData data
                ? data.renrenixRp$getPendingEntityHitPosition().orElse(center) : center;
        // For a 0.6-wide, 1.8-tall target, reach is 3.8 blocks, so a recorded point more than
        // 14.44 squared blocks from the center is replaced.
        double reach = Math.max(target.method_17681(), target.method_17682()) + 2.0F;
        if (!validPosition(position) || position.method_1025(center) > reach * reach) {
            position = center;
        }
        send(world, arrow, type, Kind.IMPACT, position);
    }

    private static void send(class_3218 world, class_1665 arrow,
            ArcherArrowType type, Kind kind, class_243 position) {
        // Only sends when the server check passes, the owner is a server player in the same world
        // who passes the owner checks and may use this ammunition type, and the arrow's velocity
        // is finite.
        if (!world.method_8503().method_18854() || type == null || !validPosition(position)
                || !(arrow.method_24921() instanceof class_3222 owner)
                || owner.method_37908() != world || owner.method_5767()
                || !ArcherAmmunition.allowed(owner, type) || !finite(arrow.method_18798())) return;
        class_243 velocity = arrow.method_18798();
        // Scales a too-fast velocity to just under MAX_SPEED so the Event constructor does not
        // throw for a real arrow.
        if (velocity.method_1027() > MAX_SPEED * MAX_SPEED) {
            velocity = velocity.method_1029().method_1021(15.999999D);
        }
        Event event = new Event(kind, type, arrow.method_5628(), arrow.method_5667(), position, velocity);
        // Tracking players plus the owner; the set keeps the owner from being counted twice.
        HashSet<class_3222> observers = new HashSet<>(PlayerLookup.tracking(arrow));
        observers.add(owner);
        long tick = world.method_8503().method_3780();
        for (class_3222 observer : observers) {
            // Each observer must share the world, be within 48 blocks of the event position,
            // accept the channel and be admitted by the budget; impacts pass the priority flag.
            if (observer.method_37908() != world || observer.method_5707(position) > OBSERVER_RADIUS * OBSERVER_RADIUS
                    || !ServerPlayNetworking.canSend(observer, EVENT)
                    || !BUDGET.admit(observer.method_5667(), tick, kind == Kind.IMPACT)) continue;
            // A new buffer is built for each observer.
            class_2540 buffer = PacketByteBufs.create();
            write(buffer, event);
            ServerPlayNetworking.send(observer, EVENT, buffer);
        }
    }

    public static void elemental(class_3222 owner, int projectileId, UUID projectileUuid,
            ArcherArrowType type, class_243 position, class_243 vector, boolean beam) {
        // Unlike send, a too-fast vector is rejected here rather than clamped.
        if (owner == null || !owner.method_5682().method_18854() || owner.method_5767() || type == null
                || !ArcherAmmunition.allowed(owner, type)
                || !validPosition(position) || !finite(vector)
                || vector.method_1027() > MAX_SPEED * MAX_SPEED) return;
        Event event = new Event(beam ? Kind.BEAM : Kind.ELEMENTAL, type,
                projectileId, projectileUuid, position, vector);
        long tick = owner.method_5682().method_3780();
        // Observers are all players in the owner's world within 48 blocks of the position; the
        // owner is only included when in range.
        for (class_3222 observer : owner.method_51469().method_18766(
                player -> player.method_5707(position) <= OBSERVER_RADIUS * OBSERVER_RADIUS)) {
            if (!ServerPlayNetworking.canSend(observer, EVENT)
                    || !BUDGET.admit(observer.method_5667(), tick, true)) continue;
            class_2540 buffer = PacketByteBufs.create();
            write(buffer, event);
            ServerPlayNetworking.send(observer, EVENT, buffer);
        }
    }

    /**
     * Impact sounds are rate-limited per owner through the same budget, on the server's current
     * tick.
     */
    public static boolean allowImpactSound(class_3222 owner) {
        return owner != null && owner.method_5682() != null
                && owner.method_5682().method_18854()
                && BUDGET.admitSound(owner.method_5667(), owner.method_5682().method_3780());
    }

    /**
     * Finite, with horizontal coordinates under 30,000,000 and height under 20,000 in absolute
     * value.
     */
    private static boolean validPosition(class_243 point) {
        return finite(point) && Math.abs(point.field_1352) < 30_000_000.0D && Math.abs(point.field_1350) < 30_000_000.0D
                && Math.abs(point.field_1351) < 20_000.0D;
    }

    /**
     * A null vector counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(class_243 point) {
        return point != null && Double.isFinite(point.field_1352) && Double.isFinite(point.field_1351) && Double.isFinite(point.field_1350);
    }
}
