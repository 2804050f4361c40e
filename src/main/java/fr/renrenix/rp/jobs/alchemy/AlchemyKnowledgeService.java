/*
 * Tracks which alchemy recipes a player knows and carries out learning a recipe from a held
 * manuscript as a recoverable transaction. The profile comes from RpDataManager, and a player tag
 * built from the manuscript nonce marks a consumption that is in progress. learn reserves the tag,
 * saves a pending entry, consumes the item, writes the player file and checks that file for the
 * tag before it clears the pending entry. Once the item is consumed, any failed step leaves the
 * pending entry for recoverPending. Every public static method is synchronized on the class, so
 * these steps never interleave with one another.
 */
package fr.renrenix.rp.jobs.alchemy;

import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;

/**
 * Integration service for the persistent Alchemist recipe repertoire.
 *
 * The pure policy decides; this service saves the profile before consuming the manuscript and records a
 * per-manuscript player tag so an interrupted learning can be recovered.
 */
public final class AlchemyKnowledgeService {
	private static final String CONSUMED_MARKER_PREFIX = "renrenix_alchemy_book:";

	private AlchemyKnowledgeService() {
	}

	public enum LearnStatus {
		LEARNED, ALREADY_KNOWN, NOT_ALCHEMIST, UNKNOWN_RECIPE, INVALID_MANUSCRIPT, SAVE_FAILED,
		TRANSACTION_PENDING, RECOVERY_PENDING
	}

	public record LearnResult(LearnStatus status, String message) {
		public boolean learned() {
			// RECOVERY_PENDING counts as learned because it is returned only after the pending
			// learning was saved and the manuscript consumed.
			return status == LearnStatus.LEARNED || status == LearnStatus.RECOVERY_PENDING;
		}
	}

	/**
	 * On the first call for a profile, marks every registered recipe with a valid id as known and
	 * saves. If the save fails, the in-memory profile is restored and false is returned.
	 */
	public static synchronized boolean ensureMigrated(class_3222 player) {
		if (player == null || player.method_5682() == null) {
			return false;
		}
		RpProfile profile = RpDataManager.get(player);
		if (profile.isAlchemyKnowledgeInitialized()) {
			return true;
		}
		Boolean previousState = profile.getAlchemyKnowledgeInitializedState();
		List<String> previousKnowledge = profile.getKnownAlchemyRecipes();
		List<String> activeRecipeIds = AlchemyRecipeManager.all(player.method_5682()).stream()
				.map(AlchemyRecipe::id)
				.filter(AlchemyStationPolicy::validId)
				.toList();
		profile.initializeAlchemyKnowledge(activeRecipeIds);
		if (RpDataManager.save(player)) {
			return true;
		}
		// Without this restore the profile would look initialized in memory while the saved data
		// did not, and later calls would skip the migration.
		profile.restoreAlchemyKnowledge(previousState, previousKnowledge);
		return false;
	}

	public static synchronized List<AlchemyRecipe> visibleRecipes(class_3222 player,
			List<AlchemyRecipe> assignedRecipes) {
		List<AlchemyRecipe> recipes = assignedRecipes == null ? List.of() : assignedRecipes;
		// When the migration cannot be saved, every assigned recipe stays visible instead of being
		// filtered on unsaved knowledge.
		if (!ensureMigrated(player)) {
			return List.copyOf(recipes);
		}
		RpProfile profile = RpDataManager.get(player);
		return recipes.stream()
				.filter(recipe -> profile.knowsAlchemyRecipe(recipe.id()))
				.toList();
	}

	/**
	 * Returns the assigned recipes followed by every known recipe; staff see every registered recipe.
	 */
	public static synchronized List<AlchemyRecipe> catalogueRecipes(class_3222 player,
			List<AlchemyRecipe> assignedRecipes) {
		// The migration result is ignored here. Assigned recipes come first in their given order,
		// and putIfAbsent keeps the assigned entry when a known or staff-visible recipe has the
		// same id.
		ensureMigrated(player);
		RpProfile profile = RpDataManager.get(player);
		LinkedHashMap<String, AlchemyRecipe> result = new LinkedHashMap<>();
		for (AlchemyRecipe recipe : assignedRecipes) {
			result.put(recipe.id(), recipe);
		}
		boolean staff = RenrenixPermissions.isStaff(player);
		for (AlchemyRecipe recipe : AlchemyRecipeManager.all(player.method_5682())) {
			if (staff || profile.knowsAlchemyRecipe(recipe.id())) {
				result.putIfAbsent(recipe.id(), recipe);
			}
		}
		return List.copyOf(result.values());
	}

