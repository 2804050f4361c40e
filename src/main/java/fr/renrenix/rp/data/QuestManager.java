/*
 * Stores the guild quest board in one JSON file: quest definitions, each player's progress lists
 * keyed by UUID text, a journal capped at 250 entries, and an id counter. Methods that read or
 * change quests load that whole QuestData through SafeJsonStorage, change it and save it back, so
 * the file is the only state kept between calls. A player's entry starts as accepted, moves
 * through its steps through NPC talk, zone ticks, kills and item hand-ins, may be submitted with
 * proofs, and is validated by the guild. Validation fixes the reward terms in a snapshot. A reward
 * deliverer then records the coin and document progress through the prepare, mark and complete
 * calls, and the reward counts as delivered only when all three parts are marked.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.guild.RankedContentAccessPolicy;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class QuestManager {
    /**
     * Quest type keys. normalizeType maps any other value to "chasse", and isDungeonQuest treats
     * only "donjon" as a dungeon quest, which enables dungeon-id proofs and the boss-proof rule in
     * submit and completeByGuild.
     */
    public static final List<String> TYPES = List.of("chasse", "escorte", "exploration", "livraison", "donjon");
    /**
     * Canonical proof keys that normalizeProof folds its synonyms onto. "aucune" has no proof
     * item, so quests using it never count or remove anything.
     */
    public static final List<String> PROOFS = List.of("aucune", "zombie", "squelette", "araignee", "donjon");

    /**
     * Journal size limit. addJournal and QuestData.normalize both drop entries from index 0 until
     * the size fits, so the oldest entries go first.
     */
    private static final int JOURNAL_LIMIT = 250;
    /**
     * Reward state before validation, or after normalize finds a pending state with no snapshot.
     */
    private static final String REWARD_STATE_NONE = "none";
    /**
     * Set by prepareReward. hasOutstandingReward also needs the status "validated" and a non-null
     * snapshot.
     */
    private static final String REWARD_STATE_PENDING = "pending";
    /**
     * Set by completeRewardDelivery, or forced by PlayerQuest.normalize when rewardClaimed was
     * loaded as true.
     */
    private static final String REWARD_STATE_DELIVERED = "delivered";
    /**
     * Structured steps begin with one of these three prefixes. Any other step text is free text,
     * and it advances only when it names the NPC the player talks to.
     */
    private static final String ZONE_STEP_PREFIX = "zone|";
    private static final String KILL_STEP_PREFIX = "kill|";
    private static final String ITEM_STEP_PREFIX = "item|";
    /**
     * Pretty printing only changes the layout of quests.json. Field names follow the public and
     * private fields of the nested classes, so renaming a field changes the stored format.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private QuestManager() {
    }

    /**
     * Builds a quest from raw input, clamps every number, appends it to the loaded data, writes a
     * "creation" journal entry and saves. The quest is returned even when the save fails, because
     * the result of save is not checked here. Example: proof "os", amount 5 and reputation 250
     * give proof "squelette", amount 5 and reputation 100.
     */
    public static QuestDefinition create(MinecraftServer server, String type, String proof, int proofAmount,
                                         int reputationReward, String rewardCoinType, int rewardCoinAmount,
                                         String title, String description, String createdBy) {
        QuestData data = load(server);
        QuestDefinition quest = new QuestDefinition();
        // nextId reads both the stored counter and the highest existing id, so a quest never gets
        // an id already in use.
        quest.id = data.nextId();
        quest.type = normalizeType(type);
        quest.proof = normalizeProof(proof);
        quest.proofAmount = Math.max(0, proofAmount);
        // With no proof item the amount is forced to 0. For example, proof "rien" with amount 3
        // stores "aucune" and 0, so submit skips the proof check.
        if ("aucune".equals(quest.proof)) {
            quest.proofAmount = 0;
        }
        quest.reputationReward = Math.max(-100, Math.min(100, reputationReward));
        quest.rewardCoinType = MoneyManager.normalizeCoinType(rewardCoinType);
        quest.rewardCoinAmount = Math.max(0, rewardCoinAmount);
        // moneyReward is kept as a derived total: coin amount times MoneyManager.valueFor for the
        // normalized coin type. QuestDefinition.normalize recomputes it the same way on every
        // load.
        quest.moneyReward = quest.rewardCoinAmount * MoneyManager.valueFor(quest.rewardCoinType);
        quest.title = title;
        quest.description = description;
        // New quests get a rank gap of 3. The field default is null, which escortRequirementText
        // and accessDenial handle as the strict rank rule, so only quests made here start with
        // gap-based access.
        quest.maxRankGap = 3;
        quest.createdBy = createdBy;
        quest.createdAt = Instant.now().toString();
        quest.active = true;
        data.quests.add(quest);
        addJournal(data, "creation", quest.id, createdBy,
                "", quest.title + " | " + displayType(quest.type) + " | " + rewardText(quest));
        save(server, data);
        return quest;
    }


    /**
     * Returns false for an unknown id. Otherwise it removes the definition and every player's
     * entry for it, except entries that still owe a reward. Those keep their snapshot so delivery
     * can finish without the definition.
     */
    public static boolean delete(MinecraftServer server, int id) {
        QuestData data = load(server);
        QuestDefinition removedQuest = findQuest(data, id);
        if (removedQuest == null) {
            return false;
        }
        data.quests.remove(removedQuest);
        for (List<PlayerQuest> quests : data.progress.values()) {
            // hasOutstandingReward is true only for validated, pending entries that have a
            // snapshot. Accepted or submitted entries are dropped, and so is anything already
            // delivered.
            quests.removeIf(progress -> progress.questId == id && !progress.hasOutstandingReward());
        }
        addJournal(data, "suppression", id, "Systeme", "", removedQuest.title);
        save(server, data);
        return true;
    }

    /**
     * Removes the player's whole progress list. A player with no list counts as success, and
     * nothing is written.
     */
    public static boolean resetPlayer(MinecraftServer server, UUID uuid) {
        QuestData data = load(server);
        String key = uuid.toString();
        List<PlayerQuest> removed = data.progress.remove(key);
        if (removed == null) {
            return true;
        }
        if (save(server, data)) {
            return true;
        }
        // When the save fails, the removed list is put back into the loaded data and
        // SafeJsonStorage.invalidate is called for the file, so the caller gets false and the
        // player's progress stays as it was.
        data.progress.put(key, removed);
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * Indexes the ids of all quests, in id order, through ManagementNumbers. The three helpers
     * below each rebuild this index from a fresh load, so their numbers follow the current set of
     * quests.
     */
    public static ManagementNumbers.Index managementNumbers(MinecraftServer server) {
        return ManagementNumbers.index(listAll(server).stream()
            .map(quest -> quest.id)
            .toList());
    }

    public static int managementNumber(MinecraftServer server, int stableId) {
        return managementNumbers(server).numberOf(stableId);
    }

    public static String managementLabel(MinecraftServer server, int stableId) {
        return managementNumbers(server).label(stableId);
    }

    /**
     * A reference of zero or more is returned unchanged as a stable id. Only negative references
     * are passed to the index's resolve.
     */
    public static int resolveManagementReference(MinecraftServer server, int reference) {
        return reference >= 0 ? reference : managementNumbers(server).resolve(reference);
    }

    /**
     * Inactive quests are filtered out here. take, submit and completeByGuild also refuse quests
     * whose active flag is false.
     */
    public static List<QuestDefinition> listActive(MinecraftServer server) {
        return load(server).quests.stream()
                .filter(quest -> quest.active)
                .sorted((left, right) -> Integer.compare(left.id, right.id))
                .toList();
    }


    public static List<QuestDefinition> listAll(MinecraftServer server) {
        return load(server).quests.stream()
                .sorted((left, right) -> Integer.compare(left.id, right.id))
                .toList();
    }

    /**
     * progressFor inserts an empty list into the loaded data for a player who has none. No save
     * follows, so the file itself is unchanged.
     */
    public static List<PlayerQuest> listPlayer(class_3222 player) {
        QuestData data = load(player.method_5682());
        return progressFor(data, player.method_5667()).stream()
                .sorted((left, right) -> Integer.compare(left.questId, right.questId))
                .toList();
    }

    /**
     * Counts, per player, the entries whose status is not validated, completed or abandoned
     * (ignoring case), so submitted entries still count. Example: statuses accepted, submitted and
     * validated give 2. Keys that are not valid UUIDs are skipped through the caught
     * IllegalArgumentException, and players with a count of 0 are left out of the map.
     */
    public static Map<UUID, Integer> activeQuestCounts(MinecraftServer server) {
        QuestData data = load(server);
        Map<UUID, Integer> counts = new HashMap<>();
        for (Map.Entry<String, List<PlayerQuest>> entry : data.progress.entrySet()) {
            try {
                UUID uuid = UUID.fromString(entry.getKey());
                int active = 0;
                for (PlayerQuest progress : entry.getValue()) {
                    progress.normalize();
                    if (!"validated".equalsIgnoreCase(progress.status)
                            && !"completed".equalsIgnoreCase(progress.status)
                            && !"abandoned".equalsIgnoreCase(progress.status)) {
                        active++;
                    }
                }
                if (active > 0) {
                    counts.put(uuid, active);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return counts;
    }

    /**
     * Collects every entry across all players whose status is exactly "submitted", sorted by quest
     * id. Each view holds the loaded PlayerQuest object, not a separate copy.
     */
    public static List<PlayerQuestView> listPending(MinecraftServer server) {
        QuestData data = load(server);
        List<PlayerQuestView> pending = new ArrayList<>();
        for (Map.Entry<String, List<PlayerQuest>> entry : data.progress.entrySet()) {
            for (PlayerQuest progress : entry.getValue()) {
                if ("submitted".equals(progress.status)) {
                    pending.add(new PlayerQuestView(entry.getKey(), progress));
                }
            }
        }
        pending.sort((left, right) -> Integer.compare(left.progress.questId, right.progress.questId));
        return pending;
    }

    /**
     * Returns the newest entries, oldest first. The limit is clamped to 1 through 50. Example:
     * with 250 entries and a limit of 100, the clamp gives 50 and start is 200, so entries 200 to
     * 249 are returned. A limit of 0 returns just the last entry.
     */
    public static List<QuestLogEntry> listJournal(MinecraftServer server, int limit) {
        QuestData data = load(server);
        int cleanLimit = Math.max(1, Math.min(50, limit));
        int start = Math.max(0, data.journal.size() - cleanLimit);
        // subList is copied into a new ArrayList, so the caller's list does not depend on the
        // loaded journal list.
        return new ArrayList<>(data.journal.subList(start, data.journal.size()));
    }

    public static QuestDefinition get(MinecraftServer server, int id) {
        return findQuest(load(server), id);
    }

    /**
     * Only dungeon quests can be linked, and null marks an unknown or non-dungeon quest. The proof
     * becomes "donjon" with at least 1 required. A negative dungeon id is stored as 0, which makes
     * isProofStack accept boss proofs from any dungeon.
     */
    public static QuestDefinition linkDungeon(MinecraftServer server, int questId, int dungeonId) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null || !isDungeonQuest(quest)) {
            return null;
        }
        quest.dungeonId = Math.max(0, dungeonId);
        quest.proof = "donjon";
        quest.proofAmount = Math.max(1, quest.proofAmount);
        save(server, data);
        return quest;
    }

    /**
     * Changes only the rank and reputation minimums. The rank gap and escort count stay as they
     * were, and the reputation minimum is clamped to -100 through 100.
     */
    public static QuestDefinition setRequirement(MinecraftServer server, int questId, String minRank, int minReputation) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.minRank = GuildRank.normalize(minRank);
        quest.minReputation = Math.max(-100, Math.min(100, minReputation));
        save(server, data);
        return quest;
    }

    /**
     * Passes both values through RankedContentAccessPolicy normalizers before storing them. A
     * non-null gap turns on gap-based access for a quest that was on the strict rule.
     */
    public static QuestDefinition setEscortRequirement(MinecraftServer server, int questId, int maxRankGap, int requiredEscorts) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.maxRankGap = RankedContentAccessPolicy.normalizeGap(maxRankGap);
        quest.requiredEscorts = RankedContentAccessPolicy.normalizeEscortCount(requiredEscorts);
        save(server, data);
        return quest;
    }

    /**
     * Sets all four access fields in one load and save, with the same clamping as setRequirement
     * and setEscortRequirement.
     */
    public static QuestDefinition setAccessRequirement(MinecraftServer server, int questId,
                                                       String minRank, int minReputation,
                                                       int maxRankGap, int requiredEscorts) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.minRank = GuildRank.normalize(minRank);
        quest.minReputation = Math.max(-100, Math.min(100, minReputation));
        quest.maxRankGap = RankedContentAccessPolicy.normalizeGap(maxRankGap);
        quest.requiredEscorts = RankedContentAccessPolicy.normalizeEscortCount(requiredEscorts);
        save(server, data);
        return quest;
    }

    /**
     * Checks the rank with GuildRank.isValid before changing anything, so an invalid rank leaves
     * the quest unchanged and returns null, the same result as an unknown quest id.
     */
    public static QuestDefinition setProgressionCredit(MinecraftServer server, int questId,
                                                       boolean enabled, String maximumRank) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null || !GuildRank.isValid(maximumRank)) {
            return null;
        }
        quest.progressionCredit = enabled;
        quest.progressionMaxRank = GuildRank.normalize(maximumRank);
        save(server, data);
        return quest;
    }

    /**
     * cleanRewardName trims, collapses whitespace to single spaces and cuts the name to 48
     * characters. A null permit is stored as empty, which rewardText leaves out.
     */
    public static QuestDefinition setPermitReward(MinecraftServer server, int questId, String permit) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.rewardPermit = cleanRewardName(permit);
        save(server, data);
        return quest;
    }

    /**
     * The job is stored through JobType.normalize. rewardText shows it through
     * JobType.visibleName.
     */
    public static QuestDefinition setMasteryReward(MinecraftServer server, int questId, String job) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.rewardMastery = JobType.normalize(job);
        save(server, data);
        return quest;
    }

    /**
     * Clears permit and mastery but keeps reputation and coin rewards. Snapshots already taken at
     * validation are not changed.
     */
    public static QuestDefinition clearProgressionRewards(MinecraftServer server, int questId) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.rewardPermit = "";
        quest.rewardMastery = "";
        save(server, data);
        return quest;
    }

    /**
     * Replaces the whole step list. cleanSteps drops blank steps, cuts each step to 180 characters
     * and keeps at most 12. Players' stepIndex values are not touched.
     */
    public static QuestDefinition setSteps(MinecraftServer server, int questId, List<String> steps) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.steps = cleanSteps(steps);
        save(server, data);
        return quest;
    }

    /**
     * A blank step, or a step added when 12 already exist, is not added. The quest is still saved
     * and returned, so null means only an unknown quest id.
     */
    public static QuestDefinition addStep(MinecraftServer server, int questId, String step) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        String cleanStep = cleanStep(step);
        if (!cleanStep.isBlank() && quest.steps.size() < 12) {
            quest.steps.add(cleanStep);
        }
        save(server, data);
        return quest;
    }

    /**
     * Builds a zone step from two corners. Min and max give the lower and upper bounds on each
     * axis, and 1 is added to the upper bounds so the block at the far corner is inside. Example:
     * corners (10.2, 64, -5) and (3, 70.7, 2) give bounds 3, 64, -5 and 11.2, 71.7, 3, written as
     * "3|64|-5|11|72|3" because %.0f rounds.
     */
    public static String zoneStep(String world, class_243 first, class_243 second, String label) {
        double x1 = Math.min(first.field_1352, second.field_1352);
        double y1 = Math.min(first.field_1351, second.field_1351);
        double z1 = Math.min(first.field_1350, second.field_1350);
        double x2 = Math.max(first.field_1352, second.field_1352) + 1.0D;
        double y2 = Math.max(first.field_1351, second.field_1351) + 1.0D;
        double z2 = Math.max(first.field_1350, second.field_1350) + 1.0D;
        // Pipes in the label are replaced with spaces because parseZoneStep splits on '|'. A blank
        // label becomes "Zone d'exploration".
        String cleanLabel = cleanStep(label).replace('|', ' ');
        if (cleanLabel.isBlank()) {
            cleanLabel = "Zone d'exploration";
        }
        // Locale.ROOT keeps the number format the same whatever the server locale, so
        // Double.parseDouble in parseZoneStep can read it back.
        return String.format(Locale.ROOT, "%s%s|%.0f|%.0f|%.0f|%.0f|%.0f|%.0f|%s",
                ZONE_STEP_PREFIX, world, x1, y1, z1, x2, y2, z2, cleanLabel);
    }

    /**
     * Builds "kill|id|amount|label". The id is trimmed and lowercased, and gets a "minecraft:"
     * namespace when it has no colon. The amount is clamped to 1 through 999. Example: killStep("
     * Zombie ", 0, "") gives "kill|minecraft:zombie|1|minecraft:zombie". A null id becomes
     * "minecraft:".
     */
    public static String killStep(String entityId, int amount, String label) {
        String cleanId = entityId == null ? "" : entityId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "minecraft:" + cleanId;
        }
        String cleanLabel = cleanStep(label).replace('|', ' ');
        if (cleanLabel.isBlank()) {
            cleanLabel = cleanId;
        }
        return KILL_STEP_PREFIX + cleanId + "|" + Math.max(1, Math.min(999, amount)) + "|" + cleanLabel;
    }

    /**
     * Builds "item|id|amount|flag|label" from a sample stack. The label defaults to the stack's
     * display name.
     */
    public static String itemStep(class_1799 stack, int amount, String label) {
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String cleanLabel = cleanStep(label).replace('|', ' ');
        if (cleanLabel.isBlank()) {
            cleanLabel = stack.method_7964().getString();
        }
        // The flag is "1" when stack.method_7938() is true. matchesQuestItem then accepts only
        // stacks for which that also holds and whose display name equals the step label exactly.
        // If a label was passed in, it is that label, not the sample's name, that players' items
        // must carry.
        String customName = stack.method_7938() ? "1" : "0";
        return ITEM_STEP_PREFIX + itemId + "|" + Math.max(1, Math.min(999, amount)) + "|" + customName + "|" + cleanLabel;
    }

    /**
     * Takes a 1-based step number. Out-of-range numbers remove nothing, but the quest is still
     * saved and returned. Players already past the removed position keep their stepIndex, so their
     * current step may shift.
     */
    public static QuestDefinition removeStep(MinecraftServer server, int questId, int stepNumber) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        int index = stepNumber - 1;
        if (index >= 0 && index < quest.steps.size()) {
            quest.steps.remove(index);
        }
        save(server, data);
        return quest;
    }

    public static QuestDefinition clearSteps(MinecraftServer server, int questId) {
        QuestData data = load(server);
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return null;
        }
        quest.steps.clear();
        save(server, data);
        return quest;
    }

    /**
     * Returns "available" when the player has no entry for the quest, otherwise the stored status
     * text.
     */
    public static String playerStatus(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        return progress == null ? "available" : progress.status;
    }

    /**
     * Checks run in order: quest exists and is active, the player has no entry for it of any
     * status, no linked job objective is active, guild progression allows it, then rank, escort
     * and reputation access. Abandon deletes the entry, so an abandoned quest can be taken again,
     * but a validated one cannot.
     */
    public static QuestActionResult take(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null || !quest.active) {
            return QuestActionResult.error("Quête introuvable.");
        }

        PlayerQuest existing = findProgress(data, player.method_5667(), questId);
        if (existing != null) {
            return QuestActionResult.error(statusMessage(existing.status));
        }

        RpProfile profile = RpDataManager.get(player);
        String objectiveDenial = activeJobObjectiveAcceptanceDenial(player);
        if (objectiveDenial != null) {
            return QuestActionResult.error(objectiveDenial);
        }
        var progressionConfig = RenrenixConfig.get(player.method_5682()).guildProgression;
        String progressionDenial = GuildProgressionManager.progressionQuestAcceptanceDenial(
                profile,
                quest,
                progressionConfig,
                System.currentTimeMillis()
        );
        // This is the only denial that saves the player's profile before returning. It follows the
        // call that received the profile and the current time.
        if (progressionDenial != null) {
            RpDataManager.save(player);
            return QuestActionResult.error(progressionDenial);
        }
        String denial = accessDenial(player, quest);
        if (denial != null) {
            return QuestActionResult.error(denial);
        }

        // The new entry starts at step 0 with stepProgress 0. proofText and rewardText record the
        // terms shown at acceptance. submit and completeByGuild rewrite them later.
        PlayerQuest progress = new PlayerQuest();
        progress.questId = questId;
        progress.status = "accepted";
        progress.acceptedAt = Instant.now().toString();
        progress.stepIndex = 0;
        progress.proofText = proofRequirement(quest);
        progress.rewardText = rewardText(quest);
        progressFor(data, player.method_5667()).add(progress);
        // The progress is written first. The journal entry is added to the result of another load
        // and saved as a second write, so the acceptance is already stored even if the journal
        // write fails.
        save(player.method_5682(), data);

        QuestData journalData = load(player.method_5682());
        addJournal(journalData, "acceptation", quest.id, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), quest.title);
        save(player.method_5682(), journalData);
        // The profile history gets its own line, saved through RpDataManager and separate from
        // quests.json.
        profile.addQuestHistory("Quête acceptée : " + quest.title + " | Objectif : " + proofRequirement(quest) + " | Récompense : " + rewardText(quest));
        RpDataManager.save(player);
        return QuestActionResult.success("Quête acceptée : " + quest.title, quest, progress);
    }

    /**
     * Returns a denial message while ObjectiveManager reports an active linked job objective,
     * otherwise null, so quest acceptance waits for that objective to finish.
     */
    private static String activeJobObjectiveAcceptanceDenial(class_3222 player) {
        ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeLinkedJobObjective(player);
        if (active == null) {
            return null;
        }
        return "Terminez d'abord votre objectif de métier \"" + active.title
                + "\" avant d'accepter une nouvelle quete.";
    }

    /**
     * Any status except "validated" can be abandoned, including "submitted". Proofs taken at
     * submission are not given back. The entry is deleted outright rather than marked, and an
     * empty list removes the player's key.
     */
    public static QuestActionResult abandon(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        String key = player.method_5667().toString();
        List<PlayerQuest> playerQuests = data.progress.get(key);
        if (playerQuests == null || playerQuests.isEmpty()) {
            return QuestActionResult.error("Vous n'avez pas accepté cette quête.");
        }

        PlayerQuest progress = null;
        for (PlayerQuest playerQuest : playerQuests) {
            if (playerQuest.questId == questId) {
                progress = playerQuest;
                break;
            }
        }
        if (progress == null) {
            return QuestActionResult.error("Vous n'avez pas accepté cette quête.");
        }
        if ("validated".equals(progress.status)) {
            return QuestActionResult.error("Cette quête est déjà validée.");
        }

        playerQuests.remove(progress);
        if (playerQuests.isEmpty()) {
            data.progress.remove(key);
        }
        save(player.method_5682(), data);

        // The title is looked up after the save. A quest deleted since acceptance shows as "Quête
        // supprimée", and the result then carries a null quest.
        QuestDefinition quest = findQuest(data, questId);
        String title = quest == null ? "Quête supprimée" : quest.title;
        RpProfile profile = RpDataManager.get(player);
        QuestData journalData = load(player.method_5682());
        addJournal(journalData, "abandon", questId, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), title);
        save(player.method_5682(), journalData);
        profile.addQuestHistory("Quête abandonnée : " + title + ".");
        RpDataManager.save(player);
        return QuestActionResult.success("Quête abandonnée : " + title + ".", quest, progress);
    }

    /**
     * Moves an accepted entry to "submitted". Steps must be complete, dungeon quests must demand
     * at least one boss proof, and the proofs are counted and then taken from the player's slots
     * before the status changes. The save results here are not checked.
     */
    public static QuestActionResult submit(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null || !quest.active) {
            return QuestActionResult.error("Quête introuvable.");
        }

        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null) {
            return QuestActionResult.error("Vous devez d'abord accepter cette quête.");
        }
        if (!"accepted".equals(progress.status)) {
            return QuestActionResult.error(statusMessage(progress.status));
        }
        if (!stepsComplete(quest, progress)) {
            return QuestActionResult.error("Étapes incomplètes : " + currentStepText(quest, progress) + ".");
        }
        // A dungeon quest whose proof is not "donjon", or whose amount is 0, cannot be submitted
        // at all. This keeps the rule linkDungeon sets up.
        if (isDungeonQuest(quest) && (!"donjon".equals(normalizeProof(quest.proof)) || quest.proofAmount <= 0)) {
            return QuestActionResult.error("Cette quête de donjon doit demander une preuve de boss.");
        }

        // An amount of 0 skips both the count and the removal, whatever the proof type.
        if (quest.proofAmount > 0 && countProofs(player, quest) < quest.proofAmount) {
            return QuestActionResult.error("Preuves insuffisantes : " + proofRequirement(quest) + ".");
        }

        if (quest.proofAmount > 0) {
            removeProofs(player, quest, quest.proofAmount);
        }
        progress.status = "submitted";
        progress.submittedAt = Instant.now().toString();
        progress.proofText = proofRequirement(quest);
        progress.rewardText = rewardText(quest);
        save(player.method_5682(), data);

        RpProfile profile = RpDataManager.get(player);
        QuestData journalData = load(player.method_5682());
        addJournal(journalData, "remise", quest.id, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), proofRequirement(quest));
        save(player.method_5682(), journalData);
        profile.addQuestHistory("Quête remise à la Guilde : " + quest.title + " | Preuves : " + proofRequirement(quest));
        RpDataManager.save(player);
        return QuestActionResult.success("Quête remise à la Guilde. Attendez la validation.", quest, progress);
    }

    /**
     * Validates with proofs counted and taken from the validated player's own slots.
     */
    public static QuestActionResult validate(class_3222 player, int questId, String validatorName) {
        return completeByGuild(player, null, questId, validatorName);
    }

    /**
     * Validates any entry that is not already validated, accepted or submitted. Steps and the
     * dungeon proof rule are checked again. Proofs are due only if the entry was not submitted.
     * Matching stacks are recorded before removal so they can be put back if the final save fails.
     */
    public static QuestActionResult completeByGuild(class_3222 player,
                                                    class_3222 proofHolder,
                                                    int questId,
                                                    String validatorName) {
        QuestData data = load(player.method_5682());
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null || !quest.active) {
            return QuestActionResult.error("Quête introuvable.");
        }

        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null) {
            return QuestActionResult.error("Ce joueur doit d'abord accepter cette quête.");
        }
        if ("validated".equals(progress.status)) {
            return QuestActionResult.error("Cette quête est déjà validée.");
        }
        if (!stepsComplete(quest, progress)) {
            return QuestActionResult.error("Étapes incomplètes : " + currentStepText(quest, progress) + ".");
        }
        if (isDungeonQuest(quest) && (!"donjon".equals(normalizeProof(quest.proof)) || quest.proofAmount <= 0)) {
            return QuestActionResult.error("Cette quête de donjon doit demander une preuve de boss.");
        }

        // With no separate proof holder, the proofs are counted and taken from the validated
        // player's own slots. A submitted quest already gave its proofs at submission.
        class_3222 holder = proofHolder == null ? player : proofHolder;
        int proofsDue = "submitted".equals(progress.status) ? 0 : quest.proofAmount;
        if (proofsDue > 0 && countProofs(holder, quest) < proofsDue) {
            return QuestActionResult.error("Preuves insuffisantes : " + proofRequirement(quest) + ".");
        }

        // The record is taken before removeProofs changes the counts, and only when proofs are
        // due. With no proofs due, the empty list makes restoreProofStacks do nothing.
        List<ProofSlotSnapshot> proofSnapshot = proofsDue > 0
                ? snapshotProofStacks(holder, quest)
                : List.of();
        if (proofsDue > 0) {
            removeProofs(holder, quest, proofsDue);
        }
        // submittedAt is overwritten with the validation time, including for entries validated
        // straight from "accepted".
        progress.status = "validated";
        progress.submittedAt = Instant.now().toString();
        progress.validatedAt = Instant.now().toString();
        progress.validatedBy = validatorName;
        progress.proofText = proofRequirement(quest);
        progress.rewardText = rewardText(quest);
        // Fixes the reward terms from the current definition and sets the state to pending. Later
        // edits to the quest do not change what this player is owed.
        progress.prepareReward(quest);

        RpProfile profile = RpDataManager.get(player);
        // The journal entry goes into the same data object before the single save, so the
        // validation and its journal entry are written together.
        addJournal(data, "validation", quest.id, validatorName, profile.getFormattedCode(),
                profile.getDisplayName(player.method_5477().getString()) + " | " + quest.title + " | " + rewardText(quest));
        // On a failed save only the proof stacks are restored. The caller gets an error and no
        // reward is handed out through this result.
        if (!save(player.method_5682(), data)) {
            restoreProofStacks(holder, proofSnapshot);
            return QuestActionResult.error("La validation n'a pas pu être sauvegardée. Les preuves ont été rendues et aucune récompense n'a été remise.");
        }
        return QuestActionResult.success("Quête validée : " + quest.title, quest, progress);
    }

    /**
     * Synchronized, like the other reward methods, so two delivery calls cannot interleave their
     * load and save. Returns true without writing when a snapshot is already pending.
     */
    public static synchronized boolean claimValidatedReward(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        // A fully delivered reward cannot be claimed again.
        if (progress == null || !"validated".equals(progress.status) || REWARD_STATE_DELIVERED.equals(progress.rewardDeliveryState)) {
            return false;
        }
        if (REWARD_STATE_PENDING.equals(progress.rewardDeliveryState) && progress.rewardSnapshot != null) {
            return true;
        }
        // Otherwise, for a validated entry with state "none", it builds the snapshot from the
        // current definition. If the quest was deleted there is nothing to build it from, so it
        // returns false.
        QuestDefinition quest = findQuest(data, questId);
        if (quest == null) {
            return false;
        }

        progress.prepareReward(quest);
        return save(player.method_5682(), data);
    }

    /**
     * Returns null unless the entry is validated, pending and has a snapshot. The ticket copies
     * the progress fields at this moment.
     */
    public static synchronized RewardDeliveryTicket rewardDelivery(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        return progress != null && progress.hasOutstandingReward() ? RewardDeliveryTicket.from(progress) : null;
    }

    /**
     * Lists tickets for every outstanding reward of the player, in the order of the stored
     * progress list.
     */
    public static synchronized List<RewardDeliveryTicket> pendingRewardDeliveries(class_3222 player) {
        QuestData data = load(player.method_5682());
        List<RewardDeliveryTicket> pending = new ArrayList<>();
        for (PlayerQuest progress : progressFor(data, player.method_5667())) {
            if (progress.hasOutstandingReward()) {
                pending.add(RewardDeliveryTicket.from(progress));
            }
        }
        return pending;
    }

    /**
     * Records where a coin payment starts. When there are no coins, or they were already
     * delivered, the coin part is marked delivered. Otherwise the baseline is stored only while it
     * is still -1, so retries keep the first value. Example: a first call with 500 stores 500, and
     * a later call with 520 leaves 500. Negative baselines are stored as 0.
     */
    public static synchronized boolean prepareRewardCoinAttempt(class_3222 player, int questId,
                                                                long physicalMoneyBaseline) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null || !progress.hasOutstandingReward()) {
            return false;
        }
        if (progress.rewardSnapshot.rewardCoinAmount <= 0 || progress.rewardCoinDelivered) {
            progress.rewardCoinDelivered = true;
        } else if (progress.rewardCoinAttemptBaselineValue < 0) {
            progress.rewardCoinAttemptBaselineValue = Math.max(0L, physicalMoneyBaseline);
        }
        return save(player.method_5682(), data);
    }

    /**
     * Sets the coin flag for an outstanding reward and returns the save result. For a reward with
     * no coins, prepareReward already set this flag.
     */
    public static synchronized boolean markRewardCoinDelivered(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null || !progress.hasOutstandingReward()) {
            return false;
        }
        progress.rewardCoinDelivered = true;
        return save(player.method_5682(), data);
    }

    /**
     * Marks a document attempt before it is handed out. Only the kinds "permit" and "mastery" are
     * accepted, and any other kind returns false without saving.
     */
    public static synchronized boolean prepareRewardDocumentAttempt(class_3222 player, int questId, String documentKind) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null || !progress.hasOutstandingReward()) {
            return false;
        }
        if ("permit".equals(documentKind)) {
            progress.rewardPermitDocumentAttempted = true;
        } else if ("mastery".equals(documentKind)) {
            progress.rewardMasteryDocumentAttempted = true;
        } else {
            return false;
        }
        return save(player.method_5682(), data);
    }

    /**
     * Marks a document as delivered, with the same two accepted kinds as the attempt method.
     */
    public static synchronized boolean markRewardDocumentDelivered(class_3222 player, int questId, String documentKind) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null || !progress.hasOutstandingReward()) {
            return false;
        }
        if ("permit".equals(documentKind)) {
            progress.rewardPermitDocumentDelivered = true;
        } else if ("mastery".equals(documentKind)) {
            progress.rewardMasteryDocumentDelivered = true;
        } else {
            return false;
        }
        return save(player.method_5682(), data);
    }

    /**
     * All three delivered flags must be true. prepareReward presets only the coin flag, so the
     * permit and mastery flags must be marked even when the snapshot has no permit or mastery, or
     * this keeps returning false.
     */
    public static synchronized boolean completeRewardDelivery(class_3222 player, int questId) {
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), questId);
        if (progress == null || !progress.hasOutstandingReward()) {
            return false;
        }
        if (!progress.rewardCoinDelivered
                || !progress.rewardPermitDocumentDelivered
                || !progress.rewardMasteryDocumentDelivered) {
            return false;
        }
        // rewardClaimed is set together with the delivered state. PlayerQuest.normalize treats
        // rewardClaimed as proof that every part was delivered.
        progress.rewardDeliveryState = REWARD_STATE_DELIVERED;
        progress.rewardClaimed = true;
        return save(player.method_5682(), data);
    }

    /**
     * Handles one NPC interaction. For each accepted quest whose current step exists, a quest NPC
     * first gets a chance to take items for an item step. Otherwise a free-text step naming this
     * NPC advances. The method returns after the first quest that reacts, so one interaction moves
     * at most one quest.
     */
    public static boolean handleNpcStepInteraction(class_3222 player, NpcManager.Npc npc) {
        QuestData data = load(player.method_5682());
        // The progress list is looked up with player.method_5845() as the key. The map is keyed by
        // UUID text everywhere else.
        List<PlayerQuest> playerQuests = data.progress.get(player.method_5845());
        if (playerQuests == null || playerQuests.isEmpty()) {
            return false;
        }

        for (PlayerQuest progress : playerQuests) {
            if (!"accepted".equals(progress.status)) {
                continue;
            }
            QuestDefinition quest = findQuest(data, progress.questId);
            if (quest == null || quest.steps == null || quest.steps.isEmpty() || progress.stepIndex >= quest.steps.size()) {
                continue;
            }

            String step = quest.steps.get(progress.stepIndex);
            // handleItemStep returns true for any item step, even when the player lacks the items.
            // An unmet item step at a quest NPC therefore ends the loop, and later quests are not
            // checked in this interaction.
            if (isQuestNpc(npc) && handleItemStep(data, player, quest, progress, step)) {
                save(player.method_5682(), data);
                return true;
            }
            if (!matchesNpcStep(step, npc)) {
                continue;
            }

            // completedStep is the 1-based number of the step just finished, taken before the
            // increment. Example: stepIndex 1 of 4 reports "Étape 2/4" and then shows step 3 as
            // next.
            int completedStep = progress.stepIndex + 1;
            progress.stepIndex++;
            progress.stepProgress = 0;
            // The advance is saved before any messages or profile work, so it is stored even if a
            // later step throws.
            save(player.method_5682(), data);

            // Dialogue is sent only when the step has text after a colon and the part before it
            // names this NPC, as stepDialogue checks.
            String dialogue = stepDialogue(step, npc.name);
            if (!dialogue.isBlank()) {
                ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> " + dialogue));
            }
            // Finishing the last step leaves the entry "accepted" with stepIndex equal to the step
            // count. stepsComplete then lets submit or completeByGuild go ahead.
            if (progress.stepIndex >= quest.steps.size()) {
                ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.success("Étapes terminées pour la quête : " + quest.title + ". Remettez-la à la Guilde."));
            } else {
                ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.success("Étape " + completedStep + "/" + quest.steps.size() + " validée : " + displayStep(step) + "."));
                ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Prochaine étape : " + displayStep(quest.steps.get(progress.stepIndex))));
            }
            player.method_17356(class_3417.field_14627, class_3419.field_15248, 0.45F, 1.25F);
            RpProfile profile = RpDataManager.get(player);
            profile.addQuestHistory("Étape validée : " + quest.title + " | " + displayStep(step));
            RpDataManager.save(player);
            // The journal entry is added after the first save, so a second save follows to store
            // it.
            addJournal(data, "etape", quest.id, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), displayStep(step));
            save(player.method_5682(), data);
            return true;
        }

        return false;
    }

    /**
     * Checks zone steps for every online player against one load, and saves once at the end, only
     * if something advanced. Each quest's current step is checked once per call, so two zone steps
     * in a row take at least two calls.
     */
    public static void tickZoneSteps(MinecraftServer server) {
        QuestData data = load(server);
        boolean changed = false;
        for (class_3222 player : server.method_3760().method_14571()) {
            List<PlayerQuest> playerQuests = data.progress.get(player.method_5845());
            if (playerQuests == null || playerQuests.isEmpty()) {
                continue;
            }

            for (PlayerQuest progress : playerQuests) {
                if (!"accepted".equals(progress.status)) {
                    continue;
                }
                QuestDefinition quest = findQuest(data, progress.questId);
                if (quest == null || quest.steps == null || quest.steps.isEmpty() || progress.stepIndex >= quest.steps.size()) {
                    continue;
                }
                String step = quest.steps.get(progress.stepIndex);
                ZoneStep zone = parseZoneStep(step);
                // parseZoneStep returns null for non-zone steps, so kill, item and free-text steps
                // are skipped here.
                if (zone == null || !zone.contains(player)) {
                    continue;
                }

                int completedStep = progress.stepIndex + 1;
                progress.stepIndex++;
                progress.stepProgress = 0;
                changed = true;
                if (progress.stepIndex >= quest.steps.size()) {
                    player.method_7353(RpText.success("Étapes terminées pour la quête : " + quest.title + ". Remettez-la à la Guilde."), false);
                } else {
                    player.method_7353(RpText.success("Étape " + completedStep + "/" + quest.steps.size() + " validée : " + displayStep(step) + "."), false);
                    player.method_7353(RpText.info("Prochaine étape : " + displayStep(quest.steps.get(progress.stepIndex))), false);
                }
                player.method_17356(class_3417.field_14627, class_3419.field_15248, 0.45F, 1.25F);
                RpProfile profile = RpDataManager.get(player);
                profile.addQuestHistory("Étape validée : " + quest.title + " | " + displayStep(step));
                RpDataManager.save(player);
                // The step-advance lines here do the same work as completeTrackedStep. Like it,
                // they leave saving to the single write at the end of this method.
                addJournal(data, "etape", quest.id, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), displayStep(step));
            }
        }
        if (changed) {
            save(server, data);
        }
    }

    /**
     * Counts one kill toward every accepted quest whose current step is a kill step for the killed
     * entity's registry id. One kill can therefore advance several quests. Returns true when any
     * quest changed, after one save.
     */
    public static boolean handleKillStep(class_3222 player, class_1309 killed) {
        class_2960 killedId = class_7923.field_41177.method_10221(killed.method_5864());
        QuestData data = load(player.method_5682());
        List<PlayerQuest> playerQuests = data.progress.get(player.method_5845());
        if (playerQuests == null || playerQuests.isEmpty()) {
            return false;
        }

        boolean changed = false;
        for (PlayerQuest progress : playerQuests) {
            if (!"accepted".equals(progress.status)) {
                continue;
            }
            QuestDefinition quest = findQuest(data, progress.questId);
            if (quest == null || quest.steps == null || quest.steps.isEmpty() || progress.stepIndex >= quest.steps.size()) {
                continue;
            }
            String step = quest.steps.get(progress.stepIndex);
            KillStep kill = parseKillStep(step);
            if (kill == null || !kill.entityId.equals(killedId.toString())) {
                continue;
            }

            // Progress is capped at the step amount. Example: amount 3 and progress 2 become 3,
            // which completes the step and resets stepProgress to 0 for the next one.
            progress.stepProgress = Math.min(kill.amount, progress.stepProgress + 1);
            changed = true;
            if (progress.stepProgress >= kill.amount) {
                completeTrackedStep(data, player, quest, progress, step);
            } else {
                player.method_7353(RpText.info("Progression : " + kill.label + " " + progress.stepProgress + "/" + kill.amount + "."), true);
            }
        }
        if (changed) {
            save(player.method_5682(), data);
        }
        return changed;
    }

    /**
     * Returns false only when the step is not an item step, which lets the NPC handler try
     * free-text matching. With too few matching items it sends an error and returns true without
     * taking anything. Otherwise it takes exactly item.amount items and advances the step.
     */
    private static boolean handleItemStep(QuestData data, class_3222 player, QuestDefinition quest, PlayerQuest progress, String step) {
        ItemStep item = parseItemStep(step);
        if (item == null) {
            return false;
        }
        int available = countQuestItems(player, item);
        if (available < item.amount) {
            player.method_7353(RpText.error("Objet demandé insuffisant : " + item.amount + "x " + item.label + "."), false);
            return true;
        }
        removeQuestItems(player, item, item.amount);
        completeTrackedStep(data, player, quest, progress, step);
        return true;
    }

    /**
     * Advances the current step, tells the player, saves the profile history and adds a journal
     * entry. The quest data is not saved here, so each caller must save it afterwards.
     */
    private static void completeTrackedStep(QuestData data, class_3222 player, QuestDefinition quest, PlayerQuest progress, String step) {
        int completedStep = progress.stepIndex + 1;
        progress.stepIndex++;
        progress.stepProgress = 0;
        if (progress.stepIndex >= quest.steps.size()) {
            player.method_7353(RpText.success("Étapes terminées pour la quête : " + quest.title + ". Remettez-la à la Guilde."), false);
        } else {
            player.method_7353(RpText.success("Étape " + completedStep + "/" + quest.steps.size() + " validée : " + displayStep(step) + "."), false);
            player.method_7353(RpText.info("Prochaine étape : " + displayStep(quest.steps.get(progress.stepIndex))), false);
        }
        player.method_17356(class_3417.field_14627, class_3419.field_15248, 0.45F, 1.25F);
        RpProfile profile = RpDataManager.get(player);
        profile.addQuestHistory("Étape validée : " + quest.title + " | " + displayStep(step));
        RpDataManager.save(player);
        addJournal(data, "etape", quest.id, profile.getDisplayName(player.method_5477().getString()), profile.getFormattedCode(), displayStep(step));
    }

    /**
     * Identifies quest-giver NPCs by role, compared after trimming and lowercasing with accented
     * and unaccented spellings listed, or by the job "donneur_quetes". A null NPC is never a quest
     * NPC.
     */
    public static boolean isQuestNpc(NpcManager.Npc npc) {
        if (npc == null) {
            return false;
        }
        String role = npc.role == null ? "" : npc.role.trim().toLowerCase(Locale.ROOT);
        String job = npc.job == null ? "" : npc.job.trim().toLowerCase(Locale.ROOT);
        return role.equals("guilde")
                || role.equals("quete")
                || role.equals("quetes")
                || role.equals("quête")
                || role.equals("quêtes")
                || role.equals("quest")
                || role.equals("quests")
                || role.equals("tableau")
                || role.equals("receptionguilde")
                || role.equals("reception")
                || role.equals("quetesguilde")
                || job.equals("donneur_quetes");
    }

    /**
     * Accepts only the exact keys in TYPES after trimming and lowercasing. It uses the
     * default-locale toLowerCase, unlike the Locale.ROOT calls in the step code.
     */
    public static boolean isValidType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase();
        return TYPES.contains(clean);
    }

    /**
     * Lists the same synonyms as normalizeProof. Here an unknown word returns false, while
     * normalizeProof quietly turns it into "aucune", so callers should check this first when the
     * difference matters.
     */
    public static boolean isValidProof(String proof) {
        String clean = proof == null ? "" : proof.trim().toLowerCase();
        return switch (clean) {
            case "aucune", "aucun", "none", "rien",
                    "zombie", "chair", "chair_putrefiee", "chair_putréfiée", "rotten_flesh",
                    "squelette", "os", "bone", "skeleton",
                    "araignee", "araignée", "soie", "fil", "string", "spider",
                    "donjon", "boss", "boss_donjon", "preuve_boss" -> true;
            default -> false;
        };
    }

    /**
     * Any unknown or null type becomes "chasse".
     */
    public static String normalizeType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase();
        return TYPES.contains(clean) ? clean : "chasse";
    }

    /**
     * Folds French and English synonyms onto the five keys. Example: "Bone" becomes "squelette",
     * and "boss" becomes "donjon". Unknown values, null included, become "aucune".
     */
    public static String normalizeProof(String proof) {
        String clean = proof == null ? "" : proof.trim().toLowerCase();
        return switch (clean) {
            case "aucune", "aucun", "none", "rien" -> "aucune";
            case "zombie", "chair", "chair_putrefiee", "chair_putréfiée", "rotten_flesh" -> "zombie";
            case "squelette", "os", "bone", "skeleton" -> "squelette";
            case "araignee", "araignée", "soie", "fil", "string", "spider" -> "araignee";
            case "donjon", "boss", "boss_donjon", "preuve_boss" -> "donjon";
            default -> "aucune";
        };
    }

    /**
     * Gives the display name of the normalized type. Unknown types show as "Chasse", matching
     * normalizeType.
     */
    public static String displayType(String type) {
        return switch (normalizeType(type)) {
            case "escorte" -> "Escorte";
            case "exploration" -> "Exploration";
            case "livraison" -> "Livraison";
            case "donjon" -> "Donjon";
            default -> "Chasse";
        };
    }

    /**
     * Gives the display name of the normalized proof. "aucune" and unknown values show as "Aucune
     * preuve".
     */
    public static String displayProof(String proof) {
        return switch (normalizeProof(proof)) {
            case "zombie" -> "Chair putréfiée de zombie";
            case "squelette" -> "Os ancien de squelette";
            case "araignee" -> "Soie sombre d'araignée";
            case "donjon" -> "Preuve de boss de donjon";
            default -> "Aucune preuve";
        };
    }

    public static boolean isDungeonQuest(QuestDefinition quest) {
        return quest != null && "donjon".equals(normalizeType(quest.type));
    }

    /**
     * Returns "Aucune preuve" for a null quest, a zero amount or the proof "aucune". Otherwise it
     * returns "<amount>x <name>", with the dungeon id added for linked dungeon quests. Example: a
     * dungeon quest with amount 2, proof "donjon" and dungeonId 7 gives "2x Preuve de boss de
     * donjon #7".
     */
    public static String proofRequirement(QuestDefinition quest) {
        if (quest == null || quest.proofAmount <= 0 || "aucune".equals(normalizeProof(quest.proof))) {
            return "Aucune preuve";
        }
        String proofName = displayProof(quest.proof);
        if (isDungeonQuest(quest) && "donjon".equals(normalizeProof(quest.proof)) && quest.dungeonId > 0) {
            proofName += " #" + quest.dungeonId;
        }
        return quest.proofAmount + "x " + proofName;
    }

    /**
     * A quest without steps shows only its description. Otherwise the numbered list from stepsText
     * is added.
     */
    public static String objectiveText(QuestDefinition quest) {
        if (quest == null) {
            return "Aucune description.";
        }
        if (quest.steps == null || quest.steps.isEmpty()) {
            return quest.description;
        }
        return quest.description + " | Étapes : " + stepsText(quest);
    }

    /**
     * An accepted player with steps sees only the current step. Example: stepIndex 1 of 4 gives
     * "Étape 2/4 : …". Once the index reaches the step count, the text asks them to hand the quest
     * in. Every other case falls back to objectiveText.
     */
    public static String objectiveTextFor(class_3222 player, QuestDefinition quest) {
        if (quest == null) {
            return "Aucune description.";
        }
        QuestData data = load(player.method_5682());
        PlayerQuest progress = findProgress(data, player.method_5667(), quest.id);
        if (progress == null || !"accepted".equals(progress.status) || quest.steps == null || quest.steps.isEmpty()) {
            return objectiveText(quest);
        }
        if (progress.stepIndex >= quest.steps.size()) {
            return "Étapes terminées. Remettez la quête à la Guilde.";
        }
        return "Étape " + (progress.stepIndex + 1) + "/" + quest.steps.size() + " : " + currentStepText(quest, progress);
    }

    /**
     * Numbers steps from 1 and joins them with " / ". Example: "1. Explorer : Ruines / 2. Éliminer
     * : minecraft:zombie (3)".
     */
    public static String stepsText(QuestDefinition quest) {
        if (quest == null || quest.steps == null || quest.steps.isEmpty()) {
            return "Aucune étape définie";
        }
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < quest.steps.size(); index++) {
            lines.add((index + 1) + ". " + displayStep(quest.steps.get(index)));
        }
        return String.join(" / ", lines);
    }

    /**
     * A null quest shows rank G and reputation 0. Otherwise the normalized rank, the minimum
     * reputation and the escort text are shown.
     */
    public static String requirementText(QuestDefinition quest) {
        if (quest == null) {
            return "Rang G, réputation 0";
        }
        return "Rang recommandé " + GuildRank.normalize(quest.minRank)
                + ", réputation " + quest.minReputation + escortRequirementText(quest);
    }

    /**
     * When the policy settings report not configured, the strict rank note is shown. Otherwise the
     * allowed gap is shown, and the escort count only when it is above 0. Example: gap 3 and 2
     * escorts give ", écart autorisé +3, 2 encadrant(s) au rang recommandé".
     */
    private static String escortRequirementText(QuestDefinition quest) {
        RankedContentAccessPolicy.Settings settings =
                RankedContentAccessPolicy.settings(quest.maxRankGap, quest.requiredEscorts);
        if (!settings.configured()) {
            return " (accès historique strict)";
        }
        return ", écart autorisé +" + settings.maxRankGap()
                + (settings.requiredEscorts() <= 0
                ? ""
                : ", " + settings.requiredEscorts() + " encadrant(s) au rang recommandé");
    }

    /**
     * Lists rewards in a fixed order: reputation with its sign, coins through MoneyManager, then
     * the permit and mastery only when they are set. The same text is stored in progress entries
     * and in reward snapshots.
     */
    public static String rewardText(QuestDefinition quest) {
        if (quest == null) {
            return "Réputation +0, " + MoneyManager.describeCoins(0, "or");
        }
        List<String> rewards = new ArrayList<>();
        rewards.add("Réputation " + signed(quest.reputationReward));
        rewards.add(MoneyManager.describeCoins(quest.rewardCoinAmount, quest.rewardCoinType));
        if (quest.rewardPermit != null && !quest.rewardPermit.isBlank()) {
            rewards.add("Permis : " + quest.rewardPermit);
        }
        if (quest.rewardMastery != null && !quest.rewardMastery.isBlank()) {
            rewards.add("Maîtrise : " + JobType.visibleName(quest.rewardMastery));
        }
        return String.join(", ", rewards);
    }

    /**
     * Maps stored statuses to labels. Anything else, including "available" from playerStatus,
     * shows as "Inconnue".
     */
    public static String statusDisplay(String status) {
        return switch (status == null ? "" : status) {
            case "accepted" -> "Acceptée";
            case "submitted" -> "En attente de validation";
            case "validated" -> "Validée";
            default -> "Inconnue";
        };
    }

    /**
     * Gives the refusal message used when take or submit meets an entry in the wrong state.
     */
    private static String statusMessage(String status) {
        return switch (status == null ? "" : status) {
            case "accepted" -> "Vous avez déjà accepté cette quête.";
            case "submitted" -> "Cette quête attend déjà une validation.";
            case "validated" -> "Cette quête est déjà validée.";
            default -> "Statut de quête invalide.";
        };
    }

    /**
     * A quest with no steps always counts as complete. Otherwise the player must have moved past
     * the last step.
     */
    private static boolean stepsComplete(QuestDefinition quest, PlayerQuest progress) {
        return quest == null || quest.steps == null || quest.steps.isEmpty() || progress.stepIndex >= quest.steps.size();
    }

    /**
     * The index is clamped to the last step, so a finished entry shows its final step rather than
     * failing. For kill steps with some progress, a count is added. Example: amount 5 and progress
     * 3 give "Éliminer : … (5) - 3/5".
     */
    private static String currentStepText(QuestDefinition quest, PlayerQuest progress) {
        if (quest == null || quest.steps == null || quest.steps.isEmpty()) {
            return "aucune étape";
        }
        int index = Math.max(0, Math.min(progress.stepIndex, quest.steps.size() - 1));
        String step = quest.steps.get(index);
        KillStep kill = parseKillStep(step);
        if (kill != null && progress.stepProgress > 0) {
            return displayStep(step) + " - " + Math.min(progress.stepProgress, kill.amount) + "/" + kill.amount;
        }
        return displayStep(step);
    }

    /**
     * Tries the zone, kill and item formats in that order. Other text is shown as written, and
     * blank or null text shows as "Étape inconnue".
     */
    public static String displayStep(String step) {
        ZoneStep zone = parseZoneStep(step);
        if (zone != null) {
            return "Explorer : " + zone.label;
        }
        KillStep kill = parseKillStep(step);
        if (kill != null) {
            return "Éliminer : " + kill.label + " (" + kill.amount + ")";
        }
        ItemStep item = parseItemStep(step);
        if (item != null) {
            return "Rapporter : " + item.amount + "x " + item.label;
        }
        return step == null || step.isBlank() ? "Étape inconnue" : step;
    }

    /**
     * Compares the normalized step and NPC name. The step can be the bare name, "rencontrer
     * <name>" or "parler a <name>", each optionally followed by " :" and dialogue. Example:
     * "Parler à Forgeron : Apporte du fer." normalizes to "parler a forgeron : apporte du fer" and
     * matches an NPC named "Forgeron".
     */
    private static boolean matchesNpcStep(String step, NpcManager.Npc npc) {
        if (step == null || npc == null || npc.name == null || npc.name.isBlank()) {
            return false;
        }
        String cleanStep = normalizeStepText(step);
        String cleanName = normalizeStepText(npc.name);
        return cleanStep.startsWith(cleanName + " :")
                || cleanStep.equals(cleanName)
                || cleanStep.equals("rencontrer " + cleanName)
                || cleanStep.equals("parler a " + cleanName)
                || cleanStep.startsWith("rencontrer " + cleanName + " :")
                || cleanStep.startsWith("parler a " + cleanName + " :");
    }

    /**
     * Returns the text after the first colon when the normalized part before it names the NPC in
     * one of the same three forms. The text is taken from the original step, so accents and case
     * are kept. Example: "Parler à Forgeron : Apporte du fer." gives "Apporte du fer.".
     */
    private static String stepDialogue(String step, String npcName) {
        if (step == null || npcName == null) {
            return "";
        }
        int separator = step.indexOf(':');
        if (separator < 0 || separator + 1 >= step.length()) {
            return "";
        }
        String prefix = normalizeStepText(step.substring(0, separator));
        String cleanName = normalizeStepText(npcName);
        if (!prefix.equals(cleanName)
                && !prefix.equals("parler a " + cleanName)
                && !prefix.equals("rencontrer " + cleanName)) {
            return "";
        }
        return step.substring(separator + 1).trim();
    }

    /**
     * Lowercases the text, splits accented letters with NFD and removes the combining marks,
     * strips trailing periods, and collapses whitespace. Example: " Parler à  Forgeron. " becomes
     * "parler a forgeron".
     */
    private static String normalizeStepText(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = Normalizer.normalize(clean, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        while (clean.endsWith(".")) {
            clean = clean.substring(0, clean.length() - 1).trim();
        }
        return clean.replaceAll("\\s+", " ");
    }

    /**
     * Zero is shown as "+0", so gains and a zero reward read the same way.
     */
    private static String signed(int value) {
        return value >= 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * A null list gives an empty list. Blank steps are dropped before the limit of 12 is checked,
     * so blanks never use up a place.
     */
    private static List<String> cleanSteps(List<String> steps) {
        List<String> clean = new ArrayList<>();
        if (steps == null) {
            return clean;
        }
        for (String step : steps) {
            String value = cleanStep(step);
            if (!value.isBlank() && clean.size() < 12) {
                clean.add(value);
            }
        }
        return clean;
    }

    /**
     * Trims, then cuts to 180 characters. The cut can split a structured step and change its label
     * or its fields.
     */
    private static String cleanStep(String step) {
        String clean = step == null ? "" : step.trim();
        if (clean.length() > 180) {
            clean = clean.substring(0, 180);
        }
        return clean;
    }

    /**
     * Null becomes empty. Runs of whitespace become single spaces before the 48-character cut, so
     * the limit applies to the cleaned text.
     */
    private static String cleanRewardName(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim().replaceAll("\\s+", " ");
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    /**
     * Expects nine pipe-separated fields: the prefix, the world, six bounds and the label. The
     * split limit of 9 keeps any further pipes inside the label. A bound that is not a number
     * makes the step free text, returning null.
     */
    private static ZoneStep parseZoneStep(String step) {
        if (step == null || !step.startsWith(ZONE_STEP_PREFIX)) {
            return null;
        }
        String[] parts = step.split("\\|", 9);
        if (parts.length < 9 || !"zone".equals(parts[0])) {
            return null;
        }
        try {
            return new ZoneStep(parts[1], Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
                    Double.parseDouble(parts[5]), Double.parseDouble(parts[6]), Double.parseDouble(parts[7]),
                    parts[8].isBlank() ? "Zone d'exploration" : parts[8]);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Splits into four fields so the label may contain pipes. The amount is clamped to 1 through
     * 999 again when read, and a blank label falls back to the entity id. A bad number returns
     * null.
     */
    private static KillStep parseKillStep(String step) {
        if (step == null || !step.startsWith(KILL_STEP_PREFIX)) {
            return null;
        }
        String[] parts = step.split("\\|", 4);
        if (parts.length < 4 || !"kill".equals(parts[0])) {
            return null;
        }
        try {
            int amount = Math.max(1, Math.min(999, Integer.parseInt(parts[2])));
            String label = parts[3].isBlank() ? parts[1] : parts[3];
            return new KillStep(parts[1], amount, label);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Accepts a four-field form without the custom-name flag, which never requires a name, and the
     * five-field form built by itemStep. A blank label falls back to the item id.
     */
    private static ItemStep parseItemStep(String step) {
        if (step == null || !step.startsWith(ITEM_STEP_PREFIX)) {
            return null;
        }
        String[] parts = step.split("\\|", 5);
        if (parts.length < 4 || !"item".equals(parts[0])) {
            return null;
        }
        try {
            int amount = Math.max(1, Math.min(999, Integer.parseInt(parts[2])));
            if (parts.length == 4) {
                return new ItemStep(parts[1], amount, false, parts[3].isBlank() ? parts[1] : parts[3]);
            }
            boolean requiresCustomName = "1".equals(parts[3]);
            String label = parts[4].isBlank() ? parts[1] : parts[4];
            return new ItemStep(parts[1], amount, requiresCustomName, label);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Decides rank access through RankedContentAccessPolicy, using the nearby escorts counted for
     * the quest's minimum rank, then checks reputation. Returns the first denial message, or null
     * when the player may take the quest.
     */
    private static String accessDenial(class_3222 player, QuestDefinition quest) {
        RpProfile profile = RpDataManager.get(player);
        GuildRank playerRank = GuildRank.fromString(profile.getGuildRank());
        GuildRank requiredRank = GuildRank.fromString(quest.minRank);
        RankedContentAccessPolicy.Settings settings =
                RankedContentAccessPolicy.settings(quest.maxRankGap, quest.requiredEscorts);
        int eligibleEscorts = countEligibleEscorts(player, requiredRank);
        RankedContentAccessPolicy.Decision decision = RankedContentAccessPolicy.decide(
                playerRank, requiredRank, settings, eligibleEscorts);
        if (!decision.allowed()) {
            String message = switch (decision.denial()) {
                case GAP_TOO_LARGE -> "Cette quête est trop élevée pour votre rang. Écart maximum : +"
                        + settings.maxRankGap() + ".";
                case MISSING_ESCORTS -> "Cette quête demande encore "
                        + decision.missingEscorts() + " encadrant(s) de rang "
                        + requiredRank.id() + " ou supérieur à proximité.";
                // The strict rank rule, an invalid rank and an unspecified denial all give the
                // same rank message.
                case LEGACY_HARD_LOCK, INVALID_RANK, NONE ->
                        "Rang insuffisant pour cette quête. Rang recommandé : " + quest.minRank + ".";
            };
            return message;
        }
        if (profile.getReputation() < quest.minReputation) {
            return "Réputation insuffisante pour cette quête. Réputation minimum : " + quest.minReputation + ".";
        }
        return null;
    }

    /**
     * Counts other online players whose method_37908() is the same object as the player's and
     * whose squared distance is within 256, the square of 16. A candidate counts only with first
     * join completed, a guild card, and a rank the policy accepts as an escort for the recommended
     * rank.
     */
    private static int countEligibleEscorts(class_3222 player, GuildRank recommendedRank) {
        if (recommendedRank == null || player.method_5682() == null) {
            return 0;
        }
        int count = 0;
        final double radiusSquared = 16.0D * 16.0D;
        for (class_3222 candidate : player.method_5682().method_3760().method_14571()) {
            if (candidate == player || candidate.method_37908() != player.method_37908()) {
                continue;
            }
            if (candidate.method_5858(player) > radiusSquared) {
                continue;
            }
            RpProfile escortProfile = RpDataManager.get(candidate);
            GuildRank escortRank = GuildRank.fromString(escortProfile.getGuildRank());
            if (escortProfile.isFirstJoinCompleted()
                    && escortProfile.hasGuildCard()
                    && RankedContentAccessPolicy.qualifiesAsEscort(escortRank, recommendedRank)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills defaults for null fields: "info" for the type, "Systeme" for a blank actor, empty text
     * otherwise. Negative quest ids are stored as 0, which format shows without a "#" number. Then
     * it trims the journal to 250.
     */
    private static void addJournal(QuestData data, String type, int questId, String actor, String targetCode, String details) {
        QuestLogEntry entry = new QuestLogEntry();
        entry.time = Instant.now().toString();
        entry.type = type == null ? "info" : type;
        entry.questId = Math.max(0, questId);
        entry.actor = actor == null || actor.isBlank() ? "Systeme" : actor;
        entry.targetCode = targetCode == null ? "" : targetCode;
        entry.details = details == null ? "" : details;
        data.journal.add(entry);
        while (data.journal.size() > JOURNAL_LIMIT) {
            data.journal.remove(0);
        }
    }

    /**
     * Overload by proof name alone. isProofStack is called with dungeon id 0 here, so any
     * dungeon's boss proof counts.
     */
    private static int countProofs(class_3222 player, String proof) {
        class_1792 item = proofItem(proof);
        if (item == null) {
            return 0;
        }
        int total = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isProofStack(stack, proof)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * Adds up the count of every slot whose stack passes isProofStack for the quest's proof and
     * dungeon id. A proof with no item returns 0.
     */
    private static int countProofs(class_3222 player, QuestDefinition quest) {
        class_1792 item = proofItem(quest.proof);
        if (item == null) {
            return 0;
        }
        int total = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isProofStack(stack, quest.proof, quest.dungeonId)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * Takes up to the amount from matching stacks in slot order, stopping once enough has been
     * taken. Proofs with no item and amounts of 0 or less do nothing.
     */
    private static void removeProofs(class_3222 player, String proof, int amount) {
        class_1792 item = proofItem(proof);
        if (item == null || amount <= 0) {
            return;
        }
        int remaining = amount;
        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isProofStack(stack, proof)) {
                int removed = Math.min(stack.method_7947(), remaining);
                stack.method_7934(removed);
                remaining -= removed;
            }
        }
    }

    /**
     * Same slot-order removal as the overload above, limited to the quest's dungeon id. It ends
     * with a call to method_5431 on the slots.
     */
    private static void removeProofs(class_3222 player, QuestDefinition quest, int amount) {
        class_1792 item = proofItem(quest.proof);
        if (item == null || amount <= 0) {
            return;
        }
        int remaining = amount;
        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isProofStack(stack, quest.proof, quest.dungeonId)) {
                int removed = Math.min(stack.method_7947(), remaining);
                stack.method_7934(removed);
                remaining -= removed;
            }
        }
        // Callers check the count with countProofs first, so removal normally takes the full
        // amount.
        player.method_31548().method_5431();
    }

    /**
     * For each slot holding a matching proof, records the slot index and stack.method_7972(),
     * taken before removeProofs changes the counts. restoreProofStacks writes these back by slot.
     */
    private static List<ProofSlotSnapshot> snapshotProofStacks(class_3222 player, QuestDefinition quest) {
        List<ProofSlotSnapshot> snapshot = new ArrayList<>();
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isProofStack(stack, quest.proof, quest.dungeonId)) {
                snapshot.add(new ProofSlotSnapshot(slot, stack.method_7972()));
            }
        }
        return snapshot;
    }

    /**
     * Writes each recorded stack back into its slot, skipping indices now out of range. Whatever
     * was put in those slots since the record was taken is replaced.
     */
    private static void restoreProofStacks(class_3222 player, List<ProofSlotSnapshot> snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        for (ProofSlotSnapshot saved : snapshot) {
            if (saved.slot >= 0 && saved.slot < player.method_31548().method_5439()) {
                player.method_31548().method_5447(saved.slot, saved.stack.method_7972());
            }
        }
        player.method_31548().method_5431();
    }

    /**
     * Adds up the count of every slot whose stack matches the item step, including the custom-name
     * rule.
     */
    private static int countQuestItems(class_3222 player, ItemStep itemStep) {
        int total = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (matchesQuestItem(stack, itemStep)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * Takes the amount from matching slots in order. handleItemStep checks the count first, so
     * this takes the full amount.
     */
    private static void removeQuestItems(class_3222 player, ItemStep itemStep, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (matchesQuestItem(stack, itemStep)) {
                int removed = Math.min(stack.method_7947(), remaining);
                stack.method_7934(removed);
                remaining -= removed;
            }
        }
        player.method_31548().method_5431();
    }

    /**
     * Empty stacks never match. The step's item id must parse and exist in the item registry, or
     * nothing matches. The custom-name check is an exact, case-sensitive match against the step
     * label.
     */
    private static boolean matchesQuestItem(class_1799 stack, ItemStep itemStep) {
        if (stack.method_7960()) {
            return false;
        }
        class_2960 id = class_2960.method_12829(itemStep.itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            return false;
        }
        if (!stack.method_31574(class_7923.field_41178.method_10223(id))) {
            return false;
        }
        if (!itemStep.requiresCustomName) {
            return true;
        }
        return stack.method_7938()
                && stack.method_7964().getString().equals(itemStep.label);
    }

    /**
     * Maps each proof key to the item that carries it. "aucune" maps to null, which makes every
     * count 0 and every removal a no-op.
     */
    private static class_1792 proofItem(String proof) {
        return switch (normalizeProof(proof)) {
            case "zombie" -> class_1802.field_8511;
            case "squelette" -> class_1802.field_8606;
            case "araignee" -> class_1802.field_8276;
            case "donjon" -> ModItems.PREUVE_BOSS_DONJON;
            default -> null;
        };
    }

    private static boolean isProofStack(class_1799 stack, String proof) {
        return isProofStack(stack, proof, 0);
    }

    /**
     * A stack must be the proof item. A stack whose RenrenixProof tag equals the proof key counts,
     * and for boss proofs its RenrenixDungeonId must also match unless dungeonId is 0 or less.
     * Untagged boss proofs never count.
     */
    private static boolean isProofStack(class_1799 stack, String proof, int dungeonId) {
        class_1792 item = proofItem(proof);
        if (item == null || !stack.method_31574(item)) {
            return false;
        }
        String normalized = normalizeProof(proof);
        class_2487 nbt = stack.method_7969();
        if (nbt != null && normalized.equals(nbt.method_10558("RenrenixProof"))) {
            return !"donjon".equals(normalized)
                    || dungeonId <= 0
                    || nbt.method_10550("RenrenixDungeonId") == dungeonId;
        }
        if ("donjon".equals(normalized)) {
            return false;
        }
        // Other untagged proofs count only with a custom name. It must contain the creature word
        // plus "preuve" or the material word. Example: a zombie proof item named "Chair de zombie"
        // counts, but one named "Zombie" does not.
        if (!stack.method_7938()) {
            return false;
        }
        String name = stack.method_7964().getString().toLowerCase();
        return switch (normalized) {
            case "zombie" -> name.contains("zombie") && (name.contains("preuve") || name.contains("chair"));
            case "squelette" -> name.contains("squelette") && (name.contains("preuve") || name.contains("os"));
            case "araignee" -> (name.contains("araignee") || name.contains("araignée")) && (name.contains("preuve") || name.contains("soie"));
            default -> false;
        };
    }

    /**
     * Linear search that returns the first quest with the id, or null. nextId keeps ids unique.
     */
    private static QuestDefinition findQuest(QuestData data, int id) {
        for (QuestDefinition quest : data.quests) {
            if (quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    /**
     * Returns the first entry for the quest. take refuses a second acceptance, so there is
     * normally one entry per quest per player.
     */
    private static PlayerQuest findProgress(QuestData data, UUID uuid, int questId) {
        for (PlayerQuest progress : progressFor(data, uuid)) {
            if (progress.questId == questId) {
                return progress;
            }
        }
        return null;
    }

    /**
     * Creates and stores an empty list for a missing player. The list is part of the loaded data
     * and is saved only if the caller saves.
     */
    private static List<PlayerQuest> progressFor(QuestData data, UUID uuid) {
        return data.progress.computeIfAbsent(uuid.toString(), ignored -> new ArrayList<>());
    }

    /**
     * A missing file gives a new QuestData. QuestData.normalize runs on what is loaded.
     * "quests.json" is the label passed to SafeJsonStorage.
     */
    private static QuestData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, QuestData.class,
                QuestData::new, QuestData::normalize, "quests.json");
    }

    /**
     * Returns SafeJsonStorage's success flag. completeByGuild, resetPlayer and the reward methods
     * act on it. Most other callers ignore it.
     */
    private static boolean save(MinecraftServer server, QuestData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "quests.json");
    }

    /**
     * Resolves renrenix-rp/quests.json under the directory from
     * server.method_27050(class_5218.field_24188).
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("quests.json");
    }

    /**
     * The root object stored in quests.json. Progress is keyed by UUID text. nextQuestId carries
     * the id counter across deletions.
     */
    private static class QuestData {
        private List<QuestDefinition> quests = new ArrayList<>();
        private Map<String, List<PlayerQuest>> progress = new HashMap<>();
        private List<QuestLogEntry> journal = new ArrayList<>();
        private int nextQuestId = 1;

        /**
         * Takes the larger of the stored counter, 1, and the highest id plus 1. Example: ids 1 and
         * 2 with a counter of 6 give 6 and a counter of 7, so ids freed by delete are not reused.
         * At Integer.MAX_VALUE it stays there instead of overflowing.
         */
        private int nextId() {
            int maximum = quests.stream().mapToInt(quest -> quest.id).max().orElse(0);
            int minimumNext = maximum == Integer.MAX_VALUE ? Integer.MAX_VALUE : maximum + 1;
            int allocated = Math.max(Math.max(1, nextQuestId), minimumNext);
            nextQuestId = allocated == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : allocated + 1;
            return allocated;
        }

        /**
         * Replaces null collections, normalizes every quest, raises the counter above the highest
         * id, replaces null progress lists, normalizes entries and log entries, and trims the
         * journal to 250.
         */
        private void normalize() {
            if (quests == null) {
                quests = new ArrayList<>();
            }
            if (progress == null) {
                progress = new HashMap<>();
            }
            if (journal == null) {
                journal = new ArrayList<>();
            }
            for (QuestDefinition quest : quests) {
                quest.normalize();
            }
            int maximum = quests.stream().mapToInt(quest -> quest.id).max().orElse(0);
            int minimumNext = maximum == Integer.MAX_VALUE ? Integer.MAX_VALUE : maximum + 1;
            nextQuestId = Math.max(Math.max(1, nextQuestId), minimumNext);
            for (Map.Entry<String, List<PlayerQuest>> entry : progress.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue(new ArrayList<>());
                    continue;
                }
                for (PlayerQuest playerQuest : entry.getValue()) {
                    playerQuest.normalize();
                }
            }
            for (QuestLogEntry entry : journal) {
                entry.normalize();
            }
            while (journal.size() > JOURNAL_LIMIT) {
                journal.remove(0);
            }
        }
    }

    /**
     * Stored quest definition. Public fields are read by other classes and written by Gson, and
     * normalize clamps them every time the file is loaded.
     */
    public static class QuestDefinition {
        public int id;
        public String type = "chasse";
        public String title = "Quête sans titre";
        public String description = "Aucune description.";
        public String proof = "aucune";
        public int proofAmount = 0;
        public int reputationReward = 0;
        /**
         * Derived total, kept for files that store only a money total. QuestDefinition.normalize
         * rebuilds it from the coin type and amount.
         */
        public int moneyReward = 0;
        public String rewardCoinType = "or";
        public int rewardCoinAmount = 0;
        public String rewardPermit = "";
        public String rewardMastery = "";
        /**
         * 0 means not linked to a dungeon. normalize forces it to 0 for every non-dungeon quest.
         */
        public int dungeonId = 0;
        public String minRank = "G";
        public int minReputation = 0;
        /** Null keeps the legacy strict rank access. */
        public Integer maxRankGap = null;
        /**
         * Escort count for gap access, passed through
         * RankedContentAccessPolicy.normalizeEscortCount on load.
         */
        public int requiredEscorts = 0;
        public boolean progressionCredit = false;
        public String progressionMaxRank = "G";
        /**
         * Inactive quests are hidden from listActive and refused by take, submit and
         * completeByGuild, but remain in listAll.
         */
        public boolean active = true;
        public String createdBy = "Console";
        public String createdAt = "";
        public List<String> steps = new ArrayList<>();

        /**
         * Clamps every number, normalizes keys and names, and fills blank text with defaults. A
         * null maxRankGap is left null so strict access is kept. steps is rebuilt through
         * cleanSteps.
         */
        private void normalize() {
            type = normalizeType(type);
            proof = normalizeProof(proof);
            proofAmount = Math.max(0, proofAmount);
            reputationReward = Math.max(-100, Math.min(100, reputationReward));
            moneyReward = Math.max(0, moneyReward);
            rewardCoinType = MoneyManager.normalizeCoinType(rewardCoinType);
            rewardCoinAmount = Math.max(0, rewardCoinAmount);
            rewardPermit = cleanRewardName(rewardPermit);
            rewardMastery = rewardMastery == null || rewardMastery.isBlank() ? "" : JobType.normalize(rewardMastery);
            dungeonId = Math.max(0, dungeonId);
            minRank = GuildRank.normalize(minRank);
            minReputation = Math.max(-100, Math.min(100, minReputation));
            if (maxRankGap != null) {
                maxRankGap = RankedContentAccessPolicy.normalizeGap(maxRankGap);
            }
            requiredEscorts = RankedContentAccessPolicy.normalizeEscortCount(requiredEscorts);
            progressionMaxRank = GuildRank.normalize(progressionMaxRank);
            if (!isDungeonQuest(this)) {
                dungeonId = 0;
            }
            // A definition with only a money total becomes gold coins. Example: moneyReward 12
            // with no coin amount becomes 12 "or", and moneyReward is then recomputed as 12 times
            // valueFor("or").
            if (rewardCoinAmount == 0 && moneyReward > 0) {
                rewardCoinType = "or";
                rewardCoinAmount = moneyReward;
            }
            moneyReward = rewardCoinAmount * MoneyManager.valueFor(rewardCoinType);
            if (title == null || title.isBlank()) {
                title = "Quête sans titre";
            }
            if (description == null || description.isBlank()) {
                description = "Aucune description.";
            }
            if (createdBy == null || createdBy.isBlank()) {
                createdBy = "Console";
            }
            if (createdAt == null) {
                createdAt = "";
            }
            steps = QuestManager.cleanSteps(steps);
        }
    }

    /** Reward terms captured when the quest is validated. */
    public static class RewardSnapshot {
        /**
         * The reward fields below mirror QuestDefinition's, so a reward can still be delivered
         * after the quest is edited or deleted.
         */
        public String title = "Quête sans titre";
        public String proofText = "Aucune preuve";
        public String rewardText = "Aucune récompense";
        public int reputationReward = 0;
        public String rewardCoinType = "or";
        public int rewardCoinAmount = 0;
        public String rewardPermit = "";
        public String rewardMastery = "";
        public boolean progressionCredit = false;
        public String progressionMaxRank = "G";

        /**
         * Copies the reward fields and the display texts from the definition at validation time,
         * then normalizes them.
         */
        private static RewardSnapshot from(QuestDefinition quest) {
            RewardSnapshot snapshot = new RewardSnapshot();
            snapshot.title = quest.title;
            snapshot.proofText = proofRequirement(quest);
            snapshot.rewardText = rewardText(quest);
            snapshot.reputationReward = quest.reputationReward;
            snapshot.rewardCoinType = quest.rewardCoinType;
            snapshot.rewardCoinAmount = quest.rewardCoinAmount;
            snapshot.rewardPermit = quest.rewardPermit;
            snapshot.rewardMastery = quest.rewardMastery;
            snapshot.progressionCredit = quest.progressionCredit;
            snapshot.progressionMaxRank = quest.progressionMaxRank;
            snapshot.normalize();
            return snapshot;
        }

        /**
         * Rebuilds a minimal definition carrying only the reward fields, with defaults for
         * everything else. normalize recomputes moneyReward, and the default type "chasse" forces
         * dungeonId to 0.
         */
        public QuestDefinition toQuestDefinition(int questId) {
            QuestDefinition quest = new QuestDefinition();
            quest.id = Math.max(0, questId);
            quest.title = title;
            quest.reputationReward = reputationReward;
            quest.rewardCoinType = rewardCoinType;
            quest.rewardCoinAmount = rewardCoinAmount;
            quest.rewardPermit = rewardPermit;
            quest.rewardMastery = rewardMastery;
            quest.progressionCredit = progressionCredit;
            quest.progressionMaxRank = progressionMaxRank;
            quest.normalize();
            return quest;
        }

        /**
         * Applies the same clamps and defaults as QuestDefinition.normalize to the reward fields,
         * plus defaults for the two texts.
         */
        private void normalize() {
            title = title == null || title.isBlank() ? "Quête sans titre" : title;
            proofText = proofText == null || proofText.isBlank() ? "Aucune preuve" : proofText;
            rewardText = rewardText == null || rewardText.isBlank() ? "Aucune récompense" : rewardText;
            reputationReward = Math.max(-100, Math.min(100, reputationReward));
            rewardCoinType = MoneyManager.normalizeCoinType(rewardCoinType);
            rewardCoinAmount = Math.max(0, rewardCoinAmount);
            rewardPermit = cleanRewardName(rewardPermit);
            rewardMastery = rewardMastery == null || rewardMastery.isBlank()
                    ? "" : JobType.normalize(rewardMastery);
            progressionMaxRank = GuildRank.normalize(progressionMaxRank);
        }
    }

    /**
     * One player's entry for one quest. Statuses used here are accepted, submitted and validated.
     * The reward fields record how far delivery has got.
     */
    public static class PlayerQuest {
        public int questId;
        public String status = "accepted";
        public String acceptedAt = "";
        public String submittedAt = "";
        public String validatedAt = "";
        public String validatedBy = "";
        public String proofText = "";
        public String rewardText = "";
        /**
         * Index of the current step. It equals the step count once all steps are done.
         */
        public int stepIndex = 0;
        /**
         * Kill count toward the current kill step. Every step advance resets it to 0.
         */
        public int stepProgress = 0;
        /** True only after coin, permit, and mastery have all been delivered. */
        public boolean rewardClaimed = false;
        /**
         * One of none, pending or delivered. normalize turns any other value into none.
         */
        public String rewardDeliveryState = REWARD_STATE_NONE;
        public RewardSnapshot rewardSnapshot;
        /**
         * -1 means no coin attempt yet. prepareRewardCoinAttempt stores the first baseline and
         * keeps it.
         */
        public long rewardCoinAttemptBaselineValue = -1L;
        public boolean rewardCoinDelivered = false;
        public boolean rewardPermitDocumentAttempted = false;
        public boolean rewardPermitDocumentDelivered = false;
        public boolean rewardMasteryDocumentAttempted = false;
        public boolean rewardMasteryDocumentDelivered = false;

        /**
         * Resets every delivery flag for a fresh pending reward. The coin part starts delivered
         * only when the snapshot has no coins.
         */
        private void prepareReward(QuestDefinition quest) {
            rewardSnapshot = RewardSnapshot.from(quest);
            rewardDeliveryState = REWARD_STATE_PENDING;
            rewardClaimed = false;
            rewardCoinAttemptBaselineValue = -1L;
            rewardCoinDelivered = rewardSnapshot.rewardCoinAmount <= 0;
            rewardPermitDocumentAttempted = false;
            rewardPermitDocumentDelivered = false;
            rewardMasteryDocumentAttempted = false;
            rewardMasteryDocumentDelivered = false;
        }

        /**
         * True only between validation and completeRewardDelivery. The delete, claim and delivery
         * methods all use this test.
         */
        private boolean hasOutstandingReward() {
            return "validated".equals(status)
                    && REWARD_STATE_PENDING.equals(rewardDeliveryState)
                    && rewardSnapshot != null;
        }

        /**
         * Fills null text with defaults and clamps the step counters. rewardClaimed forces the
         * delivered state and all three flags. A pending state with no snapshot falls back to
         * none, so claimValidatedReward can build one again.
         */
        private void normalize() {
            if (status == null || status.isBlank()) {
                status = "accepted";
            }
            if (acceptedAt == null) {
                acceptedAt = "";
            }
            if (submittedAt == null) {
                submittedAt = "";
            }
            if (validatedAt == null) {
                validatedAt = "";
            }
            if (validatedBy == null) {
                validatedBy = "";
            }
            if (proofText == null) {
                proofText = "";
            }
            if (rewardText == null) {
                rewardText = "";
            }
            stepIndex = Math.max(0, stepIndex);
            stepProgress = Math.max(0, stepProgress);
            if (rewardClaimed) {
                rewardDeliveryState = REWARD_STATE_DELIVERED;
                rewardCoinDelivered = true;
                rewardPermitDocumentDelivered = true;
                rewardMasteryDocumentDelivered = true;
            } else if (!REWARD_STATE_PENDING.equals(rewardDeliveryState)
                    && !REWARD_STATE_DELIVERED.equals(rewardDeliveryState)) {
                rewardDeliveryState = REWARD_STATE_NONE;
            }
            if (rewardSnapshot != null) {
                rewardSnapshot.normalize();
            }
            if (REWARD_STATE_PENDING.equals(rewardDeliveryState) && rewardSnapshot == null) {
                rewardDeliveryState = REWARD_STATE_NONE;
            }
            // Values below -1 become -1, which still means no baseline. 0 or more is kept.
            rewardCoinAttemptBaselineValue = Math.max(-1L, rewardCoinAttemptBaselineValue);
        }
    }

    /** Immutable view of a persisted reward obligation. */
    public record RewardDeliveryTicket(
            int questId,
            String validatedBy,
            RewardSnapshot snapshot,
            long coinAttemptBaselineValue,
            boolean coinDelivered,
            boolean permitDocumentAttempted,
            boolean permitDocumentDelivered,
            boolean masteryDocumentAttempted,
            boolean masteryDocumentDelivered
    ) {
        /**
         * Copies the entry's delivery fields. The snapshot is the same object the entry holds, not
         * a copy.
         */
        private static RewardDeliveryTicket from(PlayerQuest progress) {
            return new RewardDeliveryTicket(
                    progress.questId,
                    progress.validatedBy,
                    progress.rewardSnapshot,
                    progress.rewardCoinAttemptBaselineValue,
                    progress.rewardCoinDelivered,
                    progress.rewardPermitDocumentAttempted,
                    progress.rewardPermitDocumentDelivered,
                    progress.rewardMasteryDocumentAttempted,
                    progress.rewardMasteryDocumentDelivered
            );
        }
    }

    /**
     * One journal line. The type is the action word, such as "creation", "acceptation", "remise",
     * "validation", "etape" or "abandon".
     */
    public static class QuestLogEntry {
        public String time = "";
        public String type = "info";
        public int questId = 0;
        public String actor = "Systeme";
        public String targetCode = "";
        public String details = "";

        /**
         * Fills null or blank fields with the defaults addJournal uses and clamps the quest id to
         * 0 or more.
         */
        private void normalize() {
            if (time == null) {
                time = "";
            }
            if (type == null || type.isBlank()) {
                type = "info";
            }
            questId = Math.max(0, questId);
            if (actor == null || actor.isBlank()) {
                actor = "Systeme";
            }
            if (targetCode == null) {
                targetCode = "";
            }
            if (details == null) {
                details = "";
            }
        }

        /**
         * Builds one line. Example: type "remise", id 4, actor "Systeme", code "A-12" and details
         * "2x Os" give "[remise #4] Systeme | Code A-12 | 2x Os". With id 0 or a blank code those
         * parts are left out.
         */
        public String format() {
            String quest = questId > 0 ? " #" + questId : "";
            String target = targetCode == null || targetCode.isBlank() ? "" : " | Code " + targetCode;
            return "[" + type + quest + "] " + actor + target + " | " + details;
        }
    }

    /**
     * Parsed kill step. The entity id is compared with the killed entity's registry id as text.
     */
    private record KillStep(String entityId, int amount, String label) {
    }

    /**
     * Parsed item step. When requiresCustomName is set, the label is the exact name a matching
     * stack must carry.
     */
    private record ItemStep(String itemId, int amount, boolean requiresCustomName, String label) {
    }

    /**
     * Slot index and stack recorded before proofs are taken, used to restore them if the
     * validation save fails.
     */
    private record ProofSlotSnapshot(int slot, class_1799 stack) {
    }

    /**
     * Parsed zone step. The upper bounds already include the extra block added by zoneStep.
     */
    private record ZoneStep(String world, double x1, double y1, double z1, double x2, double y2, double z2, String label) {
        /**
         * The world text must match the player's current world id exactly. The bounds are
         * inclusive on both ends, so a player at x 11.0 is inside when x2 is 11.
         */
        private boolean contains(class_3222 player) {
            if (!player.method_37908().method_27983().method_29177().toString().equals(world)) {
                return false;
            }
            return player.method_23317() >= x1 && player.method_23317() <= x2
                    && player.method_23318() >= y1 && player.method_23318() <= y2
                    && player.method_23321() >= z1 && player.method_23321() <= z2;
        }
    }

    /**
     * Pairs a pending entry with its player's UUID text for listPending. The entry is the loaded
     * object itself.
     */
    public static class PlayerQuestView {
        public final String playerUuid;
        public final PlayerQuest progress;

        private PlayerQuestView(String playerUuid, PlayerQuest progress) {
            this.playerUuid = playerUuid;
            this.progress = progress;
        }
    }

    /**
     * Result of a player quest action. Errors carry only a message, with null quest and progress.
     * Successes carry both, except abandon after the quest was deleted, whose quest is null.
     */
    public static class QuestActionResult {
        public final boolean success;
        public final String message;
        public final QuestDefinition quest;
        public final PlayerQuest progress;

        private QuestActionResult(boolean success, String message, QuestDefinition quest, PlayerQuest progress) {
            this.success = success;
            this.message = message;
            this.quest = quest;
            this.progress = progress;
        }

        private static QuestActionResult success(String message, QuestDefinition quest, PlayerQuest progress) {
            return new QuestActionResult(true, message, quest, progress);
        }

        private static QuestActionResult error(String message) {
            return new QuestActionResult(false, message, null, null);
        }
    }
}
