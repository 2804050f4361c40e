package fr.renrenix.rp.example.jobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

/** Game folders seeded before a session starts, for jobs that need saved data (a created character, a quest...). */
final class RunDirs {
    private RunDirs() {
    }

    /**
     * Writes the given files (path relative to dir, then content) and, as a restored backup would, the server's
     * Ed25519 pair: the mod refuses to start on RP data without it.
     */
    static Path seed(Path dir, String... pathsAndContents) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Path keys = Files.createDirectories(dir.resolve("config/renrenix-rp"));
        Files.write(keys.resolve("official-server-private.pk8"), pair.getPrivate().getEncoded());
        Files.write(keys.resolve("official-server-public.x509"), pair.getPublic().getEncoded());
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = dir.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
        return dir;
    }

    /** The saved RP profile of an offline-mode player. */
    static String profile(String player) {
        return "world/renrenix-rp/players/"
                + UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)) + ".json";
    }

    /** A profile whose character is created and who holds a guild card. */
    static String character(String firstName) {
        return "{\"firstJoinCompleted\":true,\"guildCardCreated\":true,\"firstName\":\"" + firstName + "\",\"lastName\":\"Test\"}";
    }
}
