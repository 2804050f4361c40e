/*
 * Reads the catalog JSON through SafeJsonStorage, and migrates and saves it when its version is
 * below CURRENT_VERSION. It uses the catalog in three ways: to override a spell's name and
 * numbers, to resolve prefixed dialogue references to text, and to turn an enabled quest
 * declaration plus its linked reward into a live quest through QuestManager. Public methods call
 * load each time they need data rather than keeping a catalog. Id lookups go through findEnabled,
 * which skips disabled entries. configuredSpell instead matches any entry, and a disabled one
 * removes the spell.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Loads the server-owned declarative content catalog of quests, spells, dialogues and rewards.
 */
public final class ContentCatalogManager {
    /**
     * A stored catalog with a lower version is migrated by load; a higher version is left as it is
     * and only reported by validationIssues.
     */
    public static final int CURRENT_VERSION = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ContentCatalogManager() {
    }

    /**
     * Defaults and normalize are passed to SafeJsonStorage.load as callbacks. The catalog is
     * migrated and saved only when the loaded version is below CURRENT_VERSION, so an up-to-date
     * catalog is never written back here.
     */
    public static Catalog load(MinecraftServer server) {
        Path file = path(server);
        Catalog catalog = SafeJsonStorage.load(file, GSON, Catalog.class, Catalog::defaults,
                Catalog::normalize, "catalogue de contenu");
        if (catalog.version < CURRENT_VERSION) {
            migrate(catalog);
            SafeJsonStorage.save(file, GSON, catalog, "catalogue de contenu");
        }
        return catalog;
    }

    /**
     * The loaded catalog is discarded; any migration save that load performs still happens.
     */
    public static void reload(MinecraftServer server) {
        SafeJsonStorage.invalidate(path(server));
        load(server);
    }

    public static Summary summary(MinecraftServer server) {
        Catalog catalog = load(server);
        return new Summary(
                catalog.quests.size(),
                catalog.spells.size(),
                catalog.dialogues.size(),
                catalog.rewards.size(),
                validationIssues(server).size()
        );
    }

    public static MagicSpell configuredSpell(MinecraftServer server, MagicSpell spell) {
        if (server == null || spell == null) {
            return spell;
        }
        // Candidates are entries whose canonical id equals the spell id. Sorting on the negated
        // exact-match test puts an entry whose raw id equals spell.id() first, since false orders
        // before true. The stable sort keeps file order among ties. Enabled is not filtered here.
        Entry override = load(server).spells.stream()
                .filter(entry -> MagicSpells.canonicalId(entry.id).equals(spell.id()))
                .sorted(Comparator.comparing(entry -> !entry.id.equals(spell.id())))
                .findFirst()
                .orElse(null);
        if (override == null) {
            return spell;
        }
        if (!override.enabled) {
            // A disabled override removes the spell.
            return null;
        }
        String name = override.name.isBlank() ? spell.displayName() : override.name;
        // Each number is read from the override's parameters and clamped to these bounds. A
        // missing, blank or non-numeric value keeps the spell's own value, unclamped. Example:
        // manaCost 900 gives 500, and abc gives spell.manaCost().
        int manaCost = override.intParameter("manaCost", spell.manaCost(), 1, 500);
        int cooldownTicks = override.intParameter("cooldownTicks", spell.cooldownTicks(), 20, 12000);
        int range = override.intParameter("range", spell.range(), 0, 48);
        // Only the name and the three numbers can be overridden; id, element, tier, type and
        // action come from the original spell.
        return new MagicSpell(
                spell.id(),
                name,
                spell.element(),
                spell.tier(),
                spell.type(),
                manaCost,
                cooldownTicks,
                range,
                spell.action()
        );
    }

    public static String dialogueText(MinecraftServer server, String rawDialogue) {
        // With no server, nothing is looked up: a null dialogue becomes an empty string and any
        // other text is returned untouched.
        if (server == null || rawDialogue == null) {
            return rawDialogue == null ? "" : rawDialogue;
        }
        String raw = rawDialogue.trim();
        // Both prefixes are ten characters long and are matched case-insensitively after trimming.
        // So " @Dialogue: accueil_guilde " yields the id accueil_guilde, while a string shorter
        // than ten characters matches neither prefix.
        String prefix = raw.regionMatches(true, 0, "@dialogue:", 0, 10)
                ? "@dialogue:"
                : raw.regionMatches(true, 0, "catalogue:", 0, 10) ? "catalogue:" : "";
        if (prefix.isEmpty()) {
            // Unprefixed text is returned as given, surrounding whitespace included, not the
            // trimmed copy.
            return rawDialogue;
        }
        String id = raw.substring(prefix.length()).trim();
        Entry entry = findEnabled(load(server).dialogues, id);
        // A reference to a missing or disabled dialogue resolves to empty text rather than echoing
        // the reference.
        if (entry == null) {
            return "";
        }
        String text = entry.parameters.getOrDefault("text", "").trim();
        // The trimmed text parameter wins; when it is blank or absent, the description is used,
        // and it may itself be empty.
        return text.isBlank() ? entry.description : text;
    }

