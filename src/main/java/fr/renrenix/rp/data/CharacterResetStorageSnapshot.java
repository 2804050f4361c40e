/*
 * Builds a durable rollback point for a character reset, for one player or for a batch of players,
 * by copying the raw bytes of the per-player and shared files it lists under the world root into a
 * binary journal, and keeping copies of the live containers of online players. The caller captures
 * first and then performs the reset. It then calls prepareCompletion and complete to turn the
 * journal into a committed marker, restore to write the captured state back, or abandon to drop
 * the rollback point. recoverPending runs against the same folder: a journal with a committed
 * marker is discarded, a journal without one is replayed, and a failure there is rethrown as
 * IllegalStateException. Journal, marker and their temporaries are linked only through file-name
 * suffixes under renrenix-rp/reset-transactions.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class CharacterResetStorageSnapshot {
    private static final int JOURNAL_MAGIC = 0x41525354; // ARST
    private static final int JOURNAL_VERSION = 1;
    /**
     * Upper bound on journal entries; readJournal and supportsBatchSize use the same limit, so a
     * journal that passed writeJournal can be read back.
     */
    private static final int MAX_FILES = 32_768;
    /**
     * Per-file cap of 256 MiB (268,435,456 bytes), checked when capturing, when writing and again
     * when reading a journal.
     */
    private static final int MAX_FILE_BYTES = 256 * 1024 * 1024;
    /**
     * Cap of 1 GiB on the summed file contents; readJournal allows 1 MiB more on the whole file
     * for the header and the per-entry paths and lengths.
     */
    private static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
    /**
     * A journal is named <id>.snapshot and its commit marker <id>.committed in the same folder;
     * committedPath and journalPath convert one name into the other.
     */
    private static final String JOURNAL_SUFFIX = ".snapshot";
    private static final String COMMITTED_SUFFIX = ".committed";
    /**
     * Documents shared by all players, captured with their .bak sibling in both single and batch
     * snapshots; adding a name here adds two entries to every snapshot and changes the
     * supportsBatchSize arithmetic.
     */
    private static final String[] SHARED_DOCUMENTS = {
            "skin-rp.json", "quests.json", "dungeons.json", "objectives.json",
            "registry.json", "inn-rooms.json", "properties.json", "factions.json",
            "justice.json", "economy.json", "player-shops.json"
    };

    private final UUID playerUuid;
    private final Path worldRoot;
    private final Path journalPath;
    /**
     * Captured states in capture order, including entries for files that did not exist at capture,
     * which FileState.restore deletes.
     */
    private final List<FileState> files;
    /**
     * Slot-by-slot copies of the live containers, used only by the in-memory part of restore; they
     * are not written into the journal, so recoverPending can roll back files but not these
     * containers.
     */
    private final List<class_1799> inventory;
    private final List<class_1799> enderChest;
    private final List<class_1799> coinPouch;
    private final class_2487 archerQuiver;

    private CharacterResetStorageSnapshot(
            UUID playerUuid,
            Path worldRoot,
            Path journalPath,
            List<FileState> files,
            List<class_1799> inventory,
            List<class_1799> enderChest,
            List<class_1799> coinPouch,
            class_2487 archerQuiver
    ) {
        this.playerUuid = playerUuid;
        this.worldRoot = worldRoot;
        this.journalPath = journalPath;
        this.files = files;
        this.inventory = inventory;
        this.enderChest = enderChest;
        this.coinPouch = coinPouch;
        this.archerQuiver = archerQuiver.method_10553();
    }

    public static Optional<CharacterResetStorageSnapshot> capture(class_3222 player) {
        // A null player, or one whose method_5682 returns null, gives an empty result without
        // logging, since no server is available to resolve paths from.
        if (player == null || player.method_5682() == null) return Optional.empty();
        try {
            MinecraftServer server = player.method_5682();
            UUID playerUuid = player.method_5667();
            // Made absolute and normalized here so assertInside and worldRoot.relativize in
            // writeJournal compare paths of the same form.
            Path worldRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
            Path dataRoot = worldRoot.resolve("renrenix-rp").normalize();
            Path transactionRoot = dataRoot.resolve("reset-transactions").normalize();
            Path journal = transactionRoot.resolve(playerUuid + JOURNAL_SUFFIX).normalize();
            // Checked before anything is written: the journal must lie below worldRoot, as in
            // <worldRoot>/renrenix-rp/reset-transactions/<uuid>.snapshot.
            assertInside(worldRoot, journal);
            // Runs before the player save and the file reads, so an unresolved earlier reset for
            // the same player aborts capture before anything is written.
            prepareJournalSlot(journal);
            ((PlayerManagerInvoker) server.method_3760()).renrenixRp$savePlayerData(player);

            // Per-player JSON documents first, then the shared ones; in the state list each
            // primary is immediately followed by its .bak sibling.
            List<Path> primaryFiles = new ArrayList<>();
            primaryFiles.add(dataRoot.resolve("players").resolve(playerUuid + ".json"));
            primaryFiles.add(dataRoot.resolve("magic").resolve(playerUuid + ".json"));
            for (String document : SHARED_DOCUMENTS) primaryFiles.add(dataRoot.resolve(document));

            // Capacity matches the final count: 13 primaries times two, plus the .dat and .dat_old
            // entries, gives 28.
            List<FileState> states = new ArrayList<>(primaryFiles.size() * 2 + 2);
            for (Path primary : primaryFiles) {
                states.add(FileState.capture(primary));
                states.add(FileState.capture(backupPath(primary)));
            }
            // The .dat pair comes from a different root (class_5218.field_24182) than the JSON
            // documents, yet writeJournal still requires it to lie below worldRoot.
            Path playerData = server.method_27050(class_5218.field_24182)
                    .resolve(playerUuid + ".dat").toAbsolutePath().normalize();
            states.add(FileState.capture(playerData));
            states.add(FileState.capture(playerData.resolveSibling(playerUuid + ".dat_old")));

            // The journal is written only after the in-memory copies are taken, so both describe
            // the same moment; if writeJournal throws, no snapshot is returned.
            CharacterResetStorageSnapshot snapshot = new CharacterResetStorageSnapshot(
                    playerUuid, worldRoot, journal, List.copyOf(states),
                    copy(player.method_31548()), copy(player.method_7274()),
                    copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()),
                    ((ArcherQuiverHolder) player).renrenixRp$getArcherQuiver().toNbt()
            );
            snapshot.writeJournal();
            return Optional.of(snapshot);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de préparer le point de restauration durable du personnage {}.",
                    player.method_7334().getName(), exception);
            return Optional.empty();
        }
    }

    /**
     * Same steps as capture for many players under one random transaction id, so the journal and
     * marker are named after that id rather than after a player.
     */
    public static Optional<Batch> captureBatch(MinecraftServer server, Collection<UUID> requestedPlayerIds) {
        // A null server, or a null or empty collection, gives an empty result without logging.
        if (server == null || requestedPlayerIds == null || requestedPlayerIds.isEmpty()) return Optional.empty();
        try {
            // LinkedHashSet drops duplicates while keeping request order: [A, B, A] becomes {A,
            // B}, and the journal lists A's files before B's.
            Set<UUID> uniqueIds = new LinkedHashSet<>();
            for (UUID playerId : requestedPlayerIds) {
                // A single null id rejects the whole batch before any journal or file is touched.
                if (playerId == null) return Optional.empty();
                uniqueIds.add(playerId);
            }
            // Rejects oversized batches up front, using the same arithmetic as the final state
            // count, before any player is saved.
            if (!supportsBatchSize(uniqueIds.size())) {
                throw new IOException("Population trop grande pour le journal de reset global");
            }

            // A fresh id for each batch means prepareJournalSlot normally finds an empty slot.
            UUID transactionId = UUID.randomUUID();
            Path worldRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
            Path dataRoot = worldRoot.resolve("renrenix-rp").normalize();
            Path transactionRoot = dataRoot.resolve("reset-transactions").normalize();
            Path journal = transactionRoot.resolve(transactionId + JOURNAL_SUFFIX).normalize();
            assertInside(worldRoot, journal);
            prepareJournalSlot(journal);

            // Only players online at capture get an in-memory copy; offline players are covered by
            // their files alone.
            Map<UUID, RuntimeInventoryState> runtimeInventories = new LinkedHashMap<>();
            PlayerManagerInvoker playerManager = (PlayerManagerInvoker) server.method_3760();
            for (UUID playerId : uniqueIds) {
                class_3222 online = server.method_3760().method_14602(playerId);
                if (online == null) continue;
                // Saved before the files are read below, so whatever this save writes is part of
                // the captured bytes.
                playerManager.renrenixRp$savePlayerData(online);
                runtimeInventories.put(playerId, RuntimeInventoryState.capture(online));
            }

            List<Path> primaryFiles = new ArrayList<>();
            for (UUID playerId : uniqueIds) {
                primaryFiles.add(dataRoot.resolve("players").resolve(playerId + ".json"));
                primaryFiles.add(dataRoot.resolve("magic").resolve(playerId + ".json"));
            }
            for (String document : SHARED_DOCUMENTS) primaryFiles.add(dataRoot.resolve(document));

            // Capacity is (2n + 11) * 2 + 2n = 6n + 22 entries for n unique players, the same
            // formula that supportsBatchSize checks.
            List<FileState> states = new ArrayList<>(primaryFiles.size() * 2 + uniqueIds.size() * 2);
            for (Path primary : primaryFiles) {
                states.add(FileState.capture(primary));
                states.add(FileState.capture(backupPath(primary)));
            }
            for (UUID playerId : uniqueIds) {
                Path playerData = server.method_27050(class_5218.field_24182)
                        .resolve(playerId + ".dat").toAbsolutePath().normalize();
                states.add(FileState.capture(playerData));
                states.add(FileState.capture(playerData.resolveSibling(playerId + ".dat_old")));
            }
            // Checked on the actual list, before the journal is written.
            if (states.size() > MAX_FILES) throw new IOException("Trop de fichiers dans le reset global");

            // Map.copyOf gives an unspecified iteration order, so Batch.restore may visit players
            // in a different order than they were requested.
            Batch snapshot = new Batch(
                    transactionId, worldRoot, journal, List.copyOf(states), Map.copyOf(runtimeInventories)
            );
            snapshot.writeJournal();
            return Optional.of(snapshot);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de préparer le point de restauration du reset global.", exception);
            return Optional.empty();
        }
    }

    /** Estimation conservative de la place nécessaire au journal avant d'écrire le moindre fichier. */
    public static boolean supportsBatchSize(int playerCount) {
        // A negative count is rejected outright.
        if (playerCount < 0) return false;
        // deux sauvegardes par données individuelles + documents partagés + playerdata courant/ancien.
        long estimated = (long) playerCount * 6L
                + (long) SHARED_DOCUMENTS.length * 2L;
        // Example: 100 players give 600 + 22 = 622 entries. The largest accepted count is 5457,
        // since 5457 * 6 + 22 = 32764, while 5458 gives 32770, which exceeds 32768.
        return estimated <= MAX_FILES;
    }

    /** Snapshot transactionnel des données serveur de tout le reset de masse. */
    public static final class Batch {
        private final UUID transactionId;
        private final Path worldRoot;
        private final Path journalPath;
        private final List<FileState> files;
        /**
         * Copies of the live containers of players online at capture, keyed by player id.
         */
        private final Map<UUID, RuntimeInventoryState> runtimeInventories;

        private Batch(UUID transactionId, Path worldRoot, Path journalPath, List<FileState> files,
                      Map<UUID, RuntimeInventoryState> runtimeInventories) {
            this.transactionId = transactionId;
            this.worldRoot = worldRoot;
            this.journalPath = journalPath;
            this.files = files;
            this.runtimeInventories = runtimeInventories;
        }

        /**
         * Rolls the whole batch back. Marker files are removed first, so an interrupted rollback
         * looks uncommitted and recoverPending replays it. Then the files are rewritten, players
         * online both at capture and now get their containers back and are saved, and caches are
         * reloaded. Each step runs even if an earlier one failed; the journal is deleted only when
         * all succeeded, and the result reports whether they did.
         */
        public boolean restore(MinecraftServer server) {
            if (server == null) return false;
            boolean restored = true;
            try {
                Files.deleteIfExists(committedPath(journalPath));
                Files.deleteIfExists(completionTemporaryPath(journalPath));
            } catch (IOException exception) {
                restored = false;
                RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : marqueur du reset global impossible à retirer.", exception);
            }
            if (!restoreFileStates(files)) restored = false;
            if (!cleanupTemporaryFiles(files)) restored = false;
            // Players captured online but offline now are skipped here; their files were already
            // rolled back above.
            for (Map.Entry<UUID, RuntimeInventoryState> entry : runtimeInventories.entrySet()) {
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player == null) continue;
                try {
                    entry.getValue().restore(player);
                    ((PlayerManagerInvoker) server.method_3760()).renrenixRp$savePlayerData(player);
                } catch (RuntimeException exception) {
                    restored = false;
                    RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : inventaires impossibles à restaurer pour {}.",
                            entry.getKey(), exception);
                }
            }
            try {
                // The cache is cleared only after the files have been rewritten and before the
                // per-player reloads.
                SafeJsonStorage.clearCache();
                for (UUID playerId : runtimeInventories.keySet()) {
                    class_3222 player = server.method_3760().method_14602(playerId);
                    if (player == null) continue;
                    RpDataManager.reload(player);
                    MagicManager.reloadFromDisk(player);
                }
            } catch (RuntimeException exception) {
                restored = false;
                RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : caches du reset global impossibles à restaurer.", exception);
            }
            // On any failure the journal is kept; since the marker was removed above,
            // recoverPending replays it on the next start.
            if (restored) {
                try {
                    Files.deleteIfExists(journalPath);
                } catch (IOException exception) {
                    RenrenixRpMod.LOGGER.warn("Journal global restauré conservé jusqu'au prochain démarrage : {}.",
                            journalPath, exception);
                }
            }
            return restored;
        }

        /**
         * Writes the 24-byte marker body (magic, version, transaction id) to <id>.committed.tmp
         * and syncs it without renaming; complete performs the rename. The journal must still
         * exist, and on failure the temporary is deleted and false returned.
         */
        public boolean prepareCompletion() {
            Path marker = committedPath(journalPath);
            Path temporary = completionTemporaryPath(journalPath);
            try {
                if (!Files.isRegularFile(journalPath)) {
                    throw new IOException("Journal global absent avant préparation");
                }
                Files.createDirectories(marker.getParent());
                try (FileOutputStream raw = new FileOutputStream(temporary.toFile());
                     BufferedOutputStream buffered = new BufferedOutputStream(raw);
                     DataOutputStream output = new DataOutputStream(buffered)) {
                    output.writeInt(JOURNAL_MAGIC);
                    output.writeInt(JOURNAL_VERSION);
                    output.writeLong(transactionId.getMostSignificantBits());
                    output.writeLong(transactionId.getLeastSignificantBits());
                    output.flush();
                    // Syncing before the rename in complete puts the marker's bytes on disk before
                    // its final name appears.
                    raw.getFD().sync();
                }
                return true;
            } catch (IOException | RuntimeException exception) {
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) { }
                RenrenixRpMod.LOGGER.error("Impossible de préparer la validation du reset global.", exception);
                return false;
            }
        }

        /**
         * Commit point of the batch: renaming the temporary to <id>.committed is what makes
         * recoverPending discard the journal instead of replaying it. If prepareCompletion has not
         * run yet, it runs here. The journal stays on disk afterwards until recoverPending removes
         * it.
         */
        public boolean complete() {
            Path marker = committedPath(journalPath);
            Path temporary = completionTemporaryPath(journalPath);
            try {
                if (!Files.isRegularFile(journalPath)) {
                    throw new IOException("Journal global absent avant validation");
                }
                if (!Files.isRegularFile(temporary) && !prepareCompletion()) return false;
                atomicReplace(temporary, marker);
                return true;
            } catch (IOException | RuntimeException exception) {
                RenrenixRpMod.LOGGER.error("Impossible de valider durablement le reset global.", exception);
                return false;
            }
        }

        /**
         * Drops an unused rollback point. The journal is deleted first, so if a later deletion
         * fails what remains is a temporary or a marker without a journal, which recoverPending
         * skips or deletes.
         */
        public void abandon() {
            try {
                Files.deleteIfExists(journalPath);
                Files.deleteIfExists(completionTemporaryPath(journalPath));
                Files.deleteIfExists(committedPath(journalPath));
            } catch (IOException exception) {
                RenrenixRpMod.LOGGER.warn("Point de restauration global inutilisé conservé : {}.",
                        journalPath, exception);
            }
        }

        /**
         * Validates every entry before creating any file, then writes <id>.snapshot.tmp, syncs it
         * and renames it onto the journal name, so that name only appears once the contents have
         * been synced.
         */
        private void writeJournal() throws IOException {
            if (files.size() > MAX_FILES) throw new IOException("Trop de fichiers dans le journal global");
            long totalBytes = 0L;
            for (FileState state : files) {
                // Each path must lie below worldRoot because only the path relative to it is
                // stored.
                assertInside(worldRoot, state.path());
                if (state.contents().length > MAX_FILE_BYTES) {
                    throw new IOException("Fichier trop volumineux : " + state.path());
                }
                totalBytes += state.contents().length;
                if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("Journal global trop volumineux");
            }
            Files.createDirectories(journalPath.getParent());
            Path temporary = journalPath.resolveSibling(journalPath.getFileName() + ".tmp");
            try (FileOutputStream raw = new FileOutputStream(temporary.toFile());
                 BufferedOutputStream buffered = new BufferedOutputStream(raw);
                 DataOutputStream output = new DataOutputStream(buffered)) {
                output.writeInt(JOURNAL_MAGIC);
                output.writeInt(JOURNAL_VERSION);
                output.writeLong(transactionId.getMostSignificantBits());
                output.writeLong(transactionId.getLeastSignificantBits());
                // After the 24-byte header: the entry count, then per entry the relative path in
                // modified UTF-8, the existed flag, the byte length and the raw bytes, in the
                // order readJournal reads them back.
                output.writeInt(files.size());
                for (FileState state : files) {
                    // Separators are written as '/' whatever the platform, so
                    // renrenix-rp\players\<uuid>.json is stored as
                    // renrenix-rp/players/<uuid>.json.
                    String relative = worldRoot.relativize(state.path().toAbsolutePath().normalize()).toString()
                            .replace('\\', '/');
                    // writeUTF throws UTFDataFormatException, an IOException, for a path longer
                    // than 65535 encoded bytes, which reaches the catch below.
                    output.writeUTF(relative);
                    output.writeBoolean(state.existed());
                    output.writeInt(state.contents().length);
                    output.write(state.contents());
                }
                output.flush();
                raw.getFD().sync();
            } catch (IOException exception) {
                Files.deleteIfExists(temporary);
                throw exception;
            }
            atomicReplace(temporary, journalPath);
        }
    }

    /**
     * Journals are processed in file-name order. One with a regular marker is a committed reset
     * whose leftovers are deleted; one without is read, validated and replayed to put the captured
     * files back. A second pass removes markers whose journal is gone. Any IOException or runtime
     * failure stops the loop and is rethrown as IllegalStateException, leaving the remaining
     * journals on disk.
     */
    public static void recoverPending(MinecraftServer server) {
        Path worldRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        Path transactionRoot = worldRoot.resolve("renrenix-rp").resolve("reset-transactions").normalize();
        // Without a transaction folder no reset has been journaled here, so there is nothing to
        // recover.
        if (!Files.isDirectory(transactionRoot)) return;
        try {
            List<Path> journals;
            try (Stream<Path> entries = Files.list(transactionRoot)) {
                // Only names ending in .snapshot count, so <id>.snapshot.tmp files left by an
                // interrupted writeJournal are skipped.
                journals = entries.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(JOURNAL_SUFFIX))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
            }
            for (Path journal : journals) {
                Path marker = committedPath(journal);
                // A regular marker, as complete creates, means the reset stands and the journal
                // must not be replayed.
                if (Files.isRegularFile(marker)) {
                    Files.deleteIfExists(journal);
                    Files.deleteIfExists(completionTemporaryPath(journal));
                    Files.deleteIfExists(marker);
                    continue;
                }
                // readJournal throws on any format or bound error, which aborts recovery rather
                // than restoring partial data.
                JournalData data = readJournal(worldRoot, journal);
                if (!restoreFileStates(data.files())) {
                    throw new IOException("Restauration incomplète du journal " + journal);
                }
                // Cleanup failures are only logged inside cleanupTemporaryFiles and do not stop
                // recovery.
                cleanupTemporaryFiles(data.files());
                SafeJsonStorage.clearCache();
                // The journal is deleted last, so a crash before this point replays it again on
                // the next start; replaying rewrites the same captured bytes.
                Files.deleteIfExists(completionTemporaryPath(journal));
                Files.deleteIfExists(journal);
                // For a batch journal the logged id is the transaction id read from its header.
                RenrenixRpMod.LOGGER.warn("Reset interrompu restauré automatiquement pour {}.", data.playerUuid());
            }
            // Cleans up markers whose journal was already deleted; <id>.committed.tmp names do not
            // end in .committed and are left alone.
            try (Stream<Path> entries = Files.list(transactionRoot)) {
                for (Path marker : entries.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(COMMITTED_SUFFIX))
                        .toList()) {
                    Path journal = journalPath(marker);
                    if (!Files.exists(journal)) Files.deleteIfExists(marker);
                }
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Restauration d'un reset personnage interrompu impossible; démarrage refusé.", exception);
        }
    }

    /**
     * Rolls back one player's reset and refuses a null player or one whose id differs from the
     * captured one. The order follows Batch.restore: markers removed, files rewritten, temporaries
     * cleaned, containers restored and the player saved, then caches reloaded, each step running
     * even if an earlier one failed.
     */
    public boolean restore(class_3222 player) {
        if (player == null || !playerUuid.equals(player.method_5667())) return false;
        boolean restored = true;
        try {
            // Removing the marker first turns a crash mid-rollback into an uncommitted journal
            // that recoverPending replays.
            Files.deleteIfExists(committedPath(journalPath));
            Files.deleteIfExists(completionTemporaryPath(journalPath));
        } catch (IOException exception) {
            restored = false;
            RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : marqueur de reset impossible à retirer pour {}.",
                    playerUuid, exception);
        }
        if (!restoreFileStates(files)) restored = false;
        if (!cleanupTemporaryFiles(files)) restored = false;
        try {
            // These containers come from the snapshot fields, not from the journal, and only the
            // first min(target size, captured size) slots take captured stacks.
            restore(player.method_31548(), inventory);
            restore(player.method_7274(), enderChest);
            restore(((CoinPouchHolder) player).renrenixRp$getCoinPouch(), coinPouch);
            ((ArcherQuiverHolder) player).renrenixRp$getArcherQuiver().readNbt(archerQuiver);
            LimitedInventoryManager.sync(player);
            MoneyManager.sync(player);
            player.field_7498.method_7623();
            player.field_7512.method_7623();
            ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
        } catch (RuntimeException exception) {
            restored = false;
            RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : inventaires impossibles à restaurer pour {}.",
                    player.method_7334().getName(), exception);
        }
        try {
            SafeJsonStorage.clearCache();
            RpDataManager.reload(player);
            MagicManager.reloadFromDisk(player);
        } catch (RuntimeException exception) {
            restored = false;
            RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : caches impossibles à relire pour {}.",
                    player.method_7334().getName(), exception);
        }
        // On any failure the journal stays, so the next start replays the file part of the
        // rollback.
        if (restored) {
            try {
                Files.deleteIfExists(journalPath);
            } catch (IOException exception) {
                RenrenixRpMod.LOGGER.warn("Journal de reset restauré conservé jusqu'au prochain démarrage : {}.",
                        journalPath, exception);
            }
        }
        return restored;
    }

    /**
     * Same as Batch.prepareCompletion, but the marker header carries the player id; recoverPending
     * and prepareJournalSlot check only that the marker exists, not its contents.
     */
    public boolean prepareCompletion() {
        Path marker = committedPath(journalPath);
        Path temporary = completionTemporaryPath(journalPath);
        try {
            if (!Files.isRegularFile(journalPath)) {
                throw new IOException("Journal de reset absent avant préparation : " + journalPath);
            }
            Files.createDirectories(marker.getParent());
            try (FileOutputStream raw = new FileOutputStream(temporary.toFile());
                 BufferedOutputStream buffered = new BufferedOutputStream(raw);
                 DataOutputStream output = new DataOutputStream(buffered)) {
                output.writeInt(JOURNAL_MAGIC);
                output.writeInt(JOURNAL_VERSION);
                output.writeLong(playerUuid.getMostSignificantBits());
                output.writeLong(playerUuid.getLeastSignificantBits());
                output.flush();
                raw.getFD().sync();
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
            RenrenixRpMod.LOGGER.error("Impossible de préparer la validation durable du reset de {}.",
                    playerUuid, exception);
            return false;
        }
    }

    /**
     * Commit point for one player's reset. The journal stays on disk afterwards; the next capture
     * for the same player clears it in prepareJournalSlot, or recoverPending does.
     */
    public boolean complete() {
        Path marker = committedPath(journalPath);
        Path temporary = completionTemporaryPath(journalPath);
        try {
            if (!Files.isRegularFile(journalPath)) {
                throw new IOException("Journal de reset absent avant validation : " + journalPath);
            }
            // A temporary left by an earlier prepareCompletion is reused; otherwise it is written
            // now before the rename.
            if (!Files.isRegularFile(temporary) && !prepareCompletion()) return false;
            atomicReplace(temporary, marker);
            return true;
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de valider durablement le reset de {}.", playerUuid, exception);
            return false;
        }
    }

    /**
     * Deletes the journal before the marker files, so a partial failure never leaves a marker
     * beside an uncommitted journal.
     */
    public void abandon() {
        try {
            Files.deleteIfExists(journalPath);
            Files.deleteIfExists(completionTemporaryPath(journalPath));
            Files.deleteIfExists(committedPath(journalPath));
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn("Point de restauration inutilisé conservé jusqu'au prochain démarrage : {}.",
                    journalPath, exception);
        }
    }

    /**
     * Same validation, layout and temporary-then-rename write as Batch.writeJournal, with the
     * player id in the header instead of a transaction id.
     */
    private void writeJournal() throws IOException {
        if (files.size() > MAX_FILES) throw new IOException("Trop de fichiers dans le journal de reset");
        long totalBytes = 0L;
        for (FileState state : files) {
            assertInside(worldRoot, state.path());
            if (state.contents().length > MAX_FILE_BYTES) {
                throw new IOException("Fichier trop volumineux pour le journal : " + state.path());
            }
            totalBytes += state.contents().length;
            if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("Journal de reset trop volumineux");
        }
        Files.createDirectories(journalPath.getParent());
        Path temporary = journalPath.resolveSibling(journalPath.getFileName() + ".tmp");
        try (FileOutputStream raw = new FileOutputStream(temporary.toFile());
             BufferedOutputStream buffered = new BufferedOutputStream(raw);
             DataOutputStream output = new DataOutputStream(buffered)) {
            output.writeInt(JOURNAL_MAGIC);
            output.writeInt(JOURNAL_VERSION);
            output.writeLong(playerUuid.getMostSignificantBits());
            output.writeLong(playerUuid.getLeastSignificantBits());
            output.writeInt(files.size());
            for (FileState state : files) {
                String relative = worldRoot.relativize(state.path().toAbsolutePath().normalize()).toString()
                        .replace('\\', '/');
                output.writeUTF(relative);
                output.writeBoolean(state.existed());
                output.writeInt(state.contents().length);
                output.write(state.contents());
            }
            output.flush();
            raw.getFD().sync();
        } catch (IOException exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
        atomicReplace(temporary, journalPath);
    }

    /**
     * Parses a journal written by either writeJournal and checks every bound before using a value.
     */
    private static JournalData readJournal(Path worldRoot, Path journal) throws IOException {
        long journalSize = Files.size(journal);
        // The file may hold at most 1 GiB of contents plus 1 MiB of overhead, that is
        // 1,074,790,400 bytes; an empty file is rejected.
        if (journalSize <= 0L
                || journalSize > MAX_TOTAL_BYTES + 1024L * 1024L) {
            throw new IOException("Taille de journal invalide : " + journal);
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(journal.toFile())))) {
            if (input.readInt() != JOURNAL_MAGIC || input.readInt() != JOURNAL_VERSION) {
                throw new IOException("Format de journal de reset inconnu : " + journal);
            }
            UUID uuid = new UUID(input.readLong(), input.readLong());
            // The header id must match the file name, so a journal renamed to another id is
            // rejected.
            if (!journal.getFileName().toString().equals(uuid + JOURNAL_SUFFIX)) {
                throw new IOException("UUID du journal incohérent : " + journal);
            }
            int count = input.readInt();
            // Zero entries is rejected; both capture paths write at least 28.
            if (count < 1 || count > MAX_FILES) throw new IOException("Nombre de fichiers invalide dans " + journal);
            List<FileState> states = new ArrayList<>(count);
            long totalBytes = 0L;
            for (int index = 0; index < count; index++) {
                String relative = input.readUTF();
                Path relativePath = Path.of(relative);
                // Absolute paths are refused, and relative ones with .. are caught by assertInside
                // after normalization: ../other/x.json resolves outside worldRoot and fails.
                if (relativePath.isAbsolute()) throw new IOException("Chemin absolu interdit dans " + journal);
                Path target = worldRoot.resolve(relativePath).toAbsolutePath().normalize();
                assertInside(worldRoot, target);
                boolean existed = input.readBoolean();
                int length = input.readInt();
                if (length < 0 || length > MAX_FILE_BYTES) {
                    throw new IOException("Taille de fichier invalide dans " + journal);
                }
                // The running total is checked before the bytes are read, so an oversized length
                // fails without reading the contents.
                totalBytes += length;
                if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("Journal trop volumineux : " + journal);
                byte[] contents = input.readNBytes(length);
                // readNBytes returns fewer bytes than asked when the stream ends early, which
                // marks a truncated journal.
                if (contents.length != length) throw new EOFException("Journal tronqué : " + journal);
                states.add(new FileState(target, existed, contents));
            }
            // Trailing bytes after the last entry mean the file does not match what writeJournal
            // produced.
            if (input.read() != -1) throw new IOException("Données surnuméraires dans " + journal);
            return new JournalData(uuid, List.copyOf(states));
        }
    }

    /**
     * Attempts every entry even after a failure, so one unwritable file does not leave the others
     * unrestored; returns false if any failed.
     */
    private static boolean restoreFileStates(List<FileState> states) {
        boolean restored = true;
        for (FileState state : states) {
            try {
                state.restore();
            } catch (IOException exception) {
                restored = false;
                RenrenixRpMod.LOGGER.error("ÉCHEC CRITIQUE : restauration impossible pour {}.",
                        state.path(), exception);
            }
        }
        return restored;
    }

    /**
     * For each entry other than .bak and .dat_old, deletes <name>.tmp and
     * <name>.reset-restore.tmp. Example: players/<uuid>.json loses players/<uuid>.json.tmp and
     * players/<uuid>.json.reset-restore.tmp. Returns false if any deletion threw.
     */
    private static boolean cleanupTemporaryFiles(List<FileState> states) {
        boolean cleaned = true;
        for (FileState state : states) {
            if (state.path().getFileName().toString().endsWith(".bak")
                    || state.path().getFileName().toString().endsWith(".dat_old")) continue;
            try {
                Files.deleteIfExists(temporaryPath(state.path()));
                Files.deleteIfExists(state.path().resolveSibling(state.path().getFileName()
                        + ".reset-restore.tmp"));
            } catch (IOException exception) {
                cleaned = false;
                RenrenixRpMod.LOGGER.warn("Fichier temporaire de reset impossible à supprimer pour {}.",
                        state.path(), exception);
            }
        }
        return cleaned;
    }

    /**
     * Decides whether a new journal may be written at this path. A journal without a regular
     * marker is an unresolved reset and blocks capture. A regular marker means the previous reset
     * committed, so its journal, temporary and marker are deleted. A marker path that exists but
     * is not a regular file, such as a directory, is an error.
     */
    private static void prepareJournalSlot(Path journal) throws IOException {
        Path marker = committedPath(journal);
        if (Files.exists(journal) && !Files.isRegularFile(marker)) {
            throw new IOException("Un reset non résolu existe déjà : " + journal);
        }
        if (Files.isRegularFile(marker)) {
            Files.deleteIfExists(journal);
            Files.deleteIfExists(completionTemporaryPath(journal));
            Files.deleteIfExists(marker);
        } else if (Files.exists(marker)) {
            throw new IOException("Marqueur de reset invalide : " + marker);
        }
    }

    /**
     * Builds a list with one entry per slot from method_5438 passed through method_7972, then
     * freezes it with List.copyOf, so its size equals method_5439 at capture time.
     */
    private static List<class_1799> copy(class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) copy.add(inventory.method_5438(slot).method_7972());
        return List.copyOf(copy);
    }

    /**
     * Example: a target of 41 slots and a snapshot of 36 entries gets slots 0 to 35 from the
     * snapshot and slots 36 to 40 set to class_1799.field_8037; a longer snapshot has its extra
     * entries ignored.
     */
    private static void restore(class_1263 target, List<class_1799> snapshot) {
        int commonSize = Math.min(target.method_5439(), snapshot.size());
        for (int slot = 0; slot < commonSize; slot++) {
            target.method_5447(slot, snapshot.get(slot).method_7972());
        }
        for (int slot = commonSize; slot < target.method_5439(); slot++) {
            target.method_5447(slot, class_1799.field_8037);
        }
        target.method_5431();
    }

    /**
     * Per-player copy of the same four containers the single snapshot keeps in fields, used by
     * Batch; its restore mirrors the container part of restore(class_3222) but leaves saving to
     * Batch.restore.
     */
    private record RuntimeInventoryState(List<class_1799> inventory, List<class_1799> enderChest,
                                         List<class_1799> coinPouch, class_2487 archerQuiver) {
        private static RuntimeInventoryState capture(class_3222 player) {
            return new RuntimeInventoryState(
                    copy(player.method_31548()), copy(player.method_7274()),
                    copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()),
                    ((ArcherQuiverHolder) player).renrenixRp$getArcherQuiver().toNbt()
            );
        }

        private void restore(class_3222 player) {
            CharacterResetStorageSnapshot.restore(player.method_31548(), inventory);
            CharacterResetStorageSnapshot.restore(player.method_7274(), enderChest);
            CharacterResetStorageSnapshot.restore(
                    ((CoinPouchHolder) player).renrenixRp$getCoinPouch(), coinPouch
            );
            ((ArcherQuiverHolder) player).renrenixRp$getArcherQuiver().readNbt(archerQuiver);
            LimitedInventoryManager.sync(player);
            MoneyManager.sync(player);
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /srv/world2/x is not inside /srv/world even
     * though the strings share a prefix.
     */
    private static void assertInside(Path worldRoot, Path target) throws IOException {
        Path normalizedRoot = worldRoot.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            throw new IOException("Chemin hors sauvegarde interdit : " + normalizedTarget);
        }
    }

    /**
     * playerUuid holds whatever id the header carried, a player id or a batch transaction id.
     */
    private record JournalData(UUID playerUuid, List<FileState> files) { }

    private static Path backupPath(Path primary) {
        return primary.resolveSibling(primary.getFileName() + ".bak");
    }

    private static Path temporaryPath(Path primary) {
        return primary.resolveSibling(primary.getFileName() + ".tmp");
    }

    /**
     * Example: <id>.snapshot becomes <id>.committed in the same folder; any other name throws
     * IllegalArgumentException.
     */
    private static Path committedPath(Path journal) {
        String fileName = journal.getFileName().toString();
        if (!fileName.endsWith(JOURNAL_SUFFIX)) {
            throw new IllegalArgumentException("Nom de journal invalide : " + journal);
        }
        return journal.resolveSibling(
                fileName.substring(0, fileName.length() - JOURNAL_SUFFIX.length()) + COMMITTED_SUFFIX
        );
    }

    /**
     * The marker's temporary is <id>.committed.tmp, which neither the .snapshot nor the .committed
     * filter in recoverPending matches.
     */
    private static Path completionTemporaryPath(Path journal) {
        Path marker = committedPath(journal);
        return marker.resolveSibling(marker.getFileName() + ".tmp");
    }

    /**
     * Inverse of committedPath: <id>.committed becomes <id>.snapshot.
     */
    private static Path journalPath(Path marker) {
        String fileName = marker.getFileName().toString();
        if (!fileName.endsWith(COMMITTED_SUFFIX)) {
            throw new IllegalArgumentException("Nom de marqueur invalide : " + marker);
        }
        return marker.resolveSibling(
                fileName.substring(0, fileName.length() - COMMITTED_SUFFIX.length()) + JOURNAL_SUFFIX
        );
    }

    /**
     * Tries an atomic rename first and falls back to a plain replacing move only when the file
     * system reports atomic moves as unsupported; other move errors propagate.
     */
    private static void atomicReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Absolute normalized path, whether the file existed at capture, and its full bytes, empty
     * when it did not exist.
     */
    private record FileState(Path path, boolean existed, byte[] contents) {
        private static FileState capture(Path path) throws IOException {
            Path normalized = path.toAbsolutePath().normalize();
            // A missing file is still recorded, so restore deletes whatever appears at that path
            // later.
            if (!Files.exists(normalized)) return new FileState(normalized, false, new byte[0]);
            if (!Files.isRegularFile(normalized)) {
                throw new IOException("Le chemin n'est pas un fichier régulier : " + normalized);
            }
            long size = Files.size(normalized);
            // Size is checked before reading, so an oversized file is not loaded into memory.
            if (size > MAX_FILE_BYTES) {
                throw new IOException("Le fichier dépasse la limite du journal : " + normalized);
            }
            return new FileState(normalized, true, Files.readAllBytes(normalized));
        }

        /**
         * Restores by writing to <name>.reset-restore.tmp, syncing and renaming onto the target,
         * creating parent folders first; a file absent at capture is deleted instead. Repeating it
         * gives the same result, which replaying a journal twice depends on.
         */
        private void restore() throws IOException {
            if (!existed) {
                Files.deleteIfExists(path);
                return;
            }
            Path parent = path.getParent();
            if (parent != null) Files.createDirectories(parent);
            Path temporary = path.resolveSibling(path.getFileName() + ".reset-restore.tmp");
            try (FileOutputStream raw = new FileOutputStream(temporary.toFile())) {
                raw.write(contents);
                raw.flush();
                raw.getFD().sync();
            }
            atomicReplace(temporary, path);
        }
    }
}
