/*
 * Encodes and decodes the administrative map's network messages, and defines the records they
 * carry. Client requests are a single action byte, optionally followed by a tile's dimension and
 * region coordinates. Server replies are an overview, tiles and player markers, each with a paired
 * write and read method that must keep the same field order. Decoders bound every count before
 * allocating and throw DecoderException for malformed input. The record constructors re-check the
 * same limits and throw IllegalArgumentException, so values built on either side hold the same
 * invariants.
 */
package fr.renrenix.rp.adminmap;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Binary messages for the administrative map. Every region carries
 * the exact occupied chunks as a bit mask.
 */
public final class AdminMapProtocol {
    public static final String WORLD_DIMENSION = "minecraft:overworld";
    /**
     * Channel identifiers in the renrenix_rp namespace, one per message kind.
     */
    public static final class_2960 REQUEST = new class_2960("renrenix_rp", "admin_map_request");
    public static final class_2960 OPEN = new class_2960("renrenix_rp", "open_admin_map");
    public static final class_2960 TILE = new class_2960("renrenix_rp", "admin_map_tile");
    public static final class_2960 CLOSE = new class_2960("renrenix_rp", "close_admin_map");
    public static final class_2960 PLAYERS =
            new class_2960("renrenix_rp", "admin_map_players");

    /**
     * First byte of every client request; the server side must branch on these exact values.
     */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_TILE = 1;
    public static final int ACTION_REFRESH = 2;
    public static final int ACTION_PLAYER_MARKERS = 3;
    public static final int TILE_SIZE = 256;
    public static final int TILE_PIXELS = TILE_SIZE * TILE_SIZE;
    /**
     * A region is 32 by 32 chunks, so its mask has 1024 bits packed into 16 longs.
     */
    public static final int REGION_SIDE_CHUNKS = 32;
    public static final int REGION_CHUNKS = REGION_SIDE_CHUNKS * REGION_SIDE_CHUNKS;
    public static final int REGION_MASK_LONGS = REGION_CHUNKS / Long.SIZE;
    /**
     * Inclusive bounds accepted by validRegionCoordinate for both region X and Z.
     */
    public static final int MIN_REGION_COORDINATE = -58_594;
    public static final int MAX_REGION_COORDINATE = 58_593;

    public static final int MAX_DIMENSIONS = 8;
    public static final int MAX_REGIONS_PER_DIMENSION = 4_096;
    public static final int MAX_TOTAL_REGIONS = 4_096;
    public static final int MAX_DIMENSION_ID_LENGTH = 128;
    public static final int MAX_PLAYER_MARKERS = 512;
    public static final int MAX_PLAYER_NAME_LENGTH = 64;

    private AdminMapProtocol() {}


    public static void writeOpenRequest(class_2540 buf) {
        buf.writeByte(ACTION_OPEN);
    }


    public static void writeRefreshRequest(class_2540 buf) {
        buf.writeByte(ACTION_REFRESH);
    }


    /**
     * Writes the action byte, the dimension id, then region X and Z. Both coordinates are
     * range-checked as they are written.
     */
    public static void writeTileRequest(
            class_2540 buf,
            String dimension,
            int regionX,
            int regionZ) {
        buf.writeByte(ACTION_TILE);
        buf.method_10788(validDimension(dimension), MAX_DIMENSION_ID_LENGTH);
        buf.writeInt(validRegionCoordinate(regionX));
        buf.writeInt(validRegionCoordinate(regionZ));
    }

    public static void writePlayerMarkerRequest(class_2540 buf, boolean enabled) {
        buf.writeByte(ACTION_PLAYER_MARKERS);
        buf.writeBoolean(enabled);
    }


