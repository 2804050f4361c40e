/*
 * Reads outfit meshes from a binary stream and memoizes each result by class_2960 id. On a miss,
 * get reads the resource through the client's class_3300. It checks the header (magic, version,
 * asset id, ownership string, two SHA-256 fingerprints), then hands off to readLegacy for version
 * 1 or readMaterialized for versions 2 and 3. Both share the part, triangle and vertex readers and
 * a running triangle budget. Failed loads are cached as empty too, and only the listener from
 * registerReloadListener clears CACHE, so without that call entries stay for the whole session.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/** Parses binary outfit mesh files and caches them until the client resources reload. */
final class OutfitMeshLoader {
    /**
     * Expected first int of every mesh file; any other value is rejected before anything else is
     * read.
     */
    static final int MAGIC = 0x4153544D;
    static final int LEGACY_VERSION = 1;
    static final int INTERMEDIATE_VERSION = 2;
    /**
     * Highest accepted format; only version 3 stores a render type and double-sided flag for each
     * material and each batch.
     */
    static final int VERSION = 3;
    /**
     * The string read after the asset id must equal this exactly, or the file is rejected.
     */
    static final String COPYRIGHT = "Copyright Renrenix - All rights reserved";
    /**
     * These caps are checked as each count is read, before the count sizes an ArrayList, so a
     * corrupt count cannot force a huge allocation; triangle caps apply per part and across the
     * whole mesh.
     */
    private static final int MAX_MATERIALS = 64;
    private static final int MAX_PARTS = 64;
    private static final int MAX_BATCHES_PER_PART = 64;
    private static final int MAX_TRIANGLES_PER_PART = 100_000;
    private static final int MAX_TOTAL_TRIANGLES = 200_000;
    /**
     * Exactly 64 hex digits in either case; matches() requires the whole string to fit.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final class_2960 RELOAD_ID = new class_2960("renrenix_rp", "outfit_mesh_cache");
    /**
     * Failed ids map to Optional.empty(), so a broken file is read and logged once per reload
     * rather than on every later get; all access is under synchronized (CACHE).
     */
    private static final Map<class_2960, Optional<OutfitMesh>> CACHE = new HashMap<>();
    /**
     * Guarded by the class lock of registerReloadListener, so repeated calls register a single
     * listener.
     */
    private static boolean reloadListenerRegistered;

    private OutfitMeshLoader() {
    }

