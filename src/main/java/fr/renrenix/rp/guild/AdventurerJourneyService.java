/*
 * Finishes a successful guild admission through the hook installed by register, and recoverPending
 * later retries a purse that is still pending. The purse is delivered in saved steps. It first
 * reserves a coin count, then records the balance as a baseline, then gives only the coins not yet
 * reflected in the balance, and finally marks the delivery done. The profile is saved before each
 * next step, so an interrupted delivery resumes from the stored state instead of paying twice. A
 * job objective is assigned after admission, and on recovery only when the purse completes and no
 * objective is active.
 */
package fr.renrenix.rp.guild;

import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.QuestRewardService;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_3222;

/**
 * Completes a guild admission: delivers the starting purse and assigns a
 * first job objective.
 */
public final class AdventurerJourneyService {
    private AdventurerJourneyService() {
    }

    public static void register() {
        // Must run for admit's default hook to pay the purse and assign an objective.
        GuildAdmissionService.setSuccessHook(AdventurerJourneyService::afterAdmission);
    }

    public static void afterAdmission(class_3222 player, GuildAdmissionService.Result result) {
        if (player == null || result == null || !result.success())
            return;

        deliverStartingPurse(player, result.assignedJob());
        // true replaces whatever objective the player already has.
        assignConfiguredObjective(player, result.assignedJob(), true);
        player.method_7353(RpText.success("Votre intégration est terminée : vous êtes désormais Aventurier " + JobType.staffName(result.assignedJob()) + "."), false);
    }

    public static void recoverPending(class_3222 player) {
        if (player == null || player.method_5682() == null) return;
        QuestRewardService.recoverPending(player);
        RpProfile profile = RpDataManager.get(player);
        // Recovery applies only to non-civil guild members with a purse still pending.
        if (!profile.hasPendingStartingPurseDelivery() || !profile.hasGuildCard()
            || "civil".equals(JobType.normalize(profile.getJob()))) {
            return;
        }

        String job = JobType.normalize(profile.getJob());
        if (deliverStartingPurse(player, job)) {
            assignConfiguredObjective(player, job, false);
        }
    }

    /**
     * Returns false when the reservation could not be saved or fully paid.
     * The pending state is kept so a later call can retry without granting a
     * second allocation.
     */
    private static boolean deliverStartingPurse(class_3222 player, String job) {
        RpProfile profile = RpDataManager.get(player);
        int configuredCoins = JobLoadoutManager.startingPurseSilverCoins(player.method_5682(), job);
        // A new reservation is made only when none is pending; a purse already received counts as
        // delivered.
        if (!profile.hasPendingStartingPurseDelivery()) {
            if (profile.hasReceivedStartingPurse()) return true;
            if (!profile.reserveStartingPurse(configuredCoins)) return false;
            if (!RpDataManager.save(player)) {
                // The in-memory reservation is undone so it matches the unsaved profile on disk.
                profile.releaseStartingPurseReservation();
                player.method_7353(RpText.error("Votre bourse de départ n'a pas pu être enregistrée. La remise sera retentée sans créer de doublon."), false);
                return false;
            }
        }

        int pendingCoins = profile.getStartingPursePendingSilverCoins();
        // A reservation of zero or fewer coins completes at once with nothing given.
        if (pendingCoins <= 0) {
            profile.markStartingPurseDelivered();
            return RpDataManager.save(player);
        }

        // A negative baseline means none was recorded. The current balance is stored and saved
        // before any coin is given, so that later attempts can see what was already paid.
        if (profile.getStartingPurseDeliveryBaselineValue() < 0L) {
            if (!MoneyManager.canReceiveCoins(player, "argent", pendingCoins)) {
                player.method_7353(RpText.info("Votre bourse de départ est conservée. Libérez une place dans votre bourse pour la recevoir."), false);
                return false;
            }
            long baseline = MoneyManager.getBalance(player);
            if (!profile.prepareStartingPurseDelivery(baseline) || !RpDataManager.save(player)) {
                player.method_7353(RpText.error("La remise de votre bourse reste en attente d'une sauvegarde sûre."), false);
                return false;
            }
        } else if (!RpDataManager.save(player)) {
            return false;
        }

        long baseline = profile.getStartingPurseDeliveryBaselineValue();
        // Each silver coin counts as 5 balance units. With baseline 100 and 10 coins pending, the
        // expected balance is 150.
        long expectedValue = safeAdd(baseline, pendingCoins * 5L);
        long currentValue = MoneyManager.getBalance(player);
        // Any rise since the baseline counts as coins already given. With a balance of 120, that
        // is min(10, 20 / 5) = 4 observed, and 6 remain to give.
        int observedCoins = (int) Math.min(pendingCoins, Math.max(0L, currentValue - baseline) / 5L);
        int remainingCoins = pendingCoins - observedCoins;
        if (remainingCoins > 0) {
            if (!MoneyManager.canReceiveCoins(player, "argent", remainingCoins)) {
                player.method_7353(RpText.info("Votre bourse de départ est toujours réservée. Libérez une place dans votre bourse."), false);
                return false;
            }
            MoneyManager.giveCoinsToInventory(player, "argent", remainingCoins);
            currentValue = MoneyManager.getBalance(player);
        }
        // If the balance is still short after giving coins, the delivery stays pending for a later
        // retry.
        if (currentValue < expectedValue) {
            player.method_7353(RpText.error("La remise physique est incomplète ; le solde restant est conservé."), false);
            return false;
        }

        profile.markStartingPurseDelivered();
        if (!RpDataManager.save(player)) return false;
        player.method_7353(RpText.coin("Bourse de départ : " + pendingCoins + " pièce(s) d'argent."), false);
        StaffAuditLogger.log(player.method_5682(), "economie", "Système", "bourse depart joueur=" + player.method_5477().getString() + " job=" + job + " argent=" + pendingCoins);
        return true;
    }

    private static long safeAdd(long left, long right) {
        // Clamps to Long.MAX_VALUE instead of overflowing, and floors the sum at 0.
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return Math.max(0L, left + right);
    }

    private static void assignConfiguredObjective(class_3222 player, String job, boolean replaceCurrent) {
        // With replaceCurrent false, an already active objective is kept.
        if (!replaceCurrent
            && ObjectiveManager.activeFor(player.method_5682(), player.method_5667()) != null) {
            return;
        }

        ObjectiveManager.ObjectiveDefinition objective = ObjectiveManager.assignJobObjective(player, job);
        if (objective == null) return;
        RenrenixPackets.sendObjective(player, objective);
        player.method_7353(RpText.info("Premier objectif de métier : " + objective.title + "."), false);
    }
}
