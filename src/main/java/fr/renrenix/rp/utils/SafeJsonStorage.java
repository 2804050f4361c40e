/*
 * Loads and saves Gson documents on disk, with an in-memory cache keyed by absolute normalized
 * path and shared by every caller. Saves write a .tmp file, copy the current file to .bak and then
 * move the .tmp into place. Loads try the cache, then the file, then the .bak. As a last resort
 * they move unreadable files aside under a .corrupt-<millis> name and recreate the document from
 * the fallback. Every public method is synchronized on the class, which also guards the shared
 * map.
 */
package fr.renrenix.rp.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SafeJsonStorage {
    /**
     * Holds the last loaded or saved object per file until invalidate, clearCache or loadUncached
     * removes it.
     */
    private static final Map<Path, Object> CACHE = new HashMap<>();

    private SafeJsonStorage() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T load(
            Path file,
            Gson gson,
            Class<T> type,
            Supplier<T> fallback,
            Consumer<T> normalizer,
            String label
    ) {
        Path cacheKey = cacheKey(file);
        Object cached = CACHE.get(cacheKey);
        if (type.isInstance(cached)) {
            return type.cast(cached);
        }

        // A missing file is not an error: the normalized fallback is written through save, which
        // also caches it.
        if (!Files.exists(file)) {
            T fresh = normalized(fallback.get(), normalizer);
            save(file, gson, fresh, label);
            return fresh;
        }

        try {
            T data = read(file, gson, type, normalizer);
            CACHE.put(cacheKey, data);
            return data;
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Données JSON invalides dans {}. Tentative de récupération.", label, exception);
        }

        Path backup = backupPath(file);
        if (Files.exists(backup)) {
            try {
                T recovered = read(backup, gson, type, normalizer);
                // The broken primary is moved aside before the recovered copy replaces it, so its
                // content is kept.
                quarantine(file);
                // Even if the disk write fails, the recovered data is cached and returned, so it
                // stays usable in memory.
                if (!replacePrimary(file, gson, recovered, label)) {
                    RenrenixRpMod.LOGGER.error("{} fonctionne en mémoire, mais sa restauration sur disque a échoué.", label);
                }
                CACHE.put(cacheKey, recovered);
                RenrenixRpMod.LOGGER.warn("{} restauré automatiquement depuis {}.", label, backup.getFileName());
                return recovered;
            } catch (IOException | RuntimeException backupException) {
                RenrenixRpMod.LOGGER.error("La sauvegarde de secours de {} est également invalide.", label, backupException);
                quarantine(backup);
            }
        }

        // Ne jamais écraser un fichier illisible sans le préserver.
        quarantine(file);
        T fresh = normalized(fallback.get(), normalizer);
        // The primary was just moved aside, so there is no current file to copy into .bak and
        // replacePrimary is enough.
        replacePrimary(file, gson, fresh, label);
        CACHE.put(cacheKey, fresh);
        RenrenixRpMod.LOGGER.error(
                "{} a été recréé vide. Les fichiers invalides ont été conservés avec l'extension .corrupt-*.",
                label
        );
        return fresh;
    }

    /**
     * Recharge volontairement le document depuis le disque, sans utiliser ni
     * conserver l'entrée du cache.
     */
    public static synchronized <T> T loadUncached(
            Path file,
            Gson gson,
            Class<T> type,
            Supplier<T> fallback,
            Consumer<T> normalizer,
            String label
    ) {
        Path cacheKey = cacheKey(file);
        // Removing the entry before and after makes load read from disk. It also keeps the result
        // out of the cache, including the entry save adds when the file is missing.
        CACHE.remove(cacheKey);
        try {
            return load(file, gson, type, fallback, normalizer, label);
        } finally {
            CACHE.remove(cacheKey);
        }
    }

    public static synchronized boolean save(Path file, Gson gson, Object data, String label) {
        Path temporary = temporaryPath(file);
        // Caching first means the in-memory copy is the caller's object even when the write fails
        // and false is returned.
        CACHE.put(cacheKey(file), data);
        try {
            // Writing the temporary file before touching anything else means a disk error leaves
            // the current file and its .bak unchanged.
            writeTemporary(temporary, gson, data);
            if (Files.exists(file)) {
                // The previous version becomes the .bak that load falls back to if the new primary
                // turns out unreadable.
                Files.copy(file, backupPath(file), StandardCopyOption.REPLACE_EXISTING);
            }
            moveReplacing(temporary, file);
            return true;
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de sauvegarder {} sans risque de corruption.", label, exception);
            deleteQuietly(temporary);
            return false;
        }
    }

    public static synchronized void clearCache() {
        CACHE.clear();
    }

    public static synchronized int cacheSize() {
        return CACHE.size();
    }

    public static synchronized void invalidate(Path file) {
        CACHE.remove(cacheKey(file));
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Path file, Gson gson, Class<T> type, Consumer<T> normalizer) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T data = gson.fromJson(reader, type);
            if (data == null) {
                // Gson returns null for empty input instead of throwing. Raising here sends empty
                // files through the same recovery path as malformed JSON.
                throw new JsonParseException("Document JSON vide");
            }
            return normalized(data, normalizer);
        }
    }

    private static <T> T normalized(T data, Consumer<T> normalizer) {
        if (normalizer != null) {
            normalizer.accept(data);
        }
        return data;
    }

    private static boolean replacePrimary(Path file, Gson gson, Object data, String label) {
        Path temporary = temporaryPath(file);
        try {
            writeTemporary(temporary, gson, data);
            moveReplacing(temporary, file);
            return true;
        } catch (IOException exception) {
            deleteQuietly(temporary);
            RenrenixRpMod.LOGGER.error("Impossible de restaurer {}.", label, exception);
            return false;
        }
    }

    private static void writeTemporary(Path temporary, Gson gson, Object data) throws IOException {
        Path parent = temporary.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        try (Writer writer = Files.newBufferedWriter(
                temporary,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        )) {
            gson.toJson(data, writer);
        }
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            // With an atomic replace, readers see either the old file or the new one. Where the
            // file system cannot do that, a plain replacing move is used.
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void quarantine(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        // The millisecond suffix keeps successive quarantined copies apart. If the move fails, the
        // file stays in place and only an error is logged.
        Path quarantined = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file, quarantined, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de mettre en quarantaine {}.", file, exception);
        }
    }

    private static Path temporaryPath(Path file) {
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    private static Path backupPath(Path file) {
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    private static Path cacheKey(Path file) {
        // "data/x.json" and "./data/x.json" resolve to the same key and share one cache entry.
        return file.toAbsolutePath().normalize();
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }
}
