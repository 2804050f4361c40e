/*
 * Keeps a snapshot of ray positions read from a sync buffer, which readSync replaces whole and
 * clear empties. Once registered, each client tick picks the points in the player's current world
 * within 30 blocks. It keeps the 16 nearest in shared static arrays sorted by distance. For the
 * ones DiscreetRayVisualProfile allows this tick, it spawns a small particle marker, splitting a
 * budget of 96 particles among them.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.visual.DiscreetRayVisualProfile;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Vector3f;

/** Renders a tiny, intermittent shimmer at the synced rays nearest to the local player. */
public final class DiscreetRayClientRenderer {
    /**
     * Squared so it can be compared with squared distances without a square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 30D * 30D;

    private static final class_2390 SOFT_CYAN = new class_2390(new Vector3f(0.28F, 0.86F, 0.92F), 1.05F);
    private static final class_2390 PALE_CORE = new class_2390(new Vector3f(0.75F, 0.98F, 1F), 1.2F);
    /**
     * Parallel arrays reused every tick and sorted by ascending distance; only the first entries
     * up to the count returned by insertNearest are current, later slots hold stale points.
     */
    private static final RayPoint[] NEAREST = new RayPoint[16];
    private static final double[] DISTANCES = new double[16];

    /**
     * Volatile so the list reference swapped in by readSync or clear is seen by tick; the list
     * itself is immutable and only ever replaced.
     */
    private static volatile List<RayPoint> points = List.of();

    private DiscreetRayClientRenderer() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(DiscreetRayClientRenderer::tick);
    }

    public static void clear() {
        points = List.of();
    }

    public static void readSync(class_2540 buffer) {
        // Clamps the sent count to 0..512, so a negative or huge value cannot drive an oversized
        // allocation or loop.
        int size = Math.min(512, Math.max(0, buffer.method_10816()));
        List<RayPoint> updated = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // An unparsable id yields a null world; such points are skipped when rendering.
            updated.add(new RayPoint(class_2960.method_12829(buffer.method_10800(128)), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        points = List.copyOf(updated);
    }

    private static void tick(class_310 client) {
        class_638 world = client.field_1687;
        if (world == null || client.field_1724 == null || points.isEmpty()) {
            return;
        }

        class_2960 worldId = world.method_27983().method_29177();
        int found = 0;
        for (RayPoint point : points) {
            if (point.world == null || !point.world.equals(worldId)) {
                continue;
            }
            double distance = point.squaredDistanceTo(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
            if (distance <= MAX_DISTANCE_SQUARED) {
                found = insertNearest(point, distance, found);
            }
        }

        int particleBudget = 96;
        long time = world.method_8510();
        for (int i = 0; i < found && particleBudget > 0; i++) {
            if (!DiscreetRayVisualProfile.renderThisTick(DISTANCES[i], time, i)) {
                continue;
            }
            // Divides the remaining budget among the remaining points, e.g. 96 left with 16 found
            // gives 6 for the first; points skipped earlier leave more for later ones, and each
            // gets at most 12.
            int fairShare = Math.max(1, particleBudget / Math.max(1, found - i));
            int emitted = spawnMarker(world, NEAREST[i], time, Math.min(12, fairShare));
            particleBudget -= emitted;
        }
    }

    /**
     * Insertion into the fixed sorted arrays: with distances [4, 9] and a new 6, the index walks
     * back to 1, 9 shifts to slot 2, and 3 is returned. When all 16 slots are full, a distance not
     * below the last is ignored, otherwise the last entry falls off.
     */
    private static int insertNearest(RayPoint point, double distance, int found) {
        int capacity = NEAREST.length;
        int count = Math.min(found, capacity);
        if (count == capacity && distance >= DISTANCES[count - 1]) {
            return count;
        }
        int index = count;
        while (index > 0 && distance < DISTANCES[index - 1]) {
            index--;
        }
        int fill = Math.min(capacity, count + 1);
        for (int i = fill - 1; i > index; i--) {
            NEAREST[i] = NEAREST[i - 1];
            DISTANCES[i] = DISTANCES[i - 1];
        }
        if (index < capacity) {
            NEAREST[index] = point;
            DISTANCES[index] = distance;
        }
        return fill;
    }

    /**
     * Draws two particles orbiting opposite each other at radius 0.88, one core particle just
     * above, then up to seven rising around a narrow spiral; returns how many were spawned, never
     * more than particleBudget.
     */
    private static int spawnMarker(class_638 world, RayPoint point, long time, int particleBudget) {
        if (particleBudget <= 0) {
            return 0;
        }
        double x = point.x + 0.5D;
        double y = point.y + 0.04D;
        double z = point.z + 0.5D;
        double spiralAngle = time * 0.12D;
        int emitted = 0;
        for (int i = 0; i < 2 && emitted < particleBudget; i++) {
            double angle = spiralAngle + i * Math.PI;
            emitted += particle(world, SOFT_CYAN, x + Math.cos(angle) * 0.88D, y, z + Math.sin(angle) * 0.88D, particleBudget - emitted);
        }
        emitted += particle(world, PALE_CORE, x, y + 0.18D, z, particleBudget - emitted);
        for (int i = 0; i < 7 && emitted < particleBudget; i++) {
            // Wraps to 0..1 so each particle climbs from 0.18 to 2.88 and restarts, with the seven
            // offset by a seventh of a cycle.
            double progress = fractional(time * 0.035D + i / 7.0D);
            double height = 0.18D + progress * 2.7D;
            double angle = spiralAngle * 0.55D + i * 2.399963D;
            double radius = 0.11D + 0.04D * Math.sin(spiralAngle + i);
            // Index 4 uses a different particle type from the cyan dust.
            emitted += particle(world, i == 4 ? class_2398.field_11207 : SOFT_CYAN, x + Math.cos(angle) * radius, y + height, z + Math.sin(angle) * radius, particleBudget - emitted);
        }
        return emitted;
    }

    /**
     * Returns 1 or 0 so callers can count spawned particles against their budget.
     */
    private static int particle(class_638 world, class_2394 particle, double x, double y, double z, int particleBudget) {
        if (particleBudget <= 0) {
            return 0;
        }
        world.method_8406(particle, x, y, z, 0D, 0D, 0D);
        return 1;
    }

    /**
     * Floor keeps the result in [0, 1) for negatives too, e.g. -0.25 gives 0.75.
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    private record RayPoint(class_2960 world, double x, double y, double z) {
        private double squaredDistanceTo(double px, double py, double pz) {
            // Measures from the centre of the block in x and z, but from its floor in y.
            double dx = x + 0.5D - px;
            double dy = y - py;
            double dz = z + 0.5D - pz;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