	/**
	 * Returns the message for the first check that fails, in this order: recipe exists, station
	 * offers it, player knows it, combat restriction, then mayPrepare. An empty string means
	 * preparation is allowed.
	 */
	public static synchronized String preparationRestriction(class_3222 player, String stationId, String recipeId) {
		AlchemyRecipe recipe = AlchemyRecipeManager.byId(player.method_5682(), recipeId);
		if (recipe == null) {
			return "Formule indisponible";
		}
		if (!AlchemyStationManager.allowsRecipe(player.method_5682(), stationId, recipeId)) {
			return "Non proposée par cet alambic";
		}
		if (!RpDataManager.get(player).knowsAlchemyRecipe(recipeId)) {
			return "À apprendre avec un manuscrit";
		}
		String preparationMastery = AlchemyCombatManager.preparationRestriction(player, recipe);
		if (!preparationMastery.isBlank()) {
			return preparationMastery;
		}
		if (!mayPrepare(player, recipe)) {
			return "Maîtrise Alchimiste 20 requise pour les formules exceptionnelles";
		}
		return "";
	}

	public static synchronized boolean mayPrepare(class_3222 player, AlchemyRecipe recipe) {
		if (player == null || recipe == null) {
			return false;
		}
		if (!AlchemyCombatManager.preparationRestriction(player, recipe).isBlank()) {
			return false;
		}
		RpProfile profile = RpDataManager.get(player);
		// If the migration cannot be saved, the recipe counts as known, so a save failure does not
		// block preparation.
		boolean known = ensureMigrated(player) ? profile.knowsAlchemyRecipe(recipe.id()) : true;
		if (!known) {
			return false;
		}
		RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("alchimiste");
		// Non-exceptional recipes pass. Exceptional ones defer to the policy, which receives the
		// mastery level and whether grand-oeuvre is held or archived.
		return recipe.rarity() != AlchemyRecipeRarity.EXCEPTIONNELLE
				|| AlchemyRecipeKnowledgePolicy.exceptionalContentAllowed(progress.getMasteryLevel(),
						progress.hasSkill("grand-oeuvre")
								|| progress.getMasteryTree().archivedSkills().contains("grand-oeuvre"));
	}

