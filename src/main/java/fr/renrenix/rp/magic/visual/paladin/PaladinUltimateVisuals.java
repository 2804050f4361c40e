/*
 * Tracks paladin ultimate effects per world on the server and streams them to nearby clients.
 * start records a Manifestation under its cast id. tick runs at the end of each world tick to
 * resend state every 10 ticks, play timed sounds and end expired or ownerless casts. beam relays
 * extra beam packets for one spell, and stop sends an end packet to the recorded watchers. All
 * state lives in ACTIVE, capped at 16 casts per world, and packets use kind 0 for state, 1 for a
 * beam and 2 for stop.
 */
package fr.renrenix.rp.magic.visual.paladin;

import fr.renrenix.rp.magic.SpatialMagicSounds;
import fr.renrenix.rp.sound.PaladinUltimateSounds;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

public final class PaladinUltimateVisuals {
    /**
     * Holds cast states per world in insertion order, so the first key of each LinkedHashMap is
     * the oldest cast, which start evicts at the 16-entry cap. Weak world keys let a world's entry
     * go once nothing else references that world.
     */
    private static final Map<class_3218, LinkedHashMap<UUID, Manifestation>> ACTIVE = new WeakHashMap<>();
    private static boolean registered;
    private PaladinUltimateVisuals() {}

    /**
     * Repeated calls return at once, so the tick and stop hooks are added only once. Stopping the
     * server empties every world's map.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_WORLD_TICK.register(PaladinUltimateVisuals::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }

    /**
     * A world with no map yet counts as having room; otherwise room means fewer than 16 casts, the
     * same cap that start enforces by eviction.
     */
    public static boolean hasCapacity(class_3218 world) {
        LinkedHashMap<UUID, Manifestation> states = ACTIVE.get(world);
        return states == null || states.size() < 16;
    }

    public static void start(class_3222 caster, String id, UUID castId, class_243 center, class_243 look, int durationTicks) {
        if (caster == null || castId == null || !PaladinUltimateVisualPolicy.known(id) || !valid(center) || !valid(look)
                || !caster.method_51469().method_8503().method_18854()) return;
        // Zeroes the middle component of look. If method_1027 of what remains is below 1.0E-3, the
        // fallback (0, 0, 1) is used; otherwise the vector is normalized with method_1029. For
        // example, a look of (0, 1, 0) leaves (0, 0, 0).
        class_243 forward = new class_243(look.field_1352, 0, look.field_1350);
        forward = forward.method_1027() < 1.0E-3D ? new class_243(0, 0, 1) : forward.method_1029();
        class_3218 world = caster.method_51469();
        LinkedHashMap<UUID, Manifestation> states = ACTIVE.computeIfAbsent(world, ignored -> new LinkedHashMap<>());
        // Reusing a cast id first stops the old entry, so its watchers get a stop packet before
        // the new state replaces it.
        if (states.containsKey(castId)) stop(world, castId);
        // Evicts the oldest casts until fewer than 16 remain. stop repeats the method_18854 check
        // already passed above, so each call removes one entry and the loop ends.
        while (states.size() >= 16) {
            stop(world, states.keySet().iterator().next());
        }
        // The stored duration comes from PaladinUltimateVisualPolicy.duration(id), and the start
        // time is the world time read in the constructor.
        Manifestation state = new Manifestation(caster, castId, id, center, forward, PaladinUltimateVisualPolicy.duration(id));
        states.put(castId, state);
        // Age 0 sends the first state packet and fills the watcher set with nearby players who
        // could receive it.
        synchronize(world, state, 0);
        SpatialMagicSounds.emit(world, center, class_3417.field_14703, 1.4F, "jugement_divin".equals(id) ? 0.7F : 0.55F);
        SpatialMagicSounds.emit(world, center, class_3417.field_43154, 0.9F, 0.65F);
    }

