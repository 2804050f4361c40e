package fr.renrenix.rp.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/** Restores Renrenix player settings at pre-launch, before resources load. */
public final class ClientSettingsPreserver implements PreLaunchEntrypoint {
    /**
     * Hidden backup root resolved under the game directory by backupDirectory(); restore, capture
     * and the selection snapshot all use it.
     */
    private static final String BACKUP_DIRECTORY = ".renrenix-player-settings";
    /**
     * Older backup location inside the config tree; migrateLegacyBackup moves or merges it into
     * BACKUP_DIRECTORY and then removes it.
     */
    private static final String MANAGED_BACKUP_DIRECTORY = "config/renrenix-rp/player-settings";
    /**
     * Snapshot of the pack selection in the backup root, written as three lines: the version
     * marker, the resourcePacks line and the incompatibleResourcePacks line.
     */
    private static final String RESOURCE_PACK_SELECTION_FILE = "resource-pack-selection.txt";
    /**
     * Written as the first snapshot line; readResourcePackSelection only looks up the two pack
     * prefixes, so this line does not affect reading.
     */
    private static final String RESOURCE_PACK_SELECTION_VERSION = "version:1";
    /**
     * Both prefixes include the colon and are matched with startsWith, exactly as options.txt
     * lines such as resourcePacks:["vanilla"] appear.
     */
    private static final String RESOURCE_PACKS_PREFIX = "resourcePacks:";
    private static final String INCOMPATIBLE_RESOURCE_PACKS_PREFIX = "incompatibleResourcePacks:";
    /**
     * Read through Boolean.getBoolean, so safe mode is on only when this JVM system property
     * equals "true", ignoring case.
     */
    private static final String SAFE_MODE_PROPERTY = "renrenix.safeMode";
    /**
     * Present in the backup root while the live options.txt may still hold safe-mode overrides.
     */
    private static final String SAFE_MODE_MARKER_FILE = "safe-mode-options-pending";
    /**
     * Pack id under which the required archive appears in the selection: the "file/" prefix
     * followed by the archive file name.
     */
    static final String DETAILED_ANIMATIONS_FILE_PACK = "file/DetailedAnimationsReworked - V1.15.zip";
    private static final String EMF_MOD_ID = "entity_model_features";
    /**
     * Turned into a ">=" VersionPredicate in requireMandatoryClientContent; the installed version
     * must be this one or newer.
     */
    private static final String EMF_MINIMUM_VERSION = "3.2.4";
    /**
     * Each entry is checked inside the resourcepacks directory by exact file name and upper-case
     * hex SHA-256; because this is a static constant, an entry the record constructor rejects
     * fails class initialization.
     */
    static final List<RequiredExternalResourcePack> REQUIRED_EXTERNAL_RESOURCE_PACKS = List.of(
        new RequiredExternalResourcePack("DetailedAnimationsReworked - V1.15.zip",
            DETAILED_ANIMATIONS_FILE_PACK,
            "FE4D9523A5BC2F1F3638D8D6B92F14A65C843BD0FD2CCF606CD579D15C26AAD8")
    );
    /**
     * Used only by toJsonArray to serialize string lists into the JSON written after the pack
     * prefixes.
     */
    private static final Gson GSON = new Gson();
    /**
     * Keys keep their trailing colon so replaceOption can match options.txt lines by prefix; each
     * key is replaced on its own, and keys missing from the file are appended in the map's
     * unspecified iteration order.
     */
    private static final Map<String, String> SAFE_MODE_OPTIONS = Map.of(
        "graphicsMode:", "0",
        "renderDistance:", "6",
        "simulationDistance:", "5",
        "entityDistanceScaling:", "0.5",
        "particles:", "1",
        "mipmapLevels:", "2",
        "biomeBlendRadius:", "1",
        "maxFps:", "60",
        "enableVsync:", "true",
        "renderClouds:", "false"
    );
    /**
     * Paths are relative to both the game directory and the backup root, so the same string names
     * the live file and its copy; restoreFromBackup gives options.txt special handling.
     */
    private static final List<String> FILES = List.of(
        "options.txt",
        "optionsof.txt",
        "optionsshaders.txt",
        "config/iris.properties",
        "config/sodium-options.json",
        "config/voicechat/voicechat-client.properties"
    );
    /**
     * Trees mirrored recursively by syncDirectory, which only adds or overwrites files, so a file
     * deleted on one side stays on the other.
     */
    private static final List<String> DIRECTORIES = List.of(
        "config/axiom/blueprints",
        "config/axiom/heightmaps",
        "config/axiom/hotbars",
        "config/axiom/tool_presets",
        "config/voicechat"
    );

