/*
 * Sells each listed combat job's first equipment once per character and job: a four-piece outfit,
 * a primary weapon and an optional secondary. Each purchase is recorded as a prefixed marker on
 * the player, and a part counts as owned only when its marker is both on the live player and
 * proven present in saved data. purchase checks the quoted signature and plans payment and
 * delivery on copies. commitPurchase then applies the markers, the inventory and the coin pouch,
 * and commit saves and rereads the proof. A failure restores the captured live state, and an
 * uncertain outcome marks the player suspended and disconnects them, which blocks later purchases
 * and reconciliations for that player object. reconcile finishes markers that are still unproven
 * and adds the completion marker once nothing is missing.
 */
package fr.renrenix.rp.jobs.forge;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.CoinPouchHolder;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Première tenue réelle d'un métier de combat acquise au comptoir de l'artisan.
 */
public final class FirstOutfitManager {

	/**
	 * Métiers dont le premier équipement est géré par ce comptoir.
	 */
	public static final Set<String> JOBS = Set.of(
		"chevalier", "paladin", "cuirasse", "archer", "alchimiste", "mage", "chaman");
	/**
	 * Every marker built here shares this scope's prefix, which commitPurchase uses to find and
	 * drop stale markers from the player.
	 */
	private static final String SCOPE = "outf";
	/**
	 * Players whose last commit outcome could not be decided; weak keys let an entry vanish with
	 * its player object, and the synchronized wrapper guards concurrent access to the map.
	 */
	private static final Map<class_3222, Boolean> SUSPENDED = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Used both as the refusal text and as the disconnect message when an outcome is uncertain.
	 */
	private static final String UNCERTAIN = "Votre commande ne peut pas encore être vérifiée. "
		+ "Reconnectez-vous pour relire votre état enregistré.";

	private FirstOutfitManager() {
	}

	public static boolean suspended(class_3222 player) {
		// A null player is reported as not suspended rather than throwing.
		return player != null && SUSPENDED.containsKey(player);
	}

	/** La panoplie dépend du métier reçu, pas du simple fait d'avoir un profil RP. */
	public static boolean managesArmor(RpProfile profile, String job) {
		// Needs a profile, a job listed in JOBS and no legacy exemption for that job; a null
		// profile resolves to "civil" in currentJob and so fails here too.
		return profile != null && JOBS.contains(job) && !profile.isLegacyOutfitExempt(job);
	}

	/** Marqueur préfixé et propre à chaque personnage et à chaque métier. */
	public static String receipt(String characterToken, String job) {
		// Rejecting a blank token or an unlisted job keeps markers from being shared between
		// characters or minted for jobs this counter does not serve.
		if (characterToken == null || characterToken.isBlank() || !JOBS.contains(job)) {
			throw new IllegalArgumentException("Identité de tenue invalide");
		}
		// A name-based UUID of "token:job" is deterministic, so the same character and job always
		// yield the same marker; token "abc" and job "mage" hash the text "abc:mage".
		return DurablePlayerDataProof.claimMarker(SCOPE, UUID.nameUUIDFromBytes(
			(characterToken + ":" + job).getBytes(StandardCharsets.UTF_8)).toString());
	}

	public static String currentJob(RpProfile profile) {
		if (profile == null) {
			return "civil";
		}
		// Guild roles carry their combat job separately, so the equipment follows that combat job
		// instead of the guild role.
		return JobType.isGuildRole(profile.getJob()) ? profile.getCombatJob() : profile.getJob();
	}

	/** Marqueur séparé de l'arme afin de distinguer son reçu de celui de la tenue. */
	public static String weaponReceipt(String characterToken, String job) {
		if (characterToken == null || characterToken.isBlank()) {
			throw new IllegalArgumentException("Identité d’arme invalide");
		}
		// Appending a suffix to the token changes the hashed text, for example
		// "abc:first-weapon-v1:mage", so the weapon marker never equals the outfit marker; receipt
		// still validates the job.
		return receipt(characterToken + ":first-weapon-v1", job);
	}

	/**
	 * Selects which marker and which offer a purchase uses.
	 */
	public enum Part { ARMOR, WEAPON, SECONDARY }

	/**
	 * Same suffix scheme as weaponReceipt, giving a third distinct marker per character and job.
	 */
	public static String secondaryReceipt(String token, String job) {
		return receipt(token + ":secondary-weapon-v2", job);
	}

	/**
	 * Placed with the first successful purchase of any part; once proven, it keeps the service
	 * open until completion.
	 */
	public static String enrollmentReceipt(String token, String job) {
		return receipt(token + ":equipment-enrolled-v2", job);
	}