    public static void beam(class_3218 world, UUID castId, class_243 from, class_243 target) {
        if (world == null || castId == null || !world.method_8503().method_18854()
                || !valid(from) || !valid(target)) return;
        LinkedHashMap<UUID, Manifestation> states = ACTIVE.get(world);
        Manifestation state = states == null ? null : states.get(castId);
        // Only cathedrale_sacree casts accept beams; unknown or already stopped cast ids are
        // ignored.
        if (state == null || !"cathedrale_sacree".equals(state.id)) return;
        // Rejects beams whose points stray too far. The method_1025 limits are 12100 from start to
        // target, 1600 from start to the cast centre and 4900 from target to centre.
        if (from.method_1025(target) > 12100.0D || from.method_1025(state.center) > 1600.0D
                || target.method_1025(state.center) > 4900.0D) return;
        long now = world.method_8510();
        // Beams are accepted only from 40 ticks after the start up to the stored duration, in line
        // with the age-40 cue in tick.
        if (now - state.started < 40 || now - state.started > state.duration) return;
        // Resets the counter on the first beam of a new world tick. beamTick starts at
        // Long.MIN_VALUE, so the first beam of a cast always resets it.
        if (state.beamTick != now) {
            state.beamTick = now;
            state.beams = 0;
        }
        // The post-increment lets calls through while beams is 0 to 5, so at most 6 beams go out
        // per tick; the 7th and later return here.
        if (state.beams++ >= 6) return;
        PaladinUltimatePayload payload = new PaladinUltimatePayload(1, castId,
                state.id, from, state.look, 0, 0, target);
        // Beam packets go to anyone near the centre or the target, whether or not they are in the
        // watcher set.
        for (class_3222 player : world.method_18456()) {
            if (near(player, state.center) || near(player, target)) send(player, payload);
        }
        // The source sound plays once per tick however many beams fire; the impact sound below
        // plays once per beam.
        if (state.beamSoundTick != now) {
            state.beamSoundTick = now;
            SpatialMagicSounds.emit(world, from, class_3417.field_43154, 1.15F, 1.15F);
        }
        SpatialMagicSounds.emit(world, target, class_3417.field_26980, 0.7F, 1.45F);
    }

    public static void stop(class_3218 world, UUID castId) {
        if (world == null || castId == null || !world.method_8503().method_18854()) return;
        LinkedHashMap<UUID, Manifestation> states = ACTIVE.get(world);
        Manifestation state = states == null ? null : states.remove(castId);
        if (state == null) return;
        // The stop packet carries kind 2 and the cast id; its other fields hold an empty id and
        // class_243.field_1353 values.
        PaladinUltimatePayload stop = new PaladinUltimatePayload(2, castId,
                "", class_243.field_1353, class_243.field_1353, 0, 0, class_243.field_1353);
        // Only watchers still among the world's players are told. Players who left range were
        // already dropped from watchers by synchronize, so they get no stop packet.
        for (class_3222 player : world.method_18456()) {
            if (state.watchers.contains(player.method_5667())) send(player, stop);
        }
    }