    /**
     * Does nothing outside the client environment; on the client, a failed content check throws
     * before restore can touch any settings file.
     */
    @Override
    public void onPreLaunch() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.getEnvironmentType() != EnvType.CLIENT) {
            return;
        }
        requireMandatoryClientContent(loader);
        restore();
    }

    private static void requireMandatoryClientContent(FabricLoader loader) {
        // Absolute and normalized so that the resourcepacks path shown in the error message is
        // unambiguous.
        Path gameDirectory = loader.getGameDir().toAbsolutePath().normalize();
        // Archive problems come first and mod-version problems are appended, so a single exception
        // reports everything the player must fix.
        List<String> problems = new ArrayList<>(
            validateExternalResourcePacks(gameDirectory.resolve("resourcepacks"), REQUIRED_EXTERNAL_RESOURCE_PACKS));

        // The friendly string is used only in messages; the comparison below uses the Version
        // object itself.
        Optional<String> emfVersion = loader.getModContainer(EMF_MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString());
        if (emfVersion.isEmpty()) {
            problems.add("Entity Model Features (mod id " + EMF_MOD_ID + ") est absent; version minimale requise : "
                + EMF_MINIMUM_VERSION);
        } else {
            try {
                // The predicate comes from a constant, so a parse failure means the constant is
                // malformed; it is wrapped in IllegalStateException instead of being reported as a
                // player problem.
                VersionPredicate minimum = VersionPredicate.parse(">=" + EMF_MINIMUM_VERSION);
                if (!minimum.test(loader.getModContainer(EMF_MOD_ID).orElseThrow().getMetadata().getVersion())) {
                    problems.add("Entity Model Features " + emfVersion.get()
                        + " est trop ancien; version minimale requise : " + EMF_MINIMUM_VERSION);
                }
            } catch (Exception invalidInternalVersionPredicate) {
                throw new IllegalStateException("La contrainte interne de version EMF est invalide",
                    invalidInternalVersionPredicate);
            }
        }

        // Messages are in French and joined with the platform line separator; an exception thrown
        // from pre-launch stops the game from starting.
        if (!problems.isEmpty()) {
            List<String> message = new ArrayList<>();
            message.add("Installation client Renrenix incomplète :");
            problems.forEach(problem -> message.add(" - " + problem));
            message.add("Le lancement est arrêté. Placez l'archive DetailedAnimationsReworked exacte, sans la renommer, dans "
                + gameDirectory.resolve("resourcepacks")
                + " et installez EMF " + EMF_MINIMUM_VERSION + " ou plus récent.");
            message.add("Les archives tierces ne sont volontairement pas embarquées dans le JAR Renrenix.");
            throw new IllegalStateException(String.join(System.lineSeparator(), message));
        }
    }

    /**
     * Returns an immutable list of readable problems, empty when every required archive is present
     * and matches its hash; it takes the directory and list as parameters so any location can be
     * checked.
     */
    static List<String> validateExternalResourcePacks(
        Path resourcePackDirectory,
        Collection<RequiredExternalResourcePack> requiredPacks
    ) {
        Path directory = normalized(resourcePackDirectory);
        List<String> problems = new ArrayList<>();
        for (RequiredExternalResourcePack required : requiredPacks) {
            // Normalizing and then comparing the parent with the directory means only a file
            // directly inside resourcepacks can satisfy the requirement.
            Path archive = directory.resolve(required.fileName()).normalize();
            // With NOFOLLOW_LINKS a symbolic link is not a regular file, so a linked archive is
            // reported as absent and never hashed.
            if (!archive.getParent().equals(directory) || !Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(archive)) {
                problems.add("archive obligatoire absente : " + required.fileName()
                    + " (pack " + required.packId() + ")");
                continue;
            }
            try {
                // Compared as upper-case hex, the form the record constructor enforces; an I/O
                // error while reading is reported as an unreadable archive instead of propagating.
                String actualHash = sha256(archive);
                if (!required.sha256().equals(actualHash)) {
                    problems.add("archive incorrecte : " + required.fileName()
                        + " (SHA-256 attendu " + required.sha256() + ", obtenu " + actualHash + ")");
                }
            } catch (IOException exception) {
                problems.add("archive illisible : " + required.fileName()
                    + " (" + exception.getMessage() + ")");
            }
        }
        return List.copyOf(problems);
    }

    /**
     * Streams the file through a 64 KiB buffer so large archives are never held in memory whole;
     * only a missing SHA-256 provider becomes an unchecked exception.
     */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM", exception);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            // read returns -1 at end of stream; a zero-length read is skipped without updating the
            // digest.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        // The 32-byte digest becomes 64 upper-case hex characters, the same form the required
        // hashes use.
        return HexFormat.of().withUpperCase().formatHex(digest.digest());
    }

    /**
     * Order matters: migration first so the restore sees legacy settings in the new root, pack
     * reconciliation after the files are copied so it sees the restored options.txt, and the
     * language default last so it only fills in when nothing else supplied one.
     */
    public static void restore() {
        Path game = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        Path backup = backupDirectory();
        migrateLegacyBackup(game.resolve(MANAGED_BACKUP_DIRECTORY), backup);
        restoreFromBackup(game, backup, isTemporarySafeMode());
        restoreResourcePackSelection(game, backup);
        ensureDefaultLanguage(game.resolve("options.txt"));
    }

    /**
     * Overload for callers without safe mode; the options.txt marker is then honoured.
     */
    static void restoreFromBackup(Path gameDirectory, Path backupDirectory) {
        restoreFromBackup(gameDirectory, backupDirectory, false);
    }

    static void restoreFromBackup(Path gameDirectory, Path backupDirectory, boolean temporarySafeMode) {
        Path game = normalized(gameDirectory);
        Path backup = normalized(backupDirectory);
        Path options = game.resolve("options.txt");
        // Live values are read before any copy, so the player's own GUI scale and pack selection
        // survive options.txt being replaced from the backup.
        boolean liveOptionsExist = Files.exists(options, LinkOption.NOFOLLOW_LINKS);
        Optional<String> nativeGuiScale = readNativeGuiScale(options);
        Optional<ResourcePackSelection> nativeSelection = readResourcePackSelection(options);
        // With no live options.txt, the snapshot supplies the selection to apply on top of the
        // options file copied from the backup.
        if (!liveOptionsExist) {
            nativeSelection = readResourcePackSelection(backup.resolve(RESOURCE_PACK_SELECTION_FILE));
        }
        Path safeModeMarker = backup.resolve(SAFE_MODE_MARKER_FILE);
        // The marker is honoured only on a normal launch; during safe mode the overrides are
        // written again anyway.
        boolean restoreAfterSafeMode = !temporarySafeMode
            && Files.exists(safeModeMarker, LinkOption.NOFOLLOW_LINKS);
        for (String relative : FILES) {
            boolean keepNewest = "options.txt".equals(relative);
            // When a live options.txt exists but its pack selection cannot be read (a key missing
            // or duplicated, or bad JSON), the live file is left untouched instead of being
            // replaced from the backup.
            if (keepNewest && liveOptionsExist && nativeSelection.isEmpty()) {
                continue;
            }
            // options.txt is copied only when the backup is strictly newer than the live file, or
            // when a safe-mode launch left its overrides in it;
            // every other file is copied unconditionally.
            boolean copied = copyFile(backup.resolve(relative), game.resolve(relative), backup, game,
                keepNewest && !restoreAfterSafeMode);
            // copyFile also returns true when the backup options.txt is absent, so the marker is
            // cleared in that case too; newestOnly is false here, so the timestamp check does not
            // apply.
            if (copied && keepNewest && restoreAfterSafeMode) {
                try {
                    // If deletion fails, the marker stays and the next normal launch forces the
                    // copy again.
                    Files.deleteIfExists(safeModeMarker);
                } catch (IOException ignored) {
                }
            }
        }
        // Applying the values read before the copy makes native in-game edits win over the backup:
        // a live guiScale:3 with a backed-up guiScale:2 ends as guiScale:3.
        nativeSelection.ifPresent(selection -> applyResourcePackSelection(options, selection));
        nativeGuiScale.ifPresent(scale -> applyNativeGuiScale(options, scale));
        // Directories are always copied over (newestOnly false); the result is ignored, so a tree
        // that stops partway is not reported.
        for (String relative : DIRECTORIES) {
            syncDirectory(backup.resolve(relative), game.resolve(relative), backup, game, false);
        }
        // The marker is written before the options are overridden, so if the game stops after
        // that, the next normal launch still restores the player's options.txt.
        if (temporarySafeMode) {
            try {
                Files.createDirectories(backup);
                // An empty file; only its existence is checked.
                Files.write(safeModeMarker, new byte[0]);
            } catch (IOException ignored) {
            }
            applySafeModeOptions(options);
            // Unlike the options override, this step throws and stops the launch when the original
            // shader settings cannot be preserved.
            applySafeModeShaders(game, backup);
        }
    }

    /**
     * Copies live settings into the backup root; captureToBackup returns at once when safe mode is
     * on.
     */
    public static void capture() {
        Path game = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        captureToBackup(game, backupDirectory(), isTemporarySafeMode());
    }

    /**
     * Returns the value of the last guiScale line when it parses as a non-negative integer:
     * "guiScale:0" gives "0", while "guiScale:-1" or a non-numeric value gives empty.
     */
    private static Optional<String> readNativeGuiScale(Path options) {
        if (!Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(options)) {
            return Optional.empty();
        }
        try {
            String last = null;
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (line.startsWith("guiScale:")) {
                    last = line.substring("guiScale:".length()).trim();
                }
            }
            // Integer.parseInt only validates; the trimmed original string is what gets returned
            // and written back.
            return last != null && Integer.parseInt(last) >= 0 ? Optional.of(last) : Optional.empty();
        } catch (IOException | NumberFormatException failure) {
            return Optional.empty();
        }
    }

    /**
     * Rewrites the guiScale line through a temporary file and an atomic replace; a missing file or
     * a non-regular file is left alone.
     */
    private static void applyNativeGuiScale(Path options, String scale) {
        if (!Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(options)) {
            return;
        }
        Path temporary = null;
        try {
            List<String> previous = Files.readAllLines(options, StandardCharsets.UTF_8);
            List<String> restored = new ArrayList<>(previous);
            replaceOption(restored, "guiScale:", "guiScale:" + scale);
            // Skipping an unchanged file keeps its modification time, which newest-only copies
            // compare.
            if (previous.equals(restored)) {
                return;
            }
            temporary = Files.createTempFile(options.getParent(), "options-gui-scale-", ".renrenix-tmp");
            Files.write(temporary, restored, StandardCharsets.UTF_8);
            replaceAtomically(temporary, options);
            // Clearing the reference after a successful move tells the finally block that the file
            // is now the target and must not be deleted.
            temporary = null;
        } catch (IOException ignored) {
            // Keep the current options when the scale cannot be written.
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    static boolean isTemporarySafeMode() {
        return Boolean.getBoolean(SAFE_MODE_PROPERTY);
    }

    /**
     * For each shader config that exists, forces shaders off, first putting a copy of the original
     * into the backup root if none is there, so the next normal launch copies the original back
     * over the override.
     */
    private static void applySafeModeShaders(Path game, Path backup) {
        for (String relative : List.of("config/iris.properties", "optionsshaders.txt")) {
            Path target = game.resolve(relative);
            // A missing config needs no override and is not created.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            Path temporary = null;
            try {
                if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Le fichier des réglages shaders n'est pas un fichier ordinaire.");
                }
                List<String> lines = new ArrayList<>(Files.readAllLines(target, StandardCharsets.UTF_8));
                // config/iris.properties gets enableShaders=false and optionsshaders.txt gets
                // shaderPack=OFF.
                String key = relative.equals("config/iris.properties") ? "enableShaders" : "shaderPack";
                String value = relative.equals("config/iris.properties") ? "false" : "OFF";
                Properties current = new Properties();
                // Parsed with Properties so whitespace and the ':' or '=' separators follow
                // properties-file rules; a file already holding the target value is not rewritten.
                current.load(new StringReader(String.join("\n", lines)));
                if (value.equals(current.getProperty(key))) {
                    continue;
                }
                Path original = backup.resolve(relative);
                // An existing backup copy is kept, since it may hold the pre-safe-mode original;
                // here the game directory is the source root and the backup is the target root.
                if (!Files.exists(original, LinkOption.NOFOLLOW_LINKS)
                    && !copyFile(target, original, game, backup, false)) {
                    throw new IOException("Impossible de préserver les réglages shaders originaux.");
                }
                // Removes every line assigning the key with ':' or '=' and optional surrounding
                // whitespace, then appends one canonical key=value line at the end.
                String property = "\\s*" + key + "\\s*[:=].*";
                lines.removeIf(line -> line.matches(property));
                lines.add(key + "=" + value);
                temporary = Files.createTempFile(
                    target.getParent(),
                    target.getFileName().toString() + ".",
                    ".renrenix-tmp"
                );
                Files.write(temporary, lines, StandardCharsets.UTF_8);
                replaceAtomically(temporary, target);
                temporary = null;
            } catch (IOException exception) {
                throw new IllegalStateException(
                    "Profil allégé : impossible de désactiver les shaders sans perdre les réglages.",
                    exception
                );
            } finally {
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Creates options.txt when missing, holding only the overrides; an existing link or
     * non-regular file is left as is, and I/O errors are swallowed.
     */
    static void applySafeModeOptions(Path optionsFile) {
        Path target = normalized(optionsFile);
        Path temporary = null;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))) {
                return;
            }
            List<String> lines = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                ? new ArrayList<>(Files.readAllLines(target, StandardCharsets.UTF_8))
                : new ArrayList<>();
            // Two lines renderDistance:12 and renderDistance:16 become a single renderDistance:6
            // at the position of the first.
            SAFE_MODE_OPTIONS.forEach((prefix, value) -> replaceOption(lines, prefix, prefix + value));
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), target.getFileName().toString() + ".",
                ".renrenix-tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            replaceAtomically(temporary, target);
            temporary = null;
        } catch (IOException ignored) {
            // Safe mode must not prevent Minecraft from starting.
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the first line starting with prefix, removes every later match and appends the
     * replacement when none matched: ["a:1","b:2","a:3"] with "a:" and "a:9" becomes
     * ["a:9","b:2"].
     */
    private static void replaceOption(List<String> lines, String prefix, String replacement) {
        boolean found = false;
        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).startsWith(prefix)) {
                if (!found) {
                    lines.set(index, replacement);
                    found = true;
                } else {
                    // Decrementing after removal re-checks this index, which now holds the element
                    // that shifted down.
                    lines.remove(index--);
                }
            }
        }
        if (!found) {
            lines.add(replacement);
        }
    }

    /**
     * Overload for callers without safe mode, so the capture always runs.
     */
    static void captureToBackup(Path gameDirectory, Path backupDirectory) {
        captureToBackup(gameDirectory, backupDirectory, false);
    }

    static void captureToBackup(Path gameDirectory, Path backupDirectory, boolean temporarySafeMode) {
        if (temporarySafeMode) {
            // Safe mode may write derived graphics overrides; they must never become the player's baseline.
            return;
        }
        // Every file and tree is copied from game to backup unconditionally (newestOnly false), so
        // the live state becomes the new baseline.
        Path game = normalized(gameDirectory);
        Path backup = normalized(backupDirectory);
        for (String relative : FILES) {
            copyFile(game.resolve(relative), backup.resolve(relative), game, backup, false);
        }
        for (String relative : DIRECTORIES) {
            syncDirectory(game.resolve(relative), backup.resolve(relative), game, backup, false);
        }
        // The snapshot changes only when the live options.txt holds a readable selection;
        // otherwise the previous snapshot stays.
        captureResourcePackSelection(game.resolve("options.txt"), backup);
    }

    /**
     * Entry point for callers that already hold the selection lists; writes the snapshot in the
     * backup root and does nothing in safe mode.
     */
    public static void captureResourcePackSelection(
        List<String> resourcePacks,
        List<String> incompatibleResourcePacks
    ) {
        if (isTemporarySafeMode()) {
            return;
        }
        ResourcePackSelection selection = ResourcePackSelection.create(
            resourcePacks,
            incompatibleResourcePacks
        );
        writeResourcePackSelection(backupDirectory().resolve(RESOURCE_PACK_SELECTION_FILE), selection);
    }

    /**
     * Returns true when the live selection was mirrored into the snapshot or a backed-up selection
     * was applied, and false when nothing readable exists or a write failed.
     */
    static boolean restoreResourcePackSelection(Path gameDirectory, Path backupDirectory) {
        Path game = normalized(gameDirectory);
        Path backup = normalized(backupDirectory);
        Path snapshot = backup.resolve(RESOURCE_PACK_SELECTION_FILE);
        Path options = game.resolve("options.txt");
        Optional<ResourcePackSelection> live = readResourcePackSelection(options);
        if (live.isPresent()) {
            // Native Minecraft writes are authoritative; mirror them into the snapshot.
            writeResourcePackSelection(snapshot, live.get());
            return true;
        }
        if (Files.exists(options, LinkOption.NOFOLLOW_LINKS)) {
            // Never overwrite an existing options file whose selection cannot be read.
            return false;
        }
        // The snapshot is preferred; the backed-up options.txt is consulted only when no snapshot
        // is readable.
        Optional<ResourcePackSelection> selection = readResourcePackSelection(snapshot);
        if (selection.isEmpty()) {
            selection = readResourcePackSelection(backup.resolve("options.txt"));
        }
        if (selection.isEmpty()) {
            return false;
        }
        // Writing before applying creates or rewrites the snapshot in canonical form, even when
        // the selection came from the backed-up options.txt.
        writeResourcePackSelection(snapshot, selection.get());
        return applyResourcePackSelection(options, selection.get());
    }

    private static void captureResourcePackSelection(Path optionsFile, Path backupDirectory) {
        Path snapshot = normalized(backupDirectory).resolve(RESOURCE_PACK_SELECTION_FILE);
        readResourcePackSelection(optionsFile).ifPresent(selection ->
            writeResourcePackSelection(snapshot, selection));
    }

    /** Duplicated selection keys make the file unreadable as a selection. */
    static Optional<ResourcePackSelection> readResourcePackSelection(Path sourceFile) {
        // Gives empty on every failure: a missing, linked or non-regular file, a missing or
        // duplicated key, non-array JSON, a non-string element, or a JSON syntax error, which Gson
        // throws as a RuntimeException.
        Path source = normalized(sourceFile);
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(source)) {
            return Optional.empty();
        }
        try {
            List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
            String resourcePacks = uniqueOptionValue(lines, RESOURCE_PACKS_PREFIX);
            String incompatible = uniqueOptionValue(lines, INCOMPATIBLE_RESOURCE_PACKS_PREFIX);
            if (resourcePacks == null || incompatible == null) {
                return Optional.empty();
            }
            List<String> selected = parseStringArray(resourcePacks);
            List<String> selectedIncompatible = parseStringArray(incompatible);
            if (selected == null || selectedIncompatible == null) {
                return Optional.empty();
            }
            return Optional.of(ResourcePackSelection.create(selected, selectedIncompatible));
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the trimmed text after the prefix, or null when the prefix is absent or starts more
     * than one line: two resourcePacks: lines yield null.
     */
    private static String uniqueOptionValue(List<String> lines, String prefix) {
        String value = null;
        for (String line : lines) {
            if (!line.startsWith(prefix)) {
                continue;
            }
            if (value != null) {
                return null;
            }
            value = line.substring(prefix.length()).trim();
        }
        return value;
    }

    /**
     * Accepts only a JSON array of strings, such as ["vanilla","file/x.zip"]; a number or nested
     * array yields null, and malformed JSON throws for the callers to catch.
     */
    private static List<String> parseStringArray(String serialized) {
        JsonElement parsed = JsonParser.parseString(serialized);
        if (!parsed.isJsonArray()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : parsed.getAsJsonArray()) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                return null;
            }
            values.add(element.getAsString());
        }
        return List.copyOf(values);
    }

    /**
     * Sets both pack keys in options.txt and keeps every other line, creating the file when it is
     * missing; returns true when the file already matched or was written.
     */
    private static boolean applyResourcePackSelection(Path optionsFile, ResourcePackSelection selection) {
        Path target = normalized(optionsFile);
        Path temporary = null;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))) {
                return false;
            }
            // An exact match returns before writing, so the file's modification time is not
            // changed.
            if (resourcePackOptionsMatchExactly(target, selection)) {
                return true;
            }
            List<String> lines = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                ? new ArrayList<>(Files.readAllLines(target, StandardCharsets.UTF_8))
                : new ArrayList<>();
            replaceOption(lines, RESOURCE_PACKS_PREFIX,
                RESOURCE_PACKS_PREFIX + toJsonArray(selection.resourcePacks()));
            replaceOption(lines, INCOMPATIBLE_RESOURCE_PACKS_PREFIX,
                INCOMPATIBLE_RESOURCE_PACKS_PREFIX + toJsonArray(selection.incompatibleResourcePacks()));
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), target.getFileName().toString() + ".",
                ".renrenix-tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            replaceAtomically(temporary, target);
            temporary = null;
            return true;
        } catch (IOException ignored) {
            // Report restoration failure.
            return false;
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Compares parsed lists, so JSON that differs only in spacing still matches; a null list from
     * parseStringArray never equals the expected one.
     */
    private static boolean resourcePackOptionsMatchExactly(
        Path optionsFile,
        ResourcePackSelection expected
    ) {
        if (!Files.isRegularFile(optionsFile, LinkOption.NOFOLLOW_LINKS)
            || Files.isSymbolicLink(optionsFile)) {
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(optionsFile, StandardCharsets.UTF_8);
            String resourcePacks = uniqueOptionValue(lines, RESOURCE_PACKS_PREFIX);
            String incompatible = uniqueOptionValue(lines, INCOMPATIBLE_RESOURCE_PACKS_PREFIX);
            if (resourcePacks == null || incompatible == null) {
                return false;
            }
            List<String> selected = parseStringArray(resourcePacks);
            List<String> selectedIncompatible = parseStringArray(incompatible);
            return expected.resourcePacks().equals(selected)
                && expected.incompatibleResourcePacks().equals(selectedIncompatible);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Rewrites the whole snapshot as the three canonical lines; returns false when the target is a
     * link or non-regular file, or when the write fails.
     */
    static boolean writeResourcePackSelection(Path snapshotFile, ResourcePackSelection selection) {
        Path target = normalized(snapshotFile);
        Path temporary = null;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))) {
                return false;
            }
            List<String> lines = List.of(
                RESOURCE_PACK_SELECTION_VERSION,
                RESOURCE_PACKS_PREFIX + toJsonArray(selection.resourcePacks()),
                INCOMPATIBLE_RESOURCE_PACKS_PREFIX + toJsonArray(selection.incompatibleResourcePacks())
            );
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), target.getFileName().toString() + ".",
                ".renrenix-tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            replaceAtomically(temporary, target);
            temporary = null;
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds a Gson JsonArray so quotes and backslashes in pack names are escaped: a, b becomes
     * ["a","b"].
     */
    private static String toJsonArray(Collection<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return GSON.toJson(array);
    }

    /**
     * Immutable pair of ordered lists; List.copyOf in the compact constructor also rejects a null
     * list or null element with NullPointerException.
     */
    record ResourcePackSelection(
        List<String> resourcePacks,
        List<String> incompatibleResourcePacks
    ) {
        ResourcePackSelection {
            resourcePacks = List.copyOf(resourcePacks);
            incompatibleResourcePacks = List.copyOf(incompatibleResourcePacks);
        }

        /**
         * Accepts any Collection, so callers can pass lists or other collections alike.
         */
        private static ResourcePackSelection create(
            Collection<String> resourcePacks,
            Collection<String> incompatibleResourcePacks
        ) {
            return new ResourcePackSelection(
                new ArrayList<>(resourcePacks),
                new ArrayList<>(incompatibleResourcePacks)
            );
        }
    }

    /** Third-party archive must be provided by the player; Renrenix never embeds it. */
    record RequiredExternalResourcePack(String fileName, String packId, String sha256) {
        RequiredExternalResourcePack {
            if (fileName == null || fileName.isBlank() || fileName.contains("/") || fileName.contains("\\")) {
                throw new IllegalArgumentException("Nom d'archive non sûr : " + fileName);
            }
            if (packId == null || packId.isBlank()) {
                throw new IllegalArgumentException("Identifiant de pack vide");
            }
            if (sha256 == null || !sha256.matches("[0-9A-F]{64}")) {
                throw new IllegalArgumentException("SHA-256 invalide pour " + fileName);
            }
        }
    }

    /**
     * Adds lang:en_gb only when no lang line has a non-empty value: "lang:fr_fr" is left alone, a
     * blank "lang:" is removed and replaced, and a missing file is created with that single line.
     */
    static void ensureDefaultLanguage(Path optionsFile) {
        Path target = normalized(optionsFile);
        Path temporary = null;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))) {
                return;
            }
            List<String> lines = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                ? new ArrayList<>(Files.readAllLines(target, StandardCharsets.UTF_8))
                : new ArrayList<>();
            boolean languageFound = lines.stream()
                .filter(line -> line.startsWith("lang:"))
                .map(line -> line.substring("lang:".length()).trim())
                .anyMatch(value -> !value.isEmpty());
            if (languageFound) {
                return;
            }
            lines.removeIf(line -> line.startsWith("lang:"));
            lines.add("lang:en_gb");
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), target.getFileName().toString() + ".",
                ".renrenix-tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            replaceAtomically(temporary, target);
            temporary = null;
        } catch (IOException ignored) {
            // Losing a language default must never prevent Minecraft from starting.
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Moves the whole legacy tree when the new root does not exist yet; otherwise merges it
     * newest-only and deletes the legacy tree only when every entry was copied.
     */
    static void migrateLegacyBackup(Path legacyDirectory, Path backupDirectory) {
        Path legacy = normalized(legacyDirectory);
        Path backup = normalized(backupDirectory);
        // A missing legacy directory, a link, or a legacy path equal to the new root needs no
        // migration.
        if (!Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS) || legacy.equals(backup)) {
            return;
        }
        try {
            Files.createDirectories(backup.getParent());
            if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS) && moveDirectory(legacy, backup)) {
                return;
            }
        } catch (IOException ignored) {
        }
        // Never delete managed-config settings that could not be copied into the protected root.
        if (syncDirectory(legacy, backup, legacy, backup, true)) {
            deleteDirectory(legacy);
        }
    }

    /**
     * Recomputed from the loader on each call; the same path the overview's backup root refers to.
     */
    private static Path backupDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(BACKUP_DIRECTORY).toAbsolutePath().normalize();
    }

    /**
     * Tries an atomic move, then a plain one; returns false when both fail, leaving the source for
     * the copy path in migrateLegacyBackup.
     */
    private static boolean moveDirectory(Path source, Path target) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (AtomicMoveNotSupportedException ignored) {
        } catch (IOException ignored) {
        }
        // Fall back to a plain move when the atomic move fails.
        try {
            Files.move(source, target);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns true when the target now holds the source content, the source does not exist, or
     * under newestOnly the target is as new or newer; returns false for paths outside the roots,
     * links, non-regular files and I/O errors.
     */
    private static boolean copyFile(Path source, Path target, Path sourceRoot, Path targetRoot,
        boolean newestOnly) {
        Path normalizedSource = normalized(source);
        Path normalizedTarget = normalized(target);
        if (!isInside(sourceRoot, normalizedSource) || !isInside(targetRoot, normalizedTarget)) {
            return false; // Refuse paths outside the managed copy area.
        }
        if (!Files.exists(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        if (Files.isSymbolicLink(normalizedSource)
            || !Files.isRegularFile(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        Path temporary = null;
        try {
            if (Files.exists(normalizedTarget, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(normalizedTarget)
                    || !Files.isRegularFile(normalizedTarget, LinkOption.NOFOLLOW_LINKS)) {
                    return false;
                }
                // Equal modification times give compareTo 0 and count as already current, so only
                // a strictly newer source is copied.
                if (newestOnly
                    && Files.getLastModifiedTime(normalizedSource, LinkOption.NOFOLLOW_LINKS)
                    .compareTo(Files.getLastModifiedTime(normalizedTarget, LinkOption.NOFOLLOW_LINKS)) <= 0) {
                    return true;
                }
            }
            Files.createDirectories(normalizedTarget.getParent());
            temporary = Files.createTempFile(normalizedTarget.getParent(),
                normalizedTarget.getFileName().toString() + ".", ".renrenix-tmp");
            // COPY_ATTRIBUTES keeps the source's modification time, so later newest-only
            // comparisons see the original edit time and not the copy time.
            Files.copy(normalizedSource, temporary, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
            replaceAtomically(temporary, normalizedTarget);
            temporary = null;
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Falls back to a non-atomic replace only when atomic moves are unsupported; any other
     * IOException propagates to the caller.
     */
    private static void replaceAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Walks the source in natural path order so each directory comes before its contents; stops at
     * the first link, special file or failed copy and returns false, leaving the entries already
     * copied in place.
     */
    private static boolean syncDirectory(Path source, Path target, Path sourceRoot, Path targetRoot,
        boolean newestOnly) {
        Path normalizedSource = normalized(source);
        Path normalizedTarget = normalized(target);
        if (!isInside(sourceRoot, normalizedSource) || !isInside(targetRoot, normalizedTarget)) {
            return false;
        }
        if (!Files.exists(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        if (Files.isSymbolicLink(normalizedSource)
            || !Files.isDirectory(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(normalizedSource)) {
            List<Path> entries = paths.sorted(Comparator.naturalOrder()).toList();
            for (Path entry : entries) {
                // Files.walk does not follow links by default, so a link shows up as an entry and
                // aborts the whole sync.
                if (Files.isSymbolicLink(entry)) {
                    return false;
                }
                Path relative = normalizedSource.relativize(entry);
                Path destination = normalizedTarget.resolve(relative);
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(destination);
                } else if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    if (!copyFile(entry, destination, normalizedSource, normalizedTarget, newestOnly)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void deleteDirectory(Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order visits children before their parents, so every directory is empty when
            // it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // A stale legacy backup is harmless; managed-config settings have already been copied.
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /a/bc is not inside /a/b.
     */
    private static boolean isInside(Path root, Path path) {
        Path normalizedRoot = normalized(root);
        Path normalizedPath = normalized(path);
        return normalizedPath.startsWith(normalizedRoot);
    }

    /**
     * Absolute then normalized, so "." and ".." segments are resolved before any containment
     * check.
     */
    private static Path normalized(Path path) {
        return path.toAbsolutePath().normalize();
    }
}
