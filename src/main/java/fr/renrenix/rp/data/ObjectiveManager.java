/*
 * Keeps role-play objectives in one JSON document at renrenix-rp/objectives.json, together with
 * each player's active objective, the objective linked to each job, and the players who finished
 * the first Guild objective. Every public operation loads that document through SafeJsonStorage
 * with ObjectiveData.normalize as the repair step, changes the returned ObjectiveData, and saves
 * it back, so no state is held between calls. Objectives can chain through nextObjectiveId, and
 * completing one moves the player to the next link or clears their objective. The tick method
 * completes proximity and item objectives, while complete and completeIfActive handle forced and
 * interaction completion. A first Guild completion is recorded here and, after a successful save,
 * on the loaded player profile as well.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class ObjectiveManager {
	/**
	 * Pretty-printing Gson instance shared by load and save of objectives.json.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * normalizeId stops appending after 32 kept characters, so a longer id is cut short rather
	 * than rejected.
	 */
	private static final int MAX_ID_LENGTH = 32;
	private static final int MAX_TITLE_LENGTH = 64;
	private static final int MAX_DESCRIPTION_LENGTH = 160;
	/**
	 * Used for new definitions and for any stored radius that is not finite.
	 */
	private static final double DEFAULT_COMPLETION_RADIUS = 8.0;
        /**
         * Reserved id for the introduction objective; assignFirstGuildObjective rebuilds the
         * definition under this id, and completing or clearing it adds the player to
         * completedFirstGuildPlayers.
         */
        public static final String FIRST_GUILD_OBJECTIVE_ID = "premiers_pas_guilde";
	/**
	 * Accepted colour names; normalizeColor maps any other value to "jaune", and colorArgb gives
	 * each one an ARGB value.
	 */
	public static final List<String> COLORS = List.of("jaune", "blanc", "rouge", "vert", "bleu", "violet");
	/**
	 * Accepted completion modes; normalizeCompletionMode turns any other value into "proximite",
	 * so an unknown mode becomes proximity rather than an error.
	 */
	public static final List<String> COMPLETION_MODES = List.of("proximite", "objet", "interaction", "manuel");
    /**
     * Descriptive table of interaction keys with their display texts; only INTERACTION_KEYS is
     * derived from it here, and setCompletion accepts any non-blank normalized key, not only
     * these.
     */
    public static final List<InteractionKeyInfo> INTERACTION_REGISTRY = List.of(
            new InteractionKeyInfo("forge.collecte", "Collecte de forge",
                    "Valide la récupération durable d'un ouvrage terminé.", "ForgePackets",
                    "Récupérer le résultat dans la forge configurée", "Première dotation du Forgeron récupérée au comptoir"),
            new InteractionKeyInfo("alchimie.collecte", "Collecte d'alchimie",
                    "Valide la récupération durable d'une préparation terminée.", "AlchemyPackets",
                    "Récupérer le résultat dans le Laboratoire Royal", "Première potion récupérée dans l'alambic"),
            new InteractionKeyInfo("taverne.service", "Service de taverne",
                    "Valide un service de production réellement enregistré.", "TavernWorkManager",
                    "Terminer puis enregistrer un service de taverne", "Premier plat ajouté au stock de la taverne"),
            new InteractionKeyInfo("tableau.quetes", "Consultation du tableau des quêtes",
                    "Valide l'ouverture autorisée du tableau après l'objectif métier bloquant.", "RenrenixPackets",
                    "Interagir avec le tableau ou son PNJ de quêtes", "Consulter les contrats après l'accueil de métier")
    );
    /**
     * The key column of the registry, in registry order.
     */
    public static final List<String> INTERACTION_KEYS = INTERACTION_REGISTRY.stream().map(InteractionKeyInfo::key).toList();

    /**
     * All six fields are plain text used for description only; nothing in this class reads them
     * besides key.
     */
    public record InteractionKeyInfo(String key, String name, String purpose, String emitter, String trigger, String example) {}

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private ObjectiveManager() {
	}

	/**
	 * Mutable with public fields so Gson can fill it in; the field initializers supply the values
	 * for anything missing from the JSON, and normalize then repairs what was read.
	 */
	public static final class ObjectiveDefinition {
		public String id = "";
		public String title = "";
		public String description = "";
		public String world = "";
		public double x;
		public double y;
		public double z;
		public String color = "jaune";
		public String completionMode = "proximite";
		/**
		 * Meaning depends on the mode: comma-separated item ids for "objet", one interaction key
		 * for "interaction", and empty for the other modes after setCompletion.
		 */
		public String completionValue = "";
		public double completionRadius = DEFAULT_COMPLETION_RADIUS;
		/**
		 * Blank means the chain ends here; sanitizeObjectiveChains blanks it when the target is
		 * missing or the link closes a loop.
		 */
		public String nextObjectiveId = "";

		/**
		 * No-argument constructor so Gson can build instances that start from the field defaults.
		 */
		public ObjectiveDefinition() {
		}

		/**
		 * Used by create and assignFirstGuildObjective; color, mode, value, radius and next id
		 * keep their field defaults.
		 */
		private ObjectiveDefinition(String id, String title, String description, String world, double x, double y, double z) {
			this.id = id;
			this.title = title;
			this.description = description;
			this.world = world;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Builds a new class_243 from the stored x, y and z on every call.
		 */
		public class_243 position() {
			return new class_243(x, y, z);
		}

		/**
		 * Coordinates are rounded with Math.round, e.g. x 10.6, y 64, z -3.5 give "Title (id) · 11
		 * 64 -3".
		 */
		public String format() {
			return title + " (" + id + ") · " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z);
		}

		/**
		 * Repairs a definition read from disk: a blank title becomes "Objectif RP", a blank
		 * description copies the title, and a blank world becomes the overworld id.
		 */
		private void normalize() {
			id = normalizeId(id);
			title = clean(title, MAX_TITLE_LENGTH);
			if (title.isBlank()) {
				title = "Objectif RP";
			}
			description = clean(description, MAX_DESCRIPTION_LENGTH);
			if (description.isBlank()) {
				description = title;
			}
			world = world == null || world.isBlank() ? "minecraft:overworld" : world.trim();
			color = normalizeColor(color);
			completionMode = normalizeCompletionMode(completionMode);
			// Interaction keys go through normalizeInteractionKey; other values are only trimmed,
			// so a stored item list is not checked against the item registry here.
			completionValue = "interaction".equals(completionMode) ? normalizeInteractionKey(completionValue) : (completionValue == null ? "" : completionValue.trim());
			// Clamps to 1..64, e.g. 100 becomes 64, 0.2 becomes 1, and NaN or infinity falls back
			// to 8.
			completionRadius = Double.isFinite(completionRadius) ? Math.max(1.0, Math.min(64.0, completionRadius)) : DEFAULT_COMPLETION_RADIUS;
			// Only the id format is fixed here; whether the target exists is checked later by
			// sanitizeObjectiveChains.
			nextObjectiveId = normalizeId(nextObjectiveId);
		}
	}

	/**
	 * An error always carries a null objective; a success usually carries the affected one, but
	 * can carry null, as in assignFirstGuildObjective for a player who already finished.
	 */
	public record ObjectiveResult(boolean success, String message, ObjectiveDefinition objective) {
		public static ObjectiveResult success(String message, ObjectiveDefinition objective) {
			return new ObjectiveResult(true, message, objective);
		}

		public static ObjectiveResult error(String message) {
			return new ObjectiveResult(false, message, null);
		}
	}

	/**
	 * Root of the JSON document: players maps a player key string to an objective id, and jobs
	 * maps a normalized job name to an objective id.
	 */
	private static final class ObjectiveData {
            private Map<String, ObjectiveDefinition> objectives = new LinkedHashMap<>();
            private Map<String, String> players = new HashMap<>();
            private Map<String, String> jobs = new HashMap<>();
            // Joueurs ayant terminé le premier objectif de Guilde, conservés à part
            // des associations joueur->objectif et des attributions métier.
            private Set<String> completedFirstGuildPlayers = new HashSet<>();

		/**
		 * Order matters: objectives are rebuilt first so that player and job references can be
		 * checked against the ids that survive.
		 */
		private void normalize() {
			if (objectives == null) {
				objectives = new LinkedHashMap<>();
			}
			if (players == null) {
				players = new HashMap<>();
			}
			if (jobs == null) {
				jobs = new HashMap<>();
			}
                        if (completedFirstGuildPlayers == null) {
                            completedFirstGuildPlayers = new HashSet<>();
                        }
                        completedFirstGuildPlayers.removeIf(key -> key == null || key.isBlank());
			// Null entries are dropped first so the loop below can call normalize on each value.
			objectives.values().removeIf(value -> value == null);
			// The map is rebuilt keyed by each definition's own normalized id rather than its JSON
			// key; putIfAbsent keeps the first in file order when two ids normalize alike, e.g.
			// "Forge" and "forge", and blank ids are dropped.
			Map<String, ObjectiveDefinition> normalizedObjectives = new LinkedHashMap<>();
			for (ObjectiveDefinition objective : objectives.values()) {
				objective.normalize();
				if (!objective.id.isBlank()) {
					normalizedObjectives.putIfAbsent(objective.id, objective);
				}
			}
			objectives = normalizedObjectives;
			// Runs after the id set is final, so chain targets are checked against the objectives
			// that were actually kept.
			sanitizeObjectiveChains(objectives);

			// A null id becomes "", which is never an objective key, so the next line drops that
			// entry along with any entry pointing to a missing objective.
			players.replaceAll((key, id) -> normalizeId(id));
			players.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null || !objectives.containsKey(entry.getValue()));
			// Job names go through JobType.normalize; invalid jobs and links to missing objectives
			// are dropped, and when two raw keys normalize to the same job the HashMap iteration
			// order decides which one stays.
			Map<String, String> normalizedJobs = new HashMap<>();
			for (Map.Entry<String, String> entry : jobs.entrySet()) {
				String job = JobType.normalize(entry.getKey());
				String objectiveId = normalizeId(entry.getValue());
				if (JobType.isValid(job) && objectives.containsKey(objectiveId)) {
					normalizedJobs.put(job, objectiveId);
				}
			}
			jobs = normalizedJobs;
		}
	}

	/**
	 * Returns a new list of ids in the map's insertion order, which after normalize follows the
	 * order of the file.
	 */
	public static List<String> ids(MinecraftServer server) {
		return new ArrayList<>(load(server).objectives.keySet());
	}

	/**
	 * The list is new but its elements are the loaded definitions themselves, not copies.
	 */
	public static List<ObjectiveDefinition> list(MinecraftServer server) {
		return new ArrayList<>(load(server).objectives.values());
	}

	/**
	 * The raw id is normalized first, so "Forge 1" finds "forge1".
	 */
	public static ObjectiveDefinition get(MinecraftServer server, String rawId) {
		return load(server).objectives.get(normalizeId(rawId));
	}

	/**
	 * put replaces any objective with the same id, so its mode, radius, colour and next link go
	 * back to defaults while player and job links to that id stay in place.
	 */
	public static ObjectiveResult create(MinecraftServer server, class_3218 world, String rawId, class_243 position, String rawTitle, String rawDescription) {
		String id = normalizeId(rawId);
		if (id.isBlank()) {
			return ObjectiveResult.error("ID d'objectif invalide. Utilisez lettres, chiffres, tirets ou underscores.");
		}
		String title = clean(rawTitle, MAX_TITLE_LENGTH);
		if (title.isBlank()) {
			return ObjectiveResult.error("Le nom de l'objectif est vide.");
		}
		String description = clean(rawDescription, MAX_DESCRIPTION_LENGTH);
		if (description.isBlank()) {
			description = title;
		}

		ObjectiveData data = load(server);
		// The world is stored as the string form of method_27983().method_29177(); field_1352,
		// field_1351 and field_1350 fill x, y and z.
		ObjectiveDefinition objective = new ObjectiveDefinition(id, title, description, world.method_27983().method_29177().toString(), position.field_1352, position.field_1351, position.field_1350);
		data.objectives.put(id, objective);
		save(server, data);
		return ObjectiveResult.success("Objectif enregistré : " + objective.format() + ".", objective);
	}

	/**
	 * Only the world and coordinates change; colour, completion settings and chain link are kept.
	 */
	public static ObjectiveResult move(MinecraftServer server, class_3218 world, String rawId, class_243 position) {
		String id = normalizeId(rawId);
		ObjectiveData data = load(server);
		ObjectiveDefinition objective = data.objectives.get(id);
		if (objective == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawId + ". Créez-le d'abord avec /objectif creer.");
		}
		objective.world = world.method_27983().method_29177().toString();
		objective.x = position.field_1352;
		objective.y = position.field_1351;
		objective.z = position.field_1350;
		save(server, data);
		return ObjectiveResult.success("Position de l'objectif mise à jour : " + objective.title + ".", objective);
	}

	/**
	 * Removes the definition and every player or job link to it; links from other objectives to it
	 * stop working because completeActive finds no definition, and sanitizeObjectiveChains blanks
	 * them when the data is next normalized.
	 */
	public static ObjectiveResult remove(MinecraftServer server, String rawId) {
		String id = normalizeId(rawId);
		ObjectiveData data = load(server);
		ObjectiveDefinition removed = data.objectives.remove(id);
		if (removed == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawId + ".");
		}
		// values().removeIf removes every player whose active objective was this id, not just the
		// first.
		data.players.values().removeIf(id::equals);
		data.jobs.values().removeIf(id::equals);
		save(server, data);
		return ObjectiveResult.success("Objectif supprimé : " + removed.title + ".", removed);
	}

	/**
	 * Replaces whatever the player had as active objective; no packet is sent here, so the client
	 * learns of it elsewhere.
	 */
	public static ObjectiveResult assign(MinecraftServer server, UUID playerUuid, String rawId) {
		String id = normalizeId(rawId);
		ObjectiveData data = load(server);
		ObjectiveDefinition objective = data.objectives.get(id);
		if (objective == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawId + ".");
		}
                String playerKey = playerUuid.toString();
                data.players.put(playerKey, id);
                // Une attribution explicite permet de relancer une campagne déjà
                // terminée. Cela n'altère jamais les statuts métier du profil.
                if (FIRST_GUILD_OBJECTIVE_ID.equals(id)) {
                    data.completedFirstGuildPlayers.remove(playerKey);
                }
		save(server, data);
		return ObjectiveResult.success("Objectif donné : " + objective.title + ".", objective);
	}

        /**
         * Checks run in this order: an already finished player gets a success with no objective,
         * then the Guild configuration must be usable, then any other active objective is kept.
         * Otherwise the shared definition is rebuilt from the configured coordinates, which
         * overwrites it for every player holding it and discards any chain, colour or mode edits
         * made to it.
         */
        public static ObjectiveResult assignFirstGuildObjective(class_3222 player, RenrenixConfig.IntroPointCoords guild) {
            if (player == null || player.method_5682() == null) return ObjectiveResult.error("Joueur invalide.");
            MinecraftServer server = player.method_5682();
            ObjectiveData data = load(server);
            String playerKey = player.method_5845();
            // Un joueur ayant déjà terminé le premier objectif ne le reçoit plus.
            if (data.completedFirstGuildPlayers.contains(playerKey))
                return ObjectiveResult.success("Premier objectif déjà terminé.", null);
            // Rejects a disabled or missing configuration, a world string for which method_12829
            // returns null, and non-finite coordinates, before anything is changed.
            if (guild == null || !guild.enabled || guild.world == null
                    || class_2960.method_12829(guild.world.trim()) == null
                    || !Double.isFinite(guild.x) || !Double.isFinite(guild.y) || !Double.isFinite(guild.z)) {
                return ObjectiveResult.error("La destination Guilde de l'introduction n'est pas configurée.");
            }
            String currentId = data.players.get(playerKey);
            ObjectiveDefinition current = currentId == null ? null : data.objectives.get(currentId);
            // Only an active objective other than the Guild one is kept; a player who already
            // holds the Guild objective gets it rebuilt and assigned again.
            if (current != null && !FIRST_GUILD_OBJECTIVE_ID.equals(current.id))
                return ObjectiveResult.success("Objectif actif conservé : " + current.title + ".", current);

            // Snapshots taken before any change, so a failed save can put both maps back.
            ObjectiveDefinition previousDefinition = data.objectives.get(FIRST_GUILD_OBJECTIVE_ID);
            String previousAssignment = data.players.get(playerKey);
            ObjectiveDefinition objective = new ObjectiveDefinition(FIRST_GUILD_OBJECTIVE_ID, "Premiers pas",
                    "Rejoindre la Guilde d'Renrenix", class_2960.method_12829(guild.world.trim()).toString(), guild.x, guild.y, guild.z);
            objective.color = "jaune";
            objective.completionMode = "proximite";
            objective.completionRadius = DEFAULT_COMPLETION_RADIUS;
            data.objectives.put(FIRST_GUILD_OBJECTIVE_ID, objective);
            data.players.put(playerKey, FIRST_GUILD_OBJECTIVE_ID);
            // On a failed save the previous definition and assignment are restored, or removed if
            // there were none, so the in-memory data again matches what was last written.
            if (!save(server, data)) {
                if (previousDefinition == null) data.objectives.remove(FIRST_GUILD_OBJECTIVE_ID);
                else data.objectives.put(FIRST_GUILD_OBJECTIVE_ID, previousDefinition);
                if (previousAssignment == null) data.players.remove(playerKey);
                else data.players.put(playerKey, previousAssignment);
                SafeJsonStorage.invalidate(file(server));
                return ObjectiveResult.error("Impossible d'enregistrer l'objectif vers la Guilde.");
            }
            return ObjectiveResult.success("Premier objectif attribué : " + objective.title + ".", objective);
        }

        /**
         * Removing the Guild objective counts as finishing it: the player joins the completed set,
         * so assignFirstGuildObjective will not give it again, although the profile flag is not
         * touched here.
         */
        public static ObjectiveResult clear(MinecraftServer server, UUID playerUuid) {
            ObjectiveData data = load(server);
            String playerKey = playerUuid.toString();
            String removed = data.players.remove(playerKey);
            if (removed == null) return ObjectiveResult.error("Ce joueur n'a pas d'objectif actif.");
            if (FIRST_GUILD_OBJECTIVE_ID.equals(removed)) data.completedFirstGuildPlayers.add(playerKey);
            save(server, data);
            // Looked up after the player link is gone; the raw id is used as the title when no
            // definition exists.
            ObjectiveDefinition objective = data.objectives.get(removed);
            String title = objective == null ? removed : objective.title;
            return ObjectiveResult.success("Objectif retiré : " + title + ".", objective);
        }

        /**
         * Remet l'état narratif d'un joueur sans créer d'objectif.
         *
         * <p>En cas d'échec d'enregistrement, l'état précédent est restauré et
         * la méthode renvoie faux.</p>
         */
        public static boolean resetPlayer(MinecraftServer server, UUID playerUuid) {
            // Both removals happen before any save; when the player had neither a link nor a
            // completion mark, true is returned without writing anything.
            ObjectiveData data = load(server);
            String key = playerUuid.toString();
            String removed = data.players.remove(key);
            boolean completedFirstGuild = data.completedFirstGuildPlayers.remove(key);
            if (removed == null && !completedFirstGuild) return true;
            if (save(server, data)) return true;
            if (removed != null) data.players.put(key, removed);
            if (completedFirstGuild) data.completedFirstGuildPlayers.add(key);
            SafeJsonStorage.invalidate(file(server));
            return false;
        }

	/**
	 * When the stored id points to no objective, the stale link is removed and saved, and null is
	 * returned.
	 */
	public static ObjectiveDefinition activeFor(MinecraftServer server, UUID playerUuid) {
		ObjectiveData data = load(server);
		String id = data.players.get(playerUuid.toString());
		if (id == null || id.isBlank()) {
			return null;
		}
		ObjectiveDefinition objective = data.objectives.get(id);
		if (objective == null) {
			data.players.remove(playerUuid.toString());
			save(server, data);
		}
		return objective;
	}

	/**
	 * Each job links to at most one objective, so this replaces any earlier link; several jobs may
	 * share the same objective.
	 */
	public static ObjectiveResult setJobObjective(MinecraftServer server, String rawJob, String rawObjectiveId) {
		String job = JobType.normalize(rawJob);
		if (!JobType.isValid(job)) {
			return ObjectiveResult.error("Métier invalide.");
		}
		String id = normalizeId(rawObjectiveId);
		ObjectiveData data = load(server);
		ObjectiveDefinition objective = data.objectives.get(id);
		if (objective == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawObjectiveId + ".");
		}

		data.jobs.put(job, id);
		save(server, data);
		return ObjectiveResult.success("Objectif de métier défini pour " + JobType.staffName(job) + " : " + objective.title + ".", objective);
	}

	/**
	 * Edits the linked definition itself, so every player holding it and every chain reaching it
	 * see the new text and colour.
	 */
	public static ObjectiveResult setJobPresentation(MinecraftServer server, String rawJob, String rawDescription, String rawColor) {
		String job = JobType.normalize(rawJob);
		if (!JobType.isValid(job)) {
			return ObjectiveResult.error("Métier invalide.");
		}
		ObjectiveData data = load(server);
		String objectiveId = data.jobs.get(job);
		ObjectiveDefinition objective = objectiveId == null ? null : data.objectives.get(objectiveId);
		if (objective == null) {
			return ObjectiveResult.error("Aucun objectif n'est lié à " + JobType.staffName(job) + ". Définissez d'abord sa destination dans /jobadmin.");
		}
		String description = clean(rawDescription, MAX_DESCRIPTION_LENGTH);
		if (description.isBlank()) {
			return ObjectiveResult.error("Le texte de l'objectif est vide.");
		}
		// The colour is checked against COLORS before normalizeColor, because normalizeColor alone
		// would turn a typo into "jaune"; a blank colour leaves the current one unchanged.
		if (rawColor != null && !rawColor.isBlank()) {
			if (!COLORS.contains(rawColor.trim().toLowerCase(java.util.Locale.ROOT))) {
				return ObjectiveResult.error("Couleur inconnue : " + rawColor + ".");
			}
			objective.color = normalizeColor(rawColor);
		}
		objective.description = description;
		save(server, data);
		return ObjectiveResult.success("Objectif de " + JobType.staffName(job) + " mis à jour (couleur " + objective.color + ").", objective);
	}

	/**
	 * The mode is normalized first, so an unknown mode becomes "proximite"; both "proximite" and
	 * "manuel" clear the completion value.
	 */
	public static ObjectiveResult setCompletion(MinecraftServer server, String rawId, String rawMode, String rawValue, double radius) {
		ObjectiveData data = load(server);
		ObjectiveDefinition objective = data.objectives.get(normalizeId(rawId));
		if (objective == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawId + ".");
		}
		String mode = normalizeCompletionMode(rawMode);
		if ("objet".equals(mode)) {
			List<String> itemIds = new ArrayList<>();
			// Tokens are split on commas, semicolons or whitespace and duplicates are dropped,
			// e.g. "minecraft:bread;minecraft:bread minecraft:apple" is stored as
			// "minecraft:bread,minecraft:apple".
			for (String token : rawValue == null ? new String[0] : rawValue.trim().split("[,;\\s]+")) {
				if (token.isBlank()) {
					continue;
				}
				class_2960 itemId = class_2960.method_12829(token);
				if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
					// Returns before any field is changed, so one unknown token rejects the whole
					// update and nothing is saved.
					return ObjectiveResult.error("Objet inconnu : " + token + ".");
				}
				if (!itemIds.contains(itemId.toString())) {
					itemIds.add(itemId.toString());
				}
			}
			if (itemIds.isEmpty()) {
				return ObjectiveResult.error("Indiquez au moins un objet autorisé.");
			}
			objective.completionValue = String.join(",", itemIds);
		} else if ("interaction".equals(mode)) {
			String key = normalizeInteractionKey(rawValue);
			if (key.isBlank()) {
				return ObjectiveResult.error("Indiquez une clé d'interaction valide.");
			}
			objective.completionValue = key;
		} else {
			objective.completionValue = "";
		}
		objective.completionMode = mode;
		// Clamped to 1..64, e.g. 0 becomes 1; the radius is stored for every mode but only the
		// proximity check reads it.
		objective.completionRadius = Math.max(1.0, Math.min(64.0, radius));
		save(server, data);
		// The message adds the item list, the key or the radius depending on the mode; "manuel"
		// adds nothing.
		return ObjectiveResult.success("Validation de " + objective.title + " : " + mode
				+ ("objet".equals(mode) ? " " + objective.completionValue : "interaction".equals(mode) ? " clé " + objective.completionValue : "proximite".equals(mode) ? " rayon " + formatRadius(objective.completionRadius) : "")
				+ ".", objective);
	}


	/**
	 * A blank next id removes the link; otherwise the target must exist, differ from the source
	 * and not close a loop before anything is written.
	 */
	public static ObjectiveResult setNextObjective(MinecraftServer server, String rawId, String rawNextId) {
		ObjectiveData data = load(server);
		ObjectiveDefinition objective = data.objectives.get(normalizeId(rawId));
		if (objective == null) {
			return ObjectiveResult.error("Objectif introuvable : " + rawId + ".");
		}
		String nextId = normalizeId(rawNextId);
		if (!nextId.isBlank() && !data.objectives.containsKey(nextId)) {
			return ObjectiveResult.error("Objectif suivant introuvable : " + rawNextId + ".");
		}
		if (objective.id.equals(nextId)) {
			return ObjectiveResult.error("Un objectif ne peut pas s'enchaîner vers lui-même.");
		}
		if (wouldCreateCycle(data, objective.id, nextId)) {
			return ObjectiveResult.error("Cet enchaînement créerait une boucle d'objectifs.");
		}
		objective.nextObjectiveId = nextId;
		save(server, data);
		return ObjectiveResult.success(nextId.isBlank()
				? "Enchaînement retiré pour " + objective.title + "."
				: "Après " + objective.title + " : " + data.objectives.get(nextId).title + ".", objective);
	}

	/**
	 * Walks the chain from nextId and reports a cycle if it reaches sourceId. With A→B, linking
	 * C→A visits A, B, then a blank id and returns false; with A→B, linking B→A visits A, whose
	 * next is B, the source, and returns true. A walk that revisits some other node ends with a
	 * non-blank cursor and also returns true.
	 */
	private static boolean wouldCreateCycle(ObjectiveData data, String sourceId, String nextId) {
		if (nextId == null || nextId.isBlank()) return false;
		Set<String> visited = new HashSet<>();
		String cursor = nextId;
		while (!cursor.isBlank() && visited.add(cursor)) {
			if (sourceId.equals(cursor)) return true;
			ObjectiveDefinition definition = data.objectives.get(cursor);
			cursor = definition == null ? "" : normalizeId(definition.nextObjectiveId);
		}
		return !cursor.isBlank();
	}

	/**
	 * Only the job link is removed; the objective and any players holding it are left unchanged.
	 */
	public static ObjectiveResult clearJobObjective(MinecraftServer server, String rawJob) {
		String job = JobType.normalize(rawJob);
		if (!JobType.isValid(job)) {
			return ObjectiveResult.error("Métier invalide.");
		}
		ObjectiveData data = load(server);
		String removed = data.jobs.remove(job);
		if (removed == null) {
			return ObjectiveResult.error("Aucun objectif lié à " + JobType.staffName(job) + ".");
		}
		save(server, data);
		ObjectiveDefinition objective = data.objectives.get(removed);
		String title = objective == null ? removed : objective.title;
		return ObjectiveResult.success("Objectif de métier retiré pour " + JobType.staffName(job) + " : " + title + ".", objective);
	}

	/**
	 * Returns "" for an invalid job or no link; a link to a missing objective is removed and saved
	 * before "" is returned.
	 */
	public static String jobObjectiveId(MinecraftServer server, String rawJob) {
		String job = JobType.normalize(rawJob);
		if (!JobType.isValid(job)) {
			return "";
		}
		ObjectiveData data = load(server);
		String objectiveId = data.jobs.getOrDefault(job, "");
		if (!objectiveId.isBlank() && !data.objectives.containsKey(objectiveId)) {
			data.jobs.remove(job);
			save(server, data);
			return "";
		}
		return objectiveId;
	}

	/**
	 * The job name is not validated, so an unknown job finds no link and null is returned. The
	 * player's active objective is replaced without checking what they held before, and no packet
	 * is sent here.
	 */
	public static ObjectiveDefinition assignJobObjective(class_3222 player, String rawJob) {
		ObjectiveData data = load(player.method_5682());
		String objectiveId = data.jobs.get(JobType.normalize(rawJob));
		if (objectiveId == null || objectiveId.isBlank()) {
			return null;
		}
		ObjectiveDefinition objective = data.objectives.get(objectiveId);
		if (objective == null) {
			data.jobs.remove(JobType.normalize(rawJob));
			save(player.method_5682(), data);
			return null;
		}
		data.players.put(player.method_5667().toString(), objective.id);
		save(player.method_5682(), data);
		return objective;
	}

	/**
	 * Returns the active objective only when it is the one linked to the player's current job, and
	 * null otherwise; activeFor and jobObjectiveId each load the data and may each save a cleanup.
	 */
	public static ObjectiveDefinition activeLinkedJobObjective(class_3222 player) {
		if (player == null || player.method_5682() == null) {
			return null;
		}
		ObjectiveDefinition active = activeFor(player.method_5682(), player.method_5667());
		if (active == null) {
			return null;
		}
		String currentJob = JobSkillManager.currentJob(RpDataManager.get(player));
		String linkedObjectiveId = jobObjectiveId(player.method_5682(), currentJob);
		return linkedObjectiveId.equals(active.id) ? active : null;
	}


	/**
	 * One load serves every online player, completions change that single object, and it is saved
	 * once. Chat messages and packets go out inside completeActive before the save, while profile
	 * marking waits for a successful save.
	 */
	public static void tick(MinecraftServer server) {
                ObjectiveData data = load(server);
                boolean dirty = false;
                List<class_3222> completedFirstGuild = new ArrayList<>();
                for (class_3222 player : server.method_3760().method_14571()) {
                        String playerKey = player.method_5845();
                        String objectiveId = data.players.get(playerKey);
                        ObjectiveDefinition objective = objectiveId == null ? null : data.objectives.get(objectiveId);
                        // Players without a resolvable objective, and objectives whose mode is not
                        // met, are skipped; "manuel" and "interaction" never pass here.
                        if (objective == null || !completionSatisfied(player, objective)) continue;
                        if (completeActive(data, player, objective)) completedFirstGuild.add(player);
                        dirty = true;
                }
                if (dirty && save(server, data)) completedFirstGuild.forEach(ObjectiveManager::markFirstGuildObjectiveCompleted);
	}

        /**
         * Completes the active objective whatever its mode; the success result does not depend on
         * whether the save worked.
         */
        public static ObjectiveResult complete(class_3222 player) {
                if (player == null || player.method_5682() == null) return ObjectiveResult.error("Joueur invalide.");
                ObjectiveData data = load(player.method_5682());
                String objectiveId = data.players.get(player.method_5845());
                ObjectiveDefinition objective = objectiveId == null ? null : data.objectives.get(objectiveId);
                if (objective == null) return ObjectiveResult.error("Ce joueur n'a pas d'objectif actif.");

                boolean firstGuild = completeActive(data, player, objective);
                if (save(player.method_5682(), data) && firstGuild) markFirstGuildObjectiveCompleted(player);
                return ObjectiveResult.success("Objectif validé : " + objective.title + ".", objective);
        }

        /** Valide l'objectif actif uniquement si sa clé d'interaction correspond à celle reçue. */
        public static boolean completeIfActive(class_3222 player, String rawKey) {
                if (player == null || player.method_5682() == null) return false;
                ObjectiveData data = load(player.method_5682());
                String objectiveId = data.players.get(player.method_5845());
                ObjectiveDefinition objective = objectiveId == null ? null : data.objectives.get(objectiveId);
                if (!matchesInteraction(objective, rawKey)) return false;
                boolean firstGuild = completeActive(data, player, objective);
                if (save(player.method_5682(), data) && firstGuild) markFirstGuildObjectiveCompleted(player);
                return true;
        }

        /**
         * Both keys are normalized, so "Forge.Collecté" matches "forge.collecte"; a blank expected
         * key matches nothing, and any mode other than "interaction" returns false.
         */
        static boolean matchesInteraction(ObjectiveDefinition objective, String rawKey) {
                if (objective == null || !"interaction".equals(normalizeCompletionMode(objective.completionMode))) return false;
                String expected = normalizeInteractionKey(objective.completionValue);
                String received = normalizeInteractionKey(rawKey);
                return !expected.isBlank() && expected.equals(received);
        }

        /** Déplace l'association avant d'envoyer les paquets ; renvoie vrai pour le premier objectif de Guilde. */
        private static boolean completeActive(ObjectiveData data, class_3222 player, ObjectiveDefinition objective) {
                boolean firstGuild = FIRST_GUILD_OBJECTIVE_ID.equals(objective.id);
                // A blank or unknown next id finds no definition, so the player's link is removed
                // instead of moved.
                ObjectiveDefinition next = data.objectives.get(objective.nextObjectiveId);
                if (next == null) data.players.remove(player.method_5845());
                else data.players.put(player.method_5845(), next.id);
                // Added before the save by the caller, so the completed set and the new link are
                // written together.
                if (firstGuild) data.completedFirstGuildPlayers.add(player.method_5845());

                player.method_7353(RpText.success("Objectif terminé : " + objective.title + "."), false);
                player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.85F, 1.25F);
                // The client either loses its objective display or receives the next objective;
                // this happens before the caller saves.
                if (next == null) RenrenixPackets.clearObjective(player);
                else {
                        RenrenixPackets.sendObjective(player, next);
                        player.method_7353(RpText.info("Nouvel objectif : " + next.title + "."), false);
                }
                return firstGuild;
        }

        /** Marque le profil chargé ; le marquage est annulé si l'enregistrement échoue. */
        private static void markFirstGuildObjectiveCompleted(class_3222 player) {
                // Only a profile that is already loaded is marked; otherwise nothing is written to
                // a profile, though the completed set still holds the player.
                RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
                if (profile == null || profile.isFirstGuildObjectiveCompleted()) return;
                profile.setFirstGuildObjectiveCompleted(true);
                if (!RpDataManager.save(player)) profile.setFirstGuildObjectiveCompleted(false);
	}

        /**
         * The default branch covers "proximite", since normalizeCompletionMode only returns listed
         * modes. It needs the same world id string and a method_1025 value within the squared
         * radius, e.g. radius 8 accepts values up to 64.
         */
        private static boolean completionSatisfied(class_3222 player, ObjectiveDefinition objective) {
		return switch (normalizeCompletionMode(objective.completionMode)) {
			case "objet" -> hasConfiguredItem(player, objective.completionValue);
			case "manuel", "interaction" -> false;
			default -> objective.world.equals(player.method_51469().method_27983().method_29177().toString())
					&& player.method_19538().method_1025(objective.position()) <= objective.completionRadius * objective.completionRadius;
		};
	}

        /**
         * The stored list is parsed again on each call and unknown ids are skipped; one matching
         * item in any slot from 0 to method_5439 is enough, and the stack count is not checked.
         */
        private static boolean hasConfiguredItem(class_3222 player, String rawId) {
		List<class_2960> itemIds = new ArrayList<>();
		for (String token : rawId == null ? new String[0] : rawId.split(",")) {
			class_2960 itemId = class_2960.method_12829(token.trim());
			if (itemId != null && class_7923.field_41178.method_10250(itemId)) {
				itemIds.add(itemId);
			}
		}
		if (itemIds.isEmpty()) {
			return false;
		}
		for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
			if (itemIds.contains(class_7923.field_41178.method_10221(player.method_31548().method_5438(slot).method_7909()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes a fresh ObjectiveData factory and normalize as the repair step, with "objectifs RP"
	 * as the label for storage messages.
	 */
	private static ObjectiveData load(MinecraftServer server) {
		return SafeJsonStorage.load(file(server), GSON, ObjectiveData.class, ObjectiveData::new,
				ObjectiveData::normalize, "objectifs RP");
	}

	/**
	 * Returns whether the write worked; the rollback paths and profile marking depend on it.
	 */
	private static boolean save(MinecraftServer server, ObjectiveData data) {
		return SafeJsonStorage.save(file(server), GSON, data, "objectifs RP");
	}

	/**
	 * The file sits at renrenix-rp/objectives.json under the directory that method_27050 returns
	 * for field_24188.
	 */
	private static Path file(MinecraftServer server) {
		return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("objectives.json");
	}

	/**
	 * First pass blanks links to ids outside the map. Second pass walks from every start and, at
	 * the first revisited node, clears the link of the node reached just before it. With A→B, B→C,
	 * C→A, the walk from A visits A, B, C, meets A again and clears C's link, leaving A→B→C; a
	 * self-link A→A is cleared the same way.
	 */
	static void sanitizeObjectiveChains(Map<String, ObjectiveDefinition> objectives) {
		if (objectives == null || objectives.isEmpty()) return;
		for (ObjectiveDefinition objective : objectives.values()) {
			String nextId = normalizeId(objective.nextObjectiveId);
			objective.nextObjectiveId = objectives.containsKey(nextId) ? nextId : "";
		}
		for (String startId : objectives.keySet()) {
			Set<String> path = new LinkedHashSet<>();
			String cursor = startId;
			String previous = "";
			while (!cursor.isBlank()) {
				if (!path.add(cursor)) {
					ObjectiveDefinition predecessor = objectives.get(previous);
					if (predecessor != null) predecessor.nextObjectiveId = "";
					break;
				}
				ObjectiveDefinition objective = objectives.get(cursor);
				if (objective == null || objective.nextObjectiveId.isBlank()) break;
				previous = cursor;
				cursor = objective.nextObjectiveId;
			}
		}
	}

	/**
	 * Lowercases with the root locale and keeps only a-z, 0-9, '_' and '-', up to 32 characters;
	 * accented letters are dropped, not folded, e.g. "  Quête_1!" becomes "qute_1", and null
	 * becomes "".
	 */
	private static String normalizeId(String rawId) {
		String input = rawId == null ? "" : rawId.trim().toLowerCase(java.util.Locale.ROOT);
		StringBuilder builder = new StringBuilder(Math.min(input.length(), MAX_ID_LENGTH));
		for (int i = 0; i < input.length() && builder.length() < MAX_ID_LENGTH; i++) {
			char c = input.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * After RpText.chatSafe, line breaks become spaces, the result is stripped and cut to
	 * maxLength characters; null is treated as empty.
	 */
	private static String clean(String value, int maxLength) {
		String clean = RpText.chatSafe(value == null ? "" : value.trim()).replace('\n', ' ').replace('\r', ' ').strip();
		return clean.substring(0, Math.min(maxLength, clean.length()));
	}

	/**
	 * Trims and lowercases, then falls back to "jaune" for null or any name not in COLORS.
	 */
	public static String normalizeColor(String rawColor) {
		String clean = rawColor == null ? "" : rawColor.trim().toLowerCase(java.util.Locale.ROOT);
		return COLORS.contains(clean) ? clean : "jaune";
	}

	/**
	 * Each value has alpha 0xFF in its top byte; "jaune" and any unknown name share the default.
	 */
	public static int colorArgb(String rawColor) {
		return switch (normalizeColor(rawColor)) {
			case "blanc" -> 0xFFF4F0E8;
			case "rouge" -> 0xFFFF5555;
			case "vert" -> 0xFF55FF55;
			case "bleu" -> 0xFF55FFFF;
			case "violet" -> 0xFFFF55FF;
			default -> 0xFFFFAA00;
		};
	}


	/**
	 * Decomposes with NFD and removes combining marks so accents fold, e.g. "Taverne.Sérvice"
	 * becomes "taverne.service"; then keeps a-z, 0-9 and ". _ : -" up to 64 characters.
	 */
	public static String normalizeInteractionKey(String rawKey) {
		String input = java.text.Normalizer.normalize(rawKey == null ? "" : rawKey.trim().toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "");
		StringBuilder builder = new StringBuilder(Math.min(input.length(), 64));
		for (int index = 0; index < input.length() && builder.length() < 64; index++) {
			char character = input.charAt(index);
			if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')
					|| character == '.' || character == '_' || character == ':' || character == '-') {
				builder.append(character);
			}
		}
		return builder.toString();
	}

	/**
	 * Replaces 'é' with 'e', so "Proximité" becomes "proximite"; null or anything else unknown
	 * also yields "proximite".
	 */
	private static String normalizeCompletionMode(String rawMode) {
		String clean = rawMode == null ? "" : rawMode.trim().toLowerCase(java.util.Locale.ROOT).replace('é', 'e');
		return COMPLETION_MODES.contains(clean) ? clean : "proximite";
	}

	/**
	 * Whole radii print without decimals and others with one decimal in the root locale, e.g. 12.0
	 * gives "12" and 2.75 gives "2.8".
	 */
	private static String formatRadius(double radius) {
		return radius == Math.rint(radius) ? Long.toString(Math.round(radius)) : String.format(java.util.Locale.ROOT, "%.1f", radius);
	}
}