    private static void tick(class_3218 world) {
        LinkedHashMap<UUID, Manifestation> states = ACTIVE.get(world);
        if (states == null || states.isEmpty()) return;
        // Iterates over a copy because stop removes entries from states during the loop.
        for (Manifestation state : List.copyOf(states.values())) {
            long age = world.method_8510() - state.started;
            class_1297 owner = world.method_14190(state.owner);
            // A cast ends when its age leaves the range 0 to duration + 12, or when its owner
            // can't be found in this world, is not alive or is removed. With duration 100, age 112
            // is the last age kept and age 113 stops it.
            if (age < 0 || age > state.duration + 12 || owner == null || !owner.method_5805()
                    || owner.method_31481() || owner.method_37908() != world) {
                stop(world, state.cast);
                continue;
            }
            // Resyncs every 10 ticks up to the duration, so ages 10 to 100 for a duration of 100;
            // start already sent age 0.
            if (age % 10 == 0 && age <= state.duration) synchronize(world, state, (int) age);
            if (age == 20) SpatialMagicSounds.emit(
                    world, state.center, class_3417.field_14891, 1.1F, 0.9F);
            if (age == 40) {
                if ("jugement_divin".equals(state.id)) SpatialMagicSounds.emit(
                        world, state.center,
                        PaladinUltimateSounds.JUDGEMENT_EXECUTION, 1.35F, 1.0F);
                else {
                    SpatialMagicSounds.emit(world, state.center, class_3417.field_14703, 1.8F, 1.5F);
                    SpatialMagicSounds.emit(world, state.center, class_3417.field_43154, 1.4F, 0.8F);
                }
            }
            // cathedrale_sacree gets a recurring cue at ages 80, 160 and so on, strictly between
            // 40 and the duration.
            if ("cathedrale_sacree".equals(state.id) && age > 40 && age < state.duration
                    && age % 80 == 0) SpatialMagicSounds.emit(
                    world, state.center, class_3417.field_15045, 0.7F, 0.8F);
            if (age == state.duration) SpatialMagicSounds.emit(
                    world, state.center, class_3417.field_26980, 0.8F, 0.65F);
        }
    }

    /**
     * Sends the kind-0 state only to nearby players who are not yet watching, and adds a player to
     * watchers only if send succeeds. retainAll then drops anyone no longer near, so a player who
     * comes back later gets a fresh packet carrying the current age.
     */
    private static void synchronize(class_3218 world, Manifestation state, int age) {
        PaladinUltimatePayload packet = new PaladinUltimatePayload(0, state.cast,
                state.id, state.center, state.look, state.duration, age, class_243.field_1353);
        Set<UUID> present = new HashSet<>();
        for (class_3222 player : world.method_18456()) {
            if (!near(player, state.center)) continue;
            present.add(player.method_5667());
            if (!state.watchers.contains(player.method_5667()) && send(player, packet)) {
                state.watchers.add(player.method_5667());
            }
        }
        state.watchers.retainAll(present);
    }

    /**
     * Requires a connection and a player that is not removed. The range test is
     * PaladinUltimateVisualPolicy.distance applied to method_1025 from the player's method_33571
     * point to the given point.
     */
    private static boolean near(class_3222 player, class_243 point) {
        return player != null && player.field_13987 != null && !player.method_31481()
                && PaladinUltimateVisualPolicy.distance(player.method_33571().method_1025(point));
    }

    /**
     * Returns false without sending when there is no connection or the client has not registered
     * the channel. This keeps such players out of watchers, so later syncs try them again.
     */
    private static boolean send(class_3222 player, PaladinUltimatePayload packet) {
        if (player.field_13987 == null
                || !ServerPlayNetworking.canSend(player, PaladinUltimatePayload.CHANNEL)) return false;
        class_2540 out = PacketByteBufs.create();
        packet.write(out);
        ServerPlayNetworking.send(player, PaladinUltimatePayload.CHANNEL, out);
        return true;
    }

    /**
     * Null vectors are rejected before their components reach
     * PaladinUltimateVisualPolicy.coordinates.
     */
    private static boolean valid(class_243 value) {
        return value != null && PaladinUltimateVisualPolicy.coordinates(value.field_1352, value.field_1351,
                value.field_1350);
    }

    /**
     * beam alone reads and writes the mutable beam fields; synchronize maintains watchers, and
     * stop reads it.
     */
    private static final class Manifestation {
        final UUID owner, cast;
        final String id;
        final class_243 center, look;
        final long started;
        final int duration;
        final Set<UUID> watchers = new HashSet<>();
        long beamTick = Long.MIN_VALUE;
        long beamSoundTick = Long.MIN_VALUE;
        int beams;

        Manifestation(class_3222 owner, UUID cast, String id, class_243 center,
                class_243 look, int duration) {
            this.owner = owner.method_5667();
            this.cast = cast;
            this.id = id;
            this.center = center;
            this.look = look;
            this.duration = duration;
            started = owner.method_51469().method_8510();
        }
    }
}
