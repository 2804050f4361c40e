/*
 * Builds an immutable snapshot of which chunks an Anvil region directory holds, reading only the
 * first header sector of each region file. scan keeps files whose names parse to region
 * coordinates within fixed bounds and sorts them by x then z. It then passes each file to
 * readStable, which retries until the file metadata matches on both sides of the read, and then
 * hands the bytes to decode. decode turns the 1024 location entries into a bit set of occupied
 * slots plus a per-file fingerprint, and the constructor folds every fingerprint into a single
 * revision value. Lookups map world chunk coordinates onto a region and a local slot.
 */
package fr.renrenix.rp.adminmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

/**
 * Immutable, read-only index of an Anvil region directory.
 *
 * <p>The scanner validates only the {@code r.X.Z.mca} namespace and inspects each file's 4 KiB
 * location table. Chunk payloads are never decompressed. Files are considered stable only when two
 * consecutive metadata snapshots and the channel size agree.</p>
 */
public final class AdminMapRegionIndex {
    public static final int REGION_SIDE_CHUNKS = 32;
    public static final int CHUNKS_PER_REGION = REGION_SIDE_CHUNKS * REGION_SIDE_CHUNKS;
    public static final int ANVIL_SECTOR_BYTES = 4096;
    public static final int LOCATION_HEADER_BYTES = ANVIL_SECTOR_BYTES;
    public static final int ANVIL_HEADER_BYTES = LOCATION_HEADER_BYTES * 2;
    public static final int DEFAULT_MAX_REGION_FILES = 16_384;

    /**
     * Both groups accept an optional minus sign and any number of digits, so parsing can overflow
     * int and is guarded in scan.
     */
    private static final Pattern REGION_FILE = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.mca$");
    /**
     * Once this many attempts see the file change, readStable throws, and scan counts the file as
     * skipped.
     */
    private static final int MAX_STABLE_READ_ATTEMPTS = 3;
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private final class_2960 dimensionId;
    private final Path regionDirectory;
    private final Map<RegionPos, Region> byPosition;
    private final List<Region> regions;
    private final int candidateChunkCount;
    /**
     * Counts only files whose read threw; files that are too small or have no occupied slot are
     * left out without being counted here.
     */
    private final int skippedRegionFiles;
    private final long revision;

    private AdminMapRegionIndex(class_2960 dimensionId, Path regionDirectory,
                                Map<RegionPos, Region> regions, int skippedRegionFiles) {
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.regionDirectory = Objects.requireNonNull(regionDirectory, "regionDirectory")
                .toAbsolutePath().normalize();
        // Copying into a LinkedHashMap keeps the x-then-z order that scan inserted, and the
        // regions list below follows that same order.
        this.byPosition = Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        this.regions = List.copyOf(regions.values());
        this.candidateChunkCount = this.regions.stream().mapToInt(Region::fullChunkCount).sum();
        this.skippedRegionFiles = skippedRegionFiles;

        // mix is order-sensitive, so revision depends on the sorted region order. An empty index
        // yields a value that depends only on the dimension id string, and its int hash is
        // sign-extended to long before mixing.
        long computed = FNV_OFFSET_BASIS;
        computed = mix(computed, dimensionId.toString().hashCode());
        for (Region region : this.regions) {
            computed = mix(computed, region.regionX());
            computed = mix(computed, region.regionZ());
            computed = mix(computed, region.fingerprint());
        }
        this.revision = computed;
    }

    /** Scans a dimension directory using {@link #DEFAULT_MAX_REGION_FILES} as a defensive ceiling. */
    public static AdminMapRegionIndex scan(class_2960 dimensionId, Path regionDirectory) throws IOException {
        return scan(dimensionId, regionDirectory, DEFAULT_MAX_REGION_FILES);
    }

