/*
 * Keeps a persistent registry of per-job and per-player weapon-category decisions (deny, allow or
 * inherit) in a JSON file and answers queries against it. Every public mutator validates its
 * arguments, reloads the whole registry through SafeJsonStorage, changes it in memory with the
 * package-level helpers, then writes it back through persist only when something actually
 * differed. Queries also reload on each call and resolve a category in two steps: an exact entry
 * first, then the "all" entry. Player rules are checked before job rules. The synchronized static
 * methods share the class lock, so each load-modify-save sequence in one JVM runs without
 * interleaving.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Registre des exceptions d'armes par métier et par joueur.
 *
 * <p>Ce gestionnaire ne bloque rien directement : il fournit une décision
 * persistante consultée par les autres systèmes.</p>
 */
public final class WeaponRestrictionManager {
    /**
     * Pretty printing keeps the stored file readable. The same instance serves both load and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Label handed to SafeJsonStorage with every load and save of this registry.
     */
    private static final String STORAGE_LABEL = "restrictions d'armes";
    /**
     * Stamped onto the data by normalize on every load, so any file read back is written with this
     * version.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Upper bound applied by cleanPlayerName. Longer stored or supplied names are cut to their
     * first 64 characters.
     */
    private static final int MAX_PLAYER_NAME_LENGTH = 64;

    private WeaponRestrictionManager() {
    }

    /**
     * A stored rule is only ever DENY or ALLOW. INHERIT means "no entry": it is stripped on save
     * and on load and is returned whenever nothing applies.
     */
    public enum Decision {
        DENY("deny"),
        ALLOW("allow"),
        INHERIT("inherit");

        private final String id;

        Decision(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Input goes through asciiKey first, so case, accents, surrounding spaces and hyphens do
         * not matter. For example "Interdit" and "héritage" become "interdit" and "heritage". Null
         * or unrecognised text returns null, not INHERIT, and callers treat null as "ignore this
         * value".
         */
        public static Decision parse(String raw) {
            return switch (asciiKey(raw)) {
                case "deny", "denied", "block", "blocked", "interdire", "interdit" -> DENY;
                case "allow", "allowed", "permit", "autoriser", "autorise" -> ALLOW;
                case "inherit", "default", "remove", "retirer", "heritage" -> INHERIT;
                default -> null;
            };
        }
    }

    /**
     * success is false for rejected input and for a failed write. changed tells whether the
     * registry differed from what was stored. When success is false, message is an error text
     * rather than the description of the rule.
     */
    public record ChangeResult(boolean success, boolean changed, String message) {
        private static ChangeResult invalid(String message) {
            return new ChangeResult(false, false, message);
        }

        private static ChangeResult saved(boolean changed, String message) {
            return new ChangeResult(true, changed, message);
        }

        /**
         * Reports changed=true because the in-memory change was computed even though the file
         * write did not succeed.
         */
        private static ChangeResult failed(String message) {
            return new ChangeResult(false, true, message);
        }
    }

    /**
     * jobId is the canonical id from normalizeJob. decisions is an unmodifiable map holding only
     * DENY and ALLOW entries.
     */
    public record JobView(String jobId, Map<RoleEquipmentRules.WeaponCategory, Decision> decisions) {
    }

    /**
     * lastKnownName may be empty when no name was ever supplied for this UUID.
     */
    public record PlayerView(
            UUID uuid,
            String lastKnownName,
            Map<RoleEquipmentRules.WeaponCategory, Decision> decisions
    ) {
    }

    /**
     * Ajoute une interdiction explicite. Cette méthode est idempotente: une règle
     * déjà présente n'est donc pas enregistrée deux fois.
     */
    public static ChangeResult addJob(
            MinecraftServer server,
            String job,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setJobDecision(server, job, category, Decision.DENY);
    }

    /**
     * Delegates to setJobDecision. An ALLOW stored for a category outranks an "all" denial of the
     * same job in applicable.
     */
    public static ChangeResult allowJob(
            MinecraftServer server,
            String job,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setJobDecision(server, job, category, Decision.ALLOW);
    }

