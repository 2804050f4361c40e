/*
 * Holds what a guild management screen receives: the NPC and access label, the page and guild to
 * open first, the guild catalogue with its members, and a progression summary for the player. The
 * decoder may leave that summary null. Helper methods turn the review fields into the states and
 * the label the screen uses.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.List;

public record GuildManagementSnapshot(int npcId, String npcName, String accessLabel, int initialPage, int selectedGuildId,
                                      List<GuildManagementSnapshot.GuildEntry> guilds,
                                      GuildManagementSnapshot.PlayerProgressionSnapshot player) {
    public GuildManagementSnapshot {
        guilds = guilds == null ? List.of() : List.copyOf(guilds);
    }

    public record PlayerProgressionSnapshot(String rpName, int code, String job, String rank,
                                            int reputation, int requiredReputation, int validatedQuests, int requiredQuests,
                                            boolean eligible, String reviewStatus, String reviewRank,
                                            String targetRank) {
        /**
         * True only for status "pending" on the rank being targeted: reviewRank "B" with
         * targetRank "B" counts, while reviewRank "A" with targetRank "B" does not.
         */
        public boolean pendingForTarget() {
            return "pending".equals(reviewStatus) && targetRank != null && !targetRank.isBlank()
                    && targetRank.equals(reviewRank);
        }

        public boolean canPutOnHold() {
            // Requires eligibility and a non-blank target rank, and returns false while a review
            // for that same rank is already pending.
            return eligible && targetRank != null && !targetRank.isBlank() && !pendingForTarget();
        }

        public String reviewLabel() {
            // The checks run in order, so "pending" for a rank other than the target falls through
            // to "Aucune".
            if (pendingForTarget()) return "En attente (" + reviewRank + ")";
            if ("reviewed".equals(reviewStatus)) return "Validée" + (reviewRank == null || reviewRank.isBlank() ? "" : " (" + reviewRank + ")");
            return "Aucune";
        }
    }

    public record GuildEntry(int id, String name, int leaderCode, int reputation, int propertyId, long bankBalance,
                             String diplomacy, List<MemberEntry> members, String propertyLabel) {
        public GuildEntry(int id, String name, int leaderCode, int reputation, int propertyId, long bankBalance,
                          String diplomacy, List<MemberEntry> members) {
            // Builds the default property label: propertyId 12 gives "ID 12", and 0 or below gives
            // "aucune".
            this(id, name, leaderCode, reputation, propertyId, bankBalance, diplomacy, members,
                    propertyId > 0 ? "ID " + propertyId : "aucune");
        }

        public GuildEntry {
            members = members == null ? List.of() : List.copyOf(members);
            // A null or blank label falls back to the same default, so a blank label decoded later
            // still ends up as "ID n" or "aucune".
            propertyLabel = propertyLabel == null || propertyLabel.isBlank()
                    ? (propertyId > 0 ? "ID " + propertyId : "aucune") : propertyLabel;
        }
    }

    public record MemberEntry(int code, String rank, String displayName) {}
}
