/*
 * Pays out a validated quest reward in resumable stages: profile effects, then coins, then the
 * permit and mastery documents. Each stage is backed by a flag on the quest's delivery ticket, so
 * a retry skips stages already done. deliver claims the reward and passes the ticket to
 * deliverPending, and recoverPending replays deliver for every ticket still pending. Profile
 * effects are applied once per receipt and must be saved before any item is given. Coin and
 * document stages record a baseline or an attempt flag first, so a retry recognises items already
 * handed over.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.commands.support.ProgressionDocumentSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class QuestRewardService {
	/**
	 * NBT key stamped on a handed-over document, which lets a retry recognise a document already
	 * given.
	 */
	private static final String DOCUMENT_RECEIPT_TAG = "RenrenixQuestRewardReceipt";

	private QuestRewardService() {
	}

	/**
	 * The quest argument is only null-checked; deliverPending rebuilds the definition from the
	 * ticket snapshot.
	 */
	public static DeliveryResult deliver(class_3222 target, QuestManager.QuestDefinition quest, int questId, String validator) {
		if (target == null || quest == null || target.method_5682() == null)
			return DeliveryResult.error("Dossier de récompense invalide.");
		// The reward is claimed before the ticket is read, and a failed claim stops everything
		// with no changes.
		if (!QuestManager.claimValidatedReward(target, questId))
			return DeliveryResult.error("Cette récompense a déjà été remise ou le dossier n'est pas durable.");
		QuestManager.RewardDeliveryTicket ticket = QuestManager.rewardDelivery(target, questId);
		if (ticket == null || ticket.snapshot() == null)
			return DeliveryResult.error("Le reçu de récompense est incomplet ; aucune remise n'a été effectuée.");
		// A non-blank validator from the caller wins over the one stored on the ticket.
		String safeValidator = safeValidator(validator, ticket.validatedBy());
		return deliverPending(target, ticket, safeValidator);
	}

	public static void recoverPending(class_3222 target) {
		if (target == null || target.method_5682() == null)
			return;
		for (QuestManager.RewardDeliveryTicket ticket : QuestManager.pendingRewardDeliveries(target)) {
			QuestManager.QuestDefinition recoveredQuest = ticket.snapshot().toQuestDefinition(ticket.questId());
			// A failed result sends nothing and leaves the ticket pending for a later attempt.
			DeliveryResult result = deliver(target, recoveredQuest, ticket.questId(), ticket.validatedBy());
			if (result.success())
				GameplayFeedback.send(target, GameplayNotice.Kind.REWARD, "Récompense de quête récupérée : " + ticket.snapshot().title + ".");
		}
	}

	private static DeliveryResult deliverPending(class_3222 target, QuestManager.RewardDeliveryTicket initialTicket, String validator) {
		int questId = initialTicket.questId();
		QuestManager.RewardSnapshot snapshot = initialTicket.snapshot();
		QuestManager.QuestDefinition quest = snapshot.toQuestDefinition(questId);
		RpProfile profile = RpDataManager.get(target);
		String receiptId = "quest:" + questId;
		// The receipt, keyed "quest:<id>", records whether profile effects were applied and which
		// documents are owed. A null receipt aborts before any change.
		RpProfile.QuestRewardReceipt receipt = profile.getOrCreateQuestRewardReceipt(receiptId);
		if (receipt == null)
			return DeliveryResult.error("Identifiant de reçu de récompense invalide.");
		int reputationDelta = 0;
		int awardedExperience = 0;
		String progressionReason = "reprise d'un reçu existant";
		GuildProgressionManager.Eligibility eligibilityAnnouncement = null;
		RpProfile.PromotionReviewState eligibilityAnnouncementSnapshot = null;
		// Skipped on retry once the receipt is marked, so reputation, permit, mastery, history and
		// XP are granted once. A retry then reports zero deltas and the "reprise" reason.
		if (!receipt.isProfileEffectsApplied()) {
			int reputationBefore = profile.getReputation();
			if (snapshot.reputationReward != 0)
				profile.setReputation(reputationBefore + snapshot.reputationReward);
			// The delta is read back from the profile after the setter, not copied from the
			// snapshot.
			reputationDelta = profile.getReputation() - reputationBefore;
			// A document is owed only when the snapshot names a permit and addPermit returns true;
			// mastery follows the same rule.
			boolean permitOwed = !snapshot.rewardPermit.isBlank() && profile.addPermit(snapshot.rewardPermit);
			boolean masteryOwed = !snapshot.rewardMastery.isBlank() && profile.addMasteredJob(snapshot.rewardMastery);
			GuildProgressionManager.QuestCreditResult progression = GuildProgressionManager.handleQuestReward(target, profile, quest);
			progressionReason = progression.reason();
			if (progression.eligibility().eligible()) {
				// The review state is captured before the announcement is recorded, so it can be
				// restored if the save below fails.
				eligibilityAnnouncementSnapshot = profile.promotionReviewState();
				if (profile.recordPromotionEligibilityAnnouncement(progression.eligibility().targetRank()))
					eligibilityAnnouncement = progression.eligibility();
			}
			profile.addQuestHistory("Quête validée : " + snapshot.title
					+ " | Validée par " + validator
					+ " | Preuves : " + snapshot.proofText
					+ " | Récompense : " + snapshot.rewardText);
			receipt.markProfileEffectsApplied(permitOwed, masteryOwed);
			// Skill XP is 10, plus twice any positive reputation reward, plus the coin amount
			// capped at 20, with a floor of 8. For example, reputation 5 and 30 coins give
			// 10+10+20=40.
			int skillExperience = Math.max(8, 10 + Math.max(0, snapshot.reputationReward) * 2 + Math.min(20, Math.max(0, snapshot.rewardCoinAmount)));
			awardedExperience = JobSkillManager.awardExperience(target, profile, skillExperience, "quete", Integer.toString(questId));
		}
		// The save must succeed before any announcement or item. On failure only the announcement
		// state is restored, and the reward stays reserved.
		if (!RpDataManager.save(target)) {
			if (eligibilityAnnouncement != null && eligibilityAnnouncementSnapshot != null)
				profile.restorePromotionReviewState(eligibilityAnnouncementSnapshot);
			return DeliveryResult.error("La récompense reste réservée : le profil n'a pas pu être sauvegardé.");
		}
		if (eligibilityAnnouncement != null)
			GuildProgressionManager.notifyEligibility(target, eligibilityAnnouncement);
		GuildCardItem.syncOwnedCards(target, profile);
		// Stages run in a fixed order and the first failure returns at once, leaving the later
		// stages for the next attempt.
		DeliveryResult coins = deliverCoins(target, questId, snapshot);
		if (!coins.success())
			return coins;
		DeliveryResult permit = deliverDocument(target, questId, snapshot, profile, validator, "permit", receipt.isPermitDocumentOwed());
		if (!permit.success())
			return permit;
		DeliveryResult mastery = deliverDocument(target, questId, snapshot, profile, validator, "mastery", receipt.isMasteryDocumentOwed());
		if (!mastery.success())
			return mastery;
		if (!QuestManager.completeRewardDelivery(target, questId))
			return DeliveryResult.error("La remise est terminée, mais son reçu final reste à confirmer.");
		StaffAuditLogger.log(target.method_5682(), "progression", validator, "Récompense quête #" + questId
				+ " joueur=" + profile.getFormattedCode()
				+ " reputation=" + reputationDelta
				+ " xp=" + awardedExperience
				+ " progression=" + progressionReason
				+ " etat=delivered");
		return DeliveryResult.success(snapshot.rewardText);
	}

	private static DeliveryResult deliverCoins(class_3222 target, int questId, QuestManager.RewardSnapshot snapshot) {
		// The ticket is reread here rather than passed in, so flags written by earlier stages or
		// attempts are seen.
		QuestManager.RewardDeliveryTicket ticket = QuestManager.rewardDelivery(target, questId);
		if (ticket == null)
			return DeliveryResult.error("Reçu monétaire introuvable.");
		if (ticket.coinDelivered())
			return DeliveryResult.success(snapshot.rewardText);
		if (snapshot.rewardCoinAmount <= 0) {
			return QuestManager.markRewardCoinDelivered(target, questId)
					? DeliveryResult.success(snapshot.rewardText)
					: DeliveryResult.error("Le reçu monétaire vide n'a pas pu être confirmé.");
		}
		// A negative baseline means no attempt has been recorded yet. Room is checked, the current
		// balance is saved as the baseline before any coin is given, and the ticket is reread to
		// pick it up.
		if (ticket.coinAttemptBaselineValue() < 0L) {
			if (!MoneyManager.canReceiveCoins(target, snapshot.rewardCoinType, snapshot.rewardCoinAmount))
				return DeliveryResult.error("Récompense conservée : libérez une place dans votre bourse.");
			long baseline = MoneyManager.getBalance(target);
			if (!QuestManager.prepareRewardCoinAttempt(target, questId, baseline))
				return DeliveryResult.error("La tentative monétaire n'a pas pu être enregistrée.");
			ticket = QuestManager.rewardDelivery(target, questId);
			if (ticket == null)
				return DeliveryResult.error("Reçu monétaire introuvable après préparation.");
		}
		// Coins already credited since the recorded baseline count toward the reward.
		long baseline = ticket.coinAttemptBaselineValue();
		long coinValue = MoneyManager.valueFor(snapshot.rewardCoinType);
		long expectedValue = safeAdd(baseline, coinValue * snapshot.rewardCoinAmount);
		long currentValue = MoneyManager.getBalance(target);
		// Observed coins are the balance gain since the baseline divided by the coin value, capped
		// at the amount. For example, baseline 100, value 10, amount 5 and balance 130 give 3
		// observed and 2 remaining. Math.max(1, coinValue) prevents division by zero.
		int observedCoins = (int) Math.min(snapshot.rewardCoinAmount, Math.max(0L, currentValue - baseline) / Math.max(1L, coinValue));
		int remainingCoins = snapshot.rewardCoinAmount - observedCoins;
		if (remainingCoins > 0) {
			if (!MoneyManager.canReceiveCoins(target, snapshot.rewardCoinType, remainingCoins))
				return DeliveryResult.error("Récompense conservée : libérez une place dans votre bourse.");
			MoneyManager.giveCoinsToInventory(target, snapshot.rewardCoinType, remainingCoins);
			currentValue = MoneyManager.getBalance(target);
		}
		// Success requires the balance to reach the baseline plus value times amount; safeAdd
		// saturates that target at Long.MAX_VALUE.
		if (currentValue < expectedValue)
			return DeliveryResult.error("Remise monétaire incomplète ; le reliquat reste dû.");
		return QuestManager.markRewardCoinDelivered(target, questId)
				? DeliveryResult.success(snapshot.rewardText)
				: DeliveryResult.error("Les pièces sont remises, mais leur reçu reste à confirmer.");
	}

	private static DeliveryResult deliverDocument(class_3222 target, int questId, QuestManager.RewardSnapshot snapshot,
			RpProfile profile, String validator, String kind, boolean owed) {
		QuestManager.RewardDeliveryTicket ticket = QuestManager.rewardDelivery(target, questId);
		if (ticket == null)
			return DeliveryResult.error("Reçu de document introuvable.");
		// Any kind other than "permit" reads the mastery flags.
		boolean delivered = "permit".equals(kind) ? ticket.permitDocumentDelivered() : ticket.masteryDocumentDelivered();
		boolean attempted = "permit".equals(kind) ? ticket.permitDocumentAttempted() : ticket.masteryDocumentAttempted();
		if (delivered)
			return DeliveryResult.success(snapshot.rewardText);
		// When no document is owed, or documents are disabled, the stage is marked delivered
		// without giving anything.
		if (!owed || !RenrenixConfig.get(target.method_5682()).documentsEnabled) {
			return QuestManager.markRewardDocumentDelivered(target, questId, kind)
					? DeliveryResult.success(snapshot.rewardText)
					: DeliveryResult.error("Le reçu de document n'a pas pu être confirmé.");
		}
		String tag = documentReceiptTag(target, questId, kind);
		// On a retry the inventory is searched first, so a document given by an interrupted
		// attempt is tagged and counted instead of duplicated.
		if (attempted && findOrTagRewardDocument(target, snapshot, profile, kind, tag)) {
			return QuestManager.markRewardDocumentDelivered(target, questId, kind)
					? DeliveryResult.success(snapshot.rewardText)
					: DeliveryResult.error("Le document est présent, mais son reçu reste à confirmer.");
		}
		// A negative result from this inventory query is treated as having no free slot.
		if (target.method_31548().method_7376() < 0)
			return DeliveryResult.error("Document officiel conservé : libérez une place dans votre sac.");
		// The attempt flag is stored before the document is created, so a later retry searches
		// before giving again.
		if (!attempted && !QuestManager.prepareRewardDocumentAttempt(target, questId, kind))
			return DeliveryResult.error("La tentative de document n'a pas pu être enregistrée.");
		if ("permit".equals(kind))
			ProgressionDocumentSupport.givePermitDocument(target.method_5682(), validator, target, profile, snapshot.rewardPermit);
		else
			ProgressionDocumentSupport.giveMasteryDocument(target.method_5682(), validator, target, profile, snapshot.rewardMastery, snapshot.title);
		// Delivery is confirmed by finding the document in the inventory, not by trusting the give
		// call.
		if (!findOrTagRewardDocument(target, snapshot, profile, kind, tag))
			return DeliveryResult.error("Le document officiel reste dû : remise physique non confirmée.");
		return QuestManager.markRewardDocumentDelivered(target, questId, kind)
				? DeliveryResult.success(snapshot.rewardText)
				: DeliveryResult.error("Le document est remis, mais son reçu reste à confirmer.");
	}

	/**
	 * Scans every slot. A stack already carrying this receipt tag ends the search with true.
	 * Otherwise the last untagged stack whose DocumentType and Title match is stamped with the
	 * tag. Returns false when neither is found.
	 */
	private static boolean findOrTagRewardDocument(class_3222 target, QuestManager.RewardSnapshot snapshot,
			RpProfile profile, String kind, String receiptTag) {
		class_1799 matching = null;
		for (int slot = 0; slot < target.method_31548().method_5439(); slot++) {
			class_1799 stack = target.method_31548().method_5438(slot);
			class_2487 nbt = stack.method_7969();
			if (nbt == null)
				continue;
			if (receiptTag.equals(nbt.method_10558(DOCUMENT_RECEIPT_TAG)))
				return true;
			// Permit titles are "<permit> - Code <code>", while mastery uses the fixed "Certificat
			// de Maîtrise - Code <code>".
			String expectedTitle = "permit".equals(kind)
					? snapshot.rewardPermit + " - Code " + profile.getFormattedCode()
					: "Certificat de Maîtrise - Code " + profile.getFormattedCode();
			String expectedType = "permit".equals(kind) ? "permis" : "certificat";
			if (expectedType.equals(nbt.method_10558("DocumentType"))
					&& expectedTitle.equals(nbt.method_10558("Title"))
					&& nbt.method_10558(DOCUMENT_RECEIPT_TAG).isEmpty())
				matching = stack;
		}
		if (matching == null)
			return false;
		matching.method_7948().method_10582(DOCUMENT_RECEIPT_TAG, receiptTag);
		target.method_31548().method_5431();
		return true;
	}

	private static String documentReceiptTag(class_3222 target, int questId, String kind) {
		// Combines target.method_5845(), the quest id and the kind, so the permit and mastery tags
		// of the same quest differ.
		return "quest:" + target.method_5845() + ":" + questId + ":" + kind;
	}

	/**
	 * Fallback order is the caller's value, then the persisted value, both trimmed, then a fixed
	 * guild name.
	 */
	private static String safeValidator(String requested, String persisted) {
		if (requested != null && !requested.isBlank())
			return requested.trim();
		if (persisted != null && !persisted.isBlank())
			return persisted.trim();
		return "Guilde d'Renrenix";
	}

	/**
	 * A positive overflow saturates at Long.MAX_VALUE, and negative sums are clamped to 0.
	 */
	private static long safeAdd(long left, long right) {
		if (right > 0 && left > Long.MAX_VALUE - right)
			return Long.MAX_VALUE;
		return Math.max(0L, left + right);
	}

	/**
	 * Errors carry an empty rewardText, and every success carries the same fixed message.
	 */
	public record DeliveryResult(boolean success, String message, String rewardText) {
		private static DeliveryResult success(String rewardText) {
			return new DeliveryResult(true, "Récompense remise.", rewardText);
		}

		private static DeliveryResult error(String message) {
			return new DeliveryResult(false, message, "");
		}
	}
}