	public static synchronized LearnResult learn(class_3222 player, class_1268 hand, String requestedRecipeId,
			String requestedNonce) {
		if (player == null || player.method_5682() == null || hand == null) {
			return result(LearnStatus.INVALID_MANUSCRIPT, "Demande d'apprentissage invalide.");
		}
		// Finishes any interrupted learning first, without chat messages, so the pending check
		// below sees the updated state.
		recoverPending(player, false);
		String recipeId = AlchemyRecipeManager.normalizeId(requestedRecipeId);
		class_1799 manuscript = player.method_5998(hand);
		boolean matches = AlchemyRecipeManuscriptItem.matches(manuscript, recipeId, requestedNonce);
		boolean alchemist = AlchemyWorkManager.canUse(player);
		AlchemyRecipe recipe = AlchemyRecipeManager.byId(player.method_5682(), recipeId);
		RpProfile profile = RpDataManager.get(player);
		// The profile holds one pending manuscript at a time, so an unfinished transaction blocks
		// new learning.
		if (profile.hasPendingAlchemyManuscript()) {
			return result(LearnStatus.TRANSACTION_PENDING,
					"Un apprentissage précédent doit encore être finalisé.");
		}
		// Migration is attempted only for uninitialized profiles; if its save fails, nothing has
		// been reserved or consumed yet.
		if (!profile.isAlchemyKnowledgeInitialized() && !ensureMigrated(player)) {
			return result(LearnStatus.SAVE_FAILED,
					"Le profil n'a pas pu être sauvegardé. Le cahier reste intact.");
		}
		AlchemyRecipeKnowledgePolicy.LearningDecision decision = AlchemyRecipeKnowledgePolicy.learningDecision(
				alchemist, matches, recipe != null, profile.knowsAlchemyRecipe(recipeId));
		switch (decision) {
			case INVALID_MANUSCRIPT:
				return result(LearnStatus.INVALID_MANUSCRIPT,
						"Le cahier tenu ne correspond plus à cette formule.");
			case NOT_ALCHEMIST:
				return result(LearnStatus.NOT_ALCHEMIST,
						"Seul un Alchimiste peut apprendre cette recette.");
			case UNKNOWN_RECIPE:
				return result(LearnStatus.UNKNOWN_RECIPE,
						"Cette recette n'existe plus dans le registre royal.");
			case ALREADY_KNOWN:
				return result(LearnStatus.ALREADY_KNOWN,
						"Vous connaissez déjà cette recette. Le cahier reste intact.");
			default:
				break;
		}
		String nonce = AlchemyRecipeManuscriptItem.nonce(manuscript);
		String marker = marker(nonce);
		// Reserving the marker tag must succeed before any profile change. A blank nonce is
		// refused because the marker would then be the bare prefix.
		if (nonce.isBlank() || !player.method_5780(marker)) {
			return result(LearnStatus.SAVE_FAILED,
					"Le registre du joueur ne peut pas réserver cet apprentissage.");
		}
		// The pending entry must be saved before the item is consumed. On failure both the profile
		// change and the reserved tag are undone, so the manuscript stays intact and nothing
		// remains pending.
		if (!profile.beginAlchemyManuscriptLearning(recipeId, nonce) || !RpDataManager.save(player)) {
			profile.rollbackAlchemyManuscriptLearning(recipeId, nonce);
			player.method_5738(marker);
			return result(LearnStatus.SAVE_FAILED,
					"L'apprentissage n'a pas pu être sauvegardé. Le cahier reste intact.");
		}
		// Consumes one manuscript and writes the player file right away, so the check below reads
		// what was saved with the reduced stack.
		manuscript.method_7934(1);
		LimitedInventoryManager.sync(player);
		savePlayerData(player);
		// persistentMarker reads the saved file, so success shows that the tag reached disk
		// together with the consumed inventory.
		if (!persistentMarker(player, marker)) {
			// The pending entry stays in the profile so recoverPending can finish the transaction later.
			return result(LearnStatus.RECOVERY_PENDING,
					"Recette apprise. La consommation sera confirmée par la reprise sécurisée.");
		}
		profile.clearPendingAlchemyManuscript(nonce);
		if (!RpDataManager.save(player)) {
			// Restoring the pending entry keeps memory in line with the unsaved profile, so
			// recovery repeats the finalization later.
			profile.restorePendingAlchemyManuscript(recipeId, nonce);
			return result(LearnStatus.RECOVERY_PENDING,
					"Recette apprise. La validation finale sera reprise à votre reconnexion.");
		}
		// The tag is removed only after the cleared profile is saved; a tag left behind by an
		// interruption here is removed by cleanupStaleMarkers once nothing is pending.
		player.method_5738(marker);
		savePlayerData(player);
		return result(LearnStatus.LEARNED, "Recette apprise : " + recipe.label() + ".");
	}

	public static synchronized void recoverPending(class_3222 player) {
		recoverPending(player, true);
	}

