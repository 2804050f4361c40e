/*
 * Builds an 8x8 grid of surface samples from a saved chunk's NBT for an administrative map.
 * sampleWithMaterials does the work: it rejects chunks whose status is not full or whose
 * coordinates differ, decodes the WORLD_SURFACE heightmap and each section's block palette, then
 * walks each sampled column down from the heightmap top to the first block whose map color is not
 * class_3620.field_16008. The two sample overloads differ only in how a palette entry becomes a
 * SurfaceMaterial: the public one resolves real block states, while the package one takes a color
 * resolver and leaves the raw state id at -1. Malformed data ends as an empty Optional; apart from
 * null arguments, only an out-of-range worldHeight throws to the caller.
 */
package fr.renrenix.rp.adminmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_3508;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_7871;

public final class AdminMapChunkSampler {
    /**
     * Eight samples per side of a 16-block chunk gives 64 samples, one per 2x2 block cell.
     */
    public static final int SAMPLES_PER_CHUNK_SIDE = 8;
    public static final int SAMPLE_COUNT = SAMPLES_PER_CHUNK_SIDE * SAMPLES_PER_CHUNK_SIDE;
    public static final int SAMPLE_BLOCK_STEP = 2;

    /**
     * These limits cap the memory and work a malformed or oversized chunk can cause before it is
     * rejected.
     */
    private static final int MAX_WORLD_HEIGHT = 4096;
    private static final int MAX_PALETTE_SIZE = 4096;
    private static final int MAX_TOTAL_PALETTE_ENTRIES = 8192;
    private static final int MAX_SECTIONS_SLACK = 4;
    /**
     * Odd local coordinates put each sample on the second block of its 2-block cell along each
     * axis.
     */
    private static final int[] SAMPLE_COORDINATES = {1, 3, 5, 7, 9, 11, 13, 15};

    private AdminMapChunkSampler() {
    }

    public static Optional<ChunkSample> sample(
        class_2487 chunkNbt,
        int expectedChunkX,
        int expectedChunkZ,
        int bottomY,
        int worldHeight,
        class_7871<class_2248> blockLookup
    ) {
        // Checked here rather than left to the lambda, because resolver exceptions are caught in
        // SectionPalette.read and would otherwise silently turn every block into the invisible
        // material.
        Objects.requireNonNull(blockLookup, "blockLookup");
        return sampleWithMaterials(
            chunkNbt,
            expectedChunkX,
            expectedChunkZ,
            bottomY,
            worldHeight,
            paletteEntry -> sampleMaterial(blockLookup, paletteEntry)
        );
    }

    static class_3620 sampleColor(class_7871<class_2248> blockLookup, class_2487 paletteEntry) {
        return sampleMaterial(blockLookup, paletteEntry).mapColor();
    }

    static SurfaceMaterial sampleMaterial(class_7871<class_2248> blockLookup, class_2487 paletteEntry) {
        // The palette entry is read into a block state, which gives both the map color and the raw
        // state id; an exception here becomes the invisible material in SectionPalette.read.
        class_2680 state = class_2512.method_10681(blockLookup, paletteEntry);
        return new SurfaceMaterial(
            state.method_26205(class_2682.field_12294, class_2338.field_10980),
            class_2248.method_9507(state)
        );
    }

    static Optional<ChunkSample> sample(
        class_2487 chunkNbt,
        int expectedChunkX,
        int expectedChunkZ,
        int bottomY,
        int worldHeight,
        PaletteColorResolver colorResolver
    ) {
        Objects.requireNonNull(chunkNbt, "chunkNbt");
        Objects.requireNonNull(colorResolver, "colorResolver");

        return sampleWithMaterials(
            chunkNbt,
            expectedChunkX,
            expectedChunkZ,
            bottomY,
            worldHeight,
            paletteEntry -> new SurfaceMaterial(colorResolver.resolve(paletteEntry), -1)
        );
    }

