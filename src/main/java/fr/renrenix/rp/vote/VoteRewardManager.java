/*
 * Takes vote confirmations from registered connectors, external callers or administrators, and
 * credits the player's vote ledger. confirm() runs the work inline or queues it on the server's
 * executor. That work checks the config, validates the input, checks that a profile exists, and
 * applies the claim inside RpDataManager.updateProfile. After a claim, pending silver coins are
 * handed to the player if online, and an accepted vote is audit-logged. The returned future is
 * completed on every path, including INTERNAL_ERROR on a RuntimeException. menuSnapshot turns the
 * ledger and VoteCooldownPolicy into a VoteMenuSnapshot.
 */
package fr.renrenix.rp.vote;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Applies confirmed, duplicate-safe vote rewards. */
public final class VoteRewardManager {
    /**
     * This constant, not the config's silverCoinsPerConfirmedVote, is what gets passed to the
     * ledger.
     */
    public static final int REWARD_SILVER_COINS = 1;

    /**
     * Connector ids for each server, held in a set so registering the same id twice keeps one
     * entry; every access locks on the map itself.
     */
    private static final Map<MinecraftServer, Set<String>> CONNECTORS = new WeakHashMap<>();

    private VoteRewardManager() {}

    /**
     * Throws if the id is blank, longer than 64 characters or has control characters. The returned
     * sink calls confirm with the cleaned id as the confirmation source.
     */
    public static VoteConfirmationSink installConnector(MinecraftServer server, String connectorId) {
        if (server == null) throw new IllegalArgumentException("Serveur manquant");
        String cleanConnectorId = cleanConnectorId(connectorId);
        synchronized (CONNECTORS) {
            CONNECTORS.computeIfAbsent(server, ignored -> new HashSet<>()).add(cleanConnectorId);
        }
        return (playerUuid, site, eventId, confirmedAt) -> confirm(
                server, playerUuid, site, eventId, confirmedAt, cleanConnectorId);
    }

    public static boolean uninstallConnector(MinecraftServer server, String connectorId) {
        if (server == null) throw new IllegalArgumentException("Serveur manquant");
        String cleanConnectorId = cleanConnectorId(connectorId);
        synchronized (CONNECTORS) {
            Set<String> connectors = CONNECTORS.get(server);
            // Returns false when the id was never registered for this server. An emptied set is
            // dropped, so hasAutomaticConnector then reports false.
            if (connectors == null || !connectors.remove(cleanConnectorId)) return false;
            if (connectors.isEmpty()) CONNECTORS.remove(server);
            return true;
        }
    }

    public static CompletionStage<VoteRewardResult> confirm(
            MinecraftServer server, UUID playerUuid, VoteSite site,
            String eventId, Instant confirmedAt) {
        // Calls without a connector are recorded with the source "external-api".
        return confirm(server, playerUuid, site, eventId, confirmedAt, "external-api");
    }

    static CompletionStage<VoteRewardResult> confirm(
            MinecraftServer server, UUID playerUuid, VoteSite site,
            String eventId, Instant confirmedAt, String confirmationSource) {
        CompletableFuture<VoteRewardResult> result = new CompletableFuture<>();
        // With no server there is nowhere to run the work, so the future completes at once as
        // INVALID_CONFIRMATION.
        if (server == null) {
            result.complete(new VoteRewardResult(
                    VoteRewardResult.Outcome.INVALID_CONFIRMATION, site, 0L, 0L));
            return result;
        }
        Runnable work = () -> {
            // An invalid source fails inside cleanConnectorId with an IllegalArgumentException,
            // which is a RuntimeException; it is caught here and becomes INTERNAL_ERROR instead of
            // an uncompleted future.
            try {
                result.complete(confirmOnServerThread(
                        server, playerUuid, site, eventId, confirmedAt,
                        cleanConnectorId(confirmationSource)));
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.error("Impossible de traiter une confirmation de vote", exception);
                result.complete(new VoteRewardResult(
                        VoteRewardResult.Outcome.INTERNAL_ERROR, site, 0L, 0L));
            }
        };
        // Runs the work inline when method_18854 returns true; otherwise queues it with
        // server.execute, and the future completes later.
        if (server.method_18854()) work.run();
        else server.execute(work);
        return result;
    }

    /** Manual fallback for administrators, when enabled in the config. */
    public static CompletionStage<VoteRewardResult> confirmByAdministrator(
            MinecraftServer server, UUID playerUuid, VoteSite site,
            String eventId, Instant confirmedAt, String administratorName) {
        // When the fallback is off, returns DISABLED without scheduling anything. The
        // administrator name is cleaned on the caller's thread, so an invalid name throws here
        // rather than completing the future.
        if (server == null || !VoteRewardConfig.get(server).administratorFallbackEnabled) {
            return CompletableFuture.completedFuture(new VoteRewardResult(
                    VoteRewardResult.Outcome.DISABLED, site, 0L, 0L));
        }
        return confirm(server, playerUuid, site, eventId, confirmedAt,
                "admin:" + cleanConnectorId(administratorName));
    }

