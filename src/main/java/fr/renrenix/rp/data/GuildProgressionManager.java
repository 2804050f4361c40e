package fr.renrenix.rp.data;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_3222;

/**
 * Guild promotion files: a card holder moves to the next rank once enough progression quests
 * were validated since the last promotion and the reputation reaches the threshold of the current
 * rank. The promotion itself stays a staff decision; this class only computes and records.
 */
public final class GuildProgressionManager {
    private GuildProgressionManager() {
    }

    /** targetRank is "" at the highest rank, which never becomes eligible. */
    public record Eligibility(String currentRank, String targetRank, int validatedQuests, int requiredQuests,
                              int reputation, int requiredReputation, boolean eligible) {
    }

    public record QuestCreditResult(boolean credited, String reason, Eligibility eligibility) {
    }

    /**
     * Compares the profile with the threshold of its current rank. Without a threshold (highest
     * rank, or none configured) nothing is required and nothing is eligible.
     */
    public static Eligibility eligibility(RpProfile profile, RenrenixConfig.GuildProgressionSettings settings) {
        String current = profile.getGuildRank();
        GuildRank rank = GuildRank.fromString(current);
        GuildRank[] ranks = GuildRank.values();
        String target = rank == null || rank.ordinal() + 1 >= ranks.length ? "" : ranks[rank.ordinal() + 1].id();
        RenrenixConfig.PromotionThreshold threshold = settings == null ? null : settings.thresholdFor(current);
        int validated = profile.getValidatedQuestsSincePromotion();
        int reputation = profile.getReputation();
        if (threshold == null || target.isEmpty()) {
            return new Eligibility(current, target, validated, 0, reputation, 0, false);
        }
        boolean eligible = validated >= threshold.validatedQuestQuota && reputation >= threshold.minimumReputation;
        return new Eligibility(current, target, validated, threshold.validatedQuestQuota,
                reputation, threshold.minimumReputation, eligible);
    }

    /** The file is complete and targetRank is exactly the next rank. */
    public static boolean isReadyForManualPromotion(RpProfile profile, String targetRank,
                                                    RenrenixConfig.GuildProgressionSettings settings) {
        Eligibility eligibility = eligibility(profile, settings);
        return eligibility.eligible() && GuildRank.isValid(targetRank)
                && eligibility.targetRank().equals(GuildRank.normalize(targetRank));
    }

    /** Restarts the quest count and holds notifications for the configured cooldown. */
    public static void recordManualPromotion(RpProfile profile, String promotedRank,
                                             RenrenixConfig.GuildProgressionSettings settings, long now) {
        profile.recordManualPromotion(promotedRank, now, settings.reviewNotificationCooldownSeconds * 1000L);
    }

    /**
     * Credits a validated quest toward the next rank when the quest gives progression credit, the
     * player holds a card and its rank does not exceed the quest's ceiling. The caller saves.
     */
    public static QuestCreditResult handleQuestReward(class_3222 player, RpProfile profile, QuestManager.QuestDefinition quest) {
        RenrenixConfig.GuildProgressionSettings settings = RenrenixConfig.get(player.method_5682()).guildProgression;
        String reason;
        boolean credited = false;
        if (quest == null || !quest.progressionCredit) {
            reason = "quête sans crédit de progression";
        } else if (!profile.hasGuildCard()) {
            reason = "aucune plaquette de Guilde";
        } else if (aboveCeiling(profile, quest)) {
            reason = "rang au-delà du plafond " + quest.progressionMaxRank;
        } else {
            profile.incrementValidatedQuestsSincePromotion();
            credited = true;
            reason = "quête de progression créditée";
        }
        return new QuestCreditResult(credited, reason, eligibility(profile, settings));
    }

    /**
     * Null when the quest may be accepted. A progression quest is refused above its rank ceiling,
     * during the cooldown after a promotion, and once the file is already complete; in that last
     * case the eligibility is recorded on the profile, which the caller saves.
     */
    public static String progressionQuestAcceptanceDenial(RpProfile profile, QuestManager.QuestDefinition quest,
                                                          RenrenixConfig.GuildProgressionSettings settings, long now) {
        if (quest == null || !quest.progressionCredit) return null;
        if (aboveCeiling(profile, quest)) {
            return "Cette quête de progression est réservée aux rangs " + quest.progressionMaxRank + " et inférieurs.";
        }
        if (RpProfile.PROMOTION_REVIEW_REVIEWED.equals(profile.getPromotionReviewStatus())
                && profile.getPromotionReviewCooldownUntil() > now) {
            return "Votre promotion est toute récente : patientez avant une nouvelle quête de progression.";
        }
        Eligibility eligibility = eligibility(profile, settings);
        if (eligibility.eligible()) {
            profile.recordPromotionEligibility(eligibility.targetRank());
            return "Votre dossier pour le rang " + eligibility.targetRank()
                    + " est complet : faites-vous examiner par la Guilde avant une nouvelle quête de progression.";
        }
        return null;
    }

    public static void notifyEligibility(class_3222 player, Eligibility eligibility) {
        if (player == null || eligibility == null || !eligibility.eligible()) return;
        player.method_7353(RpText.success("Votre dossier de promotion vers le rang " + eligibility.targetRank()
                + " est complet : présentez-vous à la Guilde pour votre examen."), false);
    }

    /**
     * For a loaded card holder: the first time a file becomes complete for a rank, records it,
     * saves, and tells the player. A failed save undoes the record and says nothing.
     */
    public static void recalculateEligibility(class_3222 player) {
        RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
        if (profile == null || !profile.isFirstJoinCompleted() || !profile.hasGuildCard()) return;
        Eligibility eligibility = eligibility(profile, RenrenixConfig.get(player.method_5682()).guildProgression);
        if (!eligibility.eligible()) return;
        RpProfile.PromotionReviewState before = profile.promotionReviewState();
        if (!profile.recordPromotionEligibility(eligibility.targetRank())) return;
        if (!RpDataManager.save(player)) {
            profile.restorePromotionReviewState(before);
            return;
        }
        notifyEligibility(player, eligibility);
    }

    private static boolean aboveCeiling(RpProfile profile, QuestManager.QuestDefinition quest) {
        GuildRank rank = GuildRank.fromString(profile.getGuildRank());
        GuildRank ceiling = GuildRank.fromString(quest.progressionMaxRank);
        return rank != null && ceiling != null && rank.level() > ceiling.level();
    }
}