    static Optional<ChunkSample> sampleWithMaterials(
        class_2487 chunkNbt,
        int expectedChunkX,
        int expectedChunkZ,
        int bottomY,
        int worldHeight,
        PaletteMaterialResolver materialResolver
    ) {
        Objects.requireNonNull(chunkNbt, "chunkNbt");
        Objects.requireNonNull(materialResolver, "materialResolver");
        // Checked before the try block, so a bad height reaches the caller instead of becoming an
        // empty result.
        if (worldHeight < 1 || worldHeight > MAX_WORLD_HEIGHT) {
            throw new IllegalArgumentException("Unsupported world height: " + worldHeight);
        }
        // Stale or misplaced chunk data is skipped without being decoded.
        if (!isFullStatus(chunkNbt.method_10558("Status"))
            || !hasExpectedCoordinates(chunkNbt, expectedChunkX, expectedChunkZ)) {
            return Optional.empty();
        }

        try {
            class_3508 heightmap = readHeightmap(chunkNbt, worldHeight);
            Map<Integer, SectionPalette> sections = readSections(chunkNbt, worldHeight, materialResolver);
            byte[] mapColorIds = new byte[SAMPLE_COUNT];
            int[] rawBlockStateIds = new int[SAMPLE_COUNT];
            // Defaults for columns where no visible block is found: color id 0 from the fresh byte
            // array, state id -1, and a top one below the world (bottomY -64 gives -65).
            Arrays.fill(rawBlockStateIds, -1);
            int[] visibleTopY = new int[SAMPLE_COUNT];
            Arrays.fill(visibleTopY, bottomY - 1);

            for (int sampleZ = 0; sampleZ < SAMPLES_PER_CHUNK_SIDE; sampleZ++) {
                int localZ = SAMPLE_COORDINATES[sampleZ];
                for (int sampleX = 0; sampleX < SAMPLES_PER_CHUNK_SIDE; sampleX++) {
                    int localX = SAMPLE_COORDINATES[sampleX];
                    int sampleIndex = sampleX + sampleZ * SAMPLES_PER_CHUNK_SIDE;
                    // Heightmap index is x + z * 16. The stored height counts from the bottom, so
                    // with bottomY -64 a stored 128 gives topY 63.
                    int storedHeight = heightmap.method_15211(localX + localZ * 16);
                    int topY = bottomY + storedHeight - 1;
                    // A stored 0 means an empty column; heights outside the world are skipped
                    // rather than trusted.
                    if (storedHeight <= 0 || topY < bottomY || topY >= bottomY + worldHeight) {
                        continue;
                    }

                    // Walk down from the surface until a block with a visible map color is found.
                    for (int y = topY; y >= bottomY; y--) {
                        // floorDiv and floorMod keep negative y correct: y = -1 falls in section
                        // -1 at local y 15. Missing sections are treated as containing nothing
                        // visible.
                        SectionPalette section = sections.get(Math.floorDiv(y, 16));
                        if (section == null) {
                            continue;
                        }
                        SurfaceMaterial material = section.materialAt(localX, Math.floorMod(y, 16), localZ);
                        class_3620 color = material.mapColor();
                        if (color != null && color != class_3620.field_16008) {
                            // Stored as a byte and read back unsigned by ChunkSample.mapColorId.
                            mapColorIds[sampleIndex] = (byte) color.field_16021;
                            rawBlockStateIds[sampleIndex] = material.rawBlockStateId();
                            visibleTopY[sampleIndex] = y;
                            break;
                        }
                    }
                }
            }
            return Optional.of(new ChunkSample(mapColorIds, rawBlockStateIds, visibleTopY));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static boolean hasExpectedCoordinates(class_2487 nbt, int expectedChunkX, int expectedChunkZ) {
        return nbt.method_10573("xPos", 99)
            && nbt.method_10573("zPos", 99)
            && nbt.method_10550("xPos") == expectedChunkX
            && nbt.method_10550("zPos") == expectedChunkZ;
    }

    private static boolean isFullStatus(String status) {
        // Accepts both the namespaced and the bare status id.
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    private static class_3508 readHeightmap(class_2487 chunkNbt, int worldHeight) {
        // A missing Heightmaps compound or WORLD_SURFACE array rejects the chunk.
        if (!chunkNbt.method_10573("Heightmaps", 10)) {
            throw new MalformedChunkException();
        }
        class_2487 heightmaps = chunkNbt.method_10562("Heightmaps");
        if (!heightmaps.method_10573("WORLD_SURFACE", 12)) {
            throw new MalformedChunkException();
        }
        // Stored heights run from 0 to worldHeight inclusive, so the bit width is derived from
        // worldHeight + 1 values. There is one entry per column, 256 in all.
        int bits = class_3532.method_15342(worldHeight + 1);
        return new class_3508(bits, 16 * 16, heightmaps.method_10565("WORLD_SURFACE"));
    }

    private static Map<Integer, SectionPalette> readSections(
        class_2487 chunkNbt,
        int worldHeight,
        PaletteMaterialResolver materialResolver
    ) {
        if (!chunkNbt.method_10573("sections", 9)) {
            throw new MalformedChunkException();
        }
        class_2499 sectionList = chunkNbt.method_10554("sections", 10);
        // Example: worldHeight 384 allows 24 sections plus the slack of 4, so 28 sections.
        int maxSections = Math.floorDiv(worldHeight + 15, 16) + MAX_SECTIONS_SLACK;
        if (sectionList.size() > maxSections) {
            throw new MalformedChunkException();
        }

        Map<Integer, SectionPalette> sections = new HashMap<>();
        int totalPaletteEntries = 0;
        for (int index = 0; index < sectionList.size(); index++) {
            class_2487 sectionNbt = sectionList.method_10602(index);
            // A section without Y or block_states is skipped, so its blocks count as absent.
            if (!sectionNbt.method_10573("Y", 99)
                || !sectionNbt.method_10573("block_states", 10)) {
                continue;
            }
            int sectionY = sectionNbt.method_10550("Y");
            class_2487 blockStates = sectionNbt.method_10562("block_states");
            // Palette sizes are summed before decoding to bound work across all sections; addExact
            // turns an overflow into an exception that rejects the chunk.
            int paletteEntries = blockStates.method_10554("palette", 10).size();
            totalPaletteEntries = Math.addExact(totalPaletteEntries, paletteEntries);
            if (totalPaletteEntries > MAX_TOTAL_PALETTE_ENTRIES) {
                throw new MalformedChunkException();
            }
            SectionPalette palette = SectionPalette.read(blockStates, materialResolver);
            // Two sections with the same Y are treated as malformed.
            if (sections.putIfAbsent(sectionY, palette) != null) {
                throw new MalformedChunkException();
            }
        }
        return sections;
    }

    @FunctionalInterface
    interface PaletteColorResolver {
        class_3620 resolve(class_2487 paletteEntry);
    }

    @FunctionalInterface
    interface PaletteMaterialResolver {
        SurfaceMaterial resolve(class_2487 paletteEntry);
    }

    record SurfaceMaterial(class_3620 mapColor, int rawBlockStateId) {
        /**
         * Normalizes the fields: a null color becomes the invisible color and any id below -1
         * becomes -1.
         */
        SurfaceMaterial {
            mapColor = mapColor == null ? class_3620.field_16008 : mapColor;
            if (rawBlockStateId < -1) {
                rawBlockStateId = -1;
            }
        }
    }

    /**
     * Immutable result. Arrays are cloned both on construction and when copied out, and samples
     * are laid out row by row as x + z * 8.
     */
    public static final class ChunkSample {
        private final byte[] mapColorIds;
        private final int[] rawBlockStateIds;
        private final int[] visibleTopY;

        private ChunkSample(byte[] mapColorIds, int[] rawBlockStateIds, int[] visibleTopY) {
            if (mapColorIds.length != SAMPLE_COUNT
                || rawBlockStateIds.length != SAMPLE_COUNT
                || visibleTopY.length != SAMPLE_COUNT) {
                throw new IllegalArgumentException("Unexpected administrative-map sample size");
            }
            this.mapColorIds = mapColorIds.clone();
            this.rawBlockStateIds = rawBlockStateIds.clone();
            this.visibleTopY = visibleTopY.clone();
        }

        public int mapColorId(int sampleX, int sampleZ) {
            // Read unsigned, so stored bytes above 127 come back as 128 to 255.
            return Byte.toUnsignedInt(mapColorIds[index(sampleX, sampleZ)]);
        }

        public int visibleTopY(int sampleX, int sampleZ) {
            return visibleTopY[index(sampleX, sampleZ)];
        }

        public int rawBlockStateId(int sampleX, int sampleZ) {
            return rawBlockStateIds[index(sampleX, sampleZ)];
        }

        public byte[] copyMapColorIds() {
            return mapColorIds.clone();
        }

        public int[] copyVisibleTopY() {
            return visibleTopY.clone();
        }

        /**
         * Example: sample (3, 2) maps to index 3 + 2 * 8 = 19; anything outside 0..7 on either
         * axis throws.
         */
        private static int index(int sampleX, int sampleZ) {
            if (sampleX < 0 || sampleX >= SAMPLES_PER_CHUNK_SIDE
                || sampleZ < 0 || sampleZ >= SAMPLES_PER_CHUNK_SIDE) {
                throw new IndexOutOfBoundsException("Sample outside 8x8 grid");
            }
            return sampleX + sampleZ * SAMPLES_PER_CHUNK_SIDE;
        }
    }

    /**
     * Holds a section's resolved palette and its packed index array. For a single-entry palette
     * the storage is null and every block uses entry 0.
     */
    private static final class SectionPalette {
        private final SurfaceMaterial[] palette;
        private final class_3508 storage;

        private SectionPalette(SurfaceMaterial[] palette, class_3508 storage) {
            this.palette = palette;
            this.storage = storage;
        }

        static SectionPalette read(class_2487 blockStates, PaletteMaterialResolver materialResolver) {
            if (!blockStates.method_10573("palette", 9)) {
                throw new MalformedChunkException();
            }
            class_2499 paletteNbt = blockStates.method_10554("palette", 10);
            // An empty palette, or one larger than 4096 entries, rejects the chunk.
            if (paletteNbt.isEmpty() || paletteNbt.size() > MAX_PALETTE_SIZE) {
                throw new MalformedChunkException();
            }
            SurfaceMaterial[] materials = new SurfaceMaterial[paletteNbt.size()];
            for (int index = 0; index < paletteNbt.size(); index++) {
                SurfaceMaterial material;
                // A resolver failure or a null result becomes the invisible material, so one
                // unknown block does not reject the chunk.
                try {
                    material = materialResolver.resolve(paletteNbt.method_10602(index));
                } catch (RuntimeException ignored) {
                    material = new SurfaceMaterial(class_3620.field_16008, -1);
                }
                materials[index] = material == null
                    ? new SurfaceMaterial(class_3620.field_16008, -1)
                    : material;
            }
            if (materials.length == 1) {
                return new SectionPalette(materials, null);
            }
            // Palettes with two or more entries need the packed data array.
            if (!blockStates.method_10573("data", 12)) {
                throw new MalformedChunkException();
            }
            // The bit width grows with palette size but is never below 4. The storage holds one
            // entry for each of the 4096 blocks.
            int bits = Math.max(4, class_3532.method_15342(materials.length));
            class_3508 storage = new class_3508(bits, 16 * 16 * 16, blockStates.method_10565("data"));
            return new SectionPalette(materials, storage);
        }

        SurfaceMaterial materialAt(int localX, int localY, int localZ) {
            // Index layout is y * 256 + z * 16 + x: x 5, y 2, z 3 gives 512 + 48 + 5 = 565.
            int paletteIndex = storage == null ? 0 : storage.method_15211(localY << 8 | localZ << 4 | localX);
            // A packed index outside the palette rejects the whole chunk through the catch in
            // sampleWithMaterials.
            if (paletteIndex < 0 || paletteIndex >= palette.length) {
                throw new MalformedChunkException();
            }
            return palette[paletteIndex];
        }
    }

    /**
     * Marks malformed chunk data; it is caught only in sampleWithMaterials, where it becomes an
     * empty result.
     */
    private static final class MalformedChunkException extends RuntimeException {
    }
}