    public static PlayerVoteLedger.Snapshot status(class_3222 player) {
        // A null player gets the snapshot of a new, empty ledger.
        return player == null ? new PlayerVoteLedger().snapshot()
                : RpDataManager.get(player).getVoteRewardSnapshot();
    }

    public static PlayerVoteLedger.Snapshot status(RpProfile profile) {
        return profile == null ? new PlayerVoteLedger().snapshot() : profile.getVoteRewardSnapshot();
    }

    /** Read-only snapshot for the vote menu. */
    public static VoteMenuSnapshot menuSnapshot(class_3222 player) {
        // The current time is read once, so every site is compared with the same now.
        PlayerVoteLedger.Snapshot snapshot = status(player);
        long now = System.currentTimeMillis();
        java.util.ArrayList<VoteSiteStatus> statuses = new java.util.ArrayList<>(VoteSite.values().length);
        java.util.ArrayList<Long> nextVoteAt = new java.util.ArrayList<>(VoteSite.values().length);
        for (VoteSite site : VoteSite.values()) {
            // Inactive sites always show as CLAIMED with a zero deadline, whatever the ledger
            // holds.
            if (!site.active()) {
                statuses.add(VoteSiteStatus.CLAIMED);
                nextVoteAt.add(0L);
                continue;
            }
            PlayerVoteLedger.SiteStatus reward = snapshot.site(site);
            // A site with no ledger entry gets deadline 0. Otherwise the deadline comes from the
            // last confirmation time, and the site is AVAILABLE only when canVoteAgain(deadline,
            // now) holds.
            long deadline = reward == null ? 0L
                    : VoteCooldownPolicy.nextVoteAtEpochMillis(
                    site, reward.lastConfirmedAtEpochMillis());
            nextVoteAt.add(deadline);
            statuses.add(VoteCooldownPolicy.canVoteAgain(deadline, now)
                    ? VoteSiteStatus.AVAILABLE : VoteSiteStatus.CLAIMED);
        }
        return new VoteMenuSnapshot(
                statuses, nextVoteAt, snapshot.activeRewardedSiteCount());
    }

    public static Set<String> installedConnectors(MinecraftServer server) {
        synchronized (CONNECTORS) {
            Set<String> connectors = CONNECTORS.get(server);
            // Returns a read-only copy made under the lock, so callers can iterate it without
            // holding the lock.
            return connectors == null ? Set.of() : Collections.unmodifiableSet(new HashSet<>(connectors));
        }
    }

    public static boolean hasAutomaticConnector(MinecraftServer server) {
        return !installedConnectors(server).isEmpty();
    }

    /**
     * Also drops the cached configs, so the next get() reads the file again.
     */
    public static void clearRuntime() {
        synchronized (CONNECTORS) {
            CONNECTORS.clear();
        }
        VoteRewardConfig.clearRuntime();
    }