	/**
	 * Rebuilds an interrupted learning from three facts: a pending entry exists, the tag is
	 * present in memory, and the exact manuscript is or is not still in the inventory. The
	 * transaction policy then picks the action.
	 */
	private static void recoverPending(class_3222 player, boolean notify) {
		if (player == null || player.method_5682() == null) {
			return;
		}
		RpProfile profile = RpDataManager.get(player);
		if (!profile.hasPendingAlchemyManuscript()) {
			// With nothing pending, any marker tag left over belongs to a finished transaction.
			cleanupStaleMarkers(player);
			return;
		}
		String recipeId = profile.getPendingAlchemyManuscriptRecipe();
		String nonce = profile.getPendingAlchemyManuscriptNonce();
		String marker = marker(nonce);
		boolean markerPresent = player.method_5752().contains(marker);
		int exactSlot = findExactManuscript(player, recipeId, nonce);
		AlchemyManuscriptTransactionPolicy.RecoveryAction action = AlchemyManuscriptTransactionPolicy
				.recovery(true, markerPresent, exactSlot >= 0);
		// Consumes the manuscript found in the inventory after reserving the tag. It continues to
		// clear the pending entry only once the saved file shows the tag, and any failed step
		// returns with the entry still pending for a later call.
		if (action == AlchemyManuscriptTransactionPolicy.RecoveryAction.CONSUME_THEN_CLEAR) {
			if (!player.method_5780(marker)) {
				return;
			}
			player.method_31548().method_5438(exactSlot).method_7934(1);
			LimitedInventoryManager.sync(player);
			savePlayerData(player);
			if (!persistentMarker(player, marker)) {
				return;
			}
		} else if (action == AlchemyManuscriptTransactionPolicy.RecoveryAction.CLEAR_PENDING) {
			// There is no item to consume, but the tag must still be found in the saved file
			// before the pending entry is cleared.
			savePlayerData(player);
			if (!persistentMarker(player, marker)) {
				return;
			}
		} else if (action == AlchemyManuscriptTransactionPolicy.RecoveryAction.HOLD_FOR_OPERATOR) {
			// The pending entry is left untouched; the player is told only when the call came
			// through the public overload.
			if (notify) {
				player.method_7353(RpText.error(
						"Un apprentissage alchimique reste sous garde : contactez un opérateur."), false);
			}
			return;
		}
		// If the profile save fails, the pending entry is restored and the tag stays, so a later
		// call can repeat this finalization.
		boolean cleared = profile.clearPendingAlchemyManuscript(nonce);
		if (cleared && RpDataManager.save(player)) {
			player.method_5738(marker);
			savePlayerData(player);
			if (notify) {
				player.method_7353(RpText.success("Votre apprentissage alchimique interrompu a été finalisé."), false);
			}
		} else if (cleared) {
			profile.restorePendingAlchemyManuscript(recipeId, nonce);
		}
	}

	/**
	 * Scans the whole inventory and returns the first slot holding a manuscript with this recipe
	 * and nonce, or -1.
	 */
	private static int findExactManuscript(class_3222 player, String recipeId, String nonce) {
		for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
			if (AlchemyRecipeManuscriptItem.matches(player.method_31548().method_5438(slot), recipeId, nonce)) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Collects the matching tags first and removes them afterwards, so the tag collection is not
	 * changed during the loop; player data is written only when something was removed.
	 */
	private static void cleanupStaleMarkers(class_3222 player) {
		List<String> stale = new ArrayList<>();
		for (String tag : player.method_5752()) {
			if (tag.startsWith(CONSUMED_MARKER_PREFIX)) {
				stale.add(tag);
			}
		}
		if (!stale.isEmpty()) {
			stale.forEach(player::method_5738);
			savePlayerData(player);
		}
	}

	private static String marker(String nonce) {
		return CONSUMED_MARKER_PREFIX + nonce;
	}

	/**
	 * Reports whether the player's saved .dat file lists the marker among its tags. A missing
	 * file, a read error or a runtime failure counts as absent, which makes callers defer instead
	 * of finishing.
	 */
	private static boolean persistentMarker(class_3222 player, String marker) {
		if (player == null || player.method_5682() == null || marker == null || marker.isBlank()) {
			return false;
		}
		Path playerData = player.method_5682()
				.method_27050(class_5218.field_24182)
				.resolve(player.method_5667() + ".dat");
		if (!Files.isRegularFile(playerData)) {
			return false;
		}
		try {
			class_2487 playerNbt = class_2507.method_30613(playerData.toFile());
			class_2499 tags = playerNbt.method_10554("Tags", 8);
			for (int index = 0; index < tags.size(); index++) {
				if (marker.equals(tags.method_10608(index))) {
					return true;
				}
			}
			return false;
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	private static LearnResult result(LearnStatus status, String message) {
		return new LearnResult(status, message);
	}

	/**
	 * Writes this player's data to disk immediately through the server's player manager, using the
	 * mixin invoker.
	 */
	private static void savePlayerData(class_3222 player) {
		((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
	}
}
