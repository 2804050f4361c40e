/*
 * Writes diagnostic log lines about the staff hub (F4) screen, and every public entry point
 * returns at once outside a Fabric development environment. The first request or packet event also
 * reports the loaded renrenix_rp mod once per JVM. That report gives its version and path, a
 * SHA-256 for jar files, or probe-file hashes for directory origins. It then audits the game's
 * mods folder for renrenix jars. Failure messages are reduced to one line, and blank inputs become
 * "unknown" before logging.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Traces de preuve du runtime F4 réellement chargé dans la JVM. */
public final class StaffHubRuntimeTrace {
    private static final String PREFIX = "[F4 runtime]";
    /**
     * Switched once by compareAndSet, so the identity report runs a single time even if several
     * threads trigger it.
     */
    private static final AtomicBoolean IDENTITY_REPORTED = new AtomicBoolean();
    /**
     * Paths relative to a directory origin whose presence and hash show which screen code and
     * assets are loaded.
     */
    private static final List<String> DIRECTORY_PROBES = List.of(
            "fr/renrenix/rp/client/screen/StaffHubScreen.class",
            "assets/renrenix_rp/ui/screens/staff/staff_hub.html",
            "assets/renrenix_rp/ui/screens/staff/staff-workspace.css");

    private StaffHubRuntimeTrace() {
    }

    public static void requested(String source) {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.info("{} F4 runtime requested source={} command=/renrenix panel",
                PREFIX, safe(source));
        reportRuntimeIdentityOnce();
    }

    public static void packetReceived() {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.info("{} staff snapshot packet received; class requested=fr.renrenix.rp.client.screen.StaffHubScreen", PREFIX);
        reportRuntimeIdentityOnce();
    }

    public static void authoredLoaded(String document) {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.info("{} authored StaffHub loaded document={}", PREFIX, safe(document));
    }

    public static void authoredMounted() {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.info("{} authored StaffHub mounted screen=fr.renrenix.rp.client.screen.StaffHubScreen", PREFIX);
    }

    public static void runtimeRejected(Throwable failure) {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.error("{} F4 runtime failed: {}", PREFIX, failureSummary(failure));
    }

    public static void fallbackSelected(Throwable failure) {
        if (!enabled()) return;
        RenrenixRpMod.LOGGER.error("{} F4 runtime failed: {}; explicit system recovery selected",
                PREFIX, failureSummary(failure));
    }

    private static boolean enabled() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    private static void reportRuntimeIdentityOnce() {
        // Later callers return here; only the first caller runs the report below.
        if (!IDENTITY_REPORTED.compareAndSet(false, true)) return;
        FabricLoader loader = FabricLoader.getInstance();
        ModContainer container = loader.getModContainer("renrenix_rp").orElse(null);
        if (container == null) {
            RenrenixRpMod.LOGGER.error("{} loaded mod identity unavailable: renrenix_rp missing", PREFIX);
        } else {
            String version = container.getMetadata().getVersion().getFriendlyString();
            for (Path origin : container.getOrigin().getPaths()) {
                Path normalized = origin.toAbsolutePath().normalize();
                // A jar origin gets a file hash; a directory origin cannot be hashed and is
                // checked through the probe files instead.
                if (Files.isRegularFile(normalized)) {
                    RenrenixRpMod.LOGGER.info("{} loaded mod path={} version={} sha256={}",
                            PREFIX, normalized, version, sha256(normalized));
                } else {
                    RenrenixRpMod.LOGGER.info("{} loaded mod path={} version={} sha256=n/a(directory)",
                            PREFIX, normalized, version);
                    reportDirectoryProof(normalized);
                }
            }
        }
        // Runs whether or not the mod container was found.
        reportDuplicateJars(loader.getGameDir().resolve("mods").toAbsolutePath().normalize());
    }

    private static void reportDirectoryProof(Path origin) {
        for (String relative : DIRECTORY_PROBES) {
            Path candidate = origin.resolve(relative).normalize();
            // Skips a probe whose resolved path leaves the origin directory or is not a regular
            // file; skipped probes log nothing.
            if (!candidate.startsWith(origin) || !Files.isRegularFile(candidate)) continue;
            RenrenixRpMod.LOGGER.info("{} loaded classpath proof={} sha256={}", PREFIX, candidate, sha256(candidate));
        }
    }

    /**
     * Lists every regular file whose lowercase name contains "renrenix" and ends in ".jar". The
     * list is sorted so the log order is stable. More than one hit shows duplicate copies.
     */
    private static void reportDuplicateJars(Path modsDirectory) {
        // A missing mods folder is reported as zero jars rather than as an error.
        if (!Files.isDirectory(modsDirectory)) {
            RenrenixRpMod.LOGGER.info("{} mods audit directory={} renrenixJars=0", PREFIX, modsDirectory);
            return;
        }
        try (Stream<Path> paths = Files.list(modsDirectory)) {
            List<Path> jars = paths.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.contains("renrenix") && name.endsWith(".jar");
                    })
                    .sorted()
                    .toList();
            RenrenixRpMod.LOGGER.info("{} mods audit directory={} renrenixJars={}",
                    PREFIX, modsDirectory, jars.size());
            for (Path jar : jars) {
                RenrenixRpMod.LOGGER.info("{} mods audit jar={} sha256={}", PREFIX, jar, sha256(jar));
            }
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.error("{} mods audit failed directory={} reason={}",
                    PREFIX, modsDirectory, exception.toString());
        }
    }

    /**
     * Reads the file in 8192-byte chunks and returns 64 lowercase hex characters. On failure it
     * returns "unavailable(" plus the exception's simple name, for example
     * "unavailable(NoSuchFileException)".
     */
    private static String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            return "unavailable(" + exception.getClass().getSimpleName() + ")";
        }
    }

    private static String failureSummary(Throwable failure) {
        if (failure == null) return "unknown runtime failure";
        String message = failure.getMessage();
        // Line breaks become spaces to keep each failure on one log line: IllegalStateException
        // with message "a\nb" gives "IllegalStateException: a b"; a blank message gives just the
        // class name.
        return failure.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message.replace('\n', ' ').replace('\r', ' '));
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
