/*
 * Looks up a texture's pixel size by reading only the first 24 bytes of its resource, and caches
 * the result per identifier, failures included. On a miss, resolve calls read, which opens the
 * resource through the manager the supplier returns at that moment and hands the stream to
 * readPngSize. A missing or invalid texture keeps resolving to empty until clear is called.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Resolves PNG intrinsic dimensions lazily without decoding the image. PNG stores IHDR immediately
 * after the signature, so reading the fixed 24-byte header is enough to get width and height.
 */
public final class TextureMetricsCache {
    private final Supplier<class_3300> resources;
    private final Map<class_2960, Optional<Size>> entries = new HashMap<>();

    public TextureMetricsCache(Supplier<class_3300> resources) {
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    public synchronized Optional<Size> resolve(class_2960 texture) {
        // The monitor is held during computeIfAbsent, so a slow resource read blocks every other
        // caller of this cache.
        return entries.computeIfAbsent(texture, this::read);
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized int size() {
        return entries.size();
    }

    private Optional<Size> read(class_2960 texture) {
        try {
            Optional<class_3298> resource = resources.get().method_14486(texture);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (InputStream input = resource.get().method_14482()) {
                return readPngSize(input);
            }
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    static Optional<Size> readPngSize(InputStream input) throws IOException {
        byte[] header = Objects.requireNonNull(input, "input").readNBytes(24);
        // Checks the PNG signature, an IHDR length of 13 and the IHDR type; a stream shorter than
        // 24 bytes fails the length test first.
        if (header.length != 24
                || (header[0] & 0xff) != 0x89
                || header[1] != 'P'
                || header[2] != 'N'
                || header[3] != 'G'
                || (header[4] & 0xff) != 0x0d
                || (header[5] & 0xff) != 0x0a
                || (header[6] & 0xff) != 0x1a
                || (header[7] & 0xff) != 0x0a
                || readInt(header, 8) != 13
                || header[12] != 'I'
                || header[13] != 'H'
                || header[14] != 'D'
                || header[15] != 'R') {
            return Optional.empty();
        }
        int width = readInt(header, 16);
        int height = readInt(header, 20);
        // readInt gives a negative int for values at or above 2^31, so this positive check keeps
        // Size's constructor from throwing.
        return width > 0 && height > 0 ? Optional.of(new Size(width, height)) : Optional.empty();
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    public record Size(int width, int height) {
        public Size {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Texture dimensions must be positive");
            }
        }
    }
}
