/*
 * Derives display titles for a role-play profile from its reputation, guild rank, quest and
 * dungeon counts, job, permits and mastered jobs. The server-aware overload adds configured
 * mastery titles, justice-record titles and faction titles. It starts from the profile-only list,
 * appends to it and then removes duplicates again, so each title keeps the position of its first
 * occurrence. factionSummary and compactList turn such lists into short text.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.jobs.JobType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class ProgressionManager {
    private ProgressionManager() {
    }

    /**
     * Each category adds at most its highest matching tier. Permits and mastered jobs can each add
     * two titles. The final distinct step keeps the first occurrence and its order. For example,
     * reputation 75 gives only "Protecteur d'Renrenix".
     */
    public static List<String> earnedTitles(RpProfile profile) {
        List<String> titles = new ArrayList<>();
        int reputation = profile.getReputation();
        // Positive and negative reputation are separate chains with disjoint ranges, so each adds
        // at most one title. For example, reputation -40 gives only "Suspect notoire", and
        // reputation 0 through 19 gives nothing from either chain.
        if (reputation >= 100) {
            titles.add("Héros d'Renrenix");
        } else if (reputation >= 70) {
            titles.add("Protecteur d'Renrenix");
        } else if (reputation >= 50) {
            titles.add("Défenseur reconnu");
        } else if (reputation >= 20) {
            titles.add("Citoyen apprécié");
        }

        if (reputation <= -70) {
            titles.add("Criminel recherché");
        } else if (reputation <= -30) {
            titles.add("Suspect notoire");
        } else if (reputation < 0) {
            titles.add("Mal vu");
        }

        // A rank that does not parse (null) adds nothing. The tiers compare level() values, so any
        // rank at or above D's level but below S's gives "Aventurier confirmé".
        GuildRank rank = GuildRank.fromString(profile.getGuildRank());
        if (rank != null) {
            if (rank.level() >= GuildRank.S.level()) {
                titles.add("Élite de la Guilde");
            } else if (rank.level() >= GuildRank.D.level()) {
                titles.add("Aventurier confirmé");
            }
        }

        int completedQuestCount = profile.completedQuestCount();
        // For example, 12 completed quests give "Pilier de la Guilde", while 2 give nothing.
        if (completedQuestCount >= 25) {
            titles.add("Légende des contrats");
        } else if (completedQuestCount >= 10) {
            titles.add("Pilier de la Guilde");
        } else if (completedQuestCount >= 3) {
            titles.add("Aventurier fiable");
        }

        String job = profile.getJob();
        // The bandit jobs are checked first; otherwise a guild-manager job adds its staff name as
        // a title.
        if ("bandit".equals(job) || "tueuraventurier".equals(job)) {
            titles.add("Ombre des routes");
        } else if (JobType.isGuildManager(job)) {
            titles.add(JobType.staffName(job));
        }

        int dungeonCount = dungeonCompletionCount(profile);
        if (dungeonCount >= 10) {
            titles.add("Conquérant de Donjons");
        } else if (dungeonCount >= 3) {
            titles.add("Éclaireur des Profondeurs");
        } else if (dungeonCount > 0) {
            titles.add("Survivant de Donjon");
        }

        if (!profile.getPermits().isEmpty()) {
            titles.add("Citoyen Autorisé");
        }
        if (profile.getPermits().size() >= 3) {
            titles.add("Détenteur de Droits");
        }
        if (!profile.getMasteredJobs().isEmpty()) {
            titles.add("Métier maîtrisé");
        }
        if (profile.getMasteredJobs().size() >= 3) {
            titles.add("Maitre Polyvalent");
        }

        return titles.stream().distinct().toList();
    }

    public static List<String> earnedTitles(MinecraftServer server, UUID uuid, RpProfile profile) {
        List<String> titles = new ArrayList<>(earnedTitles(profile));
        if (server != null && profile != null) {
            // Configured titles for jobs that reached mastery level 20.
            RenrenixConfig.JobMasterySettings mastery = RenrenixConfig.get(server).jobMastery;
            // Each job at mastery level 20 or more adds its configured title when one is set; a
            // blank setting adds nothing, and null progress entries are skipped.
            for (Map.Entry<String, RpProfile.JobSkillProgress> entry : profile.getJobSkills().entrySet()) {
                if (entry.getValue() == null
                        || entry.getValue().getMasteryLevel() < 20) {
                    continue;
                }
                String configured = mastery.mastery20Title(entry.getKey());
                if (!configured.isBlank()) {
                    titles.add(configured);
                }
            }
        }

        // Violent acts and illegal trades each follow the same pattern: 3 or more gives the
        // stronger title, and 1 or 2 gives the milder one. "Détenu" applies while jailedUntil is
        // still later than the current time in milliseconds.
        JusticeManager.CriminalRecord record = JusticeManager.getRecord(server, uuid);
        if (record != null) {
            if (record.wanted) {
                titles.add("Hors-la-loi");
            }
            if (record.violentActs >= 3) {
                titles.add("Main Rouge");
            } else if (record.violentActs > 0) {
                titles.add("Lame trouble");
            }
            if (record.illegalTrades >= 3) {
                titles.add("Marchand de l'Ombre");
            } else if (record.illegalTrades > 0) {
                titles.add("Client du marché noir");
            }
            if (record.jailedUntil > System.currentTimeMillis()) {
                titles.add("Détenu");
            }
        }

        // Each faction adds a rank title plus reputation and alliance titles. A player ranked Chef
        // in two factions still gets "Chef de Guilde" only once, after the final distinct.
        for (FactionManager.Faction faction : FactionManager.memberships(server, profile.getPlayerCode())) {
            FactionManager.Member member = faction.member(profile.getPlayerCode());
            if (member == null) {
                continue;
            }
            // Rank names match ignoring case; any other rank, including an unrecognised one,
            // counts as "Membre de Guilde".
            if ("Chef".equalsIgnoreCase(member.rank)) {
                titles.add("Chef de Guilde");
            } else if ("Sous-Chef".equalsIgnoreCase(member.rank) || "Officier".equalsIgnoreCase(member.rank)) {
                titles.add("Cadre de Guilde");
            } else {
                titles.add("Membre de Guilde");
            }
            if (faction.reputation >= 50) {
                titles.add("Maison Respectée");
            } else if (faction.reputation <= -50) {
                titles.add("Maison Contestée");
            }
            if (faction.alliedFactionIds.size() >= 2) {
                titles.add("Diplomate de Maison");
            }
            if (!faction.rivalFactionIds.isEmpty()) {
                titles.add("Maison en Conflit");
            }
        }
        return titles.stream().distinct().toList();
    }

    /**
     * Counts quest-history entries that, once lowercased, contain "donjon" and either "termin" or
     * "valid". For example, "Donjon terminé" counts and "Donjon abandonné" does not; null entries
     * are treated as "".
     */
    public static int dungeonCompletionCount(RpProfile profile) {
        int count = 0;
        for (String entry : profile.getQuestHistory()) {
            String clean = entry == null ? "" : entry.toLowerCase();
            if (clean.contains("donjon") && (clean.contains("termin") || clean.contains("valid"))) {
                count++;
            }
        }
        return count;
    }

    public static String factionSummary(MinecraftServer server, RpProfile profile) {
        // Each membership is shown as "name (rank)", falling back to "Membre" when the faction has
        // no member record for the player code.
        List<FactionManager.Faction> factions = FactionManager.memberships(server, profile.getPlayerCode());
        if (factions.isEmpty()) {
            return "Aucune";
        }
        List<String> names = new ArrayList<>();
        for (FactionManager.Faction faction : factions) {
            FactionManager.Member member = faction.member(profile.getPlayerCode());
            String rank = member == null ? "Membre" : member.rank;
            names.add(faction.name + " (" + rank + ")");
        }
        return compactList(names, "Aucune");
    }

    /**
     * Shows at most three values plus a count of the rest. For example, five values a to e give
     * "a, b, c +2", and a null or empty list gives emptyText.
     */
    public static String compactList(List<String> values, String emptyText) {
        if (values == null || values.isEmpty()) {
            return emptyText;
        }
        if (values.size() <= 3) {
            return String.join(", ", values);
        }
        return String.join(", ", values.subList(0, 3)) + " +" + (values.size() - 3);
    }
}