    /**
     * Removing an entry that does not exist yields success with changed=false, and nothing is
     * written.
     */
    public static ChangeResult removeJob(
            MinecraftServer server,
            String job,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setJobDecision(server, job, category, Decision.INHERIT);
    }

    /**
     * Checks run before any file access, so invalid input never triggers a load. The job must
     * resolve through normalizeJob, and the category must not be null or OTHER. The registry is
     * reloaded here rather than cached, so edits made to the file by other means are picked up.
     */
    public static synchronized ChangeResult setJobDecision(
            MinecraftServer server,
            String rawJob,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }

        String job = normalizeJob(rawJob);
        if (job == null) {
            return ChangeResult.invalid("Métier invalide.");
        }
        if (!isConfigurable(category) || decision == null) {
            return ChangeResult.invalid("Catégorie ou décision invalide.");
        }

        RegistryData data = load(server);
        // Returns false when the stored value already equals the requested one, which makes
        // persist skip the write.
        boolean changed = putJobDecision(data, job, category, decision);
        return persist(
                server,
                data,
                changed,
                "Règle " + category.id() + " de " + JobType.staffName(job) + " : "
                        + decision.id() + "."
        );
    }

    /**
     * Remplace entièrement les interdictions personnalisées d'un métier.
     */
    public static synchronized ChangeResult setJobDenied(
            MinecraftServer server,
            String rawJob,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }

        String job = normalizeJob(rawJob);
        if (job == null) {
            return ChangeResult.invalid("Métier invalide.");
        }

