/*
 * Replaces the biome cells inside a horizontal circle around a position, over the whole world
 * height, but only in chunks that are already fully loaded, then sends the changed chunks on to
 * clients. apply builds a Region from the center, the world's vertical bounds and the radius. It
 * rejects the region with AreaTooLargeException when the cell box or chunk span exceeds the
 * limits, then collects every chunk of the span before editing any. Each chunk's biomes are
 * rewritten through a callback that asks Region.containsBiomeCell about each cell. Chunks with at
 * least one replaced cell are flagged, counted and passed to the chunk storage and
 * BiomeRenderRefresh.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.network.BiomeRenderRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3218;
import net.minecraft.class_6544;
import net.minecraft.class_6880;

/**
 * Replaces the biome of every 4-block biome cell inside a circular horizontal area around a position,
 * over the full height of the world.
 */
public final class BiomeAreaManager {
    /**
     * Compared with Region.cellCount, which counts the whole bounding box of cells over the full
     * height and not only the cells inside the circle, so the number of cells actually edited is
     * lower.
     */
    public static final long MAX_CELLS = 500_000L;
    /**
     * Limit on the chunk span of the bounding box; once it holds, chunkCount also fits the int
     * capacity cast below.
     */
    public static final long MAX_CHUNKS = 400L;

    private BiomeAreaManager() {
    }

    public static Result apply(class_3218 world, class_2338 center, class_6880.class_6883<class_1959> biome, int radius)
            throws AreaTooLargeException, UnloadedChunkException {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(biome, "biome");

        Region region = Region.around(center, world.method_31607(), world.method_31600(), radius);
        // Either limit alone rejects the request before any chunk is looked up, so a refused area
        // needs no chunk access.
        if (region.cellCount() > MAX_CELLS || region.chunkCount() > MAX_CHUNKS) {
            throw new AreaTooLargeException(region.cellCount(), region.chunkCount());
        }

        // All chunks intersected by the bounding box are required to be fully loaded, even
        // when the limit only touches part of them, and no chunk is loaded or generated here.
        List<class_2791> requiredChunks = new ArrayList<>((int) region.chunkCount());
        for (long chunkZ = region.minChunkZ(); chunkZ <= region.maxChunkZ(); chunkZ++) {
            for (long chunkX = region.minChunkX(); chunkX <= region.maxChunkX(); chunkX++) {
                class_2791 chunk = world.method_8402((int) chunkX, (int) chunkZ, class_2806.field_12803, false);
                // Throwing here, before the edit loop starts, leaves every chunk untouched when
                // any chunk of the span is missing, so a request changes all its chunks or none.
                if (chunk == null) {
                    throw new UnloadedChunkException((int) chunkX, (int) chunkZ);
                }
                requiredChunks.add(chunk);
            }
        }

        List<class_2791> changedChunks = new ArrayList<>();
        int changedCells = 0;
        class_6544.class_6552 noiseSampler = world.method_14178().method_41248().method_42371();

        for (class_2791 chunk : requiredChunks) {
            // A one-element array serves as a mutable counter because the lambda can only capture
            // effectively final locals.
            int[] changedInChunk = {0};
            // The callback returns the biome to store for the given quart coordinates; returning
            // current keeps the cell as it is.
            chunk.method_38257((quartX, quartY, quartZ, sampler) -> {
                class_6880<class_1959> current = chunk.method_16359(quartX, quartY, quartZ);
                // A cell is skipped when it lies outside the region or already holds the target
                // biome, matched by registry key or by the same biome value, so changedInChunk
                // counts only real replacements.
                if (!region.containsBiomeCell(quartX, quartY, quartZ)
                        || current.method_40225(biome.method_40237())
                        || current.comp_349() == biome.comp_349()) {
                    return current;
                }
                changedInChunk[0]++;
                return biome;
            }, noiseSampler);

            // Chunks with no replaced cell are not flagged or sent, so changedChunks can be
            // smaller than requiredChunks, for example zero when the whole area already has the
            // target biome.
            if (changedInChunk[0] > 0) {
                changedCells += changedInChunk[0];
                chunk.method_12008(true);
                changedChunks.add(chunk);
            }
        }

        // Clients are notified only when at least one chunk changed; the same list goes to the
        // chunk storage and to BiomeRenderRefresh.
        if (!changedChunks.isEmpty()) {
            world.method_14178().field_17254.method_49421(changedChunks);
            BiomeRenderRefresh.sendToWatchingPlayers(world, changedChunks);
        }
        return new Result(changedCells, changedChunks.size(), requiredChunks.size(), region);
    }

    /**
     * changedCells and changedChunks count actual replacements, while requiredChunks is the full
     * chunk span that had to be loaded.
     */
    public record Result(int changedCells, int changedChunks, int requiredChunks, Region region) {
        public Result {
            Objects.requireNonNull(region, "region");
        }
    }

