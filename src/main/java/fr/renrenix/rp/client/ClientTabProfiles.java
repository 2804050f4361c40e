/*
 * Stores per-player profile details keyed by UUID. The whole map is replaced at once, and get
 * returns an empty Profile for null or unknown players.
 */
package fr.renrenix.rp.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientTabProfiles {
    private static Map<UUID, Profile> profiles = Map.of();

    private ClientTabProfiles() {
    }

    public static void replace(Map<UUID, Profile> updated) {
        // Copied into an immutable map, so later changes to the caller's map are not seen; a null
        // key or value makes Map.copyOf throw.
        profiles = updated == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(updated));
    }

    public static Profile get(UUID uuid) {
        return uuid == null ? Profile.EMPTY : profiles.getOrDefault(uuid, Profile.EMPTY);
    }

    public static void clear() {
        profiles = Map.of();
    }

    public record Profile(String occupation, String rank, String jobId, boolean guildMember) {
        /**
         * Shared result for missing entries, with every string empty and guildMember false.
         */
        private static final Profile EMPTY =
                new Profile("", "", "", false);

        public Profile(String occupation, String rank, boolean guildMember) {
            // This three-argument form reuses occupation as jobId.
            this(occupation, rank, occupation, guildMember);
        }

        public Profile {
            // Null strings become "" and the rest are trimmed, so readers never see null
            // components.
            occupation = occupation == null ? "" : occupation.trim();
            rank = rank == null ? "" : rank.trim();
            jobId = jobId == null ? "" : jobId.trim();
        }
    }
}
