/*
 * Feeds ether impact events into one shared EtherShakePulse and lets the camera read a yaw/pitch
 * offset from it. Projectile observations in observe() and server world pulses both end in
 * observeWorldPulse. That method measures the distance from the camera position to the origin, or
 * uses 100 for another dimension, triggers the pulse and remembers the origin. All static state is
 * tied to one field_1687 value. A change of that value, a missing field_1724 or a disconnect wipes
 * it through clear(). sample() returns zero and resets unless it is called for that same world
 * after an origin has been recorded.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.magic.visual.MagicProjectileEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Relie les impacts ether observes au pulse de camera local.
 */
public final class EtherCameraShake {
    /**
     * One instance serves every caller; its impulses are keyed by event id, and SOURCES pairs with
     * them through the same UUIDs.
     */
    private static final EtherShakePulse PULSE = new EtherShakePulse();
    /**
     * World the recorded state belongs to; any mismatch with client.field_1687 runs clear() before
     * new data is accepted.
     */
    private static net.minecraft.class_638 observedWorld;
    /**
     * Last origin that created an impulse; while it is null, sample() treats the state as empty
     * and clears.
     */
    private static net.minecraft.class_243 source;
    private static boolean sourceSameDimension = true;
    /**
     * Kept so sample() can recompute each impulse's distance every frame as the camera moves.
     */
    private record Origin(net.minecraft.class_243 point, boolean sameDimension) { }
    /**
     * Insertion-ordered map from event id to origin, pruned after every trigger to the ids the
     * pulse still holds.
     */
    private static final java.util.Map<java.util.UUID, Origin> SOURCES = new java.util.LinkedHashMap<>();
    /**
     * Makes repeated register() calls add the listeners only once.
     */
    private static boolean registered;