    /**
     * Carries the rejected counts next to the limits so a caller can report both; the limits come
     * from the static constants, not from the instance.
     */
    public static final class AreaTooLargeException extends Exception {
        private final long cellCount;
        private final long chunkCount;

        public AreaTooLargeException(long cellCount, long chunkCount) {
            super("Biome area is too large: " + cellCount + " cells (max " + MAX_CELLS
                    + "), " + chunkCount + " chunks (max " + MAX_CHUNKS + ")");
            this.cellCount = cellCount;
            this.chunkCount = chunkCount;
        }

        public long cellCount() {
            return cellCount;
        }

        public long chunkCount() {
            return chunkCount;
        }

        public long maxCells() {
            return MAX_CELLS;
        }

        public long maxChunks() {
            return MAX_CHUNKS;
        }
    }

    /**
     * Names the first chunk found not fully loaded, in the order apply scans the span: Z rows
     * outer, X inner.
     */
    public static final class UnloadedChunkException extends Exception {
        private final int chunkX;
        private final int chunkZ;

        public UnloadedChunkException(int chunkX, int chunkZ) {
            super("Required chunk is not fully loaded: " + chunkX + ", " + chunkZ);
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public class_1923 chunkPos() {
            return new class_1923(chunkX, chunkZ);
        }
    }

    /**
     * Area of 4-block biome cells, bounded by a box and by a horizontal circle around the center.
     * The max quart coordinates are exclusive.
     */
    public static final class Region {
        private static final int BIOME_CELL_SIZE = 4;
        /**
         * Four cells per chunk axis; chunk indexes come from floor division, so negative quarts
         * map to negative chunks, e.g. quart -1 to chunk -1.
         */
        private static final int BIOME_CELLS_PER_CHUNK = 16 / BIOME_CELL_SIZE;

        private final int minQuartX;
        private final int minQuartY;
        private final int minQuartZ;
        private final int maxQuartXExclusive;
        private final int maxQuartYExclusive;
        private final int maxQuartZExclusive;
        private final int centerBlockX;
        private final int centerBlockZ;
        private final int radius;
        private final int minChunkX;
        private final int minChunkZ;
        private final int maxChunkX;
        private final int maxChunkZ;
        private final long cellCount;
        private final long chunkCount;

        private Region(int minQuartX, int minQuartY, int minQuartZ,
                       int maxQuartXExclusive, int maxQuartYExclusive, int maxQuartZExclusive,
                       int centerBlockX, int centerBlockZ, int radius) {
            // Every axis needs at least one cell; around() ensures this for a non-negative radius
            // and bottomY below topYExclusive.
            if (minQuartX >= maxQuartXExclusive || minQuartY >= maxQuartYExclusive || minQuartZ >= maxQuartZExclusive) {
                throw new IllegalArgumentException("Biome region must not be empty");
            }
            this.minQuartX = minQuartX;
            this.minQuartY = minQuartY;
            this.minQuartZ = minQuartZ;
            this.maxQuartXExclusive = maxQuartXExclusive;
            this.maxQuartYExclusive = maxQuartYExclusive;
            this.maxQuartZExclusive = maxQuartZExclusive;
            this.centerBlockX = centerBlockX;
            this.centerBlockZ = centerBlockZ;
            this.radius = radius;
            this.minChunkX = Math.floorDiv(minQuartX, BIOME_CELLS_PER_CHUNK);
            this.minChunkZ = Math.floorDiv(minQuartZ, BIOME_CELLS_PER_CHUNK);
            // The last included quart is max minus one, e.g. maxQuartXExclusive 4 gives quart 3
            // and chunk floorDiv(3, 4) = 0.
            this.maxChunkX = Math.floorDiv(maxQuartXExclusive - 1, BIOME_CELLS_PER_CHUNK);
            this.maxChunkZ = Math.floorDiv(maxQuartZExclusive - 1, BIOME_CELLS_PER_CHUNK);
            this.cellCount = saturatedProduct(
                    (long) maxQuartXExclusive - minQuartX,
                    (long) maxQuartYExclusive - minQuartY,
                    (long) maxQuartZExclusive - minQuartZ);
            // Chunk bounds are inclusive on both ends, hence the +1 on each span.
            this.chunkCount = saturatedProduct((long) maxChunkX - minChunkX + 1L, (long) maxChunkZ - minChunkZ + 1L);
        }

        public static Region around(class_2338 center, int bottomY, int topYExclusive, int radius) {
            Objects.requireNonNull(center, "center");
            if (radius < 0) {
                throw new IllegalArgumentException("radius must be non-negative");
            }
            if (bottomY >= topYExclusive) {
                throw new IllegalArgumentException("topYExclusive must be above bottomY");
            }

            // Block bounds of the square around the circle, computed in long so that center plus
            // radius plus one cannot overflow int.
            long minBlockX = (long) center.method_10263() - radius;
            long maxBlockXExclusive = (long) center.method_10263() + radius + 1L;
            long minBlockZ = (long) center.method_10260() - radius;
            long maxBlockZExclusive = (long) center.method_10260() + radius + 1L;
            // With center x 10 and radius 3, blocks 7..13 give quartFloor(7) = 1 and quartCeil(14)
            // = floorDiv(13, 4) + 1 = 4, so quarts 1 to 3, covering blocks 4..15.
            return new Region(
                    quartFloor(minBlockX), quartFloor(bottomY), quartFloor(minBlockZ),
                    quartCeil(maxBlockXExclusive), quartCeil(topYExclusive), quartCeil(maxBlockZExclusive),
                    center.method_10263(), center.method_10260(), radius);
        }