    /**
     * The checks run in order: the config switches and money, then the input, then whether a
     * profile exists; the ledger is touched only after all three pass.
     */
    private static VoteRewardResult confirmOnServerThread(
            MinecraftServer server, UUID playerUuid, VoteSite site,
            String eventId, Instant confirmedAt, String confirmationSource) {
        VoteRewardConfig config = VoteRewardConfig.get(server);
        if (!config.enabled || !RenrenixConfig.get(server).moneyEnabled) {
            return new VoteRewardResult(VoteRewardResult.Outcome.DISABLED, site, 0L, 0L);
        }
        if (!validConfirmation(config, playerUuid, site, eventId, confirmedAt)) {
            return new VoteRewardResult(VoteRewardResult.Outcome.INVALID_CONFIRMATION, site, 0L, 0L);
        }
        if (!RpDataManager.hasProfile(server, playerUuid)) {
            return new VoteRewardResult(VoteRewardResult.Outcome.UNKNOWN_PLAYER, site, 0L, 0L);
        }

        // The profile lambda cannot assign local variables, so its results come out through these
        // holders.
        java.util.concurrent.atomic.AtomicReference<PlayerVoteLedger.ClaimResult> claim =
                new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicReference<PlayerVoteLedger.Snapshot> snapshot =
                new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicReference<Long> bankBalance =
                new java.util.concurrent.atomic.AtomicReference<>(0L);
        boolean persisted = RpDataManager.updateProfile(server, playerUuid, profile -> {
            claim.set(profile.applyConfirmedVoteReward(
                    site, eventId.trim(), confirmedAt.toEpochMilli(),
                    REWARD_SILVER_COINS));
            snapshot.set(profile.getVoteRewardSnapshot());
            bankBalance.set(profile.getBank());
        });
        PlayerVoteLedger.ClaimResult claimResult = claim.get();
        // A null snapshot means the lambda did not run, and the count is reported as 0.
        long confirmations = snapshot.get() == null ? 0L : snapshot.get().site(site).confirmedVotes();
        if (claimResult == PlayerVoteLedger.ClaimResult.DUPLICATE) {
            class_3222 onlinePlayer = server.method_3760().method_14602(playerUuid);
            // Pending coins are still handed out on a duplicate, so a repeated confirmation can
            // deliver coins that an earlier attempt left pending.
            if (onlinePlayer != null) deliverPendingRewards(onlinePlayer);
            return new VoteRewardResult(
                    duplicateOutcome(persisted), site, bankBalance.get(), confirmations);
        }
        if (claimResult == PlayerVoteLedger.ClaimResult.BANK_OVERFLOW) {
            return new VoteRewardResult(VoteRewardResult.Outcome.BANK_OVERFLOW, site, bankBalance.get(), confirmations);
        }
        if (claimResult == PlayerVoteLedger.ClaimResult.LEDGER_FULL) {
            return new VoteRewardResult(VoteRewardResult.Outcome.LEDGER_FULL, site, bankBalance.get(), confirmations);
        }
        // Any other claim result, including null when the lambda did not run, is reported as
        // INVALID_CONFIRMATION.
        if (claimResult != PlayerVoteLedger.ClaimResult.ACCEPTED) {
            return new VoteRewardResult(VoteRewardResult.Outcome.INVALID_CONFIRMATION,
                    site, bankBalance.get(), confirmations);
        }

        // The ledger stores the reward as pending coins; they reach the bag here only when the
        // player is online, and otherwise stay pending for a later deliverPendingRewards call.
        class_3222 onlinePlayer = server.method_3760().method_14602(playerUuid);
        if (onlinePlayer != null) deliverPendingRewards(onlinePlayer);
        StaffAuditLogger.log(server, "economie", "Vote/" + confirmationSource,
                "Vote confirmé " + site.id() + " eventId=" + eventId.trim()
                        + " joueur=" + playerUuid + " piece_argent=+1");
        // If updateProfile reports that the profile was not saved, the reward still stands but is
        // reported as REWARDED_SAVE_PENDING.
        return new VoteRewardResult(persisted
                ? VoteRewardResult.Outcome.REWARDED
                : VoteRewardResult.Outcome.REWARDED_SAVE_PENDING,
                site, bankBalance.get(), confirmations);
    }

    /**
     * Takes all pending coins out of the profile before giving them. If giveCoins fails, they are
     * put back and saved, and the method returns 0; for example, 3 pending coins and a failed give
     * leave 3 pending.
     */
    public static int deliverPendingRewards(class_3222 player) {
        if (player == null) return 0;
        RpProfile profile = RpDataManager.get(player);
        int pending = profile.takePendingVoteSilverCoins();
        if (pending <= 0) return 0;
        if (!MoneyManager.giveCoins(
                player, "argent", pending)) {
            profile.restorePendingVoteSilverCoins(pending);
            RpDataManager.save(player);
            return 0;
        }
        player.method_7353(RpText.coin(pending == 1
                ? "Vote confirmé : 1 pièce d'argent ajoutée à votre sac."
                : "Votes confirmés : " + pending + " pièces d'argent ajoutées à votre sac."), false);
        return pending;
    }

    private static boolean validConfirmation(
            VoteRewardConfig config, UUID playerUuid, VoteSite site,
            String eventId, Instant confirmedAt) {
        // Inactive sites such as DISCORDL are rejected here, before any ledger access.
        if (playerUuid == null || site == null || !site.active() || confirmedAt == null
                || !PlayerVoteLedger.isValidEventId(eventId)) return false;
        try {
            // toEpochMilli throws ArithmeticException for an Instant outside the long millisecond
            // range, which is treated as an invalid confirmation.
            long confirmedMillis = confirmedAt.toEpochMilli();
            long now = System.currentTimeMillis();
            return VoteConfirmationPolicy.isTimestampAccepted(
                    now, confirmedMillis,
                    config.maximumFutureClockSkewSeconds, config.maximumConfirmationAgeDays);
        } catch (ArithmeticException exception) {
            return false;
        }
    }

    /**
     * DUPLICATE_SAVE_PENDING is not counted by VoteRewardResult.durablyProcessed.
     */
    static VoteRewardResult.Outcome duplicateOutcome(boolean persisted) {
        return persisted ? VoteRewardResult.Outcome.DUPLICATE
                : VoteRewardResult.Outcome.DUPLICATE_SAVE_PENDING;
    }

    private static String cleanConnectorId(String connectorId) {
        // A null or blank id, more than 64 characters after trimming, or any ISO control character
        // throws IllegalArgumentException; otherwise the trimmed id is returned.
        String clean = connectorId == null ? "" : connectorId.trim();
        if (clean.isEmpty() || clean.length() > 64
                || clean.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Identifiant de connecteur invalide");
        }
        return clean;
    }
}