        EnumMap<RoleEquipmentRules.WeaponCategory, Decision> replacement = deniedMap(denied);
        RegistryData data = load(server);
        boolean changed = replaceJob(data, job, replacement);
        return persist(
                server,
                data,
                changed,
                "Interdictions personnalisées remplacées pour " + JobType.staffName(job) + "."
        );
    }

    /**
     * Alias kept for callers that use the shorter name. It behaves exactly like setJobDecision's
     * replacement counterpart, setJobDenied.
     */
    public static ChangeResult setJob(
            MinecraftServer server,
            String job,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        return setJobDenied(server, job, denied);
    }

    /**
     * Drops every rule of the job at once. changed is true only if the job had an entry.
     */
    public static synchronized ChangeResult resetJob(MinecraftServer server, String rawJob) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }
        String job = normalizeJob(rawJob);
        if (job == null) {
            return ChangeResult.invalid("Métier invalide.");
        }

        RegistryData data = load(server);
        boolean changed = data.jobs.remove(job) != null;
        return persist(
                server,
                data,
                changed,
                "Règles personnalisées réinitialisées pour " + JobType.staffName(job) + "."
        );
    }

    /**
     * Records or updates the player's last known name as a side effect when a non-blank name is
     * given.
     */
    public static ChangeResult addPlayer(
            MinecraftServer server,
            UUID uuid,
            String playerName,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setPlayerDecision(server, uuid, playerName, category, Decision.DENY);
    }

    /**
     * Takes the server, UUID and profile name from the player object. A null player is rejected
     * before any of them is read.
     */
    public static ChangeResult addPlayer(
            class_3222 player,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : addPlayer(player.method_5682(), player.method_5667(), player.method_7334().getName(), category);
    }

    public static ChangeResult allowPlayer(
            MinecraftServer server,
            UUID uuid,
            String playerName,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setPlayerDecision(server, uuid, playerName, category, Decision.ALLOW);
    }

    public static ChangeResult allowPlayer(
            class_3222 player,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : allowPlayer(player.method_5682(), player.method_5667(), player.method_7334().getName(), category);
    }

    /**
     * Passes an empty name on purpose. cleanPlayerName then yields a blank string, so the stored
     * last known name is left untouched.
     */
    public static ChangeResult removePlayer(
            MinecraftServer server,
            UUID uuid,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return setPlayerDecision(server, uuid, "", category, Decision.INHERIT);
    }

    public static ChangeResult removePlayer(
            class_3222 player,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : removePlayer(player.method_5682(), player.method_5667(), category);
    }

    /**
     * Same validation and load-modify-persist order as setJobDecision. The player is keyed by
     * UUID, so no name is required and a null name is accepted.
     */
    public static synchronized ChangeResult setPlayerDecision(
            MinecraftServer server,
            UUID uuid,
            String playerName,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }
        if (uuid == null) {
            return ChangeResult.invalid("UUID de joueur invalide.");
        }
        if (!isConfigurable(category) || decision == null) {
            return ChangeResult.invalid("Catégorie ou décision invalide.");
        }

        RegistryData data = load(server);
        // A name change alone counts as a change, so renaming a player with an unchanged rule
        // still triggers a save.
        boolean changed = putPlayerDecision(data, uuid, playerName, category, decision);
        return persist(
                server,
                data,
                changed,
                "Règle " + category.id() + " du joueur " + displayPlayer(playerName, uuid)
                        + " : " + decision.id() + "."
        );
    }

    public static ChangeResult setPlayerDecision(
            class_3222 player,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : setPlayerDecision(
                player.method_5682(),
                player.method_5667(),
                player.method_7334().getName(),
                category,
                decision
        );
    }

    /**
     * Replaces the whole decision map of the player with DENY entries. An empty or null collection
     * removes the player record entirely; see replacePlayer.
     */
    public static synchronized ChangeResult setPlayerDenied(
            MinecraftServer server,
            UUID uuid,
            String playerName,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }
        if (uuid == null) {
            return ChangeResult.invalid("UUID de joueur invalide.");
        }

        EnumMap<RoleEquipmentRules.WeaponCategory, Decision> replacement = deniedMap(denied);
        RegistryData data = load(server);
        boolean changed = replacePlayer(data, uuid, playerName, replacement);
        return persist(
                server,
                data,
                changed,
                "Interdictions personnalisées remplacées pour " + displayPlayer(playerName, uuid) + "."
        );
    }

    public static ChangeResult setPlayerDenied(
            class_3222 player,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : setPlayerDenied(
                player.method_5682(),
                player.method_5667(),
                player.method_7334().getName(),
                denied
        );
    }

    /**
     * Alias of setPlayerDenied with the same arguments.
     */
    public static ChangeResult setPlayer(
            MinecraftServer server,
            UUID uuid,
            String playerName,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        return setPlayerDenied(server, uuid, playerName, denied);
    }

    /**
     * A null player is handled inside setPlayerDenied, which returns an invalid result.
     */
    public static ChangeResult setPlayer(
            class_3222 player,
            Collection<RoleEquipmentRules.WeaponCategory> denied
    ) {
        return setPlayerDenied(player, denied);
    }

    /**
     * Removes the player record, including the stored name. The message names the UUID because no
     * name is available here.
     */
    public static synchronized ChangeResult resetPlayer(MinecraftServer server, UUID uuid) {
        if (server == null) {
            return ChangeResult.invalid("Serveur indisponible.");
        }
        if (uuid == null) {
            return ChangeResult.invalid("UUID de joueur invalide.");
        }

        RegistryData data = load(server);
        boolean changed = data.players.remove(uuid.toString()) != null;
        return persist(
                server,
                data,
                changed,
                "Règles personnalisées réinitialisées pour " + uuid + "."
        );
    }

    public static ChangeResult resetPlayer(class_3222 player) {
        return player == null
                ? ChangeResult.invalid("Joueur invalide.")
                : resetPlayer(player.method_5682(), player.method_5667());
    }

    /**
     * Décision propre au métier. Par défaut, les catégories ne sont pas
     * interdites et la réponse est donc {@link Decision#INHERIT}.
     */
    public static synchronized Decision decisionJob(
            MinecraftServer server,
            String rawJob,
            RoleEquipmentRules.WeaponCategory category
    ) {
        String job = normalizeJob(rawJob);
        if (server == null || job == null || category == null) {
            return Decision.INHERIT;
        }
        // Loads from disk on every query. applicable covers both the exact category and the "all"
        // fallback.
        return applicable(load(server).jobs.get(job), category);
    }

    /**
     * Décision propre au joueur. L'UUID reste la référence stable même après
     * reconnexion.
     */
    public static synchronized Decision decisionPlayer(
            MinecraftServer server,
            UUID uuid,
            RoleEquipmentRules.WeaponCategory category
    ) {
        if (server == null || uuid == null || category == null) {
            return Decision.INHERIT;
        }
        PlayerRules rules = load(server).players.get(uuid.toString());
        return applicable(rules == null ? null : rules.decisions, category);
    }

    public static Decision decisionPlayer(
            class_3222 player,
            RoleEquipmentRules.WeaponCategory category
    ) {
        return player == null
                ? Decision.INHERIT
                : decisionPlayer(player.method_5682(), player.method_5667(), category);
    }

    /**
     * Décision finale d'un joueur en combinant le métier et l'UUID du joueur.
     * Une décision individuelle explicite prime toujours sur la décision liée
     * au métier actuel.
     */
    public static synchronized Decision effectiveDecision(
            MinecraftServer server,
            UUID uuid,
            String rawJob,
            RoleEquipmentRules.WeaponCategory category
    ) {
        if (server == null || category == null) {
            return Decision.INHERIT;
        }

        RegistryData data = load(server);
        // A null UUID skips the player step and lets the job rules decide.
        if (uuid != null) {
            PlayerRules player = data.players.get(uuid.toString());
            Decision playerDecision = applicable(player == null ? null : player.decisions, category);
            if (playerDecision != Decision.INHERIT) {
                return playerDecision;
            }
        }

        // An unknown job at this point means nothing matched, so the answer is INHERIT.
        String job = normalizeJob(rawJob);
        return job == null ? Decision.INHERIT : applicable(data.jobs.get(job), category);
    }

    /**
     * Returns only explicit entries as an unmodifiable map. An unknown job or a job with no rules
     * gives an empty map.
     */
    public static synchronized Map<RoleEquipmentRules.WeaponCategory, Decision> listJob(
            MinecraftServer server,
            String rawJob
    ) {
        String job = normalizeJob(rawJob);
        if (server == null || job == null) {
            return Map.of();
        }
        return immutableView(load(server).jobs.get(job));
    }

    public static synchronized Map<RoleEquipmentRules.WeaponCategory, Decision> listPlayer(
            MinecraftServer server,
            UUID uuid
    ) {
        if (server == null || uuid == null) {
            return Map.of();
        }
        PlayerRules rules = load(server).players.get(uuid.toString());
        return immutableView(rules == null ? null : rules.decisions);
    }

    public static Map<RoleEquipmentRules.WeaponCategory, Decision> listPlayer(class_3222 player) {
        return player == null ? Map.of() : listPlayer(player.method_5682(), player.method_5667());
    }

    /**
     * Each JobView holds its own unmodifiable map. The list follows the registry's insertion order
     * and is immutable.
     */
    public static synchronized List<JobView> listJobs(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }

        List<JobView> result = new ArrayList<>();
        load(server).jobs.forEach((job, rules) -> result.add(new JobView(job, immutableView(rules))));
        return List.copyOf(result);
    }

    /**
     * Keys that fail to parse as UUIDs are skipped rather than failing the whole listing. Names
     * pass through cleanPlayerName again before being exposed.
     */
    public static synchronized List<PlayerView> listPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }

        List<PlayerView> result = new ArrayList<>();
        load(server).players.forEach((rawUuid, rules) -> {
            UUID uuid = parseUuid(rawUuid);
            if (uuid != null) {
                result.add(new PlayerView(
                        uuid,
                        cleanPlayerName(rules.lastKnownName),
                        immutableView(rules.decisions)
                ));
            }
        });
        return List.copyOf(result);
    }

    /**
     * First maps English and French aliases, after asciiKey folding, to a canonical id. Any other
     * text is kept as is, so a category's own id still matches. The loop then accepts a category
     * whose id, or whose folded enum name, equals that value. OTHER is never returned, and no
     * match gives null. For example "Arbalètes" becomes "arbaletes", then "crossbow".
     */
    public static RoleEquipmentRules.WeaponCategory parseCategory(String raw) {
        String value = asciiKey(raw);
        String canonical = switch (value) {
            case "sword", "swords", "epee", "epees" -> "sword";
            case "dagger", "daggers", "dague", "dagues", "poignard", "knife" -> "dagger";
            case "spear", "spears", "lance", "lances", "trident", "tridents" -> "spear";
            case "axe", "axes", "hache", "haches", "combat_axe" -> "axe";
            case "hammer", "hammers", "marteau", "marteaux", "masse", "masses",
                    "massue", "massues", "mace" -> "hammer";
            case "bow", "bows", "arc", "arcs" -> "bow";
            case "crossbow", "crossbows", "arbalete", "arbaletes" -> "crossbow";
            case "magic_wand", "magicwand", "wand", "wands", "baton", "batons",
                    "baton_magique", "batons_magiques" -> "magic_wand";
            // "all" resolves only if the enum has a configurable category with id or name "all".
            // applicable depends on this for its fallback.
            case "all", "tout", "tous", "toutes", "any" -> "all";
            default -> value;
        };

        for (RoleEquipmentRules.WeaponCategory category
                : RoleEquipmentRules.WeaponCategory.values()) {
            if (isConfigurable(category)
                    && (category.id().equals(canonical)
                    || asciiKey(category.name()).equals(canonical))) {
                return category;
            }
        }
        return null;
    }

    /**
     * Ids appear in enum declaration order and exclude OTHER. The list is immutable.
     */
    public static List<String> categoryIds() {
        List<String> ids = new ArrayList<>();
        for (RoleEquipmentRules.WeaponCategory category
                : RoleEquipmentRules.WeaponCategory.values()) {
            if (isConfigurable(category)) {
                ids.add(category.id());
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Central rule shared by the mutators, parseCategory, categoryIds and deniedMap: null and
     * OTHER can never hold a stored decision.
     */
    public static boolean isConfigurable(RoleEquipmentRules.WeaponCategory category) {
        return category != null && category != RoleEquipmentRules.WeaponCategory.OTHER;
    }

    /**
     * computeIfAbsent may create an empty map just to apply the change. The empty-check afterwards
     * removes it again, so INHERIT on a job without rules leaves no empty entry in the file.
     */
    static boolean putJobDecision(
            RegistryData data,
            String job,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        Map<String, String> rules = data.jobs.computeIfAbsent(job, ignored -> new LinkedHashMap<>());
        boolean changed = putDecision(rules, category, decision);
        if (rules.isEmpty()) {
            data.jobs.remove(job);
        }
        return changed;
    }

    /**
     * An INHERIT request for an unknown player returns early, so no empty record is created and no
     * name is stored.
     */
    static boolean putPlayerDecision(
            RegistryData data,
            UUID uuid,
            String playerName,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        String key = uuid.toString();
        PlayerRules player = data.players.get(key);
        if (player == null && decision == Decision.INHERIT) {
            return false;
        }
        if (player == null) {
            player = new PlayerRules();
            data.players.put(key, player);
        }

        // A blank name never overwrites a stored one. Only a different non-blank name marks the
        // record as changed.
        String cleanName = cleanPlayerName(playerName);
        boolean nameChanged = !cleanName.isBlank()
                && !cleanName.equals(player.lastKnownName);
        if (nameChanged) {
            player.lastKnownName = cleanName;
        }

        boolean changed = putDecision(player.decisions, category, decision) || nameChanged;
        // Removing the last decision deletes the whole record, name included. Example: a player
        // with only sword=deny gets removePlayer(sword); the map becomes empty, the record is
        // dropped and changed is true.
        if (player.decisions.isEmpty()) {
            data.players.remove(key);
        }
        return changed;
    }

    /**
     * The replacement is serialised into enum order first. Map equality ignores order, so an
     * identical rule set reports no change and avoids a write.
     */
    static boolean replaceJob(
            RegistryData data,
            String job,
            Map<RoleEquipmentRules.WeaponCategory, Decision> replacement
    ) {
        Map<String, String> serialized = serialized(replacement);
        Map<String, String> old = data.jobs.get(job);
        // An empty replacement deletes the job entry. changed is true only if the job existed.
        if (serialized.isEmpty()) {
            return data.jobs.remove(job) != null;
        }
        if (serialized.equals(old)) {
            return false;
        }
        data.jobs.put(job, serialized);
        return true;
    }

    /**
     * The record is rebuilt rather than edited. The old name is kept when the supplied name is
     * blank, and the stored decisions are the serialised replacement.
     */
    static boolean replacePlayer(
            RegistryData data,
            UUID uuid,
            String playerName,
            Map<RoleEquipmentRules.WeaponCategory, Decision> replacement
    ) {
        String key = uuid.toString();
        Map<String, String> serialized = serialized(replacement);
        PlayerRules old = data.players.get(key);

        if (serialized.isEmpty()) {
            return data.players.remove(key) != null;
        }

        String cleanName = cleanPlayerName(playerName);
        // Unchanged means the same decisions and a name that is either blank or equal to the
        // stored one. Both must hold to skip the write.
        if (old != null
                && old.decisions.equals(serialized)
                && (cleanName.isBlank() || cleanName.equals(old.lastKnownName))) {
            return false;
        }

        PlayerRules player = new PlayerRules();
        player.lastKnownName = cleanName.isBlank() && old != null
                ? old.lastKnownName
                : cleanName;
        player.decisions = serialized;
        data.players.put(key, player);
        return true;
    }

    /**
     * An exact DENY or ALLOW wins. A missing, unparsable or INHERIT exact value falls back to the
     * "all" entry. Example: rules {bow: allow, all: deny} give ALLOW for bow and DENY for sword.
     * Asking about the "all" category itself skips the fallback.
     */
    static Decision applicable(
            Map<String, String> rules,
            RoleEquipmentRules.WeaponCategory category
    ) {
        if (rules == null || category == null) {
            return Decision.INHERIT;
        }

        Decision exact = Decision.parse(rules.get(category.id()));
        if (exact != null && exact != Decision.INHERIT) {
            return exact;
        }

        // Looked up on every call through parseCategory, so no "all" category in the enum simply
        // disables the fallback.
        RoleEquipmentRules.WeaponCategory all = parseCategory("all");
        if (all != null && all != category) {
            Decision fallback = Decision.parse(rules.get(all.id()));
            return fallback == null ? Decision.INHERIT : fallback;
        }

        return Decision.INHERIT;
    }

    /**
     * Passed to SafeJsonStorage.load as the normalising step for loaded data. It resets the
     * version and rebuilds both maps from possibly hand-edited or outdated content.
     */
    static void normalize(RegistryData data) {
        data.version = DATA_VERSION;
        data.jobs = normalizeJobs(data.jobs);
        data.players = normalizePlayers(data.players);
    }

    /**
     * Different raw keys can resolve to the same job, for example "tank" and "cuirasse" are both
     * looked up as "cuirasse". Their rules are merged with putAll, and later entries overwrite
     * earlier ones for the same category.
     */
    private static Map<String, Map<String, String>> normalizeJobs(
            Map<String, Map<String, String>> raw
    ) {
        Map<String, Map<String, String>> normalized = new LinkedHashMap<>();
        if (raw == null) {
            return normalized;
        }
        raw.forEach((rawJob, rawRules) -> {
            String job = normalizeJob(rawJob);
            Map<String, String> rules = normalizeRules(rawRules);
            if (job != null && !rules.isEmpty()) {
                normalized.computeIfAbsent(job, ignored -> new LinkedHashMap<>()).putAll(rules);
            }
        });
        // Runs a second pass after merging so that each merged map is back in enum order.
        normalized.replaceAll((ignored, rules) -> normalizeRules(rules));
        return normalized;
    }

    /**
     * Malformed UUID keys and null records are dropped. Keys are rewritten to the canonical
     * UUID.toString form, so two spellings of one UUID collapse, with the later one replacing the
     * earlier. Records are cleaned in place and kept only if they still hold a decision.
     */
    private static Map<String, PlayerRules> normalizePlayers(
            Map<String, PlayerRules> raw
    ) {
        Map<String, PlayerRules> normalized = new LinkedHashMap<>();
        if (raw == null) {
            return normalized;
        }
        raw.forEach((rawUuid, player) -> {
            UUID uuid = parseUuid(rawUuid);
            if (uuid == null || player == null) {
                return;
            }
            player.lastKnownName = cleanPlayerName(player.lastKnownName);
            player.decisions = normalizeRules(player.decisions);
            if (!player.decisions.isEmpty()) {
                normalized.put(uuid.toString(), player);
            }
        });
        return normalized;
    }

    /**
     * Accepts alias spellings for both category and decision, so "epee": "interdit" becomes the
     * sword id with "deny". Unknown keys, unknown values and INHERIT are dropped. The output is in
     * enum order.
     */
    private static Map<String, String> normalizeRules(Map<String, String> raw) {
        EnumMap<RoleEquipmentRules.WeaponCategory, Decision> normalized =
                new EnumMap<>(RoleEquipmentRules.WeaponCategory.class);
        if (raw != null) {
            raw.forEach((rawCategory, rawDecision) -> {
                RoleEquipmentRules.WeaponCategory category = parseCategory(rawCategory);
                Decision decision = Decision.parse(rawDecision);
                if (category != null && decision != null && decision != Decision.INHERIT) {
                    normalized.put(category, decision);
                }
            });
        }
        return serialized(normalized);
    }

    /**
     * Returns true only when the stored value really changes. For INHERIT that means an entry was
     * removed; otherwise it means the old value was absent or different.
     */
    private static boolean putDecision(
            Map<String, String> rules,
            RoleEquipmentRules.WeaponCategory category,
            Decision decision
    ) {
        if (decision == Decision.INHERIT) {
            String previous = rules.remove(category.id());
            return previous != null;
        }
        String previous = rules.put(category.id(), decision.id());
        return !decision.id().equals(previous);
    }

    /**
     * Duplicates collapse in the EnumMap. Null and OTHER entries are silently skipped, so a
     * collection holding only those gives an empty map.
     */
    private static EnumMap<RoleEquipmentRules.WeaponCategory, Decision> deniedMap(
            Collection<RoleEquipmentRules.WeaponCategory> categories
    ) {
        EnumMap<RoleEquipmentRules.WeaponCategory, Decision> result =
                new EnumMap<>(RoleEquipmentRules.WeaponCategory.class);
        if (categories != null) {
            for (RoleEquipmentRules.WeaponCategory category : categories) {
                if (isConfigurable(category)) {
                    result.put(category, Decision.DENY);
                }
            }
        }
        return result;
    }

    /**
     * The single place where typed decisions become stored strings. It iterates the enum so output
     * order is fixed, and it drops INHERIT so only real rules are persisted.
     */
    private static Map<String, String> serialized(
            Map<RoleEquipmentRules.WeaponCategory, Decision> decisions
    ) {
        Map<String, String> result = new LinkedHashMap<>();
        for (RoleEquipmentRules.WeaponCategory category
                : RoleEquipmentRules.WeaponCategory.values()) {
            Decision decision = decisions == null ? null : decisions.get(category);
            if (decision != null && decision != Decision.INHERIT) {
                result.put(category.id(), decision.id());
            }
        }
        return result;
    }

    /**
     * Converts stored strings back to typed decisions. Entries that do not parse are ignored.
     * Empty or missing rules return Map.of().
     */
    private static Map<RoleEquipmentRules.WeaponCategory, Decision> immutableView(
            Map<String, String> rules
    ) {
        if (rules == null || rules.isEmpty()) {
            return Map.of();
        }

        EnumMap<RoleEquipmentRules.WeaponCategory, Decision> result =
                new EnumMap<>(RoleEquipmentRules.WeaponCategory.class);
        for (RoleEquipmentRules.WeaponCategory category
                : RoleEquipmentRules.WeaponCategory.values()) {
            Decision decision = Decision.parse(rules.get(category.id()));
            if (decision != null && decision != Decision.INHERIT) {
                result.put(category, decision);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Trims and lower-cases, then applies the "tank" alias before asking JobType.fromId. The
     * result is the job's own id, or null when JobType does not know it.
     */
    private static String normalizeJob(String rawJob) {
        String raw = rawJob == null ? "" : rawJob.trim().toLowerCase(Locale.ROOT);
        if ("tank".equals(raw)) {
            raw = "cuirasse";
        }
        JobType job = JobType.fromId(raw);
        return job == null ? null : job.id();
    }

    /**
     * Malformed text yields null instead of an exception, letting callers skip bad keys.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Tabs and line breaks become spaces so a name stays on one line, then the result is trimmed
     * and cut to MAX_PLAYER_NAME_LENGTH. For example "  Bob\n" becomes "Bob". Null gives an empty
     * string, which callers treat as "no name".
     */
    private static String cleanPlayerName(String raw) {
        if (raw == null) {
            return "";
        }
        String clean = raw
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .trim();
        if (clean.length() > MAX_PLAYER_NAME_LENGTH) {
            clean = clean.substring(0, MAX_PLAYER_NAME_LENGTH);
        }
        return clean;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the \p{M} pattern
     * removes the marks. Spaces and hyphens both become underscores. For example " Bâton-Magique "
     * becomes "baton_magique". Null gives an empty string, which matches no alias.
     */
    private static String asciiKey(String raw) {
        if (raw == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(
                raw.trim().toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD
        );
        return decomposed
                .replaceAll("\\p{M}+", "")
                .replace('-', '_')
                .replace(' ', '_');
    }

    private static String displayPlayer(String playerName, UUID uuid) {
        String clean = cleanPlayerName(playerName);
        return clean.isBlank() ? uuid.toString() : clean;
    }

    /**
     * Reads a fresh RegistryData on every call. The class default and normalize are handed to
     * SafeJsonStorage for its empty and post-read handling.
     */
    private static RegistryData load(MinecraftServer server) {
        return SafeJsonStorage.load(
                file(server),
                GSON,
                RegistryData.class,
                RegistryData::new,
                WeaponRestrictionManager::normalize,
                STORAGE_LABEL
        );
    }

    /**
     * An unchanged registry is never written but still reports success with the caller's message.
     * A failed write replaces the caller's message with a fixed error text.
     */
    private static ChangeResult persist(
            MinecraftServer server,
            RegistryData data,
            boolean changed,
            String message
    ) {
        if (!changed) {
            return ChangeResult.saved(false, message);
        }
        return SafeJsonStorage.save(file(server), GSON, data, STORAGE_LABEL)
                ? ChangeResult.saved(true, message)
                : ChangeResult.failed("Impossible de sauvegarder les restrictions d'armes.");
    }

    /**
     * The file sits under a "renrenix-rp" directory resolved from a server-provided path.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("weapon-restrictions.json");
    }

    /**
     * Field names define the JSON layout read and written by Gson. jobs maps a job id to category
     * id to decision id. players is keyed by UUID string. After normalize, no stored map is empty.
     */
    static final class RegistryData {
        int version = DATA_VERSION;
        Map<String, Map<String, String>> jobs = new LinkedHashMap<>();
        Map<String, PlayerRules> players = new LinkedHashMap<>();
    }

    /**
     * lastKnownName stays empty when no name was ever supplied. decisions uses the same
     * category-id to decision-id strings as the job maps.
     */
    static final class PlayerRules {
        String lastKnownName = "";
        Map<String, String> decisions = new LinkedHashMap<>();
    }
}