    /**
     * Field order here must match readOverview exactly: selected dimension, player X, Z and yaw, a
     * dimension count, then each dimension's id, revision, region count and regions.
     */
    public static void writeOverview(class_2540 buf, Overview overview) {
        buf.method_10788(overview.selectedDimension(), MAX_DIMENSION_ID_LENGTH);
        buf.writeDouble(overview.playerX());
        buf.writeDouble(overview.playerZ());
        buf.writeFloat(overview.playerYaw());
        buf.method_10804(overview.dimensions().size());
        for (DimensionOverview dimension : overview.dimensions()) {
            buf.method_10788(dimension.id(), MAX_DIMENSION_ID_LENGTH);
            buf.writeLong(dimension.revision());
            buf.method_10804(dimension.regions().size());
            for (RegionSummary region : dimension.regions()) {
                buf.writeInt(region.regionX());
                buf.writeInt(region.regionZ());
                // BitSet.toLongArray drops trailing zero words, so a region with only chunk 0 set
                // yields one word. The loop pads the other 15 with zeros, giving every region a
                // fixed 16-long mask that readOverview can read without a length prefix.
                long[] words = region.occupiedChunks().toLongArray();
                for (int word = 0; word < REGION_MASK_LONGS; word++) {
                    buf.writeLong(word < words.length ? words[word] : 0L);
                }
            }
        }
    }


    /**
     * Rebuilds an Overview from the layout written by writeOverview, rejecting oversized or
     * non-finite input before it reaches the records.
     */
    public static Overview readOverview(class_2540 buf) {
        String selectedDimension = validDimension(
                buf.method_10800(MAX_DIMENSION_ID_LENGTH));
        double playerX = finite(buf.readDouble(), "playerX");
        double playerZ = finite(buf.readDouble(), "playerZ");
        float playerYaw = finiteFloat(buf.readFloat(), "playerYaw");
        // The count is bounded before it sizes the ArrayList, so a huge count cannot force a large
        // allocation.
        int dimensionCount = boundedCount(
                buf.method_10816(),
                MAX_DIMENSIONS,
                "dimensions");
        // The running total is checked per dimension, before that dimension's regions are read.
        // Eight dimensions that each claim 4096 regions therefore fail on the second one, not
        // after allocating all of them.
        int totalRegions = 0;
        List<DimensionOverview> dimensions = new ArrayList<>(dimensionCount);
        for (int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++) {
            String id = validDimension(buf.method_10800(MAX_DIMENSION_ID_LENGTH));
            // The revision is taken as is; it has no range rule.
            long revision = buf.readLong();
            int regionCount = boundedCount(
                    buf.method_10816(),
                    MAX_REGIONS_PER_DIMENSION,
                    "regions");
            totalRegions += regionCount;
            if (totalRegions > MAX_TOTAL_REGIONS) {
                throw new DecoderException(
                        "Too many administrative map regions: " + totalRegions);
            }
            List<RegionSummary> regions = new ArrayList<>(regionCount);
            for (int regionIndex = 0; regionIndex < regionCount; regionIndex++) {
                // Region coordinates are not checked here. RegionSummary's constructor rejects
                // out-of-range values with IllegalArgumentException rather than DecoderException.
                int regionX = buf.readInt();
                int regionZ = buf.readInt();
                long[] words = new long[REGION_MASK_LONGS];
                for (int word = 0; word < words.length; word++) {
                    words[word] = buf.readLong();
                }
                BitSet occupiedChunks = BitSet.valueOf(words);
                // An all-zero mask is rejected because a region is only listed when it has at
                // least one saved chunk. RegionSummary would also refuse it.
                if (occupiedChunks.isEmpty()) {
                    throw new DecoderException(
                            "Administrative map region has no saved chunks");
                }
                regions.add(new RegionSummary(regionX, regionZ, occupiedChunks));
            }
            dimensions.add(new DimensionOverview(id, revision, regions));
        }
        return new Overview(
                selectedDimension,
                playerX,
                playerZ,
                playerYaw,
                dimensions);
    }


    /**
     * The size is written even though it must equal TILE_SIZE, so readTile can refuse any other
     * size before reading the arrays.
     */
    public static void writeTile(class_2540 buf, Tile tile) {
        buf.method_10788(tile.dimension(), MAX_DIMENSION_ID_LENGTH);
        buf.writeInt(tile.regionX());
        buf.writeInt(tile.regionZ());
        buf.writeLong(tile.revision());
        buf.method_10804(tile.size());
        // The pixel and material arrays go through the record accessors, so each is written from a
        // fresh copy.
        buf.method_10806(tile.pixels());
        buf.method_10806(tile.materials());
    }