    private EtherCameraShake() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        // At the end of each tick, a new world or a null field_1724 drops all state and adopts the
        // new world. Ineligibility discards running impulses, but the pulse still remembers their
        // ids, so the same events cannot start again.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 != observedWorld || client.field_1724 == null) {
                clear();
                observedWorld = client.field_1687;
            }
            if (!eligible(client)) PULSE.suppress();
        });
    }

    public static void observe(MagicProjectileEntity entity) {
        var client = net.minecraft.class_310.method_1551();
        // Only a live "release" projectile with an owner, in the client's current world, can shake
        // the camera.
        if (entity == null || entity.method_31481() || client.field_1687 == null
                || client.field_1724 == null || entity.method_37908() != client.field_1687
                || !"release".equals(entity.shape()) || entity.ownerUuid() == null) return;
        if (observedWorld != client.field_1687) {
            clear();
            observedWorld = client.field_1687;
        }
        var spell = fr.renrenix.rp.magic.MagicSpells.definition(entity.spellId());
        // Age is counted in world ticks since started. Only ether-school spells (by canonical
        // school) qualify, and only for ages 0 to 5, so a projectile first seen later does not
        // replay the shake; a non-positive start is rejected.
        long age = client.field_1687.method_8510() - entity.started();
        if (spell == null || spell.school().canonical() != fr.renrenix.rp.magic.MagicElement.ETHER
                || entity.started() <= 0L || age < 0L || age >= 6L) return;
        // The entity UUID is the event id, so repeated observations of one projectile create at
        // most one impulse.
        observeWorldPulse(entity.method_5667(), entity.method_19538(), spell.rank().progressionRank(), 1F, true);
    }

    /**
     * Overload using the default 15 s duration.
     */
    public static void observeWorldPulse(java.util.UUID eventId, net.minecraft.class_243 origin,
                                         int rank, float intensity, boolean sameDimension) {
        observeWorldPulse(eventId, origin, rank, intensity, sameDimension, EtherShakePulse.DURATION_MILLIS);
    }

    public static void observeWorldPulse(java.util.UUID eventId, net.minecraft.class_243 origin,
                                         int rank, float intensity, boolean sameDimension, long durationMillis) {
        var client = net.minecraft.class_310.method_1551();
        // Rejects null ids or origins, non-finite coordinates, and non-finite or non-positive
        // intensity, and requires method_18854() to be true.
        if (eventId == null || origin == null || !Double.isFinite(origin.field_1352)
                || !Double.isFinite(origin.field_1351) || !Double.isFinite(origin.field_1350)
                || !Float.isFinite(intensity) || intensity <= 0F || client.field_1687 == null
                || client.field_1724 == null || !client.method_18854()) return;
        if (observedWorld != client.field_1687) {
            clear();
            observedWorld = client.field_1687;
        }
        // A cross-dimension event gets a fixed distance of 100, which attenuation maps to its 0.20
        // floor.
        double distance = sameDimension
                ? client.field_1773.method_19418().method_19326().method_1022(origin) : 100D;
        // Strength is effectStrength times intensity capped at 1; for example 0.5 and 2.0 give
        // 0.5. The origin is stored only when a new impulse was created.
        if (PULSE.trigger(eventId, net.minecraft.class_156.method_658(), distance, rank,
                fr.renrenix.rp.client.RenrenixHudConfig.get().magicVisualQuality, eligible(client),
                effectStrength(client) * Math.min(1F, intensity), durationMillis)) {
            source = origin;
            sourceSameDimension = sameDimension;
            SOURCES.put(eventId, new Origin(origin, sameDimension));
        }
        // A non-default duration is applied even when trigger returned false, so a later message
        // for a running event changes its length but keeps its start, strength and seed.
        if (durationMillis != EtherShakePulse.DURATION_MILLIS)
            PULSE.authoritativeDuration(eventId, durationMillis);
        // Drops origins whose impulse has ended, was evicted or was never created.
        SOURCES.keySet().removeIf(id -> !PULSE.contains(id));
    }

    public static EtherShakePulse.Offset sample(net.minecraft.class_310 client) {
        if (client == null || client.field_1687 != observedWorld || source == null) {
            clear();
            return EtherShakePulse.Offset.ZERO;
        }
        // Ids without a stored origin get NaN, which attenuation turns into 0, so those impulses
        // never win the selection.
        return PULSE.sample(net.minecraft.class_156.method_658(), enabled(client),
                id -> { Origin o = SOURCES.get(id); return o == null ? Double.NaN
                        : o.sameDimension ? client.field_1773.method_19418().method_19326().method_1022(o.point) : 100D; });
    }

    /**
     * Stricter than eligible: it also needs field_1755 and method_18506() to be null and
     * method_1493() to be false. When it fails, sample() returns zero but keeps the impulses.
     */
    private static boolean enabled(net.minecraft.class_310 client) {
        return eligible(client)
                && client.field_1755 == null && client.method_18506() == null
                && !client.method_1493();
    }

    /**
     * Gate for creating impulses and for keeping them each tick. It checks player state, the
     * reduceAnimations setting, a positive effect strength and that no boat or intro cinematic is
     * running.
     */
    private static boolean eligible(net.minecraft.class_310 client) {
        return client != null && client.field_1687 != null && client.field_1724 != null
                && client.field_1724.method_5805()
                && !fr.renrenix.rp.client.RenrenixHudConfig.get().reduceAnimations
                && effectStrength(client) > 0D
                && !fr.renrenix.rp.client.BoatCinematicState.active()
                && fr.renrenix.rp.client.IntroCinematicState.currentFrame(client) == null;
    }

    /**
     * Takes the smaller of two option values, so either one at 0 turns the shake off.
     */
    private static double effectStrength(net.minecraft.class_310 client) {
        return Math.min(client.field_1690.method_48974().method_41753(),
                client.field_1690.method_42453().method_41753());
    }

    /**
     * Forgets impulses, seen ids, origins and the world; the next observation adopts the current
     * world again.
     */
    private static void clear() {
        PULSE.clear();
        SOURCES.clear();
        observedWorld = null;
        source = null;
        sourceSameDimension = true;
    }
}