    /** Scans a dimension directory and fails if more than {@code maxRegionFiles} regions are present. */
    public static AdminMapRegionIndex scan(class_2960 dimensionId, Path regionDirectory,
                                           int maxRegionFiles) throws IOException {
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(regionDirectory, "regionDirectory");
        if (maxRegionFiles < 1) {
            throw new IllegalArgumentException("maxRegionFiles must be positive");
        }
        Path normalizedDirectory = regionDirectory.toAbsolutePath().normalize();
        // A missing directory, or one reached through a symbolic link, gives an empty index rather
        // than an error.
        if (!Files.isDirectory(normalizedDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return new AdminMapRegionIndex(dimensionId, normalizedDirectory, Map.of(), 0);
        }

        List<Candidate> candidates = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(normalizedDirectory)) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                Matcher matcher = REGION_FILE.matcher(fileName);
                // Entries with non-matching names and non-regular entries, including symbolic
                // links, are ignored and are not counted as skipped.
                if (!matcher.matches() || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                final int regionX;
                final int regionZ;
                try {
                    regionX = Integer.parseInt(matcher.group(1));
                    regionZ = Integer.parseInt(matcher.group(2));
                } catch (NumberFormatException ignored) {
                    continue; // The pattern accepts any digit count; overflowing names are skipped.
                }
                // Names outside these bounds are dropped silently rather than counted as skipped.
                if (regionX < -58_594 || regionX > 58_593
                        || regionZ < -58_594 || regionZ > 58_593) continue;
                // The check runs before adding, so with a limit of 2 the third accepted file
                // throws and aborts the whole scan; only files that passed the filters above count
                // toward the limit.
                if (candidates.size() >= maxRegionFiles) {
                    throw new IOException("Admin map region-file limit exceeded: " + maxRegionFiles);
                }
                candidates.add(new Candidate(path, new RegionPos(regionX, regionZ)));
            }
        }
        // Sorting makes the order independent of directory listing order, so the same contents
        // always produce the same revision.
        candidates.sort(Comparator
                .comparingInt((Candidate candidate) -> candidate.pos().x())
                .thenComparingInt(candidate -> candidate.pos().z()));

