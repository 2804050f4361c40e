package fr.renrenix.rp.camp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Durable JSON journal of the camps. A save is written to a temporary file, forced to disk, then
 * moved over the journal, the previous version staying as ".bak". Nothing is ever repaired:
 * unreadable content throws so the caller suspends camps instead of guessing.
 */
final class CampStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Last revision written per journal; a save never goes back in time. */
    private static final Map<Path, Long> REVISIONS = new HashMap<>();

    private CampStorage() {
    }

    /** A missing journal gives the fallback; empty or malformed content throws. */
    static synchronized <T> T load(Path path, Class<T> type, Supplier<T> fallback) throws IOException {
        if (!Files.exists(path)) {
            return fallback.get();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T data = GSON.fromJson(reader, type);
            if (data == null) {
                throw new IOException("Empty camp journal " + path);
            }
            REVISIONS.remove(path.toAbsolutePath().normalize());
            return data;
        }
    }

    /**
     * Throws when revision is not above the last one written to this journal, or on any write
     * failure; the journal on disk is then left as it was.
     */
    static synchronized void save(Path path, Object data, long revision) throws IOException {
        Path key = path.toAbsolutePath().normalize();
        Long last = REVISIONS.get(key);
        if (last != null && revision <= last) {
            throw new IllegalStateException("Stale camp journal revision " + revision + " <= " + last);
        }
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        byte[] json = GSON.toJson(data).getBytes(StandardCharsets.UTF_8);
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            channel.write(java.nio.ByteBuffer.wrap(json));
            channel.force(true);
        }
        if (Files.exists(path)) {
            Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
        REVISIONS.put(key, revision);
    }
}
