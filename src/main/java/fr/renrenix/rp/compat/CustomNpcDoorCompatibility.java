/*
 * Decides, on the client only, whether the installed customnpcs mod is the exact build the door
 * handling was checked against. It requires reported version 1.0.0 and SHA-256 hashes of three
 * named class files that equal the stored values. Any mismatch, missing class, absent mod or
 * non-client environment gives false. A wrong environment or an absent mod returns silently; an
 * unverified binary is logged at info and a read failure at warn.
 */
package fr.renrenix.rp.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.LoggerFactory;

public final class CustomNpcDoorCompatibility {
    /**
     * Maps each class file path inside the mod to its expected lowercase hex SHA-256. Full-map
     * equality is the acceptance test, so adding an entry also adds a file that must be present
     * and must match.
     */
    static final Map<String, String> INSPECTED_CLASSES = Map.of(
            "noppes/npcs/client/renderer/blocks/BlockDoorRenderer.class",
            "7bfe094653258a907a86a7b7b8e2aa1932d6520f50fd35856112a36b87196385",
            "noppes/npcs/blocks/tiles/TileDoor.class",
            "f9641ffda82c3d98fee2027a23edefcf05ea23b413897277654d707d955807ca",
            "noppes/npcs/blocks/tiles/TileScriptedDoor.class",
            "70494a863c645eba8bc87000c92cd751c0f53b931a63ddae6e504526ebadecfa"
    );

    private CustomNpcDoorCompatibility() {
    }

    public static boolean isSupportedInstalledClient() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.getEnvironmentType() != EnvType.CLIENT) return false;

        Optional<ModContainer> candidate = loader.getModContainer("customnpcs");
        if (candidate.isEmpty()) return false;

        ModContainer mod = candidate.get();
        // Only the exact inspected binary is accepted: the version metadata must match and the
        // inspected classes must have the expected SHA-256 fingerprints.
        String version = mod.getMetadata().getVersion().getFriendlyString();
        if (!"1.0.0".equals(version)) return unsupported(version);

        try {
            // Filled with exactly the keys of INSPECTED_CLASSES, so one map equality compares
            // every hash at once.
            Map<String, String> fingerprints = new HashMap<>();
            for (var entry : INSPECTED_CLASSES.entrySet()) {
                Optional<Path> path = mod.findPath(entry.getKey());
                // A class file missing from the mod counts as an unverified binary, not an error.
                if (path.isEmpty()) return unsupported(version);
                fingerprints.put(entry.getKey(), sha256(Files.readAllBytes(path.get())));
            }
            // unsupported always returns false, so the result is true only when the fingerprints
            // match; otherwise the rejection is logged before returning false.
            return isSupportedFingerprint(version, fingerprints) || unsupported(version);
        } catch (IOException failure) {
            LoggerFactory.getLogger("Renrenix/CustomNpcDoors")
                    .warn("Compatibility inactive: inspected CustomNPCs classes could not be read", failure);
            return false;
        }
    }

    static boolean isSupportedFingerprint(String version, Map<String, String> fingerprints) {
        // The version is checked again so this test gives the same answer when called directly
        // with any inputs.
        return "1.0.0".equals(version) && INSPECTED_CLASSES.equals(fingerprints);
    }

    static String sha256(byte[] bytes) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown as an
            // AssertionError instead of being handled.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static boolean unsupported(String version) {
        LoggerFactory.getLogger("Renrenix/CustomNpcDoors")
                .info("Door animation inactive for unverified CustomNPCs binary (metadata {})", version);
        return false;
    }
}