    public static Tile readTile(class_2540 buf) {
        String dimension = validDimension(
                buf.method_10800(MAX_DIMENSION_ID_LENGTH));
        int regionX = buf.readInt();
        int regionZ = buf.readInt();
        long revision = buf.readLong();
        // Only 256 is accepted. Any other size fails before the 65536-entry arrays are read.
        int size = buf.method_10816();
        if (size != TILE_SIZE) {
            throw new DecoderException("Unsupported administrative map tile size: " + size);
        }
        // The argument caps how many entries are accepted. The following check also rejects
        // shorter arrays, because the Tile record needs exactly TILE_PIXELS entries.
        int[] pixels = buf.method_10799(TILE_PIXELS);
        if (pixels.length != TILE_PIXELS) {
            throw new DecoderException(
                    "Invalid administrative map tile payload: " + pixels.length);
        }
        int[] materials = buf.method_10799(TILE_PIXELS);
        if (materials.length != TILE_PIXELS) {
            throw new DecoderException(
                    "Invalid administrative map material payload: " + materials.length);
        }
        return new Tile(
                dimension,
                regionX,
                regionZ,
                revision,
                size,
                pixels,
                materials);
    }

    public static void writePlayerMarkers(
            class_2540 buf,
            PlayerMarkers markers) {
        // Each marker is written as UUID, name, dimension, X, Z, yaw and the vanished flag, in the
        // order readPlayerMarkers expects.
        buf.method_10804(markers.players().size());
        for (PlayerMarker player : markers.players()) {
            buf.method_10797(player.uuid());
            buf.method_10788(player.name(), MAX_PLAYER_NAME_LENGTH);
            buf.method_10788(player.dimension(), MAX_DIMENSION_ID_LENGTH);
            buf.writeDouble(player.x());
            buf.writeDouble(player.z());
            buf.writeFloat(player.yaw());
            buf.writeBoolean(player.vanished());
        }
    }

