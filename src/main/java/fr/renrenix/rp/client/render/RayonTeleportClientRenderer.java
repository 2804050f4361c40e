/*
 * Draws gold particle columns on the client at points received through readSync. readSync and
 * clear replace a shared volatile list wholesale. tick runs at the end of each client tick and
 * keeps points in the player's world within 128 blocks. It ranks the three nearest in static
 * scratch arrays and splits a 360-particle budget among them. spawnDivineColumn draws rings,
 * rising rows, helix strands and spokes, passing the remaining budget through ring and particle so
 * drawing stops once it is spent.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.visual.RayonVisualProfile;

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

public final class RayonTeleportClientRenderer {
    private static final double MAX_DISTANCE_SQUARED = 128.0D * 128.0D;
    private static final class_2390 DEEP_GOLD = new class_2390(new Vector3f(1.00F, 0.48F, 0.02F), 1.60F);
    private static final class_2390 GOLD = new class_2390(new Vector3f(1.00F, 0.76F, 0.08F), 1.90F);
    private static final class_2390 LIGHT_GOLD = new class_2390(new Vector3f(1.00F, 0.94F, 0.42F), 2.15F);
    private static final class_2390 DIVINE_CORE = new class_2390(new Vector3f(1.00F, 0.98F, 0.72F), 2.65F);
    /**
     * The list is only ever replaced, never mutated, so tick iterates a stable snapshot while
     * readSync swaps in a new immutable copy.
     */
    private static volatile List<RayonPoint> points = List.of();
    /**
     * Scratch arrays for the three nearest points, sorted by ascending squared distance. Only the
     * first activeCount entries of the current tick are valid; later slots hold leftovers from
     * earlier ticks.
     */
    private static final RayonPoint[] NEAREST_POINTS = new RayonPoint[3];
    private static final double[] NEAREST_DISTANCES = new double[3];

    private RayonTeleportClientRenderer() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RayonTeleportClientRenderer::tick);
    }

    public static void clear() {
        points = List.of();
    }

    public static void readSync(class_2540 buf) {
        // The count is clamped to 0..256: a negative value reads nothing, and a larger one reads
        // only the first 256 entries.
        int count = Math.min(256, Math.max(0, buf.method_10816()));
        List<RayonPoint> updatedPoints = new ArrayList<>(count);
        // Each entry is an identifier, read with method_10800(128) and parsed by method_12829,
        // followed by x, y and z as doubles.
        for (int i = 0; i < count; i++) {
            updatedPoints.add(new RayonPoint(
                    class_2960.method_12829(buf.method_10800(128)), buf.readDouble(), buf.readDouble(), buf.readDouble()
            ));
        }
        points = List.copyOf(updatedPoints);
    }

    private static void tick(class_310 client) {
        class_638 level = client.field_1687;
        if (level == null || client.field_1724 == null || points.isEmpty()) {
            return;
        }
        class_2960 worldId = level.method_27983().method_29177();
        double playerX = client.field_1724.method_23317();
        double playerY = client.field_1724.method_23318();
        double playerZ = client.field_1724.method_23321();
        // insertNearest fills the scratch arrays in distance order, so activeCount never exceeds
        // three.
        int activeCount = 0;
        for (RayonPoint point : points) {
            if (!worldId.equals(point.world())) {
                continue;
            }
            double distanceSquared = point.squaredDistanceTo(playerX, playerY, playerZ);
            if (distanceSquared > MAX_DISTANCE_SQUARED) {
                continue;
            }
            activeCount = insertNearest(point, distanceSquared, activeCount);
        }
        long tick = level.method_8510();
        int remainingParticles = 360;
        // Columns are visited nearest first, so nearer points take their share of the budget
        // before farther ones.
        for (int i = 0; i < activeCount && remainingParticles > 0; i++) {
            RayonPoint point = NEAREST_POINTS[i];
            double distanceSquared = NEAREST_DISTANCES[i];
            if (!RayonVisualProfile.renderThisTick(distanceSquared, tick, i)) {
                continue;
            }
            // The fair share splits what is left among this column and the later ones. Example:
            // three active points and 360 left give 120 to the first; if it spends all 120, the
            // second gets 240 / 2 = 120. A column skipped by renderThisTick, or one that spends
            // less, leaves more for the rest.
            int remainingColumns = Math.max(1, activeCount - i);
            int fairColumnBudget = Math.max(1, remainingParticles / remainingColumns);
            int columnBudget = Math.min(
                    remainingParticles,
                    Math.min(RayonVisualProfile.columnBudget(distanceSquared), fairColumnBudget)
            );
            int remaining = spawnDivineColumn(level, point, tick, columnBudget);
            // spawnDivineColumn returns the unspent part of columnBudget, so only particles
            // actually spawned are deducted.
            remainingParticles -= columnBudget - remaining;
        }
    }

    /**
     * Inserts into the sorted arrays, which hold three entries, and returns the new count. A full
     * list ignores a point at or beyond its farthest distance. Otherwise the slot moves left only
     * past strictly larger distances, so ties keep the earlier point first, and the tail shifts
     * right, dropping the farthest entry when full. Example: [4, 9, 25] with 10 gives slot 2 and
     * [4, 9, 10].
     */
    private static int insertNearest(RayonPoint point, double distanceSquared, int activeCount) {
        int capacity = NEAREST_POINTS.length;
        int size = Math.min(activeCount, capacity);
        if (size == capacity && distanceSquared >= NEAREST_DISTANCES[size - 1]) {
            return size;
        }
        int slot = size;
        while (slot > 0 && distanceSquared < NEAREST_DISTANCES[slot - 1]) {
            slot--;
        }
        int newSize = Math.min(capacity, size + 1);
        for (int i = newSize - 1; i > slot; i--) {
            NEAREST_POINTS[i] = NEAREST_POINTS[i - 1];
            NEAREST_DISTANCES[i] = NEAREST_DISTANCES[i - 1];
        }
        if (slot < capacity) {
            NEAREST_POINTS[slot] = point;
            NEAREST_DISTANCES[slot] = distanceSquared;
        }
        return newSize;
    }

    /**
     * Draws one 50-block column centred on the point's block, with every motion derived from tick
     * alone. Elements are drawn in a fixed order and each is skipped once the budget reaches zero,
     * so a small budget keeps the early elements. A full column takes 270 particles: 60 for the
     * first rings and the two ends, 36 for rows, 24 and 30 for the strand groups, 96 for the outer
     * rings and 24 for spokes. A share of 120 therefore runs out exactly after the two-strand
     * helix.
     */
    private static int spawnDivineColumn(class_638 level, RayonPoint point, long tick, int remainingParticles) {
        double x = point.x() + 0.5D;
        double y = point.y() + 0.03D;
        double z = point.z() + 0.5D;
        double time = tick * 0.160D;
        remainingParticles = ring(level, LIGHT_GOLD, x, y, z, 15.00D, 24, time * 0.08D, remainingParticles);
        double shellRadius = 3.20D + Math.sin(time * 1.1D) * 0.18D;
        remainingParticles = ring(level, DIVINE_CORE, x, y + 0.07D, z, shellRadius, 14, -time * 0.52D, remainingParticles);
        remainingParticles = ring(level, LIGHT_GOLD, x, y + 0.09D, z, 1.90D, 8, time * 0.72D, remainingParticles);
        remainingParticles = particle(level, DIVINE_CORE, x, y + 0.12D, z, remainingParticles);
        remainingParticles = ring(level, LIGHT_GOLD, x, y + 50.0D, z, 3.20D, 12, time * 0.24D, remainingParticles);
        remainingParticles = particle(level, class_2398.field_11207, x, y + 50.0D, z, remainingParticles);
        int coreRows = 12;
        for (int row = 0; row < coreRows && remainingParticles > 0; row++) {
            // fractional wraps each row's offset into 0..1, so rows climb the column and restart
            // at the bottom about every 32 ticks (1 / 0.031).
            double t = fractional(row / (double) coreRows + tick * 0.031D);
            double ry = y + t * 50.0D;
            double base = time * 0.42D + row * 2.399963D;
            double corePulse = 0.90D + 0.18D * Math.sin(time + row * 0.70D);
            double midPulse = 1.90D + 0.24D * Math.sin(time * 0.80D + row * 0.55D);
            double outerPulse = 3.20D + 0.30D * Math.sin(time * 0.60D + row * 0.90D);
            remainingParticles = particle(level, DIVINE_CORE, x + Math.cos(base) * corePulse, ry, z + Math.sin(base) * corePulse, remainingParticles);
            // The offsets 2.094... and 4.188... equal 2π/3 and 4π/3, placing a row's three
            // particles 120 degrees apart on three different radii.
            remainingParticles = particle(level, LIGHT_GOLD, x + Math.cos(base + 2.0943951023931953D) * midPulse, ry + 0.12D, z + Math.sin(base + 2.0943951023931953D) * midPulse, remainingParticles);
            remainingParticles = particle(level, GOLD, x + Math.cos(base + 4.1887902047863905D) * outerPulse, ry + 0.24D, z + Math.sin(base + 4.1887902047863905D) * outerPulse, remainingParticles);
        }
        for (int strand = 0; strand < 2 && remainingParticles > 0; strand++) {
            int steps = 12;
            for (int step = 0; step < steps && remainingParticles > 0; step++) {
                // The two strands start half a cycle apart, and side makes them spin in opposite
                // directions.
                double t = fractional(step / (double) steps + tick * 0.021D + strand / 2.0D);
                double ry = y + 0.20D + t * 49.60D;
                double side = strand == 1 ? -1.0D : 1.0D;
                double angle = strand * Math.PI + t * Math.PI * 10.0D + time * side;
                double waveRadius = 3.20D + 0.48D * Math.sin(t * Math.PI * 6.0D + strand);
                remainingParticles = particle(level, strand == 1 ? DEEP_GOLD : GOLD, x + Math.cos(angle) * waveRadius, ry, z + Math.sin(angle) * waveRadius, remainingParticles);
            }
        }
        for (int strand = 0; strand < 3 && remainingParticles > 0; strand++) {
            int steps = 10;
            for (int step = 0; step < steps && remainingParticles > 0; step++) {
                double t = fractional(step / (double) steps + tick * 0.026D + strand / 3.0D);
                double ry = y + t * 50.0D;
                double side = strand == 1 ? -1.0D : 1.0D;
                double angle = t * Math.PI * (8.0D + strand * 2.0D) + time * side + strand * Math.PI * 2.0D / 3.0D;
                // Strands 0 to 2 use base radii 0.90, 1.62 and 2.34, plus a small wobble along the
                // height.
                double strandRadius = 0.90D + strand * 0.72D + 0.16D * Math.sin(t * Math.PI * 8.0D);
                remainingParticles = particle(level, strand == 0 ? DIVINE_CORE : strand == 1 ? LIGHT_GOLD : GOLD, x + Math.cos(angle) * strandRadius, ry, z + Math.sin(angle) * strandRadius, remainingParticles);
            }
        }
        remainingParticles = ring(level, DEEP_GOLD, x, y + 0.10D, z, 14.45D, 40, -time * 0.06D + Math.PI / 40.0D, remainingParticles);
        remainingParticles = ring(level, GOLD, x, y + 0.055D, z, 10.25D, 32, time * 0.11D, remainingParticles);
        remainingParticles = ring(level, LIGHT_GOLD, x, y + 0.080D, z, 5.40D, 24, -time * 0.16D, remainingParticles);
        int spokes = 8;
        for (int spoke = 0; spoke < spokes && remainingParticles > 0; spoke++) {
            double angle = time * 0.035D + spoke * Math.PI / 4.0D;
            for (int i = 1; i <= 3 && remainingParticles > 0; i++) {
                // Radii 3.75, 7.5 and 11.25: a quarter, a half and three quarters of the 15-block
                // outer ring.
                double radius = 15.00D * i / 4.0D;
                remainingParticles = particle(level, i == 2 ? LIGHT_GOLD : GOLD, x + Math.cos(angle) * radius, y + 0.075D, z + Math.sin(angle) * radius, remainingParticles);
            }
        }
        return remainingParticles;
    }

    /**
     * Spaces segments particles evenly on a horizontal circle starting at phase, and stops early
     * when the budget is spent.
     */
    private static int ring(class_638 level, class_2394 particle, double centerX, double centerY, double centerZ, double radius, int segments, double phase, int remainingParticles) {
        for (int i = 0; i < segments && remainingParticles > 0; i++) {
            double angle = phase + 2.0D * Math.PI * i / segments;
            remainingParticles = particle(level, particle, centerX + Math.cos(angle) * radius, centerY, centerZ + Math.sin(angle) * radius, remainingParticles);
        }
        return remainingParticles;
    }

    /**
     * Spawns one particle through method_8406 with zero in the last three arguments and returns
     * the budget minus one. An exhausted budget spawns nothing and returns 0.
     */
    private static int particle(class_638 level, class_2394 particle, double x, double y, double z, int remainingParticles) {
        if (remainingParticles <= 0) {
            return 0;
        }
        level.method_8406(particle, x, y, z, 0.0D, 0.0D, 0.0D);
        return remainingParticles - 1;
    }

    /**
     * Fractional part in [0, 1), also for negative values: -0.25 gives 0.75.
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    private record RayonPoint(class_2960 world, double x, double y, double z) {
        /**
         * Measures from the block centre horizontally, matching the column centre used by
         * spawnDivineColumn, but uses the point's y unchanged.
         */
        private double squaredDistanceTo(double playerX, double playerY, double playerZ) {
            double dx = x + 0.5D - playerX;
            double dy = y - playerY;
            double dz = z + 0.5D - playerZ;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
