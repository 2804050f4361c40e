/*
 * Shows leaderboards of player profiles under two command names, "classement" and "toprp", which
 * share the same tree. showRanking normalizes the requested type and loads only profiles whose
 * first join is complete. It then builds each requested section through a ranking helper that
 * returns ready-made text lines, and appendRankingSection prints each section with a title. The
 * type "tout" shows every section, capped at 5 entries each, while a single named type is capped
 * at 10.
 */
package fr.renrenix.rp.commands.rankings;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.server.MinecraftServer;

public final class RankingCommands {
    /**
     * This one list both checks the typed argument and feeds tab completion, so a new type has to
     * be added here and handled in showRanking.
     */
    private static final List<String> RANKING_TYPES = List.of(
            "tout",
            "competences",
            "magie",
            "argent",
            "rangs",
            "quetes",
            "actives"
    );

    private static final SuggestionProvider<class_2168> RANKING_TYPE_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(RANKING_TYPES, builder);

    private RankingCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(rankingCommand("classement"));
        dispatcher.register(rankingCommand("toprp"));
    }

    private static LiteralArgumentBuilder<class_2168> rankingCommand(String name) {
        return class_2170.<class_2168>method_9247(name)
                .executes(context -> showRanking(context.getSource(), "tout"))
                .then(class_2170.<String>method_9244("type", StringArgumentType.word())
                        .suggests(RANKING_TYPE_SUGGESTIONS)
                        .executes(context -> showRanking(context.getSource(), StringArgumentType.getString(context, "type"))));
    }

    private static int showRanking(class_2168 source, String rawType) {
        // Input is trimmed and lower-cased with the root locale, so " Magie " becomes "magie". The
        // singular and accented spellings of competences are then folded into the canonical key.
        String type = rawType == null ? "tout" : rawType.trim().toLowerCase(Locale.ROOT);
        if ("competence".equals(type) || "compétence".equals(type) || "compétences".equals(type)) {
            type = "competences";
        }
        // An unknown type stops here with 0, before any profile data is loaded.
        if (!RANKING_TYPES.contains(type)) {
            CommandSupport.reply(source, RpText.error("Classement inconnu. Types : tout, competences, magie, argent, rangs, quetes, actives."));
            return 0;
        }

        MinecraftServer server = source.method_9211();
        // Players who never finished their first join are left out of every section, including the
        // guild-rank counts.
        List<RpDataManager.StoredProfile> profiles = RpDataManager.listProfiles(server).stream()
                .filter(entry -> entry.profile().isFirstJoinCompleted())
                .toList();
        // Limits differ so that the combined "tout" view stays short.
        int limit = "tout".equals(type) ? 5 : 10;

        CommandSupport.reply(source, RpText.header("Classements Renrenix"));
        if ("tout".equals(type) || "magie".equals(type)) {
            appendRankingSection(source, "Magie", magicRanking(server, profiles, limit));
        }
        if ("tout".equals(type) || "competences".equals(type)) {
            appendRankingSection(source, "Compétences de métier", skillRanking(profiles, limit));
        }
        if ("tout".equals(type) || "argent".equals(type)) {
            appendRankingSection(source, "Argent", moneyRanking(profiles, limit));
        }
        if ("tout".equals(type) || "rangs".equals(type)) {
            // The rank section has no limit because it always lists every rank.
            appendRankingSection(source, "Rangs de Guilde", rankRanking(profiles));
        }
        if ("tout".equals(type) || "quetes".equals(type)) {
            appendRankingSection(source, "Quêtes terminées", completedQuestRanking(profiles, limit));
        }
        if ("tout".equals(type) || "actives".equals(type)) {
            appendRankingSection(source, "Quêtes en cours", activeQuestRanking(server, profiles, limit));
        }
        return 1;
    }

    /**
     * An empty list prints "Aucune donnée." in place of entries. Each line goes through chatSafe
     * before it is shown, since it contains player display names.
     */
    private static void appendRankingSection(class_2168 source, String title, List<String> lines) {
        CommandSupport.reply(source, RpText.info(title));
        if (lines.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune donnée."));
            return;
        }
        for (String line : lines) {
            CommandSupport.reply(source, RpText.readable(RpText.chatSafe(line), class_124.field_1080));
        }
    }

    /**
     * Stored magic profiles are indexed by UUID first, so every lookup is a map get. Players
     * without a magic profile are dropped, and the rest are sorted by totalMastery from high to
     * low. Stream sorting is stable, so ties keep the order of the stored list.
     */
    private static List<String> magicRanking(MinecraftServer server, List<RpDataManager.StoredProfile> profiles, int limit) {
        Map<UUID, MagicProfile> magicProfiles = new HashMap<>();
        for (MagicManager.StoredMagicProfile entry : MagicManager.listProfiles(server)) {
            magicProfiles.put(entry.uuid(), entry.profile());
        }
        return profiles.stream()
                .filter(stored -> magicProfiles.containsKey(stored.uuid()))
                .sorted(Comparator.comparingInt((RpDataManager.StoredProfile stored) -> magicProfiles.get(stored.uuid()).totalMastery()).reversed())
                .limit(limit)
                .map(stored -> {
                    MagicProfile magic = magicProfiles.get(stored.uuid());
                    // The noun agrees with the count: 1 gives "1 sort", while 0 or 2 give "0
                    // sorts" or "2 sorts".
                    String casts = magic.totalCasts + (magic.totalCasts == 1 ? " sort" : " sorts");
                    return profileLabel(stored.profile()) + " : " + magic.totalMastery() + " points de maîtrise, " + casts + ".";
                })
                .toList();
    }

    /**
     * Ranks only each player's current job. A profile is kept when its mastery is above 1, its
     * experience is positive or it has any unlocked skill, so an untouched level-1 job is left
     * out. Ordering is mastery descending, then experience, then the number of unlocked skills.
     * For example, mastery 3 with 10 XP comes before mastery 3 with 5 XP.
     */
    private static List<String> skillRanking(List<RpDataManager.StoredProfile> profiles, int limit) {
        return profiles.stream()
                .map(entry -> {
                    String job = JobSkillManager.currentJob(entry.profile());
                    return new SkillRankingEntry(entry, job, entry.profile().getJobSkillProgress(job));
                })
                .filter(entry -> entry.progress().getMasteryLevel() > 1
                        || entry.progress().getExperience() > 0
                        || !entry.progress().getUnlockedSkills().isEmpty())
                .sorted((left, right) -> {
                    int mastery = Integer.compare(right.progress().getMasteryLevel(), left.progress().getMasteryLevel());
                    if (mastery != 0) {
                        return mastery;
                    }
                    int experience = Integer.compare(right.progress().getExperience(), left.progress().getExperience());
                    if (experience != 0) {
                        return experience;
                    }
                    return Integer.compare(right.progress().getUnlockedSkills().size(), left.progress().getUnlockedSkills().size());
                })
                .limit(limit)
                .map(entry -> {
                    int acquired = entry.progress().getUnlockedSkills().size();
                    return profileLabel(entry.stored().profile())
                            + " : " + JobType.visibleName(entry.job())
                            + ", maîtrise " + entry.progress().getMasteryLevel() + "/20, "
                            + acquired + (acquired == 1 ? " compétence acquise." : " compétences acquises.");
                })
                .toList();
    }

    /**
     * Keeps the stored profile, the job and its progress together, so each is looked up once per
     * profile rather than again in the sort and format steps.
     */
    private record SkillRankingEntry(RpDataManager.StoredProfile stored, String job, RpProfile.JobSkillProgress progress) {}

    /**
     * Wealth is cash plus bank, so money 50 with bank 150 ranks as 200. Profiles whose total is 0
     * or below are dropped after sorting and before the limit.
     */
    private static List<String> moneyRanking(List<RpDataManager.StoredProfile> profiles, int limit) {
        return profiles.stream()
                .sorted(Comparator.comparingLong((RpDataManager.StoredProfile entry) -> entry.profile().getMoney() + entry.profile().getBank()).reversed())
                .filter(entry -> entry.profile().getMoney() + entry.profile().getBank() > 0L)
                .limit(limit)
                .map(entry -> profileLabel(entry.profile()) + " : "
                        + MoneyManager.describeValue(entry.profile().getMoney() + entry.profile().getBank()))
                .toList();
    }

    /**
     * Counts players in each rank of a fixed order, from S+ down to G, matching
     * case-insensitively. Ranks outside this list are not counted. The result always has nine
     * lines, so the empty-section message never appears here.
     */
    private static List<String> rankRanking(List<RpDataManager.StoredProfile> profiles) {
        List<String> lines = new ArrayList<>();
        for (String rank : List.of("S+", "S", "A", "B", "C", "D", "E", "F", "G")) {
            long count = profiles.stream()
                    .filter(entry -> rank.equalsIgnoreCase(entry.profile().getGuildRank()))
                    .count();
            lines.add(rank + " : " + count + (count == 1 ? " joueur." : " joueurs."));
        }
        return lines;
    }

    /**
     * Sorted by completed quests from high to low, and players with none are removed before the
     * limit is applied.
     */
    private static List<String> completedQuestRanking(List<RpDataManager.StoredProfile> profiles, int limit) {
        return profiles.stream()
                .sorted(Comparator.comparingInt((RpDataManager.StoredProfile entry) -> entry.profile().completedQuestCount()).reversed())
                .filter(entry -> entry.profile().completedQuestCount() > 0)
                .limit(limit)
                .map(entry -> {
                    int count = entry.profile().completedQuestCount();
                    return profileLabel(entry.profile()) + " : " + count
                            + (count == 1 ? " quête terminée." : " quêtes terminées.");
                })
                .toList();
    }

    /**
     * Active counts come from QuestManager as a map keyed by UUID. Any player missing from that
     * map counts as 0 and is filtered out before sorting.
     */
    private static List<String> activeQuestRanking(MinecraftServer server, List<RpDataManager.StoredProfile> profiles, int limit) {
        Map<UUID, Integer> active = QuestManager.activeQuestCounts(server);
        return profiles.stream()
                .filter(entry -> active.getOrDefault(entry.uuid(), 0) > 0)
                .sorted(Comparator.comparingInt((RpDataManager.StoredProfile entry) -> active.getOrDefault(entry.uuid(), 0)).reversed())
                .limit(limit)
                .map(entry -> {
                    int count = active.getOrDefault(entry.uuid(), 0);
                    return profileLabel(entry.profile()) + " : " + count
                            + (count == 1 ? " quête en cours." : " quêtes en cours.");
                })
                .toList();
    }

    private static String profileLabel(RpProfile profile) {
        // Only a positive player code is shown. Zero or a negative value prints "Code inconnu",
        // and a missing name falls back to "Nom inconnu".
        String code = profile.getPlayerCode() > 0 ? "Code " + profile.getFormattedCode() : "Code inconnu";
        return profile.getDisplayName("Nom inconnu") + " (" + code + ")";
    }
}