	/**
	 * Once proven, it closes the service for this character and job, whatever the other markers
	 * say.
	 */
	public static String completionReceipt(String token, String job) {
		return receipt(token + ":equipment-complete-v2", job);
	}

	/**
	 * Once enrolled, a configured secondary must also be bought; e.g. (true, true, true, false,
	 * true, false) returns true. The same values with enrolled false return false, so an
	 * unenrolled owner of armour and weapon is not asked for the secondary.
	 */
	static boolean equipmentRequired(boolean armor, boolean weapon, boolean secondaryConfigured,
			boolean secondary, boolean enrolled, boolean completed) {
		if (!completed && (!armor || !weapon || enrolled)) {
			return !armor || !weapon || secondaryConfigured && !secondary;
		}
		return false;
	}

	/**
	 * Seven jobs times five markers gives 35 markers for this character; commitPurchase removes
	 * every other scoped marker, such as those made from another character token.
	 */
	private static Set<String> retainedReceipts(RpProfile profile) {
		Set<String> retained = new HashSet<>();
		for (String job : JOBS) {
			for (String marker : List.of(receipt(profile.getCharacterToken(), job),
					weaponReceipt(profile.getCharacterToken(), job),
					secondaryReceipt(profile.getCharacterToken(), job),
					enrollmentReceipt(profile.getCharacterToken(), job),
					completionReceipt(profile.getCharacterToken(), job))) {
				retained.add(marker);
			}
		}
		return retained;
	}

	private static boolean armorAcquired(class_3222 player, RpProfile profile, String job) {
		// Ownership means a proven marker, not merely a marker on the live player.
		return confirmed(player, receipt(profile.getCharacterToken(), job));
	}

	private static boolean weaponAcquired(class_3222 player, RpProfile profile, String job) {
		return confirmed(player, weaponReceipt(profile.getCharacterToken(), job));
	}

	/**
	 * Unlike equipmentRequired, this ignores the secondary weapon: an unproven armour or weapon
	 * marker, or enrolment without completion, keeps the service required.
	 */
	static boolean serviceRequired(boolean armor, boolean weapon, boolean enrolled, boolean completed) {
		return !completed && (enrolled || !armor || !weapon);
	}

	/**
	 * Drives both the pending notice and the choice between the purchase view and the read-only
	 * catalogue.
	 */
	public static boolean required(class_3222 player) {
		RpProfile profile = RpDataManager.get(player);
		String job = currentJob(profile);
		if (!managesArmor(profile, job)) {
			return false;
		}
		// A proven completion marker ends the requirement before the individual parts are checked,
		// which is why serviceRequired is passed false for completed.
		if (confirmed(player, completionReceipt(profile.getCharacterToken(), job))) {
			return false;
		}
		return serviceRequired(armorAcquired(player, profile, job),
			weaponAcquired(player, profile, job),
			confirmed(player, enrollmentReceipt(profile.getCharacterToken(), job)), false);
	}

	public static void notifyPending(class_3222 player) {
		// Only sent while something is still to be bought, so calling this on every join is
		// harmless for equipped players.
		if (required(player)) {
			player.method_7353(RpText.info("Présentez votre plaquette à votre artisan "
				+ "pour acquérir votre premier équipement de "
				+ JobType.visibleName(currentJob(RpDataManager.get(player))) + "."), false);
		}
	}