    /** Returns the ids of enabled quest declarations, sorted case-insensitively. */
    public static List<String> enabledQuestIds(MinecraftServer server) {
        // Blank ids are dropped, but ids differing only by case all stay in the list.
        return load(server).quests.stream()
                .filter(entry -> entry.enabled && !entry.id.isBlank())
                .map(entry -> entry.id)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Creates one active quest from an enabled declaration. Reward parameters fall back to the
     * linked enabled catalog reward when the quest declaration omits them.
     */
    public static QuestCreationResult createQuest(MinecraftServer server, String catalogId, String creator) {
        Catalog catalog = load(server);
        // The id match ignores case, and a null catalogId matches nothing.
        Entry entry = findEnabled(catalog.quests, catalogId);
        if (entry == null) {
            return new QuestCreationResult(false, "Quête de catalogue introuvable ou désactivée : " + catalogId + ".", 0);
        }
        List<String> issues = new ArrayList<>();
        // The quest, and its reward when linked, are validated before anything is created. Only
        // the first collected issue is returned, with questId 0.
        entry.validateParameters("quête", issues);
        Entry reward = null;
        String rewardId = entry.parameter("reward", "");
        if (!rewardId.isBlank()) {
            reward = findEnabled(catalog.rewards, rewardId);
            if (reward == null) {
                issues.add("Récompense de catalogue introuvable ou désactivée : " + rewardId + ".");
            } else {
                reward.validateParameters("récompense", issues);
            }
        }
        if (!issues.isEmpty()) {
            return new QuestCreationResult(false, issues.get(0), 0);
        }

        String type = entry.parameter("type", "chasse").toLowerCase(Locale.ROOT);
        String proof = entry.parameter("proof", "aucune").toLowerCase(Locale.ROOT);
        // The proof count defaults to 0 when proof is aucune and to 1 otherwise; a set value is
        // clamped to 0..10000.
        int proofAmount = entry.intParameter("proofAmount", "aucune".equals(proof) ? 0 : 1, 0, 10000);
        int reputationReward = mergedInteger(entry, reward, "reputationReward", 0, -100, 100);
        String coinType = mergedParameter(entry, reward, "coinType", "argent");
        int coinAmount = mergedInteger(entry, reward, "coinAmount", 0, 0, 1000000);
        // A null or blank creator is recorded as "Renrenix".
        QuestManager.QuestDefinition quest = QuestManager.create(server, type, proof, proofAmount,
                reputationReward, coinType, coinAmount, entry.name, entry.description,
                creator == null || creator.isBlank() ? "Renrenix" : creator);

        // Requirements, dungeon link, permit, mastery and steps are applied after
        // QuestManager.create because each call takes the new quest's id.
        String minRank = entry.parameter("minRank", "G");
        int minReputation = entry.intParameter("minReputation", -100, -100, 100);
        QuestManager.setRequirement(server, quest.id, minRank, minReputation);
        // dungeonId 0, the default, means no dungeon link. Validation has already required a
        // positive id for donjon quests and rejected one for every other type.
        int dungeonId = entry.intParameter("dungeonId", 0, 0, Integer.MAX_VALUE);
        if (dungeonId > 0) {
            QuestManager.linkDungeon(server, quest.id, dungeonId);
        }
        String permit = mergedParameter(entry, reward, "permit", "");
        if (!permit.isBlank()) {
            QuestManager.setPermitReward(server, quest.id, permit);
        }
        String mastery = mergedParameter(entry, reward, "mastery", "");
        if (!mastery.isBlank()) {
            QuestManager.setMasteryReward(server, quest.id, mastery);
        }
        String rawSteps = entry.parameter("steps", "");
        if (!rawSteps.isBlank()) {
            List<String> steps = new ArrayList<>();
            // Steps are separated by |, and each piece is trimmed with blank pieces dropped. So A|
            // |B gives [A, B], and an all-blank value sets no steps at all.
            for (String rawStep : rawSteps.split("\\|")) {
                String step = rawStep.trim();
                if (!step.isBlank()) {
                    steps.add(step);
                }
            }
            if (!steps.isEmpty()) {
                QuestManager.setSteps(server, quest.id, steps);
            }
        }
        return new QuestCreationResult(true,
                "Quête créée depuis le catalogue : #" + quest.id + " " + quest.title + ".", quest.id);
    }

    /**
     * A non-blank quest value wins. Otherwise the reward's trimmed value is used whenever the
     * reward has the key, even if that value is blank. The fallback applies only when there is no
     * reward or the reward lacks the key.
     */
    private static String mergedParameter(Entry quest, Entry reward, String key, String fallback) {
        String value = quest.parameter(key, "");
        if (!value.isBlank()) {
            return value;
        }
        return reward == null ? fallback : reward.parameter(key, fallback);
    }

    /**
     * Presence is decided by hasParameter, so a quest value that is set but not numeric yields the
     * fallback rather than the reward's value. Either source is clamped. Example: with quest
     * coinAmount absent and reward coinAmount 4, the result is 4.
     */
    private static int mergedInteger(Entry quest, Entry reward, String key, int fallback, int minimum, int maximum) {
        if (quest.hasParameter(key)) {
            return quest.intParameter(key, fallback, minimum, maximum);
        }
        return reward == null ? fallback : reward.intParameter(key, fallback, minimum, maximum);
    }

    /**
     * Returns the first enabled entry whose id matches ignoring case, so an earlier entry shadows
     * later duplicates.
     */
    private static Entry findEnabled(List<Entry> entries, String id) {
        for (Entry entry : entries) {
            if (entry.enabled && entry.id.equalsIgnoreCase(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The loop body runs only while the version is exactly 0 and moves it to 1. A negative version
     * skips the loop and is raised to 0 by normalize.
     */
    private static void migrate(Catalog catalog) {
        while (catalog.version < CURRENT_VERSION && catalog.version == 0) {
            catalog.version = 1;
        }
        catalog.normalize();
    }

    /**
     * Issues are collected in a fixed order: version first, then each list's entries, then
     * quest-to-reward links. The result is an unmodifiable copy.
     */
    public static List<String> validationIssues(MinecraftServer server) {
        Catalog catalog = load(server);
        List<String> issues = new ArrayList<>();
        if (catalog.version < CURRENT_VERSION) {
            issues.add("Le catalogue utilise la version " + catalog.version + " au lieu de la version " + CURRENT_VERSION + " : migration requise.");
        } else if (catalog.version > CURRENT_VERSION) {
            issues.add("Le catalogue utilise une version plus récente (" + catalog.version + "). Il a été conservé sans rétrogradation.");
        }
        validateEntries("quête", catalog.quests, issues);
        validateEntries("sort", catalog.spells, issues);
        validateEntries("dialogue", catalog.dialogues, issues);
        validateEntries("récompense", catalog.rewards, issues);
        // Links are checked only for enabled quests, and only against enabled rewards.
        for (Entry quest : catalog.quests) {
            String rewardId = quest.parameter("reward", "");
            if (quest.enabled && !rewardId.isBlank() && findEnabled(catalog.rewards, rewardId) == null) {
                issues.add("La quête " + quest.id + " référence une récompense absente ou désactivée : " + rewardId + ".");
            }
        }
        return List.copyOf(issues);
    }

    /**
     * Ids are compared lower-cased, so Alpha and alpha count as duplicates. Blank ids are reported
     * but never added to the set. Disabled entries still get the id and duplicate checks, while
     * the name check and validateParameters act only on enabled ones.
     */
    private static void validateEntries(String type, List<Entry> entries, List<String> issues) {
        Set<String> ids = new HashSet<>();
        for (Entry entry : entries) {
            if (entry.id.isBlank()) {
                issues.add("Une entrée de type " + type + " ne possède aucun identifiant.");
            } else if (!ids.add(entry.id.toLowerCase(Locale.ROOT))) {
                issues.add("Identifiant de " + type + " dupliqué : " + entry.id + ".");
            }
            if (entry.enabled && entry.name.isBlank()) {
                issues.add("L'entrée active " + entry.id + " ne possède aucun nom.");
            }
            entry.validateParameters(type, issues);
        }
    }

    /**
     * Resolves renrenix-rp/content/catalog.json under the path returned by
     * server.method_27050(class_5218.field_24188).
     */
    private static Path path(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("content")
                .resolve("catalog.json");
    }

    public record Summary(int quests, int spells, int dialogues, int rewards, int issues) {
    }

    /**
     * questId is the created quest's id on success and 0 on failure.
     */
    public record QuestCreationResult(boolean success, String message, int questId) {
    }

    /**
     * Public mutable fields hold the JSON data; normalize replaces null lists so callers can
     * stream them without null checks.
     */
    public static final class Catalog {
        public int version = CURRENT_VERSION;
        public List<Entry> quests = new ArrayList<>();
        public List<Entry> spells = new ArrayList<>();
        public List<Entry> dialogues = new ArrayList<>();
        public List<Entry> rewards = new ArrayList<>();

        /**
         * Builds four disabled examples, one per list; the quest example links to the reward
         * example by id.
         */
        static Catalog defaults() {
            Catalog catalog = new Catalog();
            catalog.quests.add(Entry.example("premiere_mission",
                    "Première mission de Guilde"));
            catalog.spells.add(Entry.example("exemple_sort",
                    "Exemple de sort configurable"));
            catalog.dialogues.add(Entry.example("accueil_guilde",
                    "Accueil de la Guilde"));
            catalog.rewards.add(Entry.example("recompense_civile",
                    "Récompense civile"));
            return catalog;
        }

        void normalize() {
            version = Math.max(0, version);
            if (quests == null) quests = new ArrayList<>();
            if (spells == null) spells = new ArrayList<>();
            if (dialogues == null) dialogues = new ArrayList<>();
            if (rewards == null) rewards = new ArrayList<>();
            quests.forEach(Entry::normalize);
            spells.forEach(Entry::normalize);
            dialogues.forEach(Entry::normalize);
            rewards.forEach(Entry::normalize);
        }
    }

    /**
     * One declaration type is shared by all four lists; which parameter keys matter depends on the
     * list that holds it.
     */
    public static final class Entry {
        public String id = "";
        public String name = "";
        /**
         * Defaults to false, so an entry that never sets it is disabled and is skipped by
         * findEnabled and by parameter validation.
         */
        public boolean enabled;
        public String source = "server";
        public String description = "";
        public List<String> tags = new ArrayList<>();
        public Map<String, String> parameters = new LinkedHashMap<>();

        /**
         * Parameters are chosen by id, and an id not listed here gets none.
         */
        static Entry example(String id, String name) {
            Entry entry = new Entry();
            entry.id = id;
            entry.name = name;
            entry.enabled = false;
            entry.description = "Exemple désactivé à personnaliser par le serveur.";
            if ("exemple_sort".equals(id)) {
                entry.parameters.put("manaCost", "24");
                entry.parameters.put("cooldownTicks", "80");
                entry.parameters.put("range", "18");
            } else if ("premiere_mission".equals(id)) {
                entry.parameters.put("type", "chasse");
                entry.parameters.put("proof", "zombie");
                entry.parameters.put("proofAmount", "3");
                entry.parameters.put("minRank", "G");
                entry.parameters.put("minReputation", "-100");
                entry.parameters.put("steps", "Accepter la mission à la Guilde|Rapporter les preuves au PNJ");
                entry.parameters.put("reward", "recompense_civile");
            } else if ("accueil_guilde".equals(id)) {
                entry.parameters.put("text", "Bienvenue, {nom}. Votre code est {code}.|Que la Guilde guide vos pas, {nom}.");
            } else if ("recompense_civile".equals(id)) {
                entry.parameters.put("coinType", "argent");
                entry.parameters.put("coinAmount", "4");
                entry.parameters.put("reputationReward", "1");
            }
            return entry;
        }

        /**
         * Null fields become empty values and a blank source becomes server. Null map values are
         * left in place; parameter and intParameter treat them as absent.
         */
        void normalize() {
            if (id == null) id = "";
            if (name == null) name = "";
            if (source == null || source.isBlank()) source = "server";
            if (description == null) description = "";
            if (tags == null) tags = new ArrayList<>();
            if (parameters == null) parameters = new LinkedHashMap<>();
        }

        /**
         * A missing, blank or non-numeric value returns the fallback without clamping. A parsed
         * value is clamped: minReputation -250 with bounds -100..100 gives -100.
         */
        int intParameter(String key, int fallback, int minimum, int maximum) {
            String raw = parameters.get(key);
            if (raw == null || raw.isBlank()) return fallback;
            try {
                return Math.max(minimum, Math.min(maximum, Integer.parseInt(raw.trim())));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        /**
         * A present value is trimmed, and a present but blank one returns an empty string, not the
         * fallback.
         */
        String parameter(String key, String fallback) {
            String value = parameters.get(key);
            return value == null ? fallback : value.trim();
        }

        boolean hasParameter(String key) {
            String value = parameters.get(key);
            return value != null && !value.isBlank();
        }

        /**
         * Only enabled entries are checked, and the rules are picked by the list label the callers
         * pass; an unknown label adds no issues. Values outside these ranges are reported here,
         * while the reading methods clamp them.
         */
        void validateParameters(String type, List<String> issues) {
            if (!enabled) {
                return;
            }
            if ("sort".equals(type)) {
                validateInteger("manaCost", 1, 10000, issues);
                validateInteger("cooldownTicks", 0, 72000, issues);
                validateInteger("range", 1, 128, issues);
            } else if ("quête".equals(type)) {
                String questType = parameter("type", "chasse").toLowerCase(Locale.ROOT);
                String proof = parameter("proof", "aucune").toLowerCase(Locale.ROOT);
                String coinType = parameter("coinType", "argent");
                String minRank = parameter("minRank", "G");
                if (!QuestManager.TYPES.contains(questType)) {
                    issues.add("Type de quête invalide pour " + id + " : " + questType + ".");
                }
                if (!QuestManager.PROOFS.contains(proof)) {
                    issues.add("Preuve de quête invalide pour " + id + " : " + proof + ".");
                }
                if (!MoneyManager.isValidCoinType(coinType)) {
                    issues.add("Type de pièce invalide pour " + id + " : " + coinType + ".");
                }
                if (!GuildRank.isValid(minRank)) {
                    issues.add("Rang minimum invalide pour " + id + " : " + minRank + ".");
                }
                validateInteger("proofAmount", 0, 10000, issues);
                validateInteger("reputationReward", -100, 100, issues);
                validateInteger("coinAmount", 0, 1000000, issues);
                validateInteger("minReputation", -100, 100, issues);
                validateInteger("dungeonId", 0, Integer.MAX_VALUE, issues);
                // This rule uses the clamped id. So a negative dungeonId counts as 0, and for a
                // donjon quest it is reported both as out of range and as missing.
                int dungeonId = intParameter("dungeonId", 0, 0, Integer.MAX_VALUE);
                if ("donjon".equals(questType) && dungeonId <= 0) {
                    issues.add("La quête de donjon " + id + " doit définir un dungeonId positif.");
                } else if (!"donjon".equals(questType) && dungeonId > 0) {
                    issues.add("Le paramètre dungeonId est réservé aux quêtes de donjon (" + id + ").");
                }
                validateMastery(issues);
            } else if ("récompense".equals(type)) {
                String coinType = parameter("coinType", "argent");
                if (!MoneyManager.isValidCoinType(coinType)) {
                    issues.add("Type de pièce invalide pour " + id + " : " + coinType + ".");
                }
                validateInteger("reputationReward", -100, 100, issues);
                validateInteger("coinAmount", 0, 1000000, issues);
                validateMastery(issues);
            } else if ("dialogue".equals(type) && parameter("text", "").isBlank() && description.isBlank()) {
                issues.add("Le dialogue actif " + id + " ne contient aucun texte.");
            }
        }

        private void validateMastery(List<String> issues) {
            String mastery = parameter("mastery", "");
            if (!mastery.isBlank() && !JobType.isValid(mastery)) {
                issues.add("Métier de maîtrise invalide pour " + id + " : " + mastery + ".");
            }
        }

        /**
         * Absent or blank values pass. A value that parses but lies outside minimum..maximum is
         * reported as out of range. Text, or a number too large for int, is reported as invalid.
         */
        private void validateInteger(String key, int minimum, int maximum, List<String> issues) {
            String raw = parameters.get(key);
            if (raw == null || raw.isBlank()) return;
            try {
                int value = Integer.parseInt(raw.trim());
                if (value < minimum || value > maximum) {
                    issues.add("Paramètre " + key + " hors limites pour " + id + " (" + minimum + " à " + maximum + ").");
                }
            } catch (NumberFormatException exception) {
                issues.add("Paramètre " + key + " invalide pour " + id + " : " + raw + ".");
            }
        }
    }
}