    public static PlayerMarkers readPlayerMarkers(class_2540 buf) {
        int count = boundedCount(
                buf.method_10816(),
                MAX_PLAYER_MARKERS,
                "player markers");
        List<PlayerMarker> players = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates constructor arguments left to right, so the reads below consume
            // fields in the same order writePlayerMarkers wrote them. Name and dimension are
            // validated by the PlayerMarker constructor, not here.
            players.add(new PlayerMarker(
                    buf.method_10790(),
                    buf.method_10800(MAX_PLAYER_NAME_LENGTH),
                    buf.method_10800(MAX_DIMENSION_ID_LENGTH),
                    finite(buf.readDouble(), "playerX"),
                    finite(buf.readDouble(), "playerZ"),
                    finiteFloat(buf.readFloat(), "playerYaw"),
                    buf.readBoolean()));
        }
        return new PlayerMarkers(players);
    }
    /**
     * Shared guard for decoded counts: negative values and values above the maximum both fail. For
     * example, 9 dimensions against MAX_DIMENSIONS 8 throws.
     */
    private static int boundedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new DecoderException(
                    "Invalid administrative map " + label + " count: " + value);
        }
        return value;
    }

    /**
     * NaN and both infinities are rejected so positions and yaw never carry non-finite values into
     * the records.
     */
    private static double finite(double value, String label) {
        if (!Double.isFinite(value)) {
            throw new DecoderException("Non-finite administrative map " + label);
        }
        return value;
    }

    private static float finiteFloat(float value, String label) {
        if (!Float.isFinite(value)) {
            throw new DecoderException("Non-finite administrative map " + label);
        }
        return value;
    }

    /**
     * Accepts a non-blank name of at most 64 characters with no ISO control characters, such as a
     * newline or NUL.
     */
    private static String validPlayerName(String raw) {
        if (raw == null
                || raw.isBlank()
                || raw.length() > MAX_PLAYER_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid administrative map player name");
        }
        for (int index = 0; index < raw.length(); index++) {
            if (Character.isISOControl(raw.charAt(index))) {
                throw new IllegalArgumentException("Invalid administrative map player name");
            }
        }
        return raw;
    }

    /**
     * One player's position on the map. The constructor applies the same checks whatever the
     * source, so decoded markers and server-built markers share one rule set.
     */
    public record PlayerMarker(
            UUID uuid,
            String name,
            String dimension,
            double x,
            double z,
            float yaw,
            boolean vanished) {
        /**
         * UUID must be present, the dimension must parse as an identifier, and coordinates and yaw
         * must be finite.
         */
        public PlayerMarker {
            if (uuid == null) {
                throw new IllegalArgumentException(
                        "Administrative map player UUID is required");
            }
            name = validPlayerName(name);
            dimension = validDimension(dimension);
            if (!Double.isFinite(x) || !Double.isFinite(z) || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException(
                        "Administrative map player position must be finite");
            }
        }
    }

    public record PlayerMarkers(List<PlayerMarker> players) {
        public PlayerMarkers {
            // A null list becomes empty. List.copyOf also throws on null elements, and the stored
            // list cannot be modified afterwards.
            players = List.copyOf(players == null ? List.of() : players);
            if (players.size() > MAX_PLAYER_MARKERS) {
                throw new IllegalArgumentException(
                        "Too many administrative map player markers");
            }
        }
    }

    /**
     * Rejects null, ids longer than 128 characters, and any string for which
     * class_2960.method_12829 returns null.
     */
    private static String validDimension(String raw) {
        if (raw == null
                || raw.length() > MAX_DIMENSION_ID_LENGTH
                || class_2960.method_12829(raw) == null) {
            throw new IllegalArgumentException(
                    "Invalid administrative map dimension: " + raw);
        }
        return raw;
    }

    private static int validRegionCoordinate(int coordinate) {
        if (coordinate < MIN_REGION_COORDINATE || coordinate > MAX_REGION_COORDINATE) {
            throw new IllegalArgumentException(
                    "Administrative map region coordinate outside the world border: "
                            + coordinate);
        }
        return coordinate;
    }

    /**
     * Occupancy of one region. Bit index localChunkX + localChunkZ * 32 marks a saved chunk.
     */
    public record RegionSummary(
            int regionX,
            int regionZ,
            BitSet occupiedChunks) {
        public RegionSummary {
            regionX = validRegionCoordinate(regionX);
            regionZ = validRegionCoordinate(regionZ);
            // A null mask becomes empty and then fails the check below, so null is rejected in
            // effect. A non-null mask is cloned, so later changes by the caller do not reach the
            // record.
            occupiedChunks = occupiedChunks == null
                    ? new BitSet(REGION_CHUNKS)
                    : (BitSet) occupiedChunks.clone();
            // BitSet.length() is the highest set bit plus one, so any bit at index 1024 or above
            // fails here.
            if (occupiedChunks.isEmpty() || occupiedChunks.length() > REGION_CHUNKS) {
                throw new IllegalArgumentException(
                        "Region occupancy must contain between 1 and "
                                + REGION_CHUNKS + " saved chunks");
            }
        }

        /**
         * Builds a mask with the first chunkCount bits set; the chunk positions are not real ones.
         */
        public RegionSummary(int regionX, int regionZ, int chunkCount) {
            this(regionX, regionZ, firstChunks(chunkCount));
        }

        @Override
        public BitSet occupiedChunks() {
            // Returns a copy, so callers cannot alter the record's mask.
            return (BitSet) occupiedChunks.clone();
        }

        public int chunkCount() {
            return occupiedChunks.cardinality();
        }

        public boolean containsLocalChunk(int localChunkX, int localChunkZ) {
            if (localChunkX < 0
                    || localChunkX >= REGION_SIDE_CHUNKS
                    || localChunkZ < 0
                    || localChunkZ >= REGION_SIDE_CHUNKS) {
                return false;
            }
            // Rows run along Z. For example, local chunk (3, 2) maps to bit 3 + 2 * 32 = 67.
            return occupiedChunks.get(localChunkX + localChunkZ * REGION_SIDE_CHUNKS);
        }

        private static BitSet firstChunks(int chunkCount) {
            // For example, 40 sets bits 0 to 39: the whole Z=0 row and X 0 to 7 of the Z=1 row.
            if (chunkCount < 1 || chunkCount > REGION_CHUNKS) {
                throw new IllegalArgumentException(
                        "Region chunk count must be between 1 and " + REGION_CHUNKS);
            }
            BitSet chunks = new BitSet(REGION_CHUNKS);
            chunks.set(0, chunkCount);
            return chunks;
        }
    }

    public record DimensionOverview(
            String id,
            long revision,
            List<RegionSummary> regions) {
        public DimensionOverview {
            id = validDimension(id);
            // Regions are sorted by Z, then X, so the stored and serialized order does not depend
            // on the caller's order. toList returns an unmodifiable list.
            regions = (regions == null ? List.<RegionSummary>of() : regions).stream()
                    .sorted(
                            Comparator.comparingInt(RegionSummary::regionZ)
                                    .thenComparingInt(RegionSummary::regionX))
                    .toList();
            if (regions.size() > MAX_REGIONS_PER_DIMENSION) {
                throw new IllegalArgumentException(
                        "Too many regions in dimension " + id);
            }
        }
    }

    public record Overview(
            String selectedDimension,
            double playerX,
            double playerZ,
            float playerYaw,
            List<DimensionOverview> dimensions) {
        /**
         * Rechecks the per-dimension and total region limits that readOverview enforces, so
         * writeOverview never emits an overview that its reader would refuse.
         */
        public Overview {
            selectedDimension = validDimension(selectedDimension);
            if (!Double.isFinite(playerX)
                    || !Double.isFinite(playerZ)
                    || !Float.isFinite(playerYaw)) {
                throw new IllegalArgumentException(
                        "Administrative map player position must be finite");
            }
            dimensions = List.copyOf(dimensions == null ? List.of() : dimensions);
            if (dimensions.size() > MAX_DIMENSIONS) {
                throw new IllegalArgumentException(
                        "Too many administrative map dimensions");
            }
            // Each dimension is already capped at 4096 regions by its own constructor; this sum
            // enforces the shared cap across all dimensions.
            int total = dimensions.stream()
                    .mapToInt(dimension -> dimension.regions().size())
                    .sum();
            if (total > MAX_TOTAL_REGIONS) {
                throw new IllegalArgumentException(
                        "Too many administrative map regions");
            }
        }
    }

    /**
     * One 256 by 256 region image, with one pixel value and one material key per entry.
     */
    public record Tile(
            String dimension,
            int regionX,
            int regionZ,
            long revision,
            int size,
            int[] pixels,
            int[] materials) {
        public Tile {
            dimension = validDimension(dimension);
            regionX = validRegionCoordinate(regionX);
            regionZ = validRegionCoordinate(regionZ);
            if (size != TILE_SIZE) {
                throw new IllegalArgumentException(
                        "Administrative map tile size must be " + TILE_SIZE);
            }
            // A null array becomes empty and then fails the length check, so every stored tile has
            // exactly 65536 entries. The clone keeps the record separate from the caller's array.
            pixels = pixels == null ? new int[0] : pixels.clone();
            if (pixels.length != TILE_PIXELS) {
                throw new IllegalArgumentException(
                        "Administrative map tile must contain "
                                + TILE_PIXELS + " pixels");
            }
            materials = materials == null ? new int[0] : materials.clone();
            if (materials.length != TILE_PIXELS) {
                throw new IllegalArgumentException(
                        "Administrative map tile must contain "
                                + TILE_PIXELS + " material samples");
            }
            // Material keys must be zero or greater. The six-argument constructor's zero-filled
            // array always meets this.
            for (int material : materials) {
                if (material < 0) {
                    throw new IllegalArgumentException(
                            "Administrative map material keys must be non-negative");
                }
            }
        }

        /**
         * Convenience form that supplies an all-zero materials array of TILE_PIXELS entries.
         */
        public Tile(
                String dimension,
                int regionX,
                int regionZ,
                long revision,
                int size,
                int[] pixels) {
            this(
                    dimension,
                    regionX,
                    regionZ,
                    revision,
                    size,
                    pixels,
                    new int[TILE_PIXELS]);
        }

        @Override
        public int[] pixels() {
            // Both array accessors return copies, so the record's contents cannot be changed
            // through them.
            return pixels.clone();
        }

        @Override
        public int[] materials() {
            return materials.clone();
        }
    }
}