    static synchronized void registerReloadListener() {
        if (reloadListenerRegistered) return;
        // The listener is registered for class_3264.field_14188 resources; its method_14491 runs
        // on each reload and empties CACHE so the next get re-reads files.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
            new SimpleSynchronousResourceReloadListener() {
                @Override public class_2960 getFabricId() { return RELOAD_ID; }

                @Override public void method_14491(class_3300 manager) {
                    synchronized (CACHE) { CACHE.clear(); }
                }
            }
        );
        reloadListenerRegistered = true;
    }

    /**
     * The whole load runs while holding CACHE's lock, so concurrent callers wait and each id is
     * read at most once between reloads. Any Exception, checked or unchecked, is logged and cached
     * as an empty result.
     */
    static Optional<OutfitMesh> get(class_2960 meshId) {
        synchronized (CACHE) {
            Optional<OutfitMesh> cached = CACHE.get(meshId);
            if (cached != null) return cached;

            Optional<OutfitMesh> loaded;
            try {
                OutfitMesh mesh = read(class_310.method_1551().method_1478(), meshId);
                RenrenixRpMod.LOGGER.info(
                    "Tenue chargee {}: {} triangles, {} parties, {} lots, {} materiaux",
                    meshId, mesh.triangleCount(), mesh.partCount(), mesh.batchCount(), mesh.materialCount()
                );
                loaded = Optional.of(mesh);
            } catch (Exception exception) {
                RenrenixRpMod.LOGGER.error("Impossible de charger le maillage de tenue {}", meshId, exception);
                loaded = Optional.empty();
            }
            CACHE.put(meshId, loaded);
            return loaded;
        }
    }

    private static OutfitMesh read(class_3300 manager, class_2960 meshId) throws IOException {
        // A missing resource becomes an IOException so it takes the same log-and-cache-empty path
        // in get.
        class_3298 resource = manager.method_14486(meshId)
            .orElseThrow(() -> new IOException("Missing outfit resource " + meshId));
        return read(resource.method_14482(), meshId);
    }

    /**
     * Field order is fixed: magic, version, asset id, ownership string, OBJ hash, MTL hash, then
     * the version-specific body. Try-with-resources closes the stream, and an EOFException from
     * any read is rethrown as a truncation IOException.
     */
    static OutfitMesh read(InputStream resource, class_2960 meshId) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(resource))) {
            if (input.readInt() != MAGIC) throw new IOException("Invalid outfit mesh magic for " + meshId);
            int version = input.readInt();
            if (version != LEGACY_VERSION && version != INTERMEDIATE_VERSION && version != VERSION) {
                throw new IOException("Unsupported outfit mesh version " + version + " for " + meshId);
            }

            String assetId = required(input.readUTF(), "asset id");
            String copyright = input.readUTF();
            if (!COPYRIGHT.equals(copyright)) throw new IOException("Missing Renrenix ownership metadata in " + meshId);
            String objHash = sha256(input.readUTF(), "OBJ");
            String mtlHash = sha256(input.readUTF(), "MTL");

            OutfitMesh mesh = version == LEGACY_VERSION
                ? readLegacy(input, meshId, assetId, copyright, objHash, mtlHash)
                : readMaterialized(input, meshId, assetId, copyright, objHash, mtlHash, version);
            // After the body the stream must be exhausted; even one extra byte means the counts
            // disagree with the data, so the file is rejected.
            if (input.read() != -1) throw new IOException("Unexpected trailing data in " + meshId);
            return mesh;
        } catch (EOFException exception) {
            throw new IOException("Truncated outfit mesh " + meshId, exception);
        }
    }

    /**
     * Version 1 body: one texture shared by every part, wrapped in a single white material named
     * legacy. The eight-argument Material constructor is used, so render type and sidedness come
     * from OutfitMesh. Each part stores a triangle count and its triangles directly as one batch,
     * and a count of zero passes validateTriangleCount here.
     */
    private static OutfitMesh readLegacy(
        DataInputStream input,
        class_2960 meshId,
        String assetId,
        String copyright,
        String objHash,
        String mtlHash
    ) throws IOException {
        // Legacy order is hash then id; the materialized body stores id before hash.
        String textureHash = sha256(input.readUTF(), "texture");
        class_2960 texture = identifier(input.readUTF(), "texture id", meshId);
        OutfitMesh.Material material = new OutfitMesh.Material(
            "legacy", OutfitMesh.MaterialKind.TEXTURE, texture, textureHash, 1f, 1f, 1f, 1f
        );
        int partCount = partCount(input, meshId);
        EnumMap<OutfitCatalog.Part, List<OutfitMesh.Batch>> parts = new EnumMap<>(OutfitCatalog.Part.class);
        int totalTriangles = 0;

        for (int partIndex = 0; partIndex < partCount; partIndex++) {
            OutfitCatalog.Part part = part(input, meshId);
            rejectDuplicatePart(parts, part, meshId);
            int triangleCount = input.readInt();
            validateTriangleCount(triangleCount, part, meshId);
            totalTriangles = addTriangles(totalTriangles, triangleCount, meshId);
            parts.put(
                part,
                List.of(new OutfitMesh.Batch(material, readTriangles(input, triangleCount)))
            );
        }

        return new OutfitMesh(assetId, copyright, objHash, mtlHash, List.of(material), parts);
    }

    /**
     * Versions 2 and 3: a material table, then parts whose batches reference materials by index.
     * Version 2 stores no render policy, so its materials default to CUTOUT and double-sided, and
     * its batches copy their material's values.
     */
    private static OutfitMesh readMaterialized(
        DataInputStream input,
        class_2960 meshId,
        String assetId,
        String copyright,
        String objHash,
        String mtlHash,
        int version
    ) throws IOException {
        int materialCount = input.readInt();
        // Zero is rejected as well as anything above 64; the unused-material check below then ties
        // every material to at least one batch.
        if (materialCount <= 0 || materialCount > MAX_MATERIALS) {
            throw new IOException("Invalid material count " + materialCount + " in " + meshId);
        }
        List<OutfitMesh.Material> materials = new ArrayList<>(materialCount);
        Set<String> materialNames = new HashSet<>();
        for (int materialIndex = 0; materialIndex < materialCount; materialIndex++) {
            String sourceName = required(input.readUTF(), "material name");
            if (!materialNames.add(sourceName)) {
                throw new IOException("Duplicate material " + sourceName + " in " + meshId);
            }
            // Kind byte 0 is TEXTURE and 1 is FLAT, and any other value rejects the file; a
            // texture id and hash are read for both kinds.
            OutfitMesh.MaterialKind kind = switch (input.readUnsignedByte()) {
                case 0 -> OutfitMesh.MaterialKind.TEXTURE;
                case 1 -> OutfitMesh.MaterialKind.FLAT;
                default -> throw new IOException("Unknown material kind in " + meshId);
            };
            class_2960 texture = identifier(input.readUTF(), "texture id", meshId);
            String textureHash = sha256(input.readUTF(), "texture");
            // Each channel must be finite and within [0, 1]; 1.2 or NaN rejects the file.
            float red = color(input.readFloat(), "red", meshId);
            float green = color(input.readFloat(), "green", meshId);
            float blue = color(input.readFloat(), "blue", meshId);
            float alpha = color(input.readFloat(), "alpha", meshId);
            OutfitMesh.RenderType renderType = version >= VERSION
                ? renderType(input, "material", meshId)
                : OutfitMesh.RenderType.CUTOUT;
            boolean doubleSided = version >= VERSION ? input.readBoolean() : true;
            materials.add(new OutfitMesh.Material(
                sourceName, kind, texture, textureHash, red, green, blue, alpha,
                renderType, doubleSided
            ));
        }

        int partCount = partCount(input, meshId);
        EnumMap<OutfitCatalog.Part, List<OutfitMesh.Batch>> parts = new EnumMap<>(OutfitCatalog.Part.class);
        // Records which material indexes some batch referenced; it is checked after all parts are
        // read.
        boolean[] usedMaterials = new boolean[materialCount];
        int totalTriangles = 0;

        for (int partIndex = 0; partIndex < partCount; partIndex++) {
            OutfitCatalog.Part part = part(input, meshId);
            rejectDuplicatePart(parts, part, meshId);
            int batchCount = input.readInt();
            if (batchCount <= 0 || batchCount > MAX_BATCHES_PER_PART) {
                throw new IOException("Invalid batch count for " + part + " in " + meshId);
            }
            List<OutfitMesh.Batch> batches = new ArrayList<>(batchCount);
            // Holds material index, render type and sidedness for each batch seen in this part. In
            // version 3 one material may appear twice with different policies. In version 2 the
            // policy comes from the material, so any repeated index within a part counts as a
            // duplicate.
            Set<BatchKey> partPolicies = new HashSet<>();
            int partTriangles = 0;
            for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                int materialIndex = input.readInt();
                if (materialIndex < 0 || materialIndex >= materials.size()) {
                    throw new IOException("Invalid material index for " + part + " in " + meshId);
                }
                OutfitMesh.RenderType renderType = version >= VERSION
                    ? renderType(input, "batch", meshId)
                    : materials.get(materialIndex).renderType();
                boolean doubleSided = version >= VERSION
                    ? input.readBoolean()
                    : materials.get(materialIndex).doubleSided();
                if (!partPolicies.add(new BatchKey(materialIndex, renderType, doubleSided))) {
                    throw new IOException(
                        "Duplicate material/render-policy batch for " + part + " in " + meshId
                    );
                }
                int triangleCount = input.readInt();
                // Zero is rejected here because validateTriangleCount alone would allow it.
                if (triangleCount <= 0) {
                    throw new IOException("Empty material batch for " + part + " in " + meshId);
                }
                validateTriangleCount(triangleCount, part, meshId);
                // Written as subtraction so the sum cannot overflow int: with 80_000 already in
                // the part, a batch of 30_000 fails because 80_000 > 100_000 - 30_000 = 70_000.
                if (partTriangles > MAX_TRIANGLES_PER_PART - triangleCount) {
                    throw new IOException("Too many triangles for " + part + " in " + meshId);
                }
                partTriangles += triangleCount;
                totalTriangles = addTriangles(totalTriangles, triangleCount, meshId);
                usedMaterials[materialIndex] = true;
                batches.add(new OutfitMesh.Batch(
                    materials.get(materialIndex), renderType, doubleSided,
                    readTriangles(input, triangleCount)
                ));
            }
            // List.copyOf stores an unmodifiable list in the mesh.
            parts.put(part, List.copyOf(batches));
        }

        // Every declared material must be referenced by at least one batch in some part.
        for (int materialIndex = 0; materialIndex < usedMaterials.length; materialIndex++) {
            if (!usedMaterials[materialIndex]) {
                throw new IOException(
                    "Unused material " + materials.get(materialIndex).sourceName() + " in " + meshId
                );
            }
        }

        return new OutfitMesh(assetId, copyright, objHash, mtlHash, materials, parts);
    }

    /**
     * Byte 0 is OPAQUE, 1 is CUTOUT and 2 is TRANSLUCENT; owner only names material or batch in
     * the error text.
     */
    private static OutfitMesh.RenderType renderType(
        DataInputStream input, String owner, class_2960 meshId
    ) throws IOException {
        return switch (input.readUnsignedByte()) {
            case 0 -> OutfitMesh.RenderType.OPAQUE;
            case 1 -> OutfitMesh.RenderType.CUTOUT;
            case 2 -> OutfitMesh.RenderType.TRANSLUCENT;
            default -> throw new IOException("Unknown " + owner + " render type in " + meshId);
        };
    }

    private static int partCount(DataInputStream input, class_2960 meshId) throws IOException {
        int partCount = input.readInt();
        // Both bodies accept 1 to 64 parts.
        if (partCount <= 0 || partCount > MAX_PARTS) {
            throw new IOException("Invalid part count " + partCount + " in " + meshId);
        }
        return partCount;
    }

    private static OutfitCatalog.Part part(DataInputStream input, class_2960 meshId) throws IOException {
        try {
            // The name must match an enum constant exactly, case included; an unknown name's
            // IllegalArgumentException is rethrown so read reports every format error as
            // IOException.
            return OutfitCatalog.Part.valueOf(input.readUTF());
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown outfit body part in " + meshId, exception);
        }
    }

    private static void rejectDuplicatePart(
        Map<OutfitCatalog.Part, ?> parts, OutfitCatalog.Part part, class_2960 meshId
    ) throws IOException {
        // The EnumMap holds one entry per body part, and a second put for the same part would
        // silently replace the first.
        if (parts.containsKey(part)) {
            throw new IOException("Duplicate outfit body part " + part + " in " + meshId);
        }
    }

    private static void validateTriangleCount(
        int triangleCount, OutfitCatalog.Part part, class_2960 meshId
    ) throws IOException {
        // Limits one count to 0..100_000 before it sizes a list; negative counts are rejected.
        if (triangleCount < 0 || triangleCount > MAX_TRIANGLES_PER_PART) {
            throw new IOException("Invalid triangle count for " + part + " in " + meshId);
        }
    }

    private static int addTriangles(int total, int count, class_2960 meshId) throws IOException {
        // Compared as total > 200_000 - count so the sum never overflows: 150_000 plus 60_000
        // fails since 150_000 > 140_000, while 150_000 plus 50_000 reaches exactly the cap and
        // passes.
        if (total > MAX_TOTAL_TRIANGLES - count) {
            throw new IOException("Outfit mesh is too large: " + meshId);
        }
        return total + count;
    }

    /**
     * Each triangle is three vertices of eight 4-byte floats, 96 bytes in all, so a count of 1_000
     * consumes 96_000 bytes.
     */
    private static List<OutfitMesh.Triangle> readTriangles(DataInputStream input, int triangleCount)
        throws IOException {
        List<OutfitMesh.Triangle> triangles = new ArrayList<>(triangleCount);
        for (int triangleIndex = 0; triangleIndex < triangleCount; triangleIndex++) {
            triangles.add(new OutfitMesh.Triangle(
                readVertex(input),
                readVertex(input),
                readVertex(input)
            ));
        }
        return List.copyOf(triangles);
    }

    private static OutfitMesh.Vertex readVertex(DataInputStream input) throws IOException {
        float x = finite(input.readFloat());
        float y = finite(input.readFloat());
        float z = finite(input.readFloat());
        float u = finite(input.readFloat());
        float v = finite(input.readFloat());
        float normalX = finite(input.readFloat());
        float normalY = finite(input.readFloat());
        float normalZ = finite(input.readFloat());
        // Normals need not be unit length, but their squared length must lie in [0.25, 1.75],
        // roughly 0.5 to 1.32 long: (0, 0.4, 0) gives 0.16 and is rejected, while (0, 0.9, 0)
        // gives 0.81 and passes.
        float normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        if (normalLengthSquared < 0.25f || normalLengthSquared > 1.75f) {
            throw new IOException("Invalid normal in outfit mesh");
        }
        return new OutfitMesh.Vertex(x, y, z, u, v, normalX, normalY, normalZ);
    }

    private static float color(float value, String channel, class_2960 meshId) throws IOException {
        value = finite(value);
        if (value < 0f || value > 1f) {
            throw new IOException("Invalid material " + channel + " channel in " + meshId);
        }
        return value;
    }

    private static float finite(float value) throws IOException {
        if (!Float.isFinite(value)) throw new IOException("Non-finite value in outfit mesh");
        return value;
    }

    private static class_2960 identifier(String value, String field, class_2960 meshId)
        throws IOException {
        try {
            // A blank value throws IOException from required, which passes straight through; only
            // a RuntimeException from the class_2960 constructor is wrapped with the field name.
            return new class_2960(required(value, field));
        } catch (RuntimeException exception) {
            throw new IOException("Invalid " + field + " in " + meshId, exception);
        }
    }

    private static String required(String value, String field) throws IOException {
        // isBlank also rejects whitespace-only values; readUTF never returns null.
        if (value.isBlank()) {
            throw new IOException("Missing " + field + " in outfit mesh");
        }
        return value;
    }

    private static String sha256(String value, String field) throws IOException {
        if (!SHA_256.matcher(value).matches()) {
            throw new IOException("Invalid " + field + " fingerprint in outfit mesh");
        }
        // Stored lowercase so fingerprints compare equal whatever case the file used.
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Identifies a batch within one part for the duplicate check in readMaterialized; record
     * equality compares all three fields.
     */
    private record BatchKey(
        int materialIndex,
        OutfitMesh.RenderType renderType,
        boolean doubleSided
    ) {}
}