        public boolean containsBiomeCell(int quartX, int quartY, int quartZ) {
            return quartX >= minQuartX && quartX < maxQuartXExclusive
                    && quartY >= minQuartY && quartY < maxQuartYExclusive
                    && quartZ >= minQuartZ && quartZ < maxQuartZExclusive
                    && intersectsHorizontalCircle(quartX, quartZ);
        }

        /**
         * Clamps the center into the cell's block range to get the cell block nearest to it, then
         * compares squared distances in long. Center x 10, z 0, radius 3 and quart (3, 0): nearest
         * (12, 0), distance squared 4 <= 9, so the cell is included.
         */
        private boolean intersectsHorizontalCircle(int quartX, int quartZ) {
            long cellMinX = (long) quartX * BIOME_CELL_SIZE;
            long cellMinZ = (long) quartZ * BIOME_CELL_SIZE;
            long cellMaxX = cellMinX + BIOME_CELL_SIZE - 1L;
            long cellMaxZ = cellMinZ + BIOME_CELL_SIZE - 1L;

            long nearestX = Math.max(cellMinX, Math.min(centerBlockX, cellMaxX));
            long nearestZ = Math.max(cellMinZ, Math.min(centerBlockZ, cellMaxZ));
            long deltaX = nearestX - centerBlockX;
            long deltaZ = nearestZ - centerBlockZ;
            return deltaX * deltaX + deltaZ * deltaZ <= (long) radius * radius;
        }

        public int minQuartX() { return minQuartX; }
        public int minQuartY() { return minQuartY; }
        public int minQuartZ() { return minQuartZ; }
        public int maxQuartXExclusive() { return maxQuartXExclusive; }
        public int maxQuartYExclusive() { return maxQuartYExclusive; }
        public int maxQuartZExclusive() { return maxQuartZExclusive; }
        /**
         * Short aliases returning the same values as the quart getters above.
         */
        public int minQx() { return minQuartX; }
        public int minQy() { return minQuartY; }
        public int minQz() { return minQuartZ; }
        public int maxQxExclusive() { return maxQuartXExclusive; }
        public int maxQyExclusive() { return maxQuartYExclusive; }
        public int maxQzExclusive() { return maxQuartZExclusive; }

        /**
         * Block bounds are cell-aligned and can extend past the circle's square: center x 10 with
         * radius 3 gives minBlockX 4, not 7.
         */
        public int minBlockX() { return minQuartX * BIOME_CELL_SIZE; }
        public int minBlockY() { return minQuartY * BIOME_CELL_SIZE; }
        public int minBlockZ() { return minQuartZ * BIOME_CELL_SIZE; }
        public int maxBlockXExclusive() { return maxQuartXExclusive * BIOME_CELL_SIZE; }
        public int maxBlockYExclusive() { return maxQuartYExclusive * BIOME_CELL_SIZE; }
        public int maxBlockZExclusive() { return maxQuartZExclusive * BIOME_CELL_SIZE; }

        public int minChunkX() { return minChunkX; }
        public int minChunkZ() { return minChunkZ; }
        public int maxChunkX() { return maxChunkX; }
        public int maxChunkZ() { return maxChunkZ; }
        public long cellCount() { return cellCount; }
        public long chunkCount() { return chunkCount; }

        /**
         * Floor division keeps negative coordinates in the right cell: block -1 maps to quart -1,
         * not 0.
         */
        private static int quartFloor(long blockCoordinate) {
            return Math.toIntExact(Math.floorDiv(blockCoordinate, BIOME_CELL_SIZE));
        }

        /**
         * Ceiling of the exclusive block bound divided by four: 14 gives 4, 16 gives 4, 17 gives
         * 5.
         */
        private static int quartCeil(long blockCoordinateExclusive) {
            return Math.toIntExact(Math.floorDiv(blockCoordinateExclusive - 1L, BIOME_CELL_SIZE) + 1L);
        }

        /**
         * Returns Long.MAX_VALUE instead of wrapping when the next product would pass it, so an
         * oversized area still compares above the limits.
         */
        private static long saturatedProduct(long... factors) {
            long result = 1L;
            for (long factor : factors) {
                if (factor > 0L && result > Long.MAX_VALUE / factor) {
                    return Long.MAX_VALUE;
                }
                result *= factor;
            }
            return result;
        }
    }
}