	/**
	 * The live check comes first so that saved data is read only for markers the player still
	 * carries; a marker that is live but unproven reads as pending rather than owned.
	 */
	private static boolean confirmed(class_3222 player, String marker) {
		return player.method_5752().contains(marker)
			&& DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), marker)
				== DurableTransactionPolicy.MarkerEvidence.PRESENT;
	}

	/**
	 * Returns null for unmanaged players; otherwise each part's state and refusal reason are
	 * computed independently.
	 */
	public static BlacksmithSnapshot.Outfit view(class_3222 player) {
		RpProfile profile = RpDataManager.get(player);
		String job = currentJob(profile);
		if (!managesArmor(profile, job)) {
			return null;
		}
		var offer = JobLoadoutManager.outfitOffer(player.method_5682(), job);
		var weapon = JobLoadoutManager.weaponOffer(player.method_5682(), job);
		var secondary = JobLoadoutManager.secondaryWeaponOffer(player.method_5682(), job);
		boolean secondaryDone = confirmed(player, secondaryReceipt(profile.getCharacterToken(), job));
		boolean secondaryPending = player.method_5752()
			.contains(secondaryReceipt(profile.getCharacterToken(), job));
		// Reasons are checked in order: owned, pending proof, offer unavailable, then the delivery
		// plan's refusal; an empty string means the part can be bought now.
		String secondaryReason = secondaryDone ? "Arme secondaire déjà acquise."
			: secondaryPending ? "Le reçu de votre arme secondaire est en cours de vérification."
				: !secondary.unavailableReason().isEmpty() ? secondary.unavailableReason()
					: planWeapon(player, secondary).refusal();
		boolean armorDone = armorAcquired(player, profile, job);
		boolean weaponDone = weaponAcquired(player, profile, job);
		boolean armorPending = player.method_5752().contains(receipt(profile.getCharacterToken(), job));
		boolean weaponPending = player.method_5752().contains(weaponReceipt(profile.getCharacterToken(), job));
		String reason = armorDone ? "Tenue déjà acquise."
			: armorPending ? "Le reçu de votre tenue est en cours de vérification."
				: !offer.unavailableReason().isEmpty() ? offer.unavailableReason()
				: plan(player, offer).refusal();
		String weaponReason = weaponDone ? "Arme déjà acquise."
			: weaponPending ? "Le reçu de votre arme est en cours de vérification."
				: !weapon.unavailableReason().isEmpty() ? weapon.unavailableReason()
					: planWeapon(player, weapon).refusal();
		// With every part owned (an empty secondary stack counts as nothing to buy) and enrolment
		// proven but completion not, all three reasons are overwritten so that nothing is offered
		// until the closing marker is proven.
		if (armorDone && weaponDone && (secondary.weapon().method_7960() || secondaryDone)
				&& confirmed(player, enrollmentReceipt(profile.getCharacterToken(), job))
				&& !confirmed(player, completionReceipt(profile.getCharacterToken(), job))) {
			secondaryReason = weaponReason = reason =
				"La clôture de votre équipement attend sa confirmation. Rouvrez le comptoir pour réessayer.";
		}
		// A part is buyable only when it has no live marker and no reason. The outfit and primary
		// weapon get a default text when buyable, while the secondary reason is passed unchanged
		// and may be empty.
		return new BlacksmithSnapshot.Outfit(job, offer.pieces(), price(offer.silverCoins()),
			!armorPending && reason.isEmpty(),
			reason.isEmpty() ? "Les quatre pièces de votre tenue vous attendent à l’atelier." : reason,
			armorDone,
			weapon.weapon(), price(weapon.silverCoins()), !weaponPending && weaponReason.isEmpty(),
			weaponReason.isEmpty() ? "Votre objet de métier vous attend à l’atelier." : weaponReason,
			weaponDone, secondary.weapon(), price(secondary.silverCoins()),
			!secondaryPending && secondaryReason.isEmpty(), secondaryReason, secondaryDone);
	}

	/** Registre consultatif ouvert lorsque la commande de départ est déjà acquise. */
	public static BlacksmithSnapshot.Outfit catalogueView(class_3222 player) {
		// Checks only the job list, not the exemption, so an exempt character whose job is listed
		// still sees the catalogue because required returns false for them.
		String job = currentJob(RpDataManager.get(player));
		if (!JOBS.contains(job)) {
			return null;
		}
		if (required(player)) {
			return view(player);
		}
		// Same offers as view, but every part is shown as owned and none as buyable.
		var armor = JobLoadoutManager.outfitOffer(player.method_5682(), job);
		var primary = JobLoadoutManager.weaponOffer(player.method_5682(), job);
		var secondary = JobLoadoutManager.secondaryWeaponOffer(player.method_5682(), job);
		String acquired = "Votre premier équipement est déjà acquis. Ce registre présente la tenue actuelle du métier.";
		return new BlacksmithSnapshot.Outfit(job, armor.pieces(), price(armor.silverCoins()),
			false, acquired, true,
			primary.weapon(), price(primary.silverCoins()), false, acquired, true,
			secondary.weapon(), price(secondary.silverCoins()), false, acquired, true);
	}

	private static String price(int coins) {
		// A negative price is read as "not set yet" instead of being formatted as coins.
		return coins < 0 ? "Tarif à définir" : MoneyManager.describeCoins(coins, "argent");
	}

	/**
	 * The signature concatenates the character token, job, prices, unavailable reasons and each
	 * offered stack in serialised form. Any change to an offer between quoting and buying
	 * therefore makes purchase reject the old quote.
	 */
	public static String quoteSignature(class_3222 player) {
		RpProfile profile = RpDataManager.get(player);
		var offer = JobLoadoutManager.outfitOffer(
			player.method_5682(), currentJob(profile));
		StringBuilder signature = new StringBuilder(profile.getCharacterToken())
			.append('|').append(offer.job()).append('|').append(offer.silverCoins())
			.append('|').append(offer.unavailableReason());
		for (class_1799 stack : offer.pieces()) {
			signature.append('|').append(stack.method_7953(new class_2487()).method_10714());
		}
		var weapon = JobLoadoutManager.weaponOffer(
			player.method_5682(), currentJob(profile));
		signature.append("|weapon|").append(weapon.silverCoins())
			.append('|').append(weapon.unavailableReason())
			.append('|').append(weapon.weapon().method_7953(new class_2487()).method_10714());
		var secondary = JobLoadoutManager.secondaryWeaponOffer(
			player.method_5682(), currentJob(profile));
		signature.append("|secondary|").append(secondary.silverCoins())
			.append('|').append(secondary.unavailableReason())
			.append('|').append(secondary.weapon().method_7953(new class_2487()).method_10714());
		return signature.toString();
	}

	/**
	 * success is false for every refusal, rollback or uncertain outcome; message is the text shown
	 * to the player.
	 */
	public record Result(boolean success, String message) {
	}

	/**
	 * Gathers the side effects of a commit behind one interface, so commit and rollback decide
	 * outcomes without touching the player directly and commitPurchase's decorate hook can wrap
	 * them.
	 */
	interface CommitIO { void save(); DurableTransactionPolicy.MarkerEvidence proof(); void restore();
		void sync(); void suspend(); void disconnect(); }

	/**
	 * Defaults to the outfit part.
	 */
	public static Result purchase(class_3222 player, String quoted) {
		return purchase(player, quoted, false);
	}

	/**
	 * true maps to WEAPON only; the secondary weapon needs the Part overload.
	 */
	public static Result purchase(class_3222 player, String quoted, boolean weaponPurchase) {
		return purchase(player, quoted, weaponPurchase ? Part.WEAPON : Part.ARMOR);
	}

	public static Result purchase(class_3222 player, String quoted, Part part) {
		// True for SECONDARY as well, so secondary purchases use the weapon path for their offer,
		// reason and delivery plan.
		boolean weaponPurchase = part != Part.ARMOR;
		// Throws instead of returning a Result when called off the server thread or without a
		// server.
		requireServerThread(player);
		if (suspended(player)) {
			return new Result(false, UNCERTAIN);
		}
		if (!NpcServiceAccess.requireIdentity(player)) {
			return new Result(false, "Présentez votre propre plaquette d'identité.");
		}
		RpProfile profile = RpDataManager.get(player);
		String job = currentJob(profile);
		if (!managesArmor(profile, job)) {
			return new Result(false, "Cet équipement ne correspond plus à votre métier.");
		}
		String marker = part == Part.SECONDARY
			? secondaryReceipt(profile.getCharacterToken(), job)
			: weaponPurchase ? weaponReceipt(profile.getCharacterToken(), job)
				: receipt(profile.getCharacterToken(), job);
		// A live marker means an earlier attempt already placed this receipt, so the player is not
		// charged again and only its proof is completed, with previousDelivery set.
		if (player.method_5752().contains(marker)) {
			return finishReceipt(player, marker);
		}
		// Compared before any planning, so a stale quote is refused without reading the current
		// offers further.
		if (!quoteSignature(player).equals(quoted)) {
			return new Result(false, "L’équipement ou son tarif a changé. Vérifiez la nouvelle proposition.");
		}
		// When part is SECONDARY, weapon holds the secondary offer; the outfit offer is fetched in
		// every case but only consulted for ARMOR.
		var offer = JobLoadoutManager.outfitOffer(player.method_5682(), job);
		var weapon = part == Part.SECONDARY
			? JobLoadoutManager.secondaryWeaponOffer(player.method_5682(), job)
			: JobLoadoutManager.weaponOffer(player.method_5682(), job);
		String unavailable = weaponPurchase ? weapon.unavailableReason() : offer.unavailableReason();
		if (!unavailable.isEmpty()) {
			return new Result(false, unavailable);
		}
		DeliveryPlan plan = weaponPurchase ? planWeapon(player, weapon) : plan(player, offer);
		if (!plan.refusal().isEmpty()) {
			return new Result(false, plan.refusal());
		}
		// This save happens before any marker, item or coin changes, so its failure can truthfully
		// report that nothing was charged.
		if (!RpDataManager.save(player)) {
			return new Result(false, "Votre dossier n'a pas pu être enregistré. Aucun paiement n'a été prélevé.");
		}
		// Computed before the commit so that this character's five markers for every job survive
		// the removal of other scoped markers.
		Set<String> retained = retainedReceipts(profile);
		Set<String> additional = new HashSet<>();
		additional.add(enrollmentReceipt(profile.getCharacterToken(), job));
		// The part being bought is counted as done ahead of time, to decide whether this purchase
		// also completes the equipment. For example, buying WEAPON with armour proven and no
		// secondary configured gives equipmentRequired(true, true, false, false, true, false) =
		// false, so the completion marker is added too.
		boolean armorDone = part == Part.ARMOR || armorAcquired(player, profile, job);
		boolean weaponDone = part == Part.WEAPON || weaponAcquired(player, profile, job);
		boolean secondaryDone = part == Part.SECONDARY
			|| confirmed(player, secondaryReceipt(profile.getCharacterToken(), job));
		boolean secondaryConfigured = !JobLoadoutManager
			.secondaryWeaponOffer(player.method_5682(), job).weapon().method_7960();
		if (!equipmentRequired(armorDone, weaponDone, secondaryConfigured, secondaryDone, true, false)) {
			additional.add(completionReceipt(profile.getCharacterToken(), job));
		}
		// The identity decorator keeps the live side effects unchanged.
		Result result = commitPurchase(player, plan, marker, retained, additional, UnaryOperator.identity());
		if (!result.success()) {
			return result;
		}
		// required is evaluated after the commit, so the suffix reflects the markers just proven.
		return new Result(true, (part == Part.SECONDARY ? "Votre objet secondaire est acquis."
			: weaponPurchase ? "Votre objet est acquis." : "Votre tenue est acquise.")
				+ (required(player) ? " Complétez votre équipement auprès de l’artisan."
					: "chaman".equals(job) ? " Vous voilà prêt à prendre la route."
						: "alchimiste".equals(job) ? " L’échoppe vous accueille pour vos achats."
							: " L’atelier vous accueille pour vos achats et réparations."));
	}

	/**
	 * Commits with no extra markers beyond the main one; reconcile uses it to place the completion
	 * marker alone.
	 */
	static Result commitPurchase(class_3222 player, DeliveryPlan plan, String marker,
			Set<String> retained, UnaryOperator<CommitIO> decorate) {
		return commitPurchase(player, plan, marker, retained, Set.of(), decorate);
	}

	private static Result commitPurchase(class_3222 player, DeliveryPlan plan, String marker,
			Set<String> retained, Set<String> additional, UnaryOperator<CommitIO> decorate) {
		requireServerThread(player);
		if (suspended(player)) {
			return new Result(false, UNCERTAIN);
		}
		if (!plan.refusal().isEmpty()) {
			return new Result(false, plan.refusal());
		}
		// Captured before any change, so a restore puts back the inventory, the pouch and the
		// exact marker set, including markers removed below.
		LiveState before = LiveState.capture(player);
		CommitIO io = decorate.apply(liveIO(player, before, marker));
		String prefix = DurablePlayerDataProof.claimMarkerPrefix(SCOPE);
		try {
			// Iterates over a copy because markers are removed from the same set during the loop.
			for (String old : List.copyOf(player.method_5752())) {
				if (old.startsWith(prefix) && !retained.contains(old)) {
					player.method_5738(old);
				}
			}
			// A false return is taken as the marker not being added; the restore also brings back
			// any scoped markers just removed.
			if (!player.method_5780(marker)) {
				io.restore();
				return new Result(false, "Le reçu ne peut pas être préparé. Aucun paiement n'a été prélevé.");
			}
			// Extras the player already carries are skipped, so a repeated enrolment marker does
			// not fail the purchase.
			for (String extra : additional) {
				if (!player.method_5752().contains(extra) && !player.method_5780(extra)) {
					io.restore();
					return new Result(false, "Le reçu complet ne peut pas être préparé. Aucun paiement n'a été prélevé.");
				}
			}
			// Inventory and pouch are replaced only after every marker is in place, so a marker
			// failure never leaves items or coins changed.
			replace(player.method_31548(), plan.inventory());
			replace(((CoinPouchHolder) player).renrenixRp$getCoinPouch(), plan.pouch());
		} catch (RuntimeException failure) {
			return rollback(io, true, "La commande n'a pas pu être préparée.");
		}
		// previousDelivery is false here, so a proof reading ABSENT rolls back cleanly instead of
		// suspending.
		return commit(io, false);
	}

	/** Termine les reçus posés mais non confirmés, puis clôt l'équipement s'il est complet. */
	public static void reconcile(class_3222 player) {
		// Intended to run when the player's state is reloaded; each step below stops as soon as
		// the player becomes suspended.
		requireServerThread(player);
		if (suspended(player)) {
			return;
		}
		RpProfile profile = RpDataManager.get(player);
		String job = currentJob(profile);
		if (!managesArmor(profile, job)) {
			return;
		}
		// Each live but unproven marker gets another save and proof attempt; the suspension check
		// repeats because a failed finishReceipt suspends and disconnects the player.
		for (String marker : List.of(receipt(profile.getCharacterToken(), job),
				weaponReceipt(profile.getCharacterToken(), job),
				secondaryReceipt(profile.getCharacterToken(), job),
				enrollmentReceipt(profile.getCharacterToken(), job),
				completionReceipt(profile.getCharacterToken(), job))) {
			if (suspended(player)) {
				return;
			}
			if (player.method_5752().contains(marker) && !confirmed(player, marker)) {
				finishReceipt(player, marker);
			}
		}
		String armor = receipt(profile.getCharacterToken(), job);
		String weapon = weaponReceipt(profile.getCharacterToken(), job);
		String secondary = secondaryReceipt(profile.getCharacterToken(), job);
		String enrollment = enrollmentReceipt(profile.getCharacterToken(), job);
		String complete = completionReceipt(profile.getCharacterToken(), job);
		boolean armorDone = confirmed(player, armor);
		boolean weaponDone = confirmed(player, weapon);
		boolean secondaryConfigured = !JobLoadoutManager
			.secondaryWeaponOffer(player.method_5682(), job).weapon().method_7960();
		boolean secondaryDone = confirmed(player, secondary);
		boolean enrolled = confirmed(player, enrollment);
		boolean done = confirmed(player, complete);
		// False means every required part is proven, or completion already is, so the closing
		// marker may be written.
		boolean logicalPending = equipmentRequired(armorDone, weaponDone, secondaryConfigured,
			secondaryDone, enrolled, done);
		if (suspended(player)) {
			return;
		}
		// The plan copies the current inventory and pouch, so this commit changes nothing but the
		// completion marker and the removal of stale scoped markers.
		if (!logicalPending && !confirmed(player, complete)) {
			commitPurchase(player, new DeliveryPlan(
				DurablePlayerDataProof.snapshotInventory(player),
				copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()), ""),
				complete, retainedReceipts(profile), UnaryOperator.identity());
		}
	}

	/**
	 * Passes previousDelivery true: goods may already have been handed over, so a proof reading
	 * ABSENT restores and suspends instead of offering a clean retry.
	 */
	private static Result finishReceipt(class_3222 player, String marker) {
		requireServerThread(player);
		return commit(liveIO(player, LiveState.capture(player), marker), true);
	}

	/**
	 * Save exceptions are swallowed because the reread proof decides the outcome. PRESENT syncs
	 * and succeeds. ABSENT on a fresh delivery restores and syncs without suspending. Any other
	 * case, including UNREADABLE or ABSENT after an earlier delivery, restores, suspends and
	 * disconnects.
	 */
	static Result commit(CommitIO io, boolean previousDelivery) {
		try {
			io.save();
		} catch (RuntimeException ignored) {
			// L'issue est décidée par la preuve relue ci-dessous.
		}
		DurableTransactionPolicy.MarkerEvidence proof;
		try {
			proof = io.proof();
		} catch (RuntimeException unreadable) {
			proof = DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
		}
		if (proof == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
			try {
				io.sync();
			} catch (RuntimeException unavailable) {
				// The receipt is proven here but syncing failed, so the player is suspended and
				// disconnected without any restore.
				suspendAndDisconnect(io);
				return new Result(false, UNCERTAIN);
			}
			return new Result(true, "Votre équipement et son reçu ont été enregistrés.");
		}
		if (proof == DurableTransactionPolicy.MarkerEvidence.ABSENT && !previousDelivery) {
			return rollback(io, false, "L'enregistrement n'a pas abouti. Votre argent et vos affaires ont été conservés ; "
				+ "aucune tenue n'a été remise. Rouvrez le comptoir pour réessayer.");
		}
		return rollback(io, true, UNCERTAIN);
	}

	/**
	 * A failed restore suspends whatever the suspend flag says; when not suspending, a failed sync
	 * after the restore also escalates to suspension.
	 */
	private static Result rollback(CommitIO io, boolean suspend, String message) {
		try {
			io.restore();
		} catch (RuntimeException failedRestore) {
			suspendAndDisconnect(io);
			return new Result(false, UNCERTAIN);
		}
		if (suspend) {
			suspendAndDisconnect(io);
			return new Result(false, message);
		}
		try {
			io.sync();
		} catch (RuntimeException unavailable) {
			suspendAndDisconnect(io);
			return new Result(false, UNCERTAIN);
		}
		return new Result(false, message);
	}

	/**
	 * The finally block makes sure the disconnect still happens if suspending throws.
	 */
	private static void suspendAndDisconnect(CommitIO io) {
		try {
			io.suspend();
		} finally {
			io.disconnect();
		}
	}

	/**
	 * Binds the commit steps to one player, one captured state and one marker; the marker is the
	 * one whose proof is reread.
	 */
	private static CommitIO liveIO(class_3222 player, LiveState before, String marker) {
		return new CommitIO() {
			@Override public void save() {
				try {
					((PlayerManagerInvoker) player.method_5682().method_3760())
						.renrenixRp$savePlayerData(player);
				} catch (RuntimeException failure) {
					// Logs and rethrows so the failure is recorded, while commit still decides the
					// outcome from the proof.
					RenrenixRpMod.LOGGER.error("Écriture du reçu de tenue interrompue pour {}", player.method_5667(), failure);
					throw failure;
				}
			}
			@Override public DurableTransactionPolicy.MarkerEvidence proof() {
				// Saved data is read only while the marker is still live; otherwise UNREADABLE is
				// returned, which commit treats as uncertain.
				return player.method_5752().contains(marker)
					? DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), marker)
					: DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
			}
			@Override public void restore() { before.restore(player); }
			@Override public void sync() { MoneyManager.sync(player); }
			@Override public void suspend() { SUSPENDED.put(player, Boolean.TRUE); }
			@Override public void disconnect() {
				// Sends UNCERTAIN as the message of this disconnect step.
				player.field_13987.method_14367(class_2561.method_43470(UNCERTAIN));
			}
		};
	}

	private static void requireServerThread(class_3222 player) {
		// A null player or server, or a call from another thread, is refused here before any state
		// is read.
		if (player == null || player.method_5682() == null
				|| !player.method_5682().method_18854()) {
			throw new IllegalStateException("Une tenue se traite uniquement sur le thread serveur du joueur.");
		}
	}

	/**
	 * Holds independent copies taken before a change, so later edits to the live player do not
	 * alter what restore writes back.
	 */
	private record LiveState(List<class_1799> inventory, List<class_1799> pouch, Set<String> tags) {
		static LiveState capture(class_3222 player) {
			return new LiveState(DurablePlayerDataProof.snapshotInventory(player),
				copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()), Set.copyOf(player.method_5752()));
		}
		void restore(class_3222 player) {
			replace(player.method_31548(), inventory);
			replace(((CoinPouchHolder) player).renrenixRp$getCoinPouch(), pouch);
			// Clearing before adding back removes any marker added during the attempt, not just
			// restoring the missing ones.
			player.method_5752().clear();
			player.method_5752().addAll(tags);
		}
	}

	/**
	 * The lists hold the state after payment and delivery; a non-empty refusal means the plan must
	 * not be applied.
	 */
	public record DeliveryPlan(List<class_1799> inventory, List<class_1799> pouch, String refusal) {
	}

	/**
	 * A limited inventory allows 27 bag slots for payment and delivery, otherwise 36.
	 */
	private static DeliveryPlan plan(class_3222 player, JobLoadoutManager.OutfitOffer offer) {
		return plan(DurablePlayerDataProof.snapshotInventory(player),
			copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()),
			LimitedInventoryManager.usesLimitedInventory(player) ? 27 : 36,
			offer.silverCoins(), offer.pieces());
	}

	private static DeliveryPlan planWeapon(class_3222 player, JobLoadoutManager.WeaponOffer offer) {
		return planWeapon(DurablePlayerDataProof.snapshotInventory(player),
			copy(((CoinPouchHolder) player).renrenixRp$getCoinPouch()),
			LimitedInventoryManager.usesLimitedInventory(player) ? 27 : 36,
			offer.silverCoins(), offer.weapon());
	}

	/**
	 * Payment is planned first, so a refusal still returns the post-payment lists. An empty
	 * weapon, or one whose slot group matches the one plan requires of armour pieces, is refused.
	 */
	public static DeliveryPlan planWeapon(List<class_1799> inventory, List<class_1799> pouch, int allowed,
			int price, class_1799 weapon) {
		MoneyManager.PaymentPlan payment = MoneyManager.planSilverPayment(inventory, pouch, allowed, price);
		if (!payment.payable()) {
			return new DeliveryPlan(payment.inventory(), payment.pouch(), payment.refusal());
		}
		if (weapon == null || weapon.method_7960()
				|| class_1309.method_32326(weapon).method_5925() == class_1304.class_1305.field_6178) {
			return new DeliveryPlan(payment.inventory(), payment.pouch(),
				"Cette arme n’est pas configurée correctement.");
		}
		ArrayList<class_1799> result = new ArrayList<>(payment.inventory());
		// Only bag slots count: with allowed 27, slots 0 to 26 are searched, and the first empty
		// one receives a single-count copy of the weapon.
		for (int i = 0; i < Math.min(Math.min(allowed, 36), result.size()); i++) {
			if (result.get(i).method_7960()) {
				class_1799 delivered = weapon.method_7972();
				delivered.method_7939(1);
				result.set(i, delivered);
				return new DeliveryPlan(List.copyOf(result), payment.pouch(), "");
			}
		}
		return new DeliveryPlan(result, payment.pouch(), "Libérez une place dans votre sac pour recevoir votre arme.");
	}

	public static DeliveryPlan plan(List<class_1799> inventory, List<class_1799> pouch, int allowed,
			int silverCoins, List<class_1799> pieces) {
		MoneyManager.PaymentPlan payment = MoneyManager.planSilverPayment(inventory, pouch, allowed, silverCoins);
		if (!payment.payable()) {
			return new DeliveryPlan(payment.inventory(), payment.pouch(), payment.refusal());
		}
		// Works on a copy of the paid inventory, so the planned lists never alias the player's
		// live stacks.
		ArrayList<class_1799> result = new ArrayList<>(payment.inventory());
		// Inventaire principal (36) suivi des quatre emplacements d'armure et de la main secondaire.
		if (pieces.size() != 4 || result.size() < 41) {
			return new DeliveryPlan(result, payment.pouch(), "Cette tenue est incomplète.");
		}
		// Each of the four pieces must be non-empty, belong to the armour slot group and target a
		// slot no earlier piece used; a duplicate slot refuses the whole outfit.
		Set<class_1304> seen = new HashSet<>();
		for (class_1799 source : pieces) {
			class_1304 slot = class_1309.method_32326(source);
			if (source.method_7960() || slot.method_5925() != class_1304.class_1305.field_6178 || !seen.add(slot)) {
				return new DeliveryPlan(result, payment.pouch(), "Cette tenue contient une pièce incompatible.");
			}
			class_1799 piece = source.method_7972();
			piece.method_7939(1);
			// The piece's slot index is added to 36, the first index after the main inventory,
			// giving its armour position in the list.
			int armorSlot = 36 + slot.method_5927();
			// An occupied armour slot is left as it is, and the new piece goes to the first empty
			// bag slot instead.
			if (result.get(armorSlot).method_7960()) {
				result.set(armorSlot, piece);
				continue;
			}
			// The search restarts from slot 0 for each piece, and pieces already placed fill their
			// slots, so each piece finds the next free one.
			int empty = -1;
			for (int i = 0; i < Math.min(allowed, 36); i++) {
				if (result.get(i).method_7960()) {
					empty = i;
					break;
				}
			}
			if (empty < 0) {
				return new DeliveryPlan(result, payment.pouch(),
					"Libérez des places dans votre sac pour recevoir toute la tenue.");
			}
			result.set(empty, piece);
		}
		return new DeliveryPlan(List.copyOf(result), payment.pouch(), "");
	}

	/**
	 * Every stack is copied, so later changes to the live pouch do not alter the snapshot.
	 */
	private static List<class_1799> copy(class_1263 inventory) {
		ArrayList<class_1799> result = new ArrayList<>();
		for (int i = 0; i < inventory.method_5439(); i++) {
			result.add(inventory.method_5438(i).method_7972());
		}
		return result;
	}

	/**
	 * Only the first replacement.size() slots are written, each with a fresh copy, and method_5431
	 * is called once after all the writes.
	 */
	private static void replace(class_1263 inventory, List<class_1799> replacement) {
		for (int i = 0; i < replacement.size(); i++) {
			inventory.method_5447(i, replacement.get(i).method_7972());
		}
		inventory.method_5431();
	}
}
