/*
 * Holds the UI effects mode, loading it from a JSON file and writing it back on every change.
 * get() builds one shared instance lazily from the Fabric config directory, while load(Path) reads
 * any file. A missing file is written out with FULL, and an unreadable or unknown value falls back
 * to FULL without touching the file. setEffectsMode calls save(), which writes a temporary file
 * beside the target and moves it over the old one. Methods that read or change the mode lock on
 * the instance, so readers never see a value that save() is still writing.
 */
package fr.renrenix.rp.client.ui.engine.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Local UI settings persisted as JSON in the Fabric config directory.
 *
 * <p>The config stores the enum names ({@code FULL}, {@code REDUCED}, {@code OFF}).
 * A missing file is created with defaults; an unreadable, malformed or
 * unknown-valued file falls back to {@link UiEffectsMode#FULL}.
 */
public final class RenrenixUiConfig {
    public static final String FILE_NAME = "renrenix-ui.json";

    /**
     * Pretty printing puts the single key on its own line, so the file stays easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Volatile so the double-checked read in get() sees a fully built instance without taking the
     * lock.
     */
    private static volatile RenrenixUiConfig instance;

    private final Path file;
    private UiEffectsMode effectsMode;

    private RenrenixUiConfig(Path file, UiEffectsMode effectsMode) {
        // Stored absolute and normalized so that getParent() in save() returns the real directory
        // even when a bare file name was given.
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
        this.effectsMode = Objects.requireNonNull(effectsMode, "effectsMode");
    }

    public static RenrenixUiConfig get() {
        RenrenixUiConfig value = instance;
        if (value == null) {
            // The second null check under the lock stops two threads that both saw null from
            // loading and saving the file twice.
            synchronized (RenrenixUiConfig.class) {
                value = instance;
                if (value == null) {
                    value = load(FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME));
                    instance = value;
                }
            }
        }
        return value;
    }

    public static RenrenixUiConfig load(Path file) {
        Path safeFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
        // Anything that is not a regular file, including a missing path, counts as absent and gets
        // a fresh FULL config. If this first save fails, the config is still returned and used in
        // memory only.
        if (!Files.isRegularFile(safeFile)) {
            RenrenixUiConfig config = new RenrenixUiConfig(safeFile, UiEffectsMode.FULL);
            config.save();
            return config;
        }

        try (Reader reader = Files.newBufferedReader(safeFile, StandardCharsets.UTF_8)) {
            // An empty file makes Gson return null, which is handled as FULL. When the "effects"
            // key is absent, the no-argument StoredConfig constructor leaves FULL in place.
            StoredConfig stored = GSON.fromJson(reader, StoredConfig.class);
            UiEffectsMode effects = parseEffects(stored == null ? null : stored.effects);
            return new RenrenixUiConfig(safeFile, effects);
        } catch (IOException | RuntimeException exception) {
            UiLog.warn("Unable to read {}; defaults will be used: {}", safeFile, exception.getMessage());
            return new RenrenixUiConfig(safeFile, UiEffectsMode.FULL);
        }
    }

    public synchronized UiEffectsMode getEffectsMode() {
        return effectsMode;
    }

    public synchronized UiEffectsMode effectsMode() {
        return effectsMode;
    }

    /**
     * Updates and immediately persists the effects mode.
     *
     * @return {@code true} only when the value was stored on disk
     */
    public synchronized boolean setEffectsMode(UiEffectsMode effectsMode) {
        UiEffectsMode requested = Objects.requireNonNull(effectsMode, "effectsMode");
        // Setting the current value returns true without writing the file.
        if (this.effectsMode == requested) {
            return true;
        }

        UiEffectsMode previous = this.effectsMode;
        this.effectsMode = requested;
        if (save()) {
            return true;
        }
        // Rolls back so the value in memory never differs from what is on disk after a failed
        // write.
        this.effectsMode = previous;
        return false;
    }

    /** Writes the current config through a temporary file, preferring an atomic move. */
    public synchronized boolean save() {
        Path parent = file.getParent();
        Path temporary = null;
        try {
            if (parent == null) {
                throw new IOException("Config file has no parent directory");
            }
            Files.createDirectories(parent);
            // The temporary file sits in the same directory so the move stays on one file system
            // and can be atomic. Its name looks like "renrenix-ui.json.<random>.tmp".
            temporary = Files.createTempFile(parent, file.getFileName() + ".", ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(new StoredConfig(effectsMode.name()), writer);
            }
            moveIntoPlace(temporary, file);
            // Cleared after the move so the finally block does not try to delete a path that now
            // holds the real config.
            temporary = null;
            UiLog.debug("Saved {}", file);
            return true;
        } catch (IOException | RuntimeException exception) {
            UiLog.warn("Unable to save {}: {}", file, exception.getMessage());
            return false;
        } finally {
            // Only non-null here when a step after createTempFile failed, so no half-written file
            // is left behind.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException exception) {
                    UiLog.debug("Unable to remove temporary config {}: {}", temporary, exception.getMessage());
                }
            }
        }
    }

    public Path file() {
        return file;
    }

    private static UiEffectsMode parseEffects(String value) {
        if (value == null || value.isBlank()) {
            return UiEffectsMode.FULL;
        }
        try {
            // Trim and uppercase with Locale.ROOT, so " reduced " maps to REDUCED on any system
            // locale.
            return UiEffectsMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            UiLog.warn("Unknown effects mode '{}'; FULL will be used", value);
            return UiEffectsMode.FULL;
        }
    }

    private static void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Persisted shape of {@code renrenix-ui.json}. */
    private static final class StoredConfig {
        private String effects;

        private StoredConfig() {
            this(UiEffectsMode.FULL.name());
        }

        private StoredConfig(String effects) {
            this.effects = effects;
        }
    }
}