        Map<RegionPos, Region> regions = new LinkedHashMap<>();
        int skipped = 0;
        for (Candidate candidate : candidates) {
            try {
                Region region = readStable(candidate.path(), candidate.pos());
                // A null result (file too small, not regular, or cut short) and a region with zero
                // occupied slots are both dropped without counting as skipped.
                if (region != null && region.fullChunkCount() > 0) {
                    regions.put(candidate.pos(), region);
                }
            } catch (IOException | RuntimeException ignored) {
                skipped++;
            }
        }
        return new AdminMapRegionIndex(dimensionId, normalizedDirectory, regions, skipped);
    }

    public class_2960 dimensionId() {
        return dimensionId;
    }

    public Path regionDirectory() {
        return regionDirectory;
    }

    public List<Region> regions() {
        return regions;
    }

    public Optional<Region> region(int regionX, int regionZ) {
        return Optional.ofNullable(byPosition.get(new RegionPos(regionX, regionZ)));
    }

    /**
     * Example: chunkX = -1 gives regionX = floorDiv(-1, 32) = -1 and local x = floorMod(-1, 32) =
     * 31, so negative chunks land in the last column of the region to their west.
     */
    public boolean containsChunk(int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, REGION_SIDE_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, REGION_SIDE_CHUNKS);
        Region region = byPosition.get(new RegionPos(regionX, regionZ));
        return region != null
                && region.containsLocalChunk(Math.floorMod(chunkX, REGION_SIDE_CHUNKS),
                Math.floorMod(chunkZ, REGION_SIDE_CHUNKS));
    }

    public int regionCount() {
        return regions.size();
    }

    public int candidateChunkCount() {
        return candidateChunkCount;
    }

    public int skippedRegionFiles() {
        return skippedRegionFiles;
    }

    /** Change marker derived from the indexed region headers, sizes and modification times. */
    public long revision() {
        return revision;
    }

    private static Region readStable(Path path, RegionPos pos) throws IOException {
        for (int attempt = 0; attempt < MAX_STABLE_READ_ATTEMPTS; attempt++) {
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // Files shorter than the two header sectors (8192 bytes) are treated as holding no
            // chunks.
            if (!before.isRegularFile() || before.size() < ANVIL_HEADER_BYTES) return null;

            // Only the first sector, the location table, is read; the second header sector is
            // never loaded.
            byte[] header = new byte[ANVIL_SECTOR_BYTES];
            long channelSize;
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                channelSize = channel.size();
                ByteBuffer destination = ByteBuffer.wrap(header);
                // A single read may return fewer bytes than requested, so the loop keeps reading
                // until the buffer is full. A return of -1 means the file ended early, and the
                // file is then treated as absent.
                while (destination.hasRemaining()) {
                    int read = channel.read(destination);
                    if (read < 0) return null;
                }
            }

            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // On a mismatch the loop retries from fresh attributes.
            if (sameSnapshot(before, after, channelSize)) {
                return decode(pos, header, channelSize, after.lastModifiedTime().toMillis());
            }
        }
        throw new IOException("Region changed while its read-only header was scanned: " + path);
    }

    private static boolean sameSnapshot(BasicFileAttributes before, BasicFileAttributes after,
                                        long channelSize) {
        // The size must agree in both snapshots and on the open channel, and the modification time
        // and file key must not change. Together these catch a file that is rewritten or replaced
        // during the read. Objects.equals treats two null keys as equal.
        return before.size() == channelSize
                && after.size() == channelSize
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    private static Region decode(RegionPos pos, byte[] header, long fileSize,
                                 long modifiedMillis) {
        ByteBuffer locations = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        BitSet occupied = new BitSet(CHUNKS_PER_REGION);
        for (int slot = 0; slot < CHUNKS_PER_REGION; slot++) {
            // Each big-endian 4-byte entry holds the sector offset in its top 24 bits and the
            // sector count in its low 8 bits. Example: 0x00000201 gives offset 2 and count 1, so
            // endByte is 2*4096 + 4096 = 12288, and the slot is set only if the file is at least
            // 12288 bytes long.
            int location = locations.getInt();
            int sectorOffset = location >>> 8;
            int sectorCount = location & 0xff;
            // Offsets 0 and 1 would point inside the two header sectors, and a count of 0 marks an
            // empty slot.
            if (sectorOffset < 2 || sectorCount == 0) continue;
            // The sum is computed in long because an offset of up to 2^24-1 times 4096 exceeds the
            // int range.
            long endByte = (long) sectorOffset * ANVIL_SECTOR_BYTES
                    + (long) sectorCount * ANVIL_SECTOR_BYTES;
            if (endByte <= fileSize) {
                occupied.set(slot);
            }
        }
        // FNV-1a runs over the 4096 header bytes and then over size and modification time, so
        // touching or resizing a file changes the fingerprint even when its header is identical.
        long fingerprint = FNV_OFFSET_BASIS;
        for (byte b : header) {
            fingerprint ^= Byte.toUnsignedInt(b);
            fingerprint *= FNV_PRIME;
        }
        fingerprint = mix(fingerprint, fileSize);
        fingerprint = mix(fingerprint, modifiedMillis);
        return new Region(pos.x(), pos.z(), occupied, fingerprint);
    }

    private static long mix(long seed, long value) {
        long result = seed;
        // Feeds the eight bytes of value, lowest byte first, each through an xor followed by a
        // multiply by the prime.
        for (int shift = 0; shift < Long.BYTES * 8; shift += 8) {
            result ^= (value >>> shift) & 0xffL;
            result *= FNV_PRIME;
        }
        return result;
    }

    public static final class Region {
        private final int regionX;
        private final int regionZ;
        private final BitSet candidateChunks;
        private final int fullChunkCount;
        private final long fingerprint;

        private Region(int regionX, int regionZ, BitSet candidateChunks, long fingerprint) {
            this.regionX = regionX;
            this.regionZ = regionZ;
            // Cloning keeps later changes to the caller's bit set out of this region, and the
            // cardinality counts its set bits.
            this.candidateChunks = (BitSet) candidateChunks.clone();
            this.fullChunkCount = candidateChunks.cardinality();
            this.fingerprint = fingerprint;
        }

        public int regionX() {
            return regionX;
        }

        public int regionZ() {
            return regionZ;
        }

        public int fullChunkCount() {
            return fullChunkCount;
        }

        public long fingerprint() {
            return fingerprint;
        }

        public boolean containsLocalChunk(int localChunkX, int localChunkZ) {
            if (localChunkX < 0 || localChunkX >= REGION_SIDE_CHUNKS
                    || localChunkZ < 0 || localChunkZ >= REGION_SIDE_CHUNKS) {
                return false;
            }
            // Example: local (3, 2) reads bit 3 + 2*32 = 67.
            return candidateChunks.get(localChunkX + localChunkZ * REGION_SIDE_CHUNKS);
        }

        /** {@code bit = localX + localZ * 32}, matching the Anvil slot order in the header. */
        public BitSet copyCandidateChunks() {
            // Returns a copy, so callers cannot alter the region's stored slots.
            return (BitSet) candidateChunks.clone();
        }
    }

    private record RegionPos(int x, int z) {
    }

    private record Candidate(Path path, RegionPos pos) {
    }
}
