/*
 * Takes snapshots of the mod's data directory, lists them, checks them and restores them. create
 * copies each regular file under the data root into a timestamped folder, leaving out the backups
 * subfolder and .tmp files, and records every file's size and SHA-256 in a manifest.json. verify
 * recomputes those values for a snapshot. A restore takes two steps: requestRestore checks a
 * snapshot and writes a request file beside the data root, and applyPendingRestore later re-checks
 * it, takes a safety snapshot, clears the active data and copies the snapshot back. Backups sit
 * inside the data root but are skipped by both the copy and the clearing.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Sauvegardes vérifiables des données Renrenix et restauration différée. */
public final class RenrenixBackupManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Formatting an Instant with date fields needs a zone, so withZone(UTC) is required here;
     * without it format would throw.
     */
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    /**
     * Only digits and dashes can match, so a valid id can never contain a path separator or "..".
     * The optional three-digit suffix matches the ids that uniqueId creates when several snapshots
     * share the same second.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[0-9]{8}-[0-9]{6}(?:-[0-9]{3})?");
    private static final String MANIFEST_FILE = "manifest.json";

    private RenrenixBackupManager() {}

    /** Résultat d'une création ou d'une restauration préparée. */
    public record BackupResult(boolean success, String id, int files, long totalBytes, String message) {
        /**
         * The factories are private, so only this class builds results. An error carries an empty
         * id and zero counts.
         */
        private static BackupResult success(String id, int files, long totalBytes, String message) {
            return new BackupResult(true, id, files, totalBytes, message);
        }

        private static BackupResult error(String message) {
            return new BackupResult(false, "", 0, 0L, message);
        }
    }

    /** Résumé d'une sauvegarde. */
    public record BackupInfo(String id, String createdAt, String reason, int files, long totalBytes) {}

    /** Résultat de vérification d'intégrité. */
    public record VerificationResult(boolean success, int verifiedFiles, long totalBytes, List<String> errors, String message) {
        /**
         * The message is also the only entry in errors, so callers that read just the list still
         * see why it failed.
         */
        private static VerificationResult error(String message) {
            return new VerificationResult(false, 0, 0L, List.of(message), message);
        }
    }

    /** Crée une sauvegarde complète avec manifeste SHA-256. */
    public static BackupResult create(MinecraftServer server, String reason) {
        // The data is saved before the walk so the snapshot includes the current state. A null
        // server ends here, before dataRoot would dereference it.
        if (server == null) return BackupResult.error("Serveur indisponible.");
        RpDataManager.saveAll(server);
        RenrenixConfig.saveCurrent(server);
        Path source = dataRoot(server);
        try {
            Files.createDirectories(source);
            Files.createDirectories(backupsRoot(server));
            String id = uniqueId(server);
            Path destination = snapshot(server, id);
            Files.createDirectories(destination);
            Manifest manifest = new Manifest();
            manifest.id = id;
            manifest.createdAt = Instant.now().toString();
            manifest.reason = clean(reason, 120, "Sauvegarde manuelle");
            try (Stream<Path> paths = Files.walk(source)) {
                // Backups are excluded so that snapshots never nest inside each other, and .tmp
                // files are skipped.
                for (Path file : paths.filter(Files::isRegularFile).filter(path -> !path.startsWith(backupsRoot(server))).filter(path -> !path.getFileName().toString().endsWith(".tmp")).toList()) {
                    Path relative = source.relativize(file).normalize();
                    // An empty relative path or one starting with ".." could not be mapped into
                    // the snapshot folder, so it is dropped instead of copied.
                    if (relative.toString().isBlank() || relative.startsWith("..")) continue;
                    Path target = destination.resolve(relative).normalize();
                    if (!target.startsWith(destination)) continue;
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    // Size and hash are taken from the copy, not from the source, so the manifest
                    // describes exactly the bytes that verify will later read.
                    long size = Files.size(target);
                    // Backslashes become '/' so the manifest keys look the same on every platform.
                    // Resolving "a/b" later works on both kinds of separator.
                    manifest.files.put(relative.toString().replace('\\', '/'), new ManifestEntry(size, sha256(target)));
                    manifest.totalBytes += size;
                }
            }
            // The manifest is written last. A snapshot whose walk failed therefore has no manifest
            // and shows up in list as "Manifeste absent".
            Files.writeString(destination.resolve(MANIFEST_FILE), GSON.toJson(manifest), StandardCharsets.UTF_8);
            return BackupResult.success(id, manifest.files.size(), manifest.totalBytes, "Sauvegarde créée : " + id + '.');
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de créer la sauvegarde Renrenix", exception);
            return BackupResult.error("Échec de la sauvegarde : " + safeMessage(exception) + '.');
        }
    }

    /** Liste les sauvegardes, des plus récentes aux plus anciennes, en s'appuyant sur leurs manifestes. */
    public static List<BackupInfo> list(MinecraftServer server) {
        Path root = backupsRoot(server);
        if (!Files.isDirectory(root)) return List.of();
        List<BackupInfo> result = new ArrayList<>();
        try (Stream<Path> paths = Files.list(root)) {
            // Ids begin with the year, then month, day and time, so reverse lexical order puts the
            // newest first. A "-001" id sorts just before its base id from the same second.
            for (Path path : paths.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList()) {
                String id = path.getFileName().toString();
                Manifest manifest = readManifest(path);
                // Folders without a readable manifest are still listed, with placeholder values,
                // so that leftover snapshots stay visible.
                if (manifest != null) result.add(new BackupInfo(id, manifest.createdAt, manifest.reason, manifest.files.size(), manifest.totalBytes));
                else result.add(new BackupInfo(id, "Inconnue", "Manifeste absent", 0, 0L));
            }
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de lister les sauvegardes Renrenix", exception);
        }
        return List.copyOf(result);
    }

    /** Vérifie tous les fichiers déclarés dans le manifeste. */
    public static VerificationResult verify(MinecraftServer server, String id) {
        Path directory = safeSnapshot(server, id);
        if (directory == null || !Files.isDirectory(directory)) return VerificationResult.error("Sauvegarde introuvable.");
        Manifest manifest = readManifest(directory);
        // An empty manifest counts as a failure, so a snapshot with no recorded files can never be
        // restored.
        if (manifest == null || manifest.files == null || manifest.files.isEmpty()) return VerificationResult.error("Manifeste absent ou vide.");
        int verified = 0; long bytes = 0L; List<String> errors = new ArrayList<>();
        // Each entry is checked on its own and every problem is collected. The size check comes
        // first so a mismatched file is never hashed.
        for (Map.Entry<String, ManifestEntry> entry : manifest.files.entrySet()) {
            Path file = directory.resolve(entry.getKey()).normalize();
            if (!file.startsWith(directory) || !Files.isRegularFile(file)) { errors.add("Fichier manquant : " + entry.getKey()); continue; }
            try {
                long size = Files.size(file);
                if (size != entry.getValue().size) { errors.add("Taille incorrecte : " + entry.getKey()); continue; }
                // HexFormat gives lowercase hex; the comparison ignores case anyway.
                if (!sha256(file).equalsIgnoreCase(entry.getValue().sha256)) { errors.add("Empreinte incorrecte : " + entry.getKey()); continue; }
                verified++; bytes += size;
            } catch (IOException exception) { errors.add("Lecture impossible : " + entry.getKey()); }
        }
        return new VerificationResult(errors.isEmpty(), verified, bytes, List.copyOf(errors), errors.isEmpty() ? "Sauvegarde vérifiée : " + verified + " fichier(s)." : "Sauvegarde invalide : " + errors.size() + " erreur(s).");
    }

    /** Prépare une restauration ; elle est appliquée au prochain démarrage du serveur. */
    public static BackupResult requestRestore(MinecraftServer server, String id, String actor) {
        // The snapshot is fully verified now, and again in applyPendingRestore, since it may
        // change between the request and the next start.
        VerificationResult verification = verify(server, id);
        if (!verification.success()) return BackupResult.error("Restauration refusée : " + verification.message());
        RestoreRequest request = new RestoreRequest();
        request.backupId = id; request.actor = clean(actor, 80, "Administrateur"); request.requestedAt = Instant.now().toString();
        try {
            // The request file sits beside the data root, not inside it, so it is neither copied
            // into snapshots nor deleted by clearActiveData.
            SafeJsonStorage.save(restoreRequestFile(server), GSON, request, "demande de restauration");
            return BackupResult.success(id, verification.verifiedFiles(), verification.totalBytes(), "Restauration préparée. Elle sera appliquée au prochain démarrage du serveur.");
        } catch (RuntimeException exception) { return BackupResult.error("Impossible de préparer la restauration."); }
    }

    /** Applique une restauration demandée, après une sauvegarde de sécurité des données actives. */
    public static void applyPendingRestore(MinecraftServer server) {
        Path requestFile = restoreRequestFile(server);
        if (!Files.isRegularFile(requestFile)) return;
        // SafeJsonStorage is given RestoreRequest::new and a no-op callback. If the stored
        // backupId is empty or malformed, safeSnapshot rejects it and verify fails below.
        RestoreRequest request = SafeJsonStorage.loadUncached(requestFile, GSON, RestoreRequest.class, RestoreRequest::new, value -> {}, "demande de restauration");
        VerificationResult verification = verify(server, request.backupId);
        // When verification fails, the request file is left in place, so the next start tries
        // again.
        if (!verification.success()) { RenrenixRpMod.LOGGER.error("Restauration Renrenix annulée : {}", verification.message()); return; }
        // The safety snapshot lands in the backups folder, which clearActiveData keeps, so the
        // state before the restore can still be recovered.
        BackupResult safety = create(server, "Sauvegarde automatique avant restauration de " + request.backupId);
        if (!safety.success()) { RenrenixRpMod.LOGGER.error("Restauration Renrenix annulée : sauvegarde de sécurité impossible"); return; }
        Path active = dataRoot(server); Path backup = safeSnapshot(server, request.backupId);
        try {
            clearActiveData(active, backupsRoot(server));
            try (Stream<Path> paths = Files.walk(backup)) {
                // The manifest belongs to the snapshot, not to the live data, so it is left out of
                // the copy.
                for (Path source : paths.filter(Files::isRegularFile).filter(path -> !path.equals(backup.resolve(MANIFEST_FILE))).toList()) {
                    Path relative = backup.relativize(source).normalize(); Path target = active.resolve(relative).normalize();
                    // The restore aborts as soon as a target would escape the data root or fall
                    // into the backups folder. Files copied before that point stay.
                    if (!target.startsWith(active) || target.startsWith(backupsRoot(server))) throw new IOException("Chemin de restauration non sûr : " + relative);
                    Files.createDirectories(target.getParent()); Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            // The request is removed only after every copy has succeeded. The caches are then
            // cleared so that later reads pick up the restored files.
            Files.deleteIfExists(requestFile); RpDataManager.clearCache(); SafeJsonStorage.clearCache();
            RenrenixRpMod.LOGGER.warn("Restauration Renrenix {} appliquée à la demande de {}. Sauvegarde de sécurité : {}", request.backupId, request.actor, safety.id());
        } catch (IOException exception) { RenrenixRpMod.LOGGER.error("Échec de la restauration Renrenix {}", request.backupId, exception); }
    }

    private static void clearActiveData(Path active, Path backups) throws IOException {
        if (!Files.isDirectory(active)) { Files.createDirectories(active); return; }
        try (Stream<Path> paths = Files.walk(active)) {
            // In reverse order a path comes before its parent, so files and subfolders are deleted
            // before their now-empty directories. The root itself and everything under backups are
            // kept.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                if (path.equals(active) || path.startsWith(backups)) continue;
                Files.deleteIfExists(path);
            }
        }
    }

    private static Manifest readManifest(Path directory) {
        Path file = directory.resolve(MANIFEST_FILE); if (!Files.isRegularFile(file)) return null;
        // A missing files map is replaced by an empty one so callers can call size() and isEmpty()
        // on it. Any read or parse failure yields null.
        try { Manifest manifest = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Manifest.class); if (manifest == null) return null; if (manifest.files == null) manifest.files = new LinkedHashMap<>(); return manifest; }
        catch (IOException | RuntimeException exception) { return null; }
    }

    private static Path safeSnapshot(MinecraftServer server, String rawId) {
        // A null id becomes "", which fails the pattern and so returns null. Surrounding spaces
        // are trimmed before matching.
        String id = rawId == null ? "" : rawId.trim();
        if (!SAFE_ID.matcher(id).matches()) return null;
        // The startsWith check confirms that the resolved folder is directly inside the backups
        // root.
        Path root = backupsRoot(server).toAbsolutePath().normalize(); Path path = root.resolve(id).normalize();
        return path.startsWith(root) ? path : null;
    }

    private static String uniqueId(MinecraftServer server) {
        String base = ID_FORMAT.format(Instant.now()); if (!Files.exists(snapshot(server, base))) return base;
        // Suffixes run from -001 to -999; when all are taken, the exception makes create return an
        // error.
        for (int index = 1; index < 1000; index++) { String candidate = base + '-' + String.format("%03d", index); if (!Files.exists(snapshot(server, candidate))) return candidate; }
        throw new IllegalStateException("Trop de sauvegardes créées durant la même seconde");
    }

    private static String sha256(Path file) throws IOException {
        // The file is hashed in 8 KiB chunks so large files never have to fit in memory. read
        // returns -1 at the end of the stream, and zero-length reads are skipped.
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = Files.newInputStream(file)) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read); } return HexFormat.of().formatHex(digest.digest()); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 indisponible", impossible); }
    }

    /**
     * The mod's data lives in "renrenix-rp" under the folder returned by
     * server.method_27050(class_5218.field_24188). The path is absolute and normalized so that the
     * startsWith checks compare like with like.
     */
    private static Path dataRoot(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").toAbsolutePath().normalize(); }
    private static Path backupsRoot(MinecraftServer server) { return dataRoot(server).resolve("backups").normalize(); }
    private static Path snapshot(MinecraftServer server, String id) { return backupsRoot(server).resolve(id).normalize(); }
    /**
     * The request file is placed in the same parent folder as the data root.
     */
    private static Path restoreRequestFile(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("renrenix-rp-restore-request.json").toAbsolutePath().normalize(); }
    /**
     * Line breaks become spaces so a reason or actor stays on one line, a blank value takes the
     * fallback, and the result is cut to maxLength characters. For example, clean(null, 120,
     * "Sauvegarde manuelle") returns "Sauvegarde manuelle".
     */
    private static String clean(String value, int maxLength, String fallback) { String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim(); if (clean.isBlank()) clean = fallback; return clean.length() <= maxLength ? clean : clean.substring(0, maxLength); }
    /**
     * A missing or blank message is replaced by the exception's simple class name, and any other
     * message is cut to 160 characters.
     */
    private static String safeMessage(Throwable throwable) { String message = throwable.getMessage(); return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : clean(message, 160, throwable.getClass().getSimpleName()); }

    /**
     * Gson serializes these fields by name into manifest.json. totalBytes is the sum of all entry
     * sizes at creation time.
     */
    private static class Manifest { private String id = ""; private String createdAt = ""; private String reason = ""; private long totalBytes; private Map<String, ManifestEntry> files = new LinkedHashMap<>(); }
    private static class ManifestEntry { private long size; private String sha256 = ""; private ManifestEntry(long size, String sha256) { this.size = size; this.sha256 = sha256; } }
    private static class RestoreRequest { private String backupId = ""; private String actor = ""; private String requestedAt = ""; }
}
