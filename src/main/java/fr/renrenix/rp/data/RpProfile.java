/*
 * Stores one role-play character's persisted state: identity, jobs, purse and bank, guild rank and
 * promotion review, lives, reputation, histories, per-job skill progress, recipe knowledge and
 * duplicate-guard receipts. Setters and many getters clamp or clean values, and normalize()
 * repairs a loaded profile in one pass: it clamps numbers, rebuilds null collections, fills older
 * fields and merges job-skill entries under canonical job keys. Multi-step flows (starting purse
 * delivery, alchemy manuscript learning, bank deposits, vote rewards) are small state machines,
 * and their snapshot and restore methods let callers undo a change. The nested JobSkillProgress
 * holds per-job points, loadouts and skill-tree data, with its own normalize and merge rules.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.jobs.JobType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Only the bank receipt, starting purse and quest receipt methods are synchronized on this
 * instance. The other methods take no lock, so callers that mutate from several threads must
 * coordinate access themselves.
 */
public class RpProfile {
    /**
     * Each receipt list is capped. When an add pushes a list past its cap, the front (oldest)
     * entries are dropped. The normalize helpers likewise keep only the newest entries, up to the
     * cap.
     */
    private static final int MAX_ALCHEMY_EXPERIENCE_RECEIPTS = 256;
    private static final int MAX_TAVERN_EXPERIENCE_RECEIPTS = 512;
    private static final int MAX_FORGE_EXPERIENCE_RECEIPTS = 256;
    /**
     * Bank receipts are not evicted when the cap is reached. depositBankOnce refuses new deposits
     * once 4096 receipts are held, so retainBankReceipts must prune the list before further
     * deposits can succeed.
     */
    private static final int MAX_BANK_TRANSACTION_RECEIPTS = 4096;
    private static final int MAX_QUEST_REWARD_RECEIPTS = 1024;
    /**
     * Quarantine key used when a job-skill entry's raw key is null. The maps are rebuilt in
     * TreeMaps with natural ordering, and those throw on a null key.
     */
    private static final String NULL_JOB_QUARANTINE_KEY = "\0legacy-null-job-key";
    /**
     * Starting purse lifecycle: available moves to pending through reserveStartingPurse, then to
     * delivering through prepareStartingPurseDelivery, then to delivered through
     * markStartingPurseDelivered. releaseStartingPurseReservation moves pending back to available.
     */
    public static final String STARTING_PURSE_AVAILABLE = "available";
    public static final String STARTING_PURSE_PENDING = "pending";
    public static final String STARTING_PURSE_DELIVERING = "delivering";
    public static final String STARTING_PURSE_DELIVERED = "delivered";
    /**
     * Review status values. pending must carry a non-blank review rank, otherwise restore and
     * normalize downgrade it to none. reviewed is set by recordManualPromotion together with a
     * cooldown deadline.
     */
    public static final String PROMOTION_REVIEW_NONE = "none";
    public static final String PROMOTION_REVIEW_PENDING = "pending";
    public static final String PROMOTION_REVIEW_REVIEWED = "reviewed";

    /**
     * Read by getFormattedCode and by the "legacy-" character token fallback. normalize() only
     * floors it at 0 and does not re-run the assignability check.
     */
    private int playerCode = 0;
    /**
     * Blank or null means the token has not been assigned yet. getCharacterToken and normalize
     * then derive "legacy-" plus the four-digit player code.
     */
    private String characterToken = "";
    private String firstName = "";
    private String lastName = "";

    private int age = 0;                                      // Âge RP
    private String shortDescription = "Aucune description physique."; // Description IRL courte
    private String additionalInformation = "";                // Renseignements additionnels
    private String rpTitle = "";                           // Titre personnalisé

    /**
     * job can hold a guild role or a combat job. combatJob is only ever set to an id that JobType
     * reports as a combat job, and getCombatJob falls back when the stored value is not one.
     */
    private String job = "civil";
    private String combatJob = "civil";
    /**
     * Null marks a profile whose outfit exemptions were never computed. normalizeOutfitExemptions
     * seeds it from the combat job only in that case, while new characters start with an empty
     * list.
     */
    private java.util.List<String> legacyOutfitExemptJobs;
    /**
     * 0 on profiles stored before the field existed. normalizeOutfitExemptions runs its version 1
     * and version 2 steps for lower values and then raises the field to at least 2.
     */
    private int firstEquipmentMigrationVersion;
    /**
     * Null until getShamanLinks first builds it. Which variant it gets depends on
     * firstJoinCompleted and on shaman traces in the job data.
     */
    private fr.renrenix.rp.jobs.shaman.ShamanLinkProgress shamanLinks;

    /**
     * Gson writes this field as "monnaie" and also accepts "money" when reading, so either stored
     * spelling loads into the same value.
     */
    @com.google.gson.annotations.SerializedName(value = "monnaie", alternate = "money")
    private long money = 0;
    private long bank = 0;
    /**
     * Deduplication log for depositBankOnce, keyed by transaction id and channel. It is normalized
     * lazily before every use and copied over by retainVoteRewardLedgerFrom.
     */
    private java.util.List<BankTransactionReceipt> bankTransactionReceipts = new java.util.ArrayList<>();
    /**
     * Also read by normalizeStartingPurseState: a rank other than G is taken as evidence that an
     * older profile already received its purse.
     */
    private String guildRank = "G";
    private boolean guildCardCreated = false;

    /**
     * Gates getDisplayName, the first introduction flag, the older-profile outfit exemptions and
     * the shaman link variant.
     */
    private boolean firstJoinCompleted = false;
    /**
     * A Boolean wrapper so that null can mean "stored before this flag existed".
     * isFirstIntroductionCompleted treats null as completed for any profile whose first join is
     * done.
     */
    private java.lang.Boolean firstIntroductionCompleted;
    /**
     * Null when the profile predates this step: then it is neither pending
     * nor completed.
     */
    private Boolean firstGuildObjectiveCompleted;
    /**
     * Always kept within 0..3 by the setter, the getter and normalize. For example, setLives(5)
     * stores 3.
     */
    private int lives = 3;
    private boolean lifeRespawnPending = false;
    /**
     * Only finite values from 0.5 to 10 are accepted. Anything else, including NaN and 12, resets
     * to 1.0 rather than being clamped.
     */
    private float staffWalkSpeed = 1.0F;
    private float staffFlightSpeed = 1.0F;
    /**
     * Range is -100..100. getReputationTitle maps this value to a label.
     */
    private int reputation = 0;

    /**
     * Zeroed by recordManualPromotion and saturates at Integer.MAX_VALUE in the increment.
     */
    private int validatedQuestsSincePromotion = 0;
    /**
     * The three rank fields below hold either a valid normalized guild rank or "" for none, as
     * normalizeOptionalRank enforces on restore and normalize.
     */
    private String promotionNotificationRank = "";
    private String promotionEligibilityAnnouncementRank = "";
    private String promotionReviewStatus = PROMOTION_REVIEW_NONE;
    private String promotionReviewRank = "";
    /**
     * Epoch milliseconds computed by safeDeadline, never negative. 0 means no cooldown.
     */
    private long promotionReviewCooldownUntil = 0L;

    private List<String> promotionHistory = new ArrayList<>();
    private List<String> questHistory = new ArrayList<>();
    private List<String> permits = new ArrayList<>();
    private List<String> masteredJobs = new ArrayList<>();
    /**
     * Progress keyed by canonical job id. normalizeJobSkills replaces this map with a new
     * LinkedHashMap, so references to an older map instance go stale.
     */
    private Map<String, JobSkillProgress> jobSkills = new HashMap<>();
    /**
     * Skill progress stored under keys that do not map to a known job; it is
     * retained but kept apart from the known jobs.
     */
    @com.google.gson.annotations.SerializedName(
        value = "jobSkillQuarantine",
        alternate = {"unknownJobSkills", "orphanedJobSkills"}
    )
    private Map<String, JobSkillProgress> jobSkillQuarantine = new java.util.LinkedHashMap<>();

    /**
     * Gson writes the first name and accepts any of the alternate names when reading older data.
     */
    @com.google.gson.annotations.SerializedName(
        value = "knownAlchemyRecipes",
        alternate = {"alchemyRecipes", "knownRecipes", "recettesAlchimieConnues"}
    )
    private List<String> knownAlchemyRecipes = new ArrayList<>();
    /**
     * Null or FALSE lets initializeAlchemyKnowledge run once. New characters start at TRUE, so
     * they get no migrated grant.
     */
    private Boolean alchemyKnowledgeInitialized;
    /**
     * The pending recipe and nonce act as a pair. normalizeAlchemyKnowledge blanks both unless
     * both are set and the recipe is still known.
     */
    private String pendingAlchemyManuscriptRecipe = "";
    private String pendingAlchemyManuscriptNonce = "";
    /**
     * Canonical UUID strings. Deduplicated, and capped at MAX_ALCHEMY_EXPERIENCE_RECEIPTS with the
     * oldest dropped first.
     */
    private List<String> alchemyExperienceReceipts = new ArrayList<>();
    @com.google.gson.annotations.SerializedName(
        value = "knownTavernRecipes",
        alternate = {"tavernRecipes", "knownTavernierRecipes", "recettesTavernierConnues"}
    )
    private List<String> knownTavernRecipes = new ArrayList<>();
    /**
     * Same role as alchemyKnowledgeInitialized, but for tavern recipes.
     */
    private Boolean tavernKnowledgeInitialized;
    private List<String> tavernExperienceReceipts = new ArrayList<>();
    private List<String> forgeExperienceReceipts = new ArrayList<>();

    /**
     * Shared by reference, not copied, when retainVoteRewardLedgerFrom moves it to a replacement
     * profile.
     */
    private fr.renrenix.rp.vote.PlayerVoteLedger voteRewards =
        new fr.renrenix.rp.vote.PlayerVoteLedger();
    /**
     * Coins from accepted vote claims that have not yet been paid out. takePendingVoteSilverCoins
     * and restorePendingVoteSilverCoins move them out and back.
     */
    private int pendingVoteSilverCoins = 0;

    /**
     * Older Boolean form of the purse flag. It is now derived from startingPurseDeliveryState and
     * consulted only when that state string is blank or unrecognized.
     */
    private Boolean startingPurseReceived;
    private String startingPurseDeliveryState = "";
    private int startingPursePendingSilverCoins = 0;
    /**
     * -1 means no baseline recorded. It is set to a value of 0 or more only while the purse is
     * delivering.
     */
    private long startingPurseDeliveryBaselineValue = -1L;
    /**
     * Capped at MAX_QUEST_REWARD_RECEIPTS, oldest first out. Ids are trimmed, lowercased and cut
     * at 96 characters.
     */
    private List<QuestRewardReceipt> questRewardReceipts = new ArrayList<>();

    public int getPlayerCode() { return playerCode; }
    /**
     * PlayerCodePolicy.requireAssignable decides whether the code is accepted. Whatever it returns
     * is what gets stored.
     */
    public void setPlayerCode(int playerCode) {
        this.playerCode = PlayerCodePolicy.requireAssignable(playerCode);
    }
    /**
     * Pads to at least four digits without truncating. For example, 7 becomes "0007" and 12345
     * stays "12345".
     */
    public String getFormattedCode() { return String.format(Locale.ROOT, "%04d", playerCode); }

    /**
     * This getter writes the field when it is blank. For example, player code 42 with no token
     * stores and returns "legacy-0042".
     */
    public String getCharacterToken() {
        if (characterToken == null || characterToken.isBlank()) {
            characterToken = legacyCharacterToken(playerCode);
        }
        return characterToken;
    }

    /**
     * clean() trims and substitutes the fallback for null or blank. For example, "  Jean " gives
     * "Jean" and "   " gives "Inconnu".
     */
    public String getFirstName() { return clean(firstName, "Inconnu"); }
    public void setFirstName(String firstName) { this.firstName = clean(firstName, "Inconnu"); }

    public String getLastName() { return clean(lastName, ""); }
    public void setLastName(String lastName) { this.lastName = clean(lastName, ""); }

    public int getAge() { return age; }
    /**
     * Negative ages are stored as 0. There is no upper bound.
     */
    public void setAge(int age) { this.age = Math.max(0, age); }

    public String getShortDescription() { return clean(shortDescription, "Aucune description physique."); }
    public void setShortDescription(String shortDescription) {
            this.shortDescription = clean(shortDescription, "Aucune description physique.");
        }

    public String getAdditionalInformation() { return clean(additionalInformation, ""); }
    public void setAdditionalInformation(String additionalInformation) {
            this.additionalInformation = clean(additionalInformation, "");
        }

    public String getRpTitle() { return clean(rpTitle, ""); }
    /**
     * Trimmed and cut to 48 characters. A blank value gives "".
     */
    public void setRpTitle(String rpTitle) { this.rpTitle = cleanTitle(rpTitle); }
    public void clearRpTitle() { this.rpTitle = ""; }

    public String getJob() { return JobType.normalize(job); }
    /**
     * Besides storing the normalized id, this grants a guild card for guild roles and copies
     * combat jobs into combatJob. A non-combat job leaves combatJob unchanged.
     */
    public void setJob(String job) {
        String clean = JobType.normalize(job);
        this.job = clean;
        ensureGuildRoleMembership(clean);
        if (JobType.isCombatJob(clean)) combatJob = clean;
    }

    /**
     * Fallback order: the stored combat job if valid, then the current job if it is a combat job,
     * then "civil".
     */
    public String getCombatJob() {
        String clean = JobType.normalize(combatJob);
        if (!JobType.isCombatJob(clean)) {
            clean = JobType.isCombatJob(getJob()) ? getJob() : "civil";
        }
        return clean;
    }

    /**
     * Non-combat ids are silently ignored, so combatJob only ever changes to a combat job.
     */
    public void setCombatJob(String combatJob) {
        String clean = JobType.normalize(combatJob);
        if (JobType.isCombatJob(clean)) {
            this.combatJob = clean;
        }
    }

    /**
     * A guild role replaces job, may create the guild card, and leaves combatJob alone. Any other
     * id goes through setCombatJob and replaces job only when the current job is a combat job. An
     * id that is neither kind leaves combatJob unchanged but still overwrites a current combat
     * job.
     */
    public void applyJobAssignment(String assignedJob) {
        String clean = JobType.normalize(assignedJob);
        if (JobType.isGuildRole(clean)) {
            job = clean;
            ensureGuildRoleMembership(clean);
        } else {
            setCombatJob(clean);
            // A current non-combat job stays; only the combat job changes.
            if (JobType.isCombatJob(getJob())) {
                job = clean;
            }
        }
    }

    /**
     * Captures the raw fields rather than the normalizing getters, so restoreJobAssignmentState
     * puts back exactly what was stored.
     */
    public JobAssignmentState jobAssignmentState() {
        return new JobAssignmentState(job, combatJob, guildCardCreated);
    }

    /**
     * Writes the raw values back with no normalization and no guild-card side effect. A null state
     * leaves the profile unchanged.
     */
    public void restoreJobAssignmentState(JobAssignmentState state) {
        if (state == null) return;
        job = state.job();
        combatJob = state.combatJob();
        guildCardCreated = state.guildCardCreated();
    }

    public record JobAssignmentState(
        String job,
        String combatJob,
        boolean guildCardCreated
    ) {}

    public long getMoney() { return money; }
    /**
     * Negative amounts store 0. There is no upper clamp.
     */
    public void setMoney(long money) { this.money = Math.max(0, money); }

    public long getBank() { return bank; }
    /**
     * Non-positive amounts are ignored and the balance saturates instead of overflowing. For
     * example, with bank = Long.MAX_VALUE - 5, a deposit of 10 leaves Long.MAX_VALUE.
     */
    public void depositBank(long amount) {
            if (amount > 0) {
                bank = amount > Long.MAX_VALUE - bank ? Long.MAX_VALUE : bank + amount;
            }
        }

    /**
     * Idempotent deposit keyed by the transaction id and channel pair. It returns true only when
     * the balance changed. Unlike depositBank, it rejects an overflowing amount instead of
     * saturating.
     */
    public synchronized boolean depositBankOnce(
        String transactionId, long value, String channel
    ) {
        // Normalize first so the duplicate check and the cap count both see the cleaned,
        // deduplicated list.
        normalizeBankTransactionReceipts();
        String cleanTransaction = cleanTransactionId(transactionId);
        String cleanChannel = normalizeBankChannel(channel);
        // Rejected when: the id is not a UUID, the channel fails the allowed pattern, the amount
        // is not positive or would overflow, the pair is already recorded, or the receipt list is
        // full.
        if (cleanTransaction.isBlank() || cleanChannel.isBlank()
            || value <= 0L || value > Long.MAX_VALUE - bank
            || hasBankReceipt(cleanTransaction, cleanChannel)
            || bankTransactionReceipts.size() >= MAX_BANK_TRANSACTION_RECEIPTS) {
            return false;
        }
        bank += value;
        // Stored with the cleaned values, so later lookups with differently cased input still
        // match.
        bankTransactionReceipts.add(new BankTransactionReceipt(
            cleanTransaction,
            cleanChannel,
            value,
            System.currentTimeMillis()
        ));
        return true;
    }

    /**
     * Both inputs are cleaned the same way as on deposit. An uppercase UUID therefore matches the
     * lowercase canonical form that was stored.
     */
    public synchronized boolean hasBankReceipt(
        String transactionId, String channel
    ) {
        normalizeBankTransactionReceipts();
        String cleanTransaction = cleanTransactionId(transactionId);
        String cleanChannel = normalizeBankChannel(channel);
        if (cleanTransaction.isBlank() || cleanChannel.isBlank()) {
            return false;
        }
        return bankTransactionReceipts.stream().anyMatch(receipt ->
            cleanTransaction.equals(receipt.transactionId)
                && cleanChannel.equals(receipt.channel));
    }

    /**
     * Keeps only receipts whose transaction id is in the set, across all channels. A null set
     * removes every receipt. The return value tells whether anything was removed.
     */
    public synchronized boolean retainBankReceipts(
        java.util.Set<String> retainedTransactionIds
    ) {
        normalizeBankTransactionReceipts();
        java.util.Set<String> retained = retainedTransactionIds == null
            ? java.util.Set.of()
            : retainedTransactionIds;
        return bankTransactionReceipts.removeIf(
            receipt -> !retained.contains(receipt.transactionId)
        );
    }

    /**
     * Either the whole amount is withdrawn or nothing is. A non-positive amount or an insufficient
     * balance returns false.
     */
    public boolean withdrawBank(long amount) {
        if (amount <= 0 || bank < amount) return false;
        bank -= amount;
        return true;
    }

    /**
     * The reward amount and the pending-coin headroom are checked before the ledger claim, so a
     * reward that could not be credited is never recorded as claimed. For example, with pending =
     * Integer.MAX_VALUE - 3 and a reward of 5, the method returns BANK_OVERFLOW.
     */
    public fr.renrenix.rp.vote.PlayerVoteLedger.ClaimResult
        applyConfirmedVoteReward(
        fr.renrenix.rp.vote.VoteSite site,
        String eventId,
        long confirmedAtEpochMillis,
        int rewardSilverCoins
    ) {
        normalizeVoteRewards();
        if (rewardSilverCoins <= 0) {
            return fr.renrenix.rp.vote.PlayerVoteLedger.ClaimResult.INVALID;
        }
        if (pendingVoteSilverCoins > Integer.MAX_VALUE - rewardSilverCoins) {
            return fr.renrenix.rp.vote.PlayerVoteLedger.ClaimResult
                .BANK_OVERFLOW;
        }
        var result = voteRewards.claim(
            site, eventId, confirmedAtEpochMillis
        );
        // Coins are credited only for ACCEPTED. Every other ledger result leaves
        // pendingVoteSilverCoins unchanged.
        if (result == fr.renrenix.rp.vote.PlayerVoteLedger.ClaimResult
            .ACCEPTED) {
            pendingVoteSilverCoins += rewardSilverCoins;
        }
        return result;
    }

    public int getPendingVoteSilverCoins() {
        return Math.max(0, pendingVoteSilverCoins);
    }

    /**
     * A fresh character: migration version 2 with an empty exemption list, so no older-profile
     * outfit exemptions are seeded. It also gets a random UUID token, recipe knowledge already
     * marked initialized, and a purse available to claim.
     */
    public static RpProfile newCharacterProfile() {
        RpProfile profile = new RpProfile();
        profile.legacyOutfitExemptJobs = new java.util.ArrayList<>();
        profile.firstEquipmentMigrationVersion = 2;
        profile.shamanLinks = new fr.renrenix.rp.jobs.shaman.ShamanLinkProgress();
        profile.characterToken = java.util.UUID.randomUUID().toString();
        profile.alchemyKnowledgeInitialized = true;
        profile.tavernKnowledgeInitialized = true;
        profile.startingPurseReceived = false;
        profile.startingPurseDeliveryState = STARTING_PURSE_AVAILABLE;
        profile.startingPurseDeliveryBaselineValue = -1L;
        return profile;
    }

    /**
     * The profile counts as onboarded with its purse delivered. Other fields keep their defaults,
     * and outfit and shaman data stay null for normalize() and getShamanLinks to fill.
     */
    public static RpProfile legacyFallbackProfile() {
        RpProfile profile = new RpProfile();
        profile.characterToken = java.util.UUID.randomUUID().toString();
        profile.firstJoinCompleted = true;
        profile.startingPurseReceived = true;
        profile.startingPurseDeliveryState = STARTING_PURSE_DELIVERED;
        return profile;
    }

    public boolean hasReceivedStartingPurse() {
        return STARTING_PURSE_DELIVERED.equals(startingPurseState());
    }

    /**
     * True for the available, pending and delivering states alike, meaning anything short of
     * delivered.
     */
    public boolean isStartingPursePending() {
        return !hasReceivedStartingPurse();
    }

    /**
     * Forces the state directly to delivered or available and discards any reservation amount and
     * baseline.
     */
    public void setStartingPurseReceived(boolean startingPurseReceived) {
        this.startingPurseReceived = startingPurseReceived;
        startingPurseDeliveryState = startingPurseReceived
            ? STARTING_PURSE_DELIVERED
            : STARTING_PURSE_AVAILABLE;
        startingPursePendingSilverCoins = 0;
        startingPurseDeliveryBaselineValue = -1L;
    }

    /**
     * Same as reserving zero coins: it moves available to pending and fails from any other state.
     */
    public synchronized boolean claimStartingPurse() {
        return reserveStartingPurse(0);
    }

    /**
     * Succeeds only from available. A negative coin count is stored as 0, and any earlier baseline
     * is cleared.
     */
    public synchronized boolean reserveStartingPurse(int silverCoins) {
        if (!STARTING_PURSE_AVAILABLE.equals(startingPurseState())) return false;
        startingPurseDeliveryState = STARTING_PURSE_PENDING;
        startingPursePendingSilverCoins = Math.max(0, silverCoins);
        startingPurseDeliveryBaselineValue = -1L;
        startingPurseReceived = false;
        return true;
    }

    public boolean hasPendingStartingPurseDelivery() {
        String state = startingPurseState();
        return STARTING_PURSE_PENDING.equals(state)
            || STARTING_PURSE_DELIVERING.equals(state);
    }

    public int getStartingPursePendingSilverCoins() {
        return Math.max(0, startingPursePendingSilverCoins);
    }

    /**
     * Max with -1 keeps the "no baseline" marker while lifting any lower stored value up to it.
     */
    public long getStartingPurseDeliveryBaselineValue() {
        return Math.max(-1L, startingPurseDeliveryBaselineValue);
    }

    /**
     * Moves pending to delivering and records the baseline, floored at 0. A repeated call while
     * delivering still returns true, so a retried delivery can continue. Available or delivered
     * states return false.
     */
    public synchronized boolean prepareStartingPurseDelivery(
        long physicalMoneyBaseline
    ) {
        String state = startingPurseState();
        if (STARTING_PURSE_DELIVERING.equals(state)) {
            // Already delivering: the original baseline is kept.
            return true;
        }
        if (!STARTING_PURSE_PENDING.equals(state)) {
            return false;
        }
        startingPurseDeliveryState = STARTING_PURSE_DELIVERING;
        startingPurseDeliveryBaselineValue = Math.max(0L, physicalMoneyBaseline);
        startingPurseReceived = false;
        return true;
    }

    /**
     * Only a pending reservation can be released. Once delivering has begun, this call does
     * nothing.
     */
    public synchronized void releaseStartingPurseReservation() {
        if (!STARTING_PURSE_PENDING.equals(startingPurseState())) return;
        startingPurseDeliveryState = STARTING_PURSE_AVAILABLE;
        startingPursePendingSilverCoins = 0;
        startingPurseDeliveryBaselineValue = -1L;
        startingPurseReceived = false;
    }

    /**
     * Completes from pending or delivering and clears the reserved coins and baseline. Available
     * or delivered states return false.
     */
    public synchronized boolean markStartingPurseDelivered() {
        String state = startingPurseState();
        if (!STARTING_PURSE_PENDING.equals(state)
            && !STARTING_PURSE_DELIVERING.equals(state)) {
            return false;
        }
        startingPurseDeliveryState = STARTING_PURSE_DELIVERED;
        startingPursePendingSilverCoins = 0;
        startingPurseDeliveryBaselineValue = -1L;
        startingPurseReceived = true;
        return true;
    }

    /**
     * Ids are trimmed, lowercased and cut at 96 characters, and a blank id yields null. Repeated
     * calls with the same id return the same object, so its flags are shared. Creating a new one
     * can evict the oldest receipt.
     */
    public synchronized QuestRewardReceipt getOrCreateQuestRewardReceipt(
        String receiptId
    ) {
        String cleanId = cleanReceiptId(receiptId);
        if (cleanId.isBlank()) return null;
        QuestRewardReceipt existing = findQuestRewardReceipt(cleanId);
        if (existing != null) return existing;
        QuestRewardReceipt created = new QuestRewardReceipt(cleanId);
        questRewardReceipts().add(created);
        trimQuestRewardReceipts();
        return created;
    }

    public synchronized QuestRewardReceipt getQuestRewardReceipt(
        String receiptId
    ) {
        return findQuestRewardReceipt(cleanReceiptId(receiptId));
    }

    /**
     * Linear scan. The list is capped at 1024 entries, and normalization keeps ids unique, so the
     * first match is the only one.
     */
    private QuestRewardReceipt findQuestRewardReceipt(String cleanId) {
        if (cleanId.isBlank()) return null;
        for (QuestRewardReceipt receipt : questRewardReceipts()) {
            if (cleanId.equals(receipt.receiptId)) return receipt;
        }
        return null;
    }

    /**
     * Rebuilds a null list, for example one left null by Gson when the stored data lacks the
     * field.
     */
    private List<QuestRewardReceipt> questRewardReceipts() {
        if (questRewardReceipts == null) questRewardReceipts = new ArrayList<>();
        return questRewardReceipts;
    }

    /**
     * Removes from the front, so the oldest receipts go first. With 1025 entries, exactly one is
     * dropped.
     */
    private void trimQuestRewardReceipts() {
        while (questRewardReceipts().size() > MAX_QUEST_REWARD_RECEIPTS) {
            questRewardReceipts.remove(0);
        }
    }

    /**
     * Reads and zeroes the pending coins in one step. If payout then fails,
     * restorePendingVoteSilverCoins can put the amount back.
     */
    public int takePendingVoteSilverCoins() {
        int pending = getPendingVoteSilverCoins();
        pendingVoteSilverCoins = 0;
        return pending;
    }

    /**
     * Non-positive amounts are ignored and the sum saturates. For example, pending
     * Integer.MAX_VALUE - 1 plus 5 gives Integer.MAX_VALUE.
     */
    public void restorePendingVoteSilverCoins(int amount) {
        if (amount <= 0) return;
        pendingVoteSilverCoins = (int) Math.min(
            Integer.MAX_VALUE,
            (long) getPendingVoteSilverCoins() + amount
        );
    }

    public fr.renrenix.rp.vote.PlayerVoteLedger.Snapshot
        getVoteRewardSnapshot() {
        normalizeVoteRewards();
        return voteRewards.snapshot();
    }

    /**
     * Carries the vote ledger, pending vote coins, bank receipts and any
     * non-available starting purse state over from the previous profile.
     */
    void retainVoteRewardLedgerFrom(RpProfile previousProfile) {
        if (previousProfile == null) return;
        previousProfile.normalizeVoteRewards();
        // The ledger object is shared by reference with the previous profile. Bank receipts below
        // are copied into a new list, but the receipt objects themselves are shared.
        voteRewards = previousProfile.voteRewards;
        pendingVoteSilverCoins = previousProfile.getPendingVoteSilverCoins();
        previousProfile.normalizeBankTransactionReceipts();
        bankTransactionReceipts = new ArrayList<>(
            previousProfile.bankTransactionReceipts
        );
        // An available previous state leaves this profile's purse state as is.
        String previousPurseState = previousProfile.startingPurseState();
        if (!STARTING_PURSE_AVAILABLE.equals(previousPurseState)) {
            startingPurseDeliveryState = previousPurseState;
            startingPursePendingSilverCoins =
                previousProfile.getStartingPursePendingSilverCoins();
            startingPurseDeliveryBaselineValue =
                previousProfile.getStartingPurseDeliveryBaselineValue();
            startingPurseReceived = STARTING_PURSE_DELIVERED.equals(
                previousPurseState
            );
        }
    }

    /**
     * Both directions go through GuildRank.normalize, so stored and returned ranks use the same
     * form.
     */
    public String getGuildRank() { return GuildRank.normalize(guildRank); }
    public void setGuildRank(String guildRank) { this.guildRank = GuildRank.normalize(guildRank); }
    public boolean hasGuildCard() { return guildCardCreated; }
    public void setGuildCardCreated(boolean guildCardCreated) { this.guildCardCreated = guildCardCreated; }

    /**
     * Only ever sets the guild card to true, never back to false. It returns whether it changed
     * the flag.
     */
    private boolean ensureGuildRoleMembership(String jobId) {
        if (guildCardCreated || !JobType.isGuildRole(jobId)) {
            return false;
        }

        setGuildCardCreated(true);
        return true;
    }

    public boolean isFirstJoinCompleted() { return firstJoinCompleted; }
    public void setFirstJoinCompleted(boolean firstJoinCompleted) { this.firstJoinCompleted = firstJoinCompleted; }
    /**
     * An explicit FALSE is the only stored value that reads as not done. For example, joined with
     * null gives true, joined with FALSE gives false, and not joined gives false whatever is
     * stored.
     */
    public boolean isFirstIntroductionCompleted() {
        return firstJoinCompleted && !java.lang.Boolean.FALSE.equals(
            firstIntroductionCompleted
        );
    }
    /**
     * Can be set to true only after the first join. Setting it before then stores false.
     */
    public void setFirstIntroductionCompleted(boolean firstIntroductionCompleted) {
        this.firstIntroductionCompleted =
            firstIntroductionCompleted && firstJoinCompleted;
    }
    /**
     * Pending only when explicitly FALSE. A null marker is neither pending nor completed.
     */
    public boolean isFirstGuildObjectivePending() {
        return java.lang.Boolean.FALSE.equals(firstGuildObjectiveCompleted);
    }
    public boolean isFirstGuildObjectiveCompleted() {
        return java.lang.Boolean.TRUE.equals(firstGuildObjectiveCompleted);
    }
    /**
     * Exposes the raw marker, including null, so restoreFirstGuildObjectiveCompletionMarker can
     * put back the exact three-way state.
     */
    public java.lang.Boolean firstGuildObjectiveCompletionMarker() {
        return firstGuildObjectiveCompleted;
    }
    public void setFirstGuildObjectiveCompleted(boolean completed) {
        firstGuildObjectiveCompleted = completed;
    }
    public void restoreFirstGuildObjectiveCompletionMarker(
        java.lang.Boolean marker
    ) {
        firstGuildObjectiveCompleted = marker;
    }
    public int getLives() { return Math.max(0, Math.min(3, lives)); }
    public void setLives(int lives) { this.lives = Math.max(0, Math.min(3, lives)); }
    public boolean isLifeRespawnPending() { return lifeRespawnPending; }
    public void setLifeRespawnPending(boolean lifeRespawnPending) {
        this.lifeRespawnPending = lifeRespawnPending;
    }
    public float getStaffWalkSpeed() { return normalizeStaffSpeed(staffWalkSpeed); }
    public void setStaffWalkSpeed(float staffWalkSpeed) {
        this.staffWalkSpeed = normalizeStaffSpeed(staffWalkSpeed);
    }
    public float getStaffFlightSpeed() { return normalizeStaffSpeed(staffFlightSpeed); }
    public void setStaffFlightSpeed(float staffFlightSpeed) {
        this.staffFlightSpeed = normalizeStaffSpeed(staffFlightSpeed);
    }
    public int getReputation() { return reputation; }
    /**
     * Clamped, so -150 is stored as -100.
     */
    public void setReputation(int reputation) { this.reputation = Math.max(-100, Math.min(100, reputation)); }

    /**
     * Reads the raw field. For example, -100 or lower gives "Criminel", -75 gives "Criminel
     * recherché", -10 gives "Mal vu", 0 gives "Neutre", 49 gives "Apprécié", 50 gives "Respecté",
     * and 100 gives "Héros".
     */
    public String getReputationTitle() {
        if (reputation <= -100) return "Criminel";
        if (reputation <= -70) return "Criminel recherché";
        if (reputation <= -30) return "Suspect";
        if (reputation < 0) return "Mal vu";
        if (reputation == 0) return "Neutre";
        if (reputation < 50) return "Apprécié";
        if (reputation < 100) return "Respecté";
        return "Héros";
    }

    public int getValidatedQuestsSincePromotion() { return validatedQuestsSincePromotion; }
    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping to a negative value.
     */
    public int incrementValidatedQuestsSincePromotion() {
        if (validatedQuestsSincePromotion < Integer.MAX_VALUE) validatedQuestsSincePromotion++;
        return validatedQuestsSincePromotion;
    }
    public String getPromotionNotificationRank() {
        return promotionNotificationRank;
    }
    public String getPromotionEligibilityAnnouncementRank() {
        return promotionEligibilityAnnouncementRank;
    }
    public String getPromotionReviewStatus() { return promotionReviewStatus; }
    public String getPromotionReviewRank() { return promotionReviewRank; }
    public long getPromotionReviewCooldownUntil() {
        return promotionReviewCooldownUntil;
    }

    public PromotionReviewState promotionReviewState() {
        return new PromotionReviewState(
            promotionNotificationRank, promotionEligibilityAnnouncementRank,
            promotionReviewStatus, promotionReviewRank,
            promotionReviewCooldownUntil
        );
    }

    /**
     * Only the history size is captured, not its content. A restore can therefore cut entries
     * appended after the snapshot, but it cannot bring back removed ones.
     */
    public GuildProgressionMutationState guildProgressionMutationState() {
        return new GuildProgressionMutationState(
            getGuildRank(), getValidatedQuestsSincePromotion(),
            promotionReviewState(), getPromotionHistory().size()
        );
    }

    /**
     * Restores rank, quest count and review state together, and trims the
     * promotion history back to its recorded size.
     */
    public void restoreGuildProgressionMutationState(
        GuildProgressionMutationState state
    ) {
        if (state == null) return;
        setGuildRank(state.rank());
        validatedQuestsSincePromotion = Math.max(
            0, state.validatedQuestsSincePromotion()
        );
        restorePromotionReviewState(state.reviewState());
        List<String> history = getPromotionHistory();
        // For example, a snapshot size of 3 against a current history of 5 removes the last two
        // entries. If the history has shrunk to 2 in the meantime, nothing is removed.
        int retained = Math.max(0, Math.min(state.promotionHistorySize(), history.size()));
        if (history.size() > retained) history.subList(retained, history.size()).clear();
    }

    /**
     * Sanitizes the snapshot rather than trusting it: invalid ranks become "", unknown statuses
     * become none, and a pending status without a rank drops to none.
     */
    public void restorePromotionReviewState(PromotionReviewState state) {
        if (state == null) return;
        promotionNotificationRank = normalizeOptionalRank(state.notificationRank());
        promotionEligibilityAnnouncementRank = normalizeOptionalRank(state.announcementRank());
        promotionReviewRank = normalizeOptionalRank(state.reviewRank());
        promotionReviewStatus = PROMOTION_REVIEW_PENDING.equals(state.status())
            || PROMOTION_REVIEW_REVIEWED.equals(state.status())
            ? state.status() : PROMOTION_REVIEW_NONE;
        if (PROMOTION_REVIEW_PENDING.equals(promotionReviewStatus)
            && promotionReviewRank.isBlank()) {
            promotionReviewStatus = PROMOTION_REVIEW_NONE;
        }
        promotionReviewCooldownUntil = Math.max(
            0L, state.cooldownUntil()
        );
    }

    /**
     * Returns false for an invalid rank or one already recorded, so repeated calls for the same
     * target report a change only once.
     */
    public boolean recordPromotionEligibility(String targetRank) {
        if (!GuildRank.isValid(targetRank)) return false;
        String normalizedTarget = GuildRank.normalize(targetRank);
        if (normalizedTarget.equals(promotionNotificationRank)) return false;
        promotionNotificationRank = normalizedTarget;
        return true;
    }

    /**
     * Same rule as recordPromotionEligibility, but tracked in a separate field, so announcing and
     * notifying are deduplicated independently.
     */
    public boolean recordPromotionEligibilityAnnouncement(String targetRank) {
        if (!GuildRank.isValid(targetRank)) return false;
        String normalizedTarget = GuildRank.normalize(targetRank);
        if (normalizedTarget.equals(promotionEligibilityAnnouncementRank)) {
            return false;
        }
        promotionEligibilityAnnouncementRank = normalizedTarget;
        return true;
    }

    /**
     * Replaces any earlier review, including a reviewed one or a pending one for another rank. It
     * also sets the notification rank. It returns false only when the same rank is already
     * pending.
     */
    public boolean markPromotionReviewPending(String targetRank) {
        if (!GuildRank.isValid(targetRank)) return false;
        String normalizedTarget = GuildRank.normalize(targetRank);
        if (PROMOTION_REVIEW_PENDING.equals(promotionReviewStatus)
            && normalizedTarget.equals(promotionReviewRank)) {
            return false;
        }
        promotionNotificationRank = normalizedTarget;
        promotionReviewRank = normalizedTarget;
        promotionReviewStatus = PROMOTION_REVIEW_PENDING;
        return true;
    }

    /**
     * Resets the quest counter and the eligibility markers and marks the review as reviewed. An
     * invalid rank still sets reviewed, with an empty review rank. For example, now = 1000 with a
     * cooldown of 500 gives a deadline of 1500.
     */
    public void recordManualPromotion(
        String promotedRank, long now, long cooldownMillis
    ) {
        validatedQuestsSincePromotion = 0;
        promotionNotificationRank = "";
        promotionEligibilityAnnouncementRank = "";
        promotionReviewRank = GuildRank.isValid(promotedRank)
            ? GuildRank.normalize(promotedRank) : "";
        promotionReviewStatus = PROMOTION_REVIEW_REVIEWED;
        promotionReviewCooldownUntil = safeDeadline(now, cooldownMillis);
    }

    /**
     * Clears every promotion-review field and the cooldown but keeps the validated quest count.
     */
    public void recordManualDemotion() {
        promotionNotificationRank = "";
        promotionEligibilityAnnouncementRank = "";
        promotionReviewRank = "";
        promotionReviewStatus = PROMOTION_REVIEW_NONE;
        promotionReviewCooldownUntil = 0L;
    }

    public record PromotionReviewState(
        String notificationRank, String announcementRank, String status,
        String reviewRank, long cooldownUntil
    ) {}

    public record GuildProgressionMutationState(
        String rank, int validatedQuestsSincePromotion,
        PromotionReviewState reviewState, int promotionHistorySize
    ) {}

    public List<String> getPromotionHistory() {
        if (promotionHistory == null) promotionHistory = new ArrayList<>();
        return promotionHistory;
    }
    /**
     * Each entry has the form "<instant> - <actor> a <action> de <previous> à <new>". Unlike the
     * quest history, this list has no size limit.
     */
    public void addPromotionHistory(String actor, String action, String previousRank, String newRank) {
        getPromotionHistory().add(java.time.Instant.now() + " - " + actor + " a " + action + " de " + previousRank + " à " + newRank);
    }

    public List<String> getQuestHistory() {
        if (questHistory == null) questHistory = new ArrayList<>();
        return questHistory;
    }
    /**
     * Keeps only the newest 50 entries. Adding the 51st drops the oldest.
     */
    public void addQuestHistory(String entry) {
        List<String> history = getQuestHistory();
        history.add(java.time.Instant.now() + " - " + entry);
        while (history.size() > 50) {
            history.remove(0);
        }
    }
    /**
     * Counts entries whose lowercased text contains "valid" or "termin". For example, "... - Quête
     * validée" and "... - Quête terminée" both count.
     */
    public int completedQuestCount() {
        int count = 0;
        for (String entry : getQuestHistory()) {
            String clean = entry == null ? "" : entry.toLowerCase();
            if (clean.contains("valid") || clean.contains("termin")) {
                count++;
            }
        }
        return count;
    }

    public List<String> getPermits() {
        if (permits == null) permits = new ArrayList<>();
        return permits;
    }
    /**
     * cleanEntry collapses whitespace runs and cuts the text at 48 characters. Duplicates are
     * compared ignoring case, so "Chasse" is refused when "chasse" is already held.
     */
    public boolean addPermit(String permit) {
        String clean = cleanEntry(permit);
        if (clean.isBlank() || hasIgnoreCase(getPermits(), clean)) return false;
        getPermits().add(clean);
        return true;
    }
    /**
     * The raw argument is compared ignoring case without being cleaned first, so extra inner
     * spaces will not match a stored cleaned entry.
     */
    public boolean removePermit(String permit) { return removeIgnoreCase(getPermits(), permit); }

    public List<String> getMasteredJobs() {
        if (masteredJobs == null) masteredJobs = new ArrayList<>();
        return masteredJobs;
    }
    /**
     * Stores the normalized job id and refuses a blank id or a case-insensitive duplicate.
     */
    public boolean addMasteredJob(String job) {
        String clean = JobType.normalize(job);
        if (clean.isBlank() || hasIgnoreCase(getMasteredJobs(), clean)) return false;
        getMasteredJobs().add(clean);
        return true;
    }
    public boolean removeMasteredJob(String job) { return removeIgnoreCase(getMasteredJobs(), JobType.normalize(job)); }

    /**
     * Normalizes and rebuilds the map on every call. Keep the returned map only until the next
     * call that normalizes job skills, because that call replaces the field with a new map.
     */
    public Map<String, JobSkillProgress> getJobSkills() {
        normalizeJobSkills();
        return jobSkills;
    }

    public Map<String, JobSkillProgress> getJobSkillQuarantine() {
        normalizeJobSkills();
        return jobSkillQuarantine;
    }

    /**
     * A known job, including the alias "tank", is stored under its canonical id in jobSkills. An
     * unknown key is stored verbatim in the quarantine map, and a null key is stored under
     * NULL_JOB_QUARANTINE_KEY. A missing entry is created empty.
     */
    public JobSkillProgress getJobSkillProgress(String job) {
        normalizeJobSkills();
        String cleanJob = canonicalKnownJob(job);
        Map<String, JobSkillProgress> destination = jobSkills;
        if (cleanJob == null) {
            cleanJob = quarantineJobKey(job);
            destination = jobSkillQuarantine;
        }
        JobSkillProgress progress = destination.computeIfAbsent(
            cleanJob, ignored -> new JobSkillProgress()
        );
        progress.normalize();
        return progress;
    }

    public boolean isAlchemyKnowledgeInitialized() {
        return java.lang.Boolean.TRUE.equals(alchemyKnowledgeInitialized);
    }

    public java.lang.Boolean getAlchemyKnowledgeInitializedState() {
        return alchemyKnowledgeInitialized;
    }

    /**
     * Returns a copy, so changing it does not alter the known recipes.
     */
    public List<String> getKnownAlchemyRecipes() {
        normalizeAlchemyKnowledge();
        return new ArrayList<>(knownAlchemyRecipes);
    }

    public boolean knowsAlchemyRecipe(String recipeId) {
        normalizeAlchemyKnowledge();
        return fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
            .knows(knownAlchemyRecipes, recipeId);
    }

    /**
     * On first initialization only, grants the given recipes as the known set.
     */
    public boolean initializeAlchemyKnowledge(Iterable<String> activeRecipeIds) {
        if (isAlchemyKnowledgeInitialized()) return false;
        // Cleans and deduplicates the ids before storing them. Blank ids and repeats are skipped,
        // and a null iterable yields an empty known set.
        List<String> migratedKnowledge = new ArrayList<>();
        if (activeRecipeIds != null) {
            for (String recipeId : activeRecipeIds) {
                String clean =
                    fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                        .normalizeId(recipeId);
                if (!clean.isBlank() && !fr.renrenix.rp.jobs.alchemy
                    .AlchemyRecipeKnowledgePolicy.knows(
                        migratedKnowledge, clean)) {
                    migratedKnowledge.add(clean);
                }
            }
        }
        knownAlchemyRecipes =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeKnownRecipes(migratedKnowledge);
        alchemyKnowledgeInitialized = Boolean.TRUE;
        return true;
    }

    /**
     * Writes the initialized marker as given, including null, so a restore can reopen first-time
     * initialization.
     */
    public void restoreAlchemyKnowledge(
        java.lang.Boolean initialized, List<String> knownRecipes
    ) {
        alchemyKnowledgeInitialized = initialized;
        knownAlchemyRecipes =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeKnownRecipes(knownRecipes);
    }

    /**
     * The recipe becomes known immediately, and the pending pair records that this was
     * provisional. clearPendingAlchemyManuscript confirms it, and
     * rollbackAlchemyManuscriptLearning takes it back. Only one manuscript can be pending at a
     * time, and the nonce must be a UUID.
     */
    public boolean beginAlchemyManuscriptLearning(
        String recipeId, String nonce
    ) {
        normalizeAlchemyKnowledge();
        String cleanRecipe =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeId(recipeId);
        String cleanNonce = cleanTransactionId(nonce);
        if (!isAlchemyKnowledgeInitialized() || cleanRecipe.isBlank()
            || cleanNonce.isBlank()
            || knowsAlchemyRecipe(cleanRecipe)
            || hasPendingAlchemyManuscript()) return false;
        knownAlchemyRecipes.add(cleanRecipe);
        pendingAlchemyManuscriptRecipe = cleanRecipe;
        pendingAlchemyManuscriptNonce = cleanNonce;
        return true;
    }

    public boolean hasPendingAlchemyManuscript() {
        normalizeAlchemyKnowledge();
        return !pendingAlchemyManuscriptRecipe.isBlank()
            && !pendingAlchemyManuscriptNonce.isBlank();
    }

    public String getPendingAlchemyManuscriptRecipe() {
        normalizeAlchemyKnowledge();
        return pendingAlchemyManuscriptRecipe;
    }

    public String getPendingAlchemyManuscriptNonce() {
        normalizeAlchemyKnowledge();
        return pendingAlchemyManuscriptNonce;
    }

    /**
     * Needs the exact pending nonce. The recipe stays known, and only the pending marker is
     * cleared.
     */
    public boolean clearPendingAlchemyManuscript(String nonce) {
        normalizeAlchemyKnowledge();
        String cleanNonce = cleanTransactionId(nonce);
        if (cleanNonce.isBlank()
            || !cleanNonce.equals(pendingAlchemyManuscriptNonce)) return false;
        pendingAlchemyManuscriptRecipe = "";
        pendingAlchemyManuscriptNonce = "";
        return true;
    }

    /** Inverse of clearPendingAlchemyManuscript for an already known recipe. */
    public boolean restorePendingAlchemyManuscript(
        String recipeId, String nonce
    ) {
        normalizeAlchemyKnowledge();
        String cleanRecipe =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeId(recipeId);
        String cleanNonce = cleanTransactionId(nonce);
        // Unlike begin, this requires the recipe to be already known and never adds it.
        if (!isAlchemyKnowledgeInitialized() || cleanRecipe.isBlank()
            || cleanNonce.isBlank()
            || !knowsAlchemyRecipe(cleanRecipe)
            || hasPendingAlchemyManuscript()) return false;
        pendingAlchemyManuscriptRecipe = cleanRecipe;
        pendingAlchemyManuscriptNonce = cleanNonce;
        return true;
    }

    /**
     * Removes the recipe ignoring case and clears the pending pair, but only when both recipe and
     * nonce match the stored pending values exactly.
     */
    public boolean rollbackAlchemyManuscriptLearning(
        String recipeId, String nonce
    ) {
        String cleanRecipe =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeId(recipeId);
        String cleanNonce = cleanTransactionId(nonce);
        if (!cleanRecipe.equals(pendingAlchemyManuscriptRecipe)
            || !cleanNonce.equals(pendingAlchemyManuscriptNonce)) return false;
        knownAlchemyRecipes.removeIf(
            known -> cleanRecipe.equalsIgnoreCase(known)
        );
        pendingAlchemyManuscriptRecipe = "";
        pendingAlchemyManuscriptNonce = "";
        return true;
    }

    public boolean hasAlchemyExperienceReceipt(String transactionId) {
        normalizeAlchemyExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && alchemyExperienceReceipts.contains(clean);
    }

    /**
     * Returns false for a non-UUID id or a duplicate. Past 256 entries, the oldest receipt is
     * dropped.
     */
    public boolean addAlchemyExperienceReceipt(String transactionId) {
        normalizeAlchemyExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        if (clean.isBlank() || alchemyExperienceReceipts.contains(clean)) {
            return false;
        }
        alchemyExperienceReceipts.add(clean);
        while (alchemyExperienceReceipts.size() > MAX_ALCHEMY_EXPERIENCE_RECEIPTS) {
            alchemyExperienceReceipts.remove(0);
        }
        return true;
    }

    public boolean removeAlchemyExperienceReceipt(String transactionId) {
        normalizeAlchemyExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && alchemyExperienceReceipts.remove(clean);
    }

    /**
     * Keeps only the listed ids. A null set clears every receipt. The return value tells whether
     * anything was removed.
     */
    public boolean retainAlchemyExperienceReceipts(
        Set<String> transactionIds
    ) {
        normalizeAlchemyExperienceReceipts();
        Set<String> retained = transactionIds == null
            ? Set.of()
            : transactionIds;
        return alchemyExperienceReceipts.removeIf(
            transactionId -> !retained.contains(transactionId)
        );
    }

    public boolean isTavernKnowledgeInitialized() {
        return java.lang.Boolean.TRUE.equals(tavernKnowledgeInitialized);
    }

    public java.lang.Boolean getTavernKnowledgeInitializedState() {
        return tavernKnowledgeInitialized;
    }

    public List<String> getKnownTavernRecipes() {
        normalizeTavernKnowledge();
        return new ArrayList<>(knownTavernRecipes);
    }

    public boolean knowsTavernRecipe(String recipeId) {
        normalizeTavernKnowledge();
        return fr.renrenix.rp.jobs.tavern
            .TavernRecipeKnowledgePolicy.knows(knownTavernRecipes, recipeId);
    }

    /**
     * On first initialization only, grants exactly the recipes supplied.
     */
    public boolean initializeTavernKnowledge(
        Iterable<String> migratedRecipeIds
    ) {
        // Runs once, like initializeAlchemyKnowledge. Ids are cleaned, and blanks and duplicates
        // are skipped.
        if (isTavernKnowledgeInitialized()) return false;
        List<String> migrated = new ArrayList<>();
        if (migratedRecipeIds != null) {
            for (String recipeId : migratedRecipeIds) {
                String clean = fr.renrenix.rp.jobs.tavern
                    .TavernRecipeKnowledgePolicy.normalizeId(recipeId);
                if (!clean.isBlank()
                    && !fr.renrenix.rp.jobs.tavern
                    .TavernRecipeKnowledgePolicy.knows(migrated, clean)) {
                    migrated.add(clean);
                }
            }
        }
        knownTavernRecipes = fr.renrenix.rp.jobs.tavern
            .TavernRecipeKnowledgePolicy.normalizeKnownRecipes(migrated);
        tavernKnowledgeInitialized = Boolean.TRUE;
        return true;
    }

    /**
     * Adds newly unlocked recipes without losing known ones; returns whether
     * anything changed.
     */
    public boolean mergeTavernKnowledge(
        Iterable<String> newlyUnlockedRecipeIds
    ) {
        // Raw ids are passed straight to mergeLosslessly, which does the cleaning. The field is
        // replaced only when the merged list differs from the current one.
        normalizeTavernKnowledge();
        List<String> additions = new ArrayList<>();
        if (newlyUnlockedRecipeIds != null) {
            for (String recipeId : newlyUnlockedRecipeIds) {
                additions.add(recipeId);
            }
        }
        List<String> merged = fr.renrenix.rp.jobs.tavern
            .TavernRecipeKnowledgePolicy
            .mergeLosslessly(knownTavernRecipes, additions);
        if (merged.equals(knownTavernRecipes)) return false;
        knownTavernRecipes = merged;
        return true;
    }

    /**
     * Writes the initialized marker as given, including null, so a restore can reopen first-time
     * initialization.
     */
    public void restoreTavernKnowledge(
        java.lang.Boolean initialized, List<String> knownRecipes
    ) {
        tavernKnowledgeInitialized = initialized;
        knownTavernRecipes = fr.renrenix.rp.jobs.tavern
            .TavernRecipeKnowledgePolicy.normalizeKnownRecipes(knownRecipes);
    }

    public boolean hasTavernExperienceReceipt(String transactionId) {
        normalizeTavernExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && tavernExperienceReceipts.contains(clean);
    }

    /**
     * Returns false for a non-UUID id or a duplicate. Past 512 entries, the oldest receipt is
     * dropped.
     */
    public boolean addTavernExperienceReceipt(String transactionId) {
        normalizeTavernExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        if (clean.isBlank() || tavernExperienceReceipts.contains(clean)) {
            return false;
        }
        tavernExperienceReceipts.add(clean);
        while (tavernExperienceReceipts.size() > MAX_TAVERN_EXPERIENCE_RECEIPTS) {
            tavernExperienceReceipts.remove(0);
        }
        return true;
    }

    public boolean removeTavernExperienceReceipt(String transactionId) {
        normalizeTavernExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && tavernExperienceReceipts.remove(clean);
    }

    /**
     * Keeps only the listed ids. A null set clears every receipt.
     */
    public boolean retainTavernExperienceReceipts(
        Set<String> transactionIds
    ) {
        normalizeTavernExperienceReceipts();
        Set<String> retained = transactionIds == null
            ? Set.of()
            : transactionIds;
        return tavernExperienceReceipts.removeIf(
            transactionId -> !retained.contains(transactionId)
        );
    }

    public boolean hasForgeExperienceReceipt(String transactionId) {
        normalizeForgeExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && forgeExperienceReceipts.contains(clean);
    }

    /**
     * Returns false for a non-UUID id or a duplicate. Past 256 entries, the oldest receipt is
     * dropped.
     */
    public boolean addForgeExperienceReceipt(String transactionId) {
        normalizeForgeExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        if (clean.isBlank() || forgeExperienceReceipts.contains(clean)) {
            return false;
        }
        forgeExperienceReceipts.add(clean);
        while (forgeExperienceReceipts.size() > MAX_FORGE_EXPERIENCE_RECEIPTS) {
            forgeExperienceReceipts.remove(0);
        }
        return true;
    }

    public boolean removeForgeExperienceReceipt(String transactionId) {
        normalizeForgeExperienceReceipts();
        String clean = cleanTransactionId(transactionId);
        return !clean.isBlank() && forgeExperienceReceipts.remove(clean);
    }

    /**
     * Keeps only the listed ids. A null set clears every receipt.
     */
    public boolean retainForgeExperienceReceipts(
        Set<String> transactionIds
    ) {
        normalizeForgeExperienceReceipts();
        Set<String> retained = transactionIds == null
            ? Set.of()
            : transactionIds;
        return forgeExperienceReceipts.removeIf(
            transactionId -> !retained.contains(transactionId)
        );
    }

    /**
     * The record constructor copies each list, so the snapshot does not change when the receipts
     * are modified later.
     */
    public WorkExperienceReceiptState snapshotWorkExperienceReceipts() {
        normalizeAlchemyExperienceReceipts();
        normalizeTavernExperienceReceipts();
        normalizeForgeExperienceReceipts();
        return new WorkExperienceReceiptState(
            alchemyExperienceReceipts,
            tavernExperienceReceipts,
            forgeExperienceReceipts
        );
    }

    /**
     * Copies the snapshot lists into mutable lists, then deduplicates and re-caps them. A null
     * state changes nothing.
     */
    public void restoreWorkExperienceReceipts(
        WorkExperienceReceiptState state
    ) {
        if (state == null) return;
        alchemyExperienceReceipts = new ArrayList<>(state.alchemy());
        tavernExperienceReceipts = new ArrayList<>(state.tavern());
        forgeExperienceReceipts = new ArrayList<>(state.forge());
        normalizeAlchemyExperienceReceipts();
        normalizeTavernExperienceReceipts();
        normalizeForgeExperienceReceipts();
    }

    public record WorkExperienceReceiptState(
        List<String> alchemy, List<String> tavern, List<String> forge
    ) {
        /**
         * A null list becomes empty. List.copyOf throws on null elements, so only lists without
         * nulls can be passed in.
         */
        public WorkExperienceReceiptState {
            alchemy = alchemy == null ? List.of() : List.copyOf(alchemy);
            tavern = tavern == null ? List.of() : List.copyOf(tavern);
            forge = forge == null ? List.of() : List.copyOf(forge);
        }
    }

    /**
     * Before the first join, the caller's fallback name is shown. Afterwards, first and last name
     * are joined and trimmed. For example, "Jean" with "" gives "Jean".
     */
    public String getDisplayName(String fallbackMinecraftName) {
        if (!firstJoinCompleted) return fallbackMinecraftName;
        String fullName = (getFirstName() + " " + getLastName()).trim();
        return fullName.isBlank() ? fallbackMinecraftName : fullName;
    }

    public String getVisibleOccupation() { return JobType.visibleName(getJob()); }
    public String getGuildTitle() { return JobType.titleName(getJob()); }

    /**
     * Order matters here. job and combatJob are settled first, because the outfit exemptions,
     * shaman links, purse inference and combat-job progress entry all read them. The purse state
     * is inferred before ensureGuildRoleMembership, so the inference uses the guild card flag as
     * it was loaded.
     */
    public void normalize() {
        // Only floored at 0. PlayerCodePolicy is not consulted on load.
        playerCode = Math.max(0, playerCode);
        if (characterToken == null || characterToken.isBlank()) {
            characterToken = legacyCharacterToken(playerCode);
        } else {
            characterToken = characterToken.trim();
        }
        firstName = clean(firstName, "Inconnu");
        lastName = clean(lastName, "");
        age = Math.max(0, age);
        shortDescription = clean(shortDescription, "Aucune description physique.");
        additionalInformation = clean(additionalInformation, "");
        rpTitle = cleanTitle(rpTitle);
        job = JobType.normalize(job);
        combatJob = JobType.normalize(combatJob);
        // Same fallback as getCombatJob, but written back so the stored field becomes valid.
        if (!JobType.isCombatJob(combatJob)) {
            combatJob = JobType.isCombatJob(job) ? job : "civil";
        }
        normalizeOutfitExemptions();
        getShamanLinks().normalize();
        money = Math.max(0, money);
        bank = Math.max(0, bank);
        pendingVoteSilverCoins = Math.max(0, pendingVoteSilverCoins);
        normalizeStartingPurseState();
        normalizeQuestRewardReceipts();
        guildRank = GuildRank.normalize(guildRank);
        ensureGuildRoleMembership(job);
        lives = Math.max(0, Math.min(3, lives));
        staffWalkSpeed = normalizeStaffSpeed(staffWalkSpeed);
        staffFlightSpeed = normalizeStaffSpeed(staffFlightSpeed);
        reputation = Math.max(-100, Math.min(100, reputation));
        validatedQuestsSincePromotion = Math.max(0, validatedQuestsSincePromotion);
        promotionNotificationRank = normalizeOptionalRank(
            promotionNotificationRank
        );
        promotionEligibilityAnnouncementRank = normalizeOptionalRank(
            promotionEligibilityAnnouncementRank
        );
        promotionReviewRank = normalizeOptionalRank(promotionReviewRank);
        // Unknown status strings fall back to none, and a pending status with a blank rank also
        // becomes none.
        if (!PROMOTION_REVIEW_PENDING.equals(promotionReviewStatus)
            && !PROMOTION_REVIEW_REVIEWED.equals(promotionReviewStatus)) {
            promotionReviewStatus = PROMOTION_REVIEW_NONE;
        }
        if (PROMOTION_REVIEW_PENDING.equals(promotionReviewStatus)
            && promotionReviewRank.isBlank()) {
            promotionReviewStatus = PROMOTION_REVIEW_NONE;
        }
        promotionReviewCooldownUntil = Math.max(
            0L, promotionReviewCooldownUntil
        );
        if (promotionHistory == null) promotionHistory = new ArrayList<>();
        if (questHistory == null) questHistory = new ArrayList<>();
        if (permits == null) permits = new ArrayList<>();
        if (masteredJobs == null) masteredJobs = new ArrayList<>();
        // Rewrites each entry to its normalized id in place. Entries that normalize to the same id
        // are not merged here.
        masteredJobs.replaceAll(JobType::normalize);
        normalizeJobSkills();
        normalizeAlchemyKnowledge();
        normalizeAlchemyExperienceReceipts();
        normalizeTavernKnowledge();
        normalizeTavernExperienceReceipts();
        normalizeForgeExperienceReceipts();
        normalizeBankTransactionReceipts();
        normalizeVoteRewards();

        // Ensures a progress entry exists for the combat job.
        getJobSkillProgress(combatJob);
    }

    /**
     * Max with 0 keeps a negative code from producing "legacy--..." text. For example, code 3
     * gives "legacy-0003".
     */
    private static String legacyCharacterToken(int code) {
        return "legacy-" + String.format(Locale.ROOT, "%04d", Math.max(0, code));
    }

    /**
     * Normalizes first, so the older-profile migration has run before the lookup.
     */
    public boolean isLegacyOutfitExempt(String jobId) {
        normalizeOutfitExemptions();
        return legacyOutfitExemptJobs.contains(JobType.normalize(jobId));
    }

    /**
     * A missing link record is built lazily. Profiles that have already joined and show a shaman
     * combat job, a shaman skill entry or shaman mastery get the legacyOrdinary variant; all
     * others get a fresh one. An existing record is returned unchanged.
     */
    public fr.renrenix.rp.jobs.shaman.ShamanLinkProgress getShamanLinks() {
        boolean formerlyShaman =
            "chaman".equals(getCombatJob())
                || jobSkills != null && jobSkills.keySet().stream()
                .anyMatch(id -> "chaman".equals(JobType.normalize(id)))
                || masteredJobs != null && masteredJobs.stream()
                .anyMatch(id -> "chaman".equals(JobType.normalize(id)));
        if (shamanLinks == null) {
            shamanLinks = firstJoinCompleted && formerlyShaman
                ? fr.renrenix.rp.jobs.shaman.ShamanLinkProgress
                .legacyOrdinary()
                : new fr.renrenix.rp.jobs.shaman.ShamanLinkProgress();
        }
        return shamanLinks;
    }

    /**
     * Runs the stepwise migration. Below version 2, a joined mage or shaman is exempt; below
     * version 1, a joined archer or alchemist is too. The version is then raised to 2. A
     * still-null list is seeded for joined chevalier, paladin or cuirasse characters, while an
     * existing list is filtered to the seven known ids and deduplicated.
     */
    private void normalizeOutfitExemptions() {
        if (firstEquipmentMigrationVersion < 2 && firstJoinCompleted
            && java.util.Set.of("mage", "chaman").contains(getCombatJob())) {
            if (legacyOutfitExemptJobs == null) {
                legacyOutfitExemptJobs = new java.util.ArrayList<>();
            }
            if (!legacyOutfitExemptJobs.contains(getCombatJob())) {
                legacyOutfitExemptJobs.add(getCombatJob());
            }
        }
        if (firstEquipmentMigrationVersion < 1) {
            if (firstJoinCompleted && java.util.Set.of("archer", "alchimiste")
                .contains(getCombatJob())) {
                if (legacyOutfitExemptJobs == null) {
                    legacyOutfitExemptJobs = new java.util.ArrayList<>();
                }
                if (!legacyOutfitExemptJobs.contains(getCombatJob())) {
                    legacyOutfitExemptJobs.add(getCombatJob());
                }
            }
            // Raising the version to 1 here, then to 2 below, makes this block run at most once
            // per profile.
            firstEquipmentMigrationVersion = 1;
        }
        firstEquipmentMigrationVersion = Math.max(2, firstEquipmentMigrationVersion);
        // The list is null only when neither version step created it. New characters start with an
        // empty list, so they are never seeded here.
        if (legacyOutfitExemptJobs == null) {
            legacyOutfitExemptJobs = new java.util.ArrayList<>();
            if (firstJoinCompleted
                && java.util.Set.of("chevalier", "paladin", "cuirasse")
                .contains(getCombatJob())) {
                legacyOutfitExemptJobs.add(getCombatJob());
            }
        } else {
            legacyOutfitExemptJobs = new java.util.ArrayList<>(
                legacyOutfitExemptJobs.stream().filter(id -> java.util.Set
                    .of("chevalier", "paladin", "cuirasse",
                        "archer", "alchimiste", "mage", "chaman")
                    .contains(id)).distinct().toList());
        }
    }

    /**
     * Matches the stored state after trimming and lowercasing. For example, " Pending " reads as
     * pending. A blank or unknown value falls back to the Boolean flag: TRUE gives delivered,
     * anything else gives available.
     */
    private String startingPurseState() {
        return switch (startingPurseDeliveryState == null
            ? "" : startingPurseDeliveryState.trim().toLowerCase()) {
            case STARTING_PURSE_AVAILABLE -> STARTING_PURSE_AVAILABLE;
            case STARTING_PURSE_PENDING -> STARTING_PURSE_PENDING;
            case STARTING_PURSE_DELIVERING -> STARTING_PURSE_DELIVERING;
            case STARTING_PURSE_DELIVERED -> STARTING_PURSE_DELIVERED;
            default -> Boolean.TRUE.equals(startingPurseReceived)
                ? STARTING_PURSE_DELIVERED
                : STARTING_PURSE_AVAILABLE;
        };
    }

    /**
     * Profiles without a delivery state are treated as delivered when they
     * already have a guild card, a job other than civil or a rank other than G.
     */
    private void normalizeStartingPurseState() {
        // An older profile with no state string and no flag counts as delivered if it shows any
        // sign of play: a guild card, a job other than civil, or a rank other than G.
        if (startingPurseDeliveryState == null || startingPurseDeliveryState.isBlank()) {
            if (startingPurseReceived == null) {
                startingPurseReceived = hasGuildCard()
                    || !"civil".equals(JobType.normalize(job))
                    || !"G".equals(GuildRank.normalize(guildRank));
            }
            startingPurseDeliveryState = Boolean.TRUE.equals(startingPurseReceived)
                ? STARTING_PURSE_DELIVERED
                : STARTING_PURSE_AVAILABLE;
        }
        // Canonicalizes a stored value such as "DELIVERED" to the lowercase constant.
        startingPurseDeliveryState = startingPurseState();
        startingPursePendingSilverCoins =
            Math.max(0, startingPursePendingSilverCoins);
        startingPurseDeliveryBaselineValue =
            Math.max(-1L, startingPurseDeliveryBaselineValue);
        // Only pending and delivering carry reserved coins, and only delivering carries a
        // baseline, so the other states drop both.
        if (STARTING_PURSE_AVAILABLE.equals(startingPurseDeliveryState)
            || STARTING_PURSE_DELIVERED.equals(startingPurseDeliveryState)) {
            startingPursePendingSilverCoins = 0;
            startingPurseDeliveryBaselineValue = -1L;
        }
        if (STARTING_PURSE_PENDING.equals(startingPurseDeliveryState)) {
            startingPurseDeliveryBaselineValue = -1L;
        }
        // Keeps the older Boolean flag in step with the state string.
        startingPurseReceived =
            STARTING_PURSE_DELIVERED.equals(startingPurseDeliveryState);
    }

    /**
     * Drops null receipts, blank ids and later duplicates (the first occurrence wins), then trims
     * to the cap.
     */
    private void normalizeQuestRewardReceipts() {
        List<QuestRewardReceipt> normalized = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (QuestRewardReceipt receipt : questRewardReceipts()) {
            if (receipt == null) continue;
            receipt.normalize();
            if (receipt.receiptId.isBlank() || !seen.add(receipt.receiptId)) {
                continue;
            }
            normalized.add(receipt);
        }
        questRewardReceipts = normalized;
        trimQuestRewardReceipts();
    }

    /**
     * For example, "  Quest-ABC  " becomes "quest-abc". Ids longer than 96 characters are cut, so
     * two ids that differ only after position 96 collide.
     */
    private static String cleanReceiptId(String value) {
        if (value == null) return "";
        String clean = value.trim().toLowerCase();
        return clean.length() <= 96 ? clean : clean.substring(0, 96);
    }

    /**
     * Per-reward record of whether the profile effects have been applied and which documents are
     * still owed. The constructor is private, so receipts are created only through
     * getOrCreateQuestRewardReceipt or loaded from stored data.
     */
    public static final class QuestRewardReceipt {
        private String receiptId = "";
        private boolean profileEffectsApplied = false;
        private boolean permitDocumentOwed = false;
        private boolean masteryDocumentOwed = false;

        private QuestRewardReceipt(String receiptId) {
            this.receiptId = cleanReceiptId(receiptId);
        }

        public String getReceiptId() {
            return receiptId;
        }

        public boolean isProfileEffectsApplied() {
            return profileEffectsApplied;
        }

        public boolean isPermitDocumentOwed() {
            return permitDocumentOwed;
        }

        public boolean isMasteryDocumentOwed() {
            return masteryDocumentOwed;
        }

        /**
         * The two owed flags are stored before the applied flag is set, so all three are written
         * together.
         */
        public void markProfileEffectsApplied(
            boolean permitDocumentOwed,
            boolean masteryDocumentOwed
        ) {
            this.permitDocumentOwed = permitDocumentOwed;
            this.masteryDocumentOwed = masteryDocumentOwed;
            profileEffectsApplied = true;
        }

        private void normalize() {
            receiptId = cleanReceiptId(receiptId);
        }
    }

    /**
     * Immutable from outside: there are no setters, and normalize is private to the enclosing
     * class's cleanup.
     */
    public static final class BankTransactionReceipt {
        private String transactionId = "";
        private String channel = "";
        private long value = 0L;
        private long createdAtEpochMillis = 0L;

        private BankTransactionReceipt(
            String transactionId, String channel, long value,
            long createdAtEpochMillis
        ) {
            this.transactionId = transactionId;
            this.channel = channel;
            this.value = value;
            this.createdAtEpochMillis = createdAtEpochMillis;
        }

        public String getTransactionId() { return transactionId; }
        public String getChannel() { return channel; }
        public long getValue() { return value; }

        /**
         * A receipt that fails cleaning keeps its blank id or channel or a zero value here, and
         * normalizeBankTransactionReceipts then discards it.
         */
        private void normalize() {
            transactionId = cleanTransactionId(transactionId);
            channel = normalizeBankChannel(channel);
            value = Math.max(0L, value);
            createdAtEpochMillis = Math.max(0L, createdAtEpochMillis);
        }
    }

    /**
     * Out-of-range values are reset to 1.0, not clamped. For example, 0.5 stays 0.5, 12 becomes
     * 1.0, and NaN becomes 1.0.
     */
    private static float normalizeStaffSpeed(float speed) {
        return Float.isFinite(speed) && speed >= 0.5F && speed <= 10.0F
            ? speed : 1.0F;
    }

    private static String normalizeOptionalRank(String rank) {
        return GuildRank.isValid(rank) ? GuildRank.normalize(rank) : "";
    }

    /**
     * Negative inputs are treated as 0 and the sum saturates. For example, now = Long.MAX_VALUE -
     * 10 with a cooldown of 100 gives Long.MAX_VALUE.
     */
    private static long safeDeadline(long now, long cooldownMillis) {
        long cleanNow = Math.max(0L, now);
        long cleanCooldown = Math.max(0L, cooldownMillis);
        return Long.MAX_VALUE - cleanNow < cleanCooldown
            ? Long.MAX_VALUE : cleanNow + cleanCooldown;
    }

    private void normalizeVoteRewards() {
        if (voteRewards == null) {
            voteRewards = new fr.renrenix.rp.vote.PlayerVoteLedger();
        }
        voteRewards.normalize();
    }

    /**
     * Cleans each id to its UUID form, keeps the first occurrence of each, then keeps the newest
     * 256 from the tail. For example, 300 unique ids lose their first 44.
     */
    private void normalizeAlchemyExperienceReceipts() {
        if (alchemyExperienceReceipts == null) {
            alchemyExperienceReceipts = new ArrayList<>();
            return;
        }
        List<String> clean = new ArrayList<>();
        for (String transactionId : alchemyExperienceReceipts) {
            String normalized = cleanTransactionId(transactionId);
            if (!normalized.isBlank()
                && !clean.contains(normalized)) {
                clean.add(normalized);
            }
        }
        int first = Math.max(
            0, clean.size() - MAX_ALCHEMY_EXPERIENCE_RECEIPTS
        );
        alchemyExperienceReceipts =
            new ArrayList<>(clean.subList(first, clean.size()));
    }

    private void normalizeTavernKnowledge() {
        knownTavernRecipes = fr.renrenix.rp.jobs.tavern
            .TavernRecipeKnowledgePolicy
            .normalizeKnownRecipes(knownTavernRecipes);
    }

    private void normalizeTavernExperienceReceipts() {
        if (tavernExperienceReceipts == null) {
            tavernExperienceReceipts = new ArrayList<>();
            return;
        }
        List<String> clean = new ArrayList<>();
        for (String transactionId : tavernExperienceReceipts) {
            String normalized = cleanTransactionId(transactionId);
            if (!normalized.isBlank()
                && !clean.contains(normalized)) {
                clean.add(normalized);
            }
        }
        int first = Math.max(
            0, clean.size() - MAX_TAVERN_EXPERIENCE_RECEIPTS
        );
        tavernExperienceReceipts =
            new ArrayList<>(clean.subList(first, clean.size()));
    }

    private void normalizeForgeExperienceReceipts() {
        if (forgeExperienceReceipts == null) {
            forgeExperienceReceipts = new ArrayList<>();
            return;
        }
        List<String> clean = new ArrayList<>();
        for (String transactionId : forgeExperienceReceipts) {
            String normalized = cleanTransactionId(transactionId);
            if (!normalized.isBlank()
                && !clean.contains(normalized)) {
                clean.add(normalized);
            }
        }
        int first = Math.max(
            0, clean.size() - MAX_FORGE_EXPERIENCE_RECEIPTS
        );
        forgeExperienceReceipts =
            new ArrayList<>(clean.subList(first, clean.size()));
    }

    /**
     * Drops null receipts, invalid ids or channels, non-positive values and repeated id and
     * channel pairs, then keeps the newest 4096. The newline separator cannot appear in a UUID
     * string or an allowed channel, so the composite keys stay distinct.
     */
    private void normalizeBankTransactionReceipts() {
        if (bankTransactionReceipts == null) {
            bankTransactionReceipts = new ArrayList<>();
            return;
        }
        List<BankTransactionReceipt> clean = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (BankTransactionReceipt receipt : bankTransactionReceipts) {
            if (receipt == null) continue;
            receipt.normalize();
            String key = receipt.transactionId + '\n' + receipt.channel;
            if (!receipt.transactionId.isBlank()
                && !receipt.channel.isBlank()
                && receipt.value > 0L
                && seen.add(key)) {
                clean.add(receipt);
            }
        }
        int first = Math.max(
            0, clean.size() - MAX_BANK_TRANSACTION_RECEIPTS
        );
        bankTransactionReceipts = new ArrayList<>(
            clean.subList(first, clean.size())
        );
    }

    /**
     * The pending manuscript survives only if both its recipe and nonce are valid and the recipe
     * is still known. Otherwise both are blanked.
     */
    private void normalizeAlchemyKnowledge() {
        knownAlchemyRecipes =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeKnownRecipes(knownAlchemyRecipes);
        pendingAlchemyManuscriptRecipe =
            fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
                .normalizeId(pendingAlchemyManuscriptRecipe);
        pendingAlchemyManuscriptNonce =
            cleanTransactionId(pendingAlchemyManuscriptNonce);
        if (pendingAlchemyManuscriptRecipe.isBlank()
            || pendingAlchemyManuscriptNonce.isBlank()
            || !fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy
            .knows(knownAlchemyRecipes, pendingAlchemyManuscriptRecipe)) {
            pendingAlchemyManuscriptRecipe = "";
            pendingAlchemyManuscriptNonce = "";
        }
    }

    /**
     * Merges jobSkills and the quarantine map into fresh TreeMaps. Entries are sorted so that, for
     * each canonical job, the key that exactly matches the id comes first, jobSkills comes before
     * quarantine, and aliases come later. The first entry is placed and later ones are merged into
     * it. Quarantined keys that now resolve to a known job move into jobSkills.
     */
    private void normalizeJobSkills() {
        List<JobSkillMigrationEntry> entries = new ArrayList<>();
        collectJobSkillMigrationEntries(entries, jobSkills, 0);
        collectJobSkillMigrationEntries(entries, jobSkillQuarantine, 1);
        entries.sort(Comparator.comparing(JobSkillMigrationEntry::sortKey)
            .thenComparingInt(JobSkillMigrationEntry::sourcePriority)
            .thenComparing(entry -> quarantineJobKey(entry.rawKey())));

        Map<String, JobSkillProgress> known = new TreeMap<>();
        Map<String, JobSkillProgress> quarantined = new TreeMap<>();
        for (JobSkillMigrationEntry entry : entries) {
            String canonicalJob = canonicalKnownJob(entry.rawKey());
            String destinationKey = canonicalJob == null
                ? quarantineJobKey(entry.rawKey())
                : canonicalJob;
            Map<String, JobSkillProgress> destination = canonicalJob == null
                ? quarantined
                : known;
            // A null stored progress becomes an empty one, so a bare key still reserves its slot.
            JobSkillProgress incoming = entry.progress() == null
                ? new JobSkillProgress()
                : entry.progress();
            incoming.normalize();
            // Later entries are merged into the first one placed under the same key, so an alias
            // such as "tank" folds into the canonical entry.
            JobSkillProgress retained = destination.get(destinationKey);
            if (retained == null) {
                destination.put(destinationKey, incoming);
            } else {
                retained.mergeFrom(incoming);
            }
        }
        // Copying the TreeMaps into LinkedHashMaps keeps the keys in sorted order while giving
        // mutable maps that computeIfAbsent can extend.
        jobSkills = new LinkedHashMap<>(known);
        jobSkillQuarantine = new LinkedHashMap<>(quarantined);
    }

    private static void collectJobSkillMigrationEntries(
        List<JobSkillMigrationEntry> destination,
        Map<String, JobSkillProgress> source,
        int sourcePriority
    ) {
        if (source == null || source.isEmpty()) return;
        for (Map.Entry<String, JobSkillProgress> entry : source.entrySet()) {
            destination.add(new JobSkillMigrationEntry(
                entry.getKey(), entry.getValue(), sourcePriority
            ));
        }
    }

    /**
     * Trims and lowercases with the root locale. "tank" is mapped to the CUIRASSE id, and any id
     * JobType.fromId does not recognize returns null.
     */
    private static String canonicalKnownJob(String rawJob) {
        if (rawJob == null) return null;
        String candidate = rawJob.trim().toLowerCase(Locale.ROOT);
        if ("tank".equals(candidate)) return JobType.CUIRASSE.id();
        JobType known = JobType.fromId(candidate);
        return known == null ? null : known.id();
    }

    /**
     * Quarantine keys stay verbatim, untrimmed and case-sensitive. Only null is replaced.
     */
    private static String quarantineJobKey(String rawJob) {
        return rawJob == null ? NULL_JOB_QUARANTINE_KEY : rawJob;
    }

    private record JobSkillMigrationEntry(
        String rawKey,
        JobSkillProgress progress,
        int sourcePriority
    ) {
        /**
         * Known jobs sort as "1|<id>|<0 or 1>|<raw>" and unknown ones as "2|<raw>". Known entries
         * therefore come first, and within a job the exact id (0) comes before an alias (1).
         */
        private String sortKey() {
            String canonical = canonicalKnownJob(rawKey);
            if (canonical == null) {
                return "2|" + quarantineJobKey(rawKey);
            }
            String rawNormalized = rawKey == null
                ? ""
                : rawKey.trim().toLowerCase(Locale.ROOT);
            int aliasPriority = canonical.equals(rawNormalized) ? 0 : 1;
            return "1|" + canonical + '|' + aliasPriority + '|'
                + rawNormalized;
        }
    }

    /**
     * Per-job skill state. masteryLevel stays in 1..20. skillPointEntitlement is -1 until set.
     * migrationSpentPointDebt counts extra points spent, found when entries were merged. The
     * overflow lists keep loadout entries that did not fit into slots.
     */
    public static class JobSkillProgress {
        private fr.renrenix.rp.jobs.tree.SkillTreeProgress masteryTree =
            new fr.renrenix.rp.jobs.tree.SkillTreeProgress();
        private int masteryLevel = 1;
        private int experience = 0;
        private int spentPoints = 0;
        private int bonusPoints = 0;
        private int staffPointAdjustment = 0;
        private int skillPointEntitlement = -1;
        private int migrationSpentPointDebt = 0;
        private List<String> unlockedSkills = new ArrayList<>();
        private java.util.List<String> equippedActiveSkills = new java.util.ArrayList<>();
        private java.util.List<String> equippedPassiveSkills = new java.util.ArrayList<>();
        private java.util.List<String> shamanBoundSpirits = new java.util.ArrayList<>();
        private String equippedDodge = "";
        private String equippedUltimate = "";
        private java.util.Map<String, Long> cooldowns = new java.util.HashMap<>();
        private int resource = 100;
        private long lastResourceUpdate = 0L;
        private java.util.List<String> completedMilestones = new java.util.ArrayList<>();
        private java.util.List<String> migrationActiveLoadoutOverflow =
            new java.util.ArrayList<>();
        private java.util.List<String> migrationPassiveLoadoutOverflow =
            new java.util.ArrayList<>();
        private java.util.List<String> migrationDodgeLoadoutOverflow =
            new java.util.ArrayList<>();
        private java.util.List<String> migrationUltimateLoadoutOverflow =
            new java.util.ArrayList<>();

        /** Detached deep copy. */
        public JobSkillProgress copy() {
            // Normalizes the source before copying, so the copy starts out already cleaned.
            normalize();
            JobSkillProgress copy = new JobSkillProgress();
            copy.copyFrom(this);
            return copy;
        }

        /**
         * A null snapshot or self-restore is ignored. Otherwise the snapshot is normalized and
         * then copied in.
         */
        public void restoreFrom(JobSkillProgress snapshot) {
            if (snapshot == null || snapshot == this) return;
            snapshot.normalize();
            copyFrom(snapshot);
        }

        /**
         * Every collection is copied into a new instance, and the mastery tree through its own
         * copy(), so the two objects share no mutable state.
         */
        private void copyFrom(JobSkillProgress source) {
            masteryTree = source.getMasteryTree().copy();
            masteryLevel = source.masteryLevel;
            experience = source.experience;
            spentPoints = source.spentPoints;
            bonusPoints = source.bonusPoints;
            staffPointAdjustment = source.staffPointAdjustment;
            skillPointEntitlement = source.skillPointEntitlement;
            migrationSpentPointDebt = source.migrationSpentPointDebt;
            unlockedSkills = new ArrayList<>(source.unlockedSkills);
            equippedActiveSkills = new java.util.ArrayList<>(source.equippedActiveSkills);
            equippedPassiveSkills = new java.util.ArrayList<>(source.equippedPassiveSkills);
            shamanBoundSpirits = new java.util.ArrayList<>(source.shamanBoundSpirits);
            equippedDodge = source.equippedDodge;
            equippedUltimate = source.equippedUltimate;
            cooldowns = new java.util.HashMap<>(source.cooldowns);
            resource = source.resource;
            lastResourceUpdate = source.lastResourceUpdate;
            completedMilestones = new java.util.ArrayList<>(source.completedMilestones);
            migrationActiveLoadoutOverflow = new java.util.ArrayList<>(
                source.migrationActiveLoadoutOverflow
            );
            migrationPassiveLoadoutOverflow = new java.util.ArrayList<>(
                source.migrationPassiveLoadoutOverflow
            );
            migrationDodgeLoadoutOverflow = new java.util.ArrayList<>(
                source.migrationDodgeLoadoutOverflow
            );
            migrationUltimateLoadoutOverflow = new java.util.ArrayList<>(
                source.migrationUltimateLoadoutOverflow
            );
        }

        public void normalize() {
            masteryLevel = Math.max(1, Math.min(20, masteryLevel));
            getMasteryTree().normalize();
            normalizeShamanBoundSpirits();
            experience = Math.max(0, experience);
            spentPoints = Math.max(0, spentPoints);
            bonusPoints = Math.max(0, bonusPoints);
            skillPointEntitlement = Math.max(-1, skillPointEntitlement);
            migrationSpentPointDebt = Math.max(0, migrationSpentPointDebt);
            if (unlockedSkills == null) unlockedSkills = new ArrayList<>();
            if (equippedActiveSkills == null) equippedActiveSkills = new java.util.ArrayList<>();
            if (equippedPassiveSkills == null) equippedPassiveSkills = new java.util.ArrayList<>();
            if (equippedDodge == null) equippedDodge = "";
            if (equippedUltimate == null) equippedUltimate = "";
            if (cooldowns == null) cooldowns = new java.util.HashMap<>();
            if (completedMilestones == null) completedMilestones = new java.util.ArrayList<>();
            if (migrationActiveLoadoutOverflow == null) {
                migrationActiveLoadoutOverflow = new java.util.ArrayList<>();
            }
            if (migrationPassiveLoadoutOverflow == null) {
                migrationPassiveLoadoutOverflow = new java.util.ArrayList<>();
            }
            if (migrationDodgeLoadoutOverflow == null) {
                migrationDodgeLoadoutOverflow = new java.util.ArrayList<>();
            }
            if (migrationUltimateLoadoutOverflow == null) {
                migrationUltimateLoadoutOverflow = new java.util.ArrayList<>();
            }
            resource = Math.max(0, resource);
            lastResourceUpdate = Math.max(0, lastResourceUpdate);
            deduplicateEntries(unlockedSkills);
            // Active slots are only null-filled, not deduplicated, so their positions stay as
            // stored.
            for (int index = 0; index < equippedActiveSkills.size(); index++) {
                if (equippedActiveSkills.get(index) == null) equippedActiveSkills.set(index, "");
            }
            deduplicateEntries(equippedPassiveSkills);
            deduplicateEntries(completedMilestones);
            deduplicateEntries(migrationActiveLoadoutOverflow);
            deduplicateEntries(migrationPassiveLoadoutOverflow);
            deduplicateEntries(migrationDodgeLoadoutOverflow);
            deduplicateEntries(migrationUltimateLoadoutOverflow);
            // Active slots beyond four are moved into the overflow list, starting from the end,
            // and shorter lists are padded with "". For example, six actives send the sixth and
            // then the fifth to the overflow.
            while (equippedActiveSkills.size() > 4) {
                addUniqueIgnoreCase(migrationActiveLoadoutOverflow,
                    equippedActiveSkills.remove(equippedActiveSkills.size() - 1));
            }
            while (equippedActiveSkills.size() < 4) equippedActiveSkills.add("");
            // Passive skills have no fixed slots: extras beyond four go to the overflow list, and
            // the list is not padded.
            while (equippedPassiveSkills.size() > 4) {
                addUniqueIgnoreCase(migrationPassiveLoadoutOverflow,
                    equippedPassiveSkills.remove(equippedPassiveSkills.size() - 1));
            }
            // When a merge has recorded extra spending, the entitlement is raised so that earned
            // points still cover it.
            if (migrationSpentPointDebt > 0) {
                protectSkillPointEntitlementForSpentPoints();
            }
        }

        /**
         * Combines two entries for the same job. If one unlock list contains the other, the
         * entries are taken to share their purchases and the larger spend wins; otherwise both
         * spends are added. For example, a spend of 5 with [a, b] and a spend of 3 with [c] gives
         * 8, so spentPoints is 5 and the debt is 3.
         */
        private void mergeFrom(JobSkillProgress incoming) {
            if (incoming == null || incoming == this) return;
            normalize();
            incoming.normalize();
            getMasteryTree().mergeFrom(incoming.getMasteryTree());
            int retainedEffectiveSpend = getSpentPoints();
            int incomingEffectiveSpend = incoming.getSpentPoints();
            boolean oneUnlockHistoryCoversTheOther =
                containsAllIgnoreCase(unlockedSkills, incoming.unlockedSkills)
                    || containsAllIgnoreCase(incoming.unlockedSkills, unlockedSkills);
            int mergedEffectiveSpend = oneUnlockHistoryCoversTheOther
                ? Math.max(retainedEffectiveSpend, incomingEffectiveSpend)
                : saturatingNonNegativeAdd(
                retainedEffectiveSpend, incomingEffectiveSpend
            );

            // Scalar fields take the larger value, so merging never lowers a level, point count,
            // resource or timestamp.
            masteryLevel = Math.max(masteryLevel, incoming.masteryLevel);
            experience = Math.max(experience, incoming.experience);
            spentPoints = Math.max(spentPoints, incoming.spentPoints);
            bonusPoints = Math.max(bonusPoints, incoming.bonusPoints);
            staffPointAdjustment = Math.max(
                staffPointAdjustment, incoming.staffPointAdjustment
            );
            skillPointEntitlement = Math.max(
                skillPointEntitlement, incoming.skillPointEntitlement
            );
            migrationSpentPointDebt = Math.max(
                0, mergedEffectiveSpend - spentPoints
            );
            resource = Math.max(resource, incoming.resource);
            lastResourceUpdate = Math.max(
                lastResourceUpdate, incoming.lastResourceUpdate
            );
            mergeEntries(unlockedSkills, incoming.unlockedSkills);
            mergeEntries(completedMilestones, incoming.completedMilestones);
            // Bound spirits are not combined: the retained list is kept unless it is empty.
            if (shamanBoundSpirits.isEmpty()) {
                shamanBoundSpirits = new ArrayList<>(incoming.shamanBoundSpirits);
            }
            mergeCooldowns(incoming.cooldowns);

            // Incoming active skills fill free slots first and go to the overflow list once the
            // slots are full. Skills already held are skipped.
            for (String skill : incoming.equippedActiveSkills) {
                mergeActiveLoadoutEntry(skill);
            }
            mergeEntries(
                migrationActiveLoadoutOverflow,
                incoming.migrationActiveLoadoutOverflow
            );
            for (String skill : incoming.equippedPassiveSkills) {
                mergePassiveLoadoutEntry(skill);
            }
            mergeEntries(
                migrationPassiveLoadoutOverflow,
                incoming.migrationPassiveLoadoutOverflow
            );
            equippedDodge = mergeExclusiveLoadoutEntry(
                equippedDodge,
                incoming.equippedDodge,
                migrationDodgeLoadoutOverflow
            );
            mergeEntries(
                migrationDodgeLoadoutOverflow,
                incoming.migrationDodgeLoadoutOverflow
            );
            equippedUltimate = mergeExclusiveLoadoutEntry(
                equippedUltimate,
                incoming.equippedUltimate,
                migrationUltimateLoadoutOverflow
            );
            mergeEntries(
                migrationUltimateLoadoutOverflow,
                incoming.migrationUltimateLoadoutOverflow
            );
            // Entitlement is protected before the final normalize so that the new debt does not
            // leave available points negative.
            protectSkillPointEntitlementForSpentPoints();
            normalize();
        }

        /**
         * Keeps the later deadline for each key. Null or negative deadlines count as 0, and blank
         * keys are skipped.
         */
        private void mergeCooldowns(Map<String, Long> incomingCooldowns) {
            if (incomingCooldowns == null) return;
            for (Map.Entry<String, Long> entry : incomingCooldowns.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank()) continue;
                long deadline = Math.max(0L, entry.getValue() == null
                    ? 0L : entry.getValue());
                getCooldowns().merge(entry.getKey(), deadline, Math::max);
            }
        }

        /**
         * Keeps at most three distinct ids from the six allowed, trimmed and lowercased, in their
         * first-seen order. For example, ["Feu", " eau ", "feu", "vent", "soin", "terre"] gives
         * [feu, eau, soin].
         */
        private void normalizeShamanBoundSpirits() {
            if (shamanBoundSpirits == null) shamanBoundSpirits = new ArrayList<>();
            List<String> clean = new ArrayList<>(3);
            for (String id : shamanBoundSpirits) {
                if (id == null) continue;
                String normalized = id.trim().toLowerCase(java.util.Locale.ROOT);
                if (java.util.List.of(
                    "feu", "foudre", "terre", "eau", "soin", "ether"
                ).contains(normalized) && !clean.contains(normalized)) {
                    clean.add(normalized);
                }
                if (clean.size() == 3) break;
            }
            shamanBoundSpirits = clean;
        }

        /**
         * Returns an immutable copy, so callers must change the spirits through
         * setShamanBoundSpirits.
         */
        public List<String> getShamanBoundSpirits() {
            normalizeShamanBoundSpirits();
            return List.copyOf(shamanBoundSpirits);
        }

        public void setShamanBoundSpirits(List<String> ids) {
            shamanBoundSpirits = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            normalizeShamanBoundSpirits();
        }

        /**
         * Blank skills and skills already in a slot or in overflow are skipped. Otherwise the
         * skill takes the first blank slot, or goes to overflow when every slot is full.
         */
        private void mergeActiveLoadoutEntry(String skill) {
            String clean = RpProfile.cleanEntry(skill);
            if (clean.isBlank()
                || RpProfile.hasIgnoreCase(equippedActiveSkills, clean)
                || RpProfile.hasIgnoreCase(
                    migrationActiveLoadoutOverflow, clean
                )) {
                return;
            }
            for (int index = 0; index < equippedActiveSkills.size(); index++) {
                if (equippedActiveSkills.get(index).isBlank()) {
                    equippedActiveSkills.set(index, clean);
                    return;
                }
            }
            addUniqueIgnoreCase(migrationActiveLoadoutOverflow, clean);
        }

        /**
         * Appends the skill while fewer than four passives are equipped. Otherwise it goes to
         * overflow, and skills already held are skipped.
         */
        private void mergePassiveLoadoutEntry(String skill) {
            String clean = RpProfile.cleanEntry(skill);
            if (clean.isBlank()
                || RpProfile.hasIgnoreCase(equippedPassiveSkills, clean)
                || RpProfile.hasIgnoreCase(
                    migrationPassiveLoadoutOverflow, clean
                )) {
                return;
            }
            if (equippedPassiveSkills.size() < 4) {
                equippedPassiveSkills.add(clean);
            } else {
                addUniqueIgnoreCase(migrationPassiveLoadoutOverflow, clean);
            }
        }

        /**
         * The retained entry wins whenever it is set, and a different incoming entry goes to
         * overflow. For example, retained "" with incoming "x" gives "x".
         */
        private static String mergeExclusiveLoadoutEntry(
            String retained,
            String incoming,
            List<String> overflow
        ) {
            String cleanRetained = RpProfile.cleanEntry(retained);
            String cleanIncoming = RpProfile.cleanEntry(incoming);
            if (cleanRetained.isBlank()) return cleanIncoming;
            if (!cleanIncoming.isBlank()
                && !cleanRetained.equalsIgnoreCase(cleanIncoming)) {
                addUniqueIgnoreCase(overflow, cleanIncoming);
            }
            return cleanRetained;
        }

        private static void mergeEntries(
            List<String> retained, List<String> incoming
        ) {
            if (incoming == null) return;
            for (String value : incoming) {
                addUniqueIgnoreCase(retained, value);
            }
        }

        /**
         * An empty candidate list always counts as covered, so a progress with no unlocks is
         * covered by any other.
         */
        private static boolean containsAllIgnoreCase(
            List<String> values, List<String> candidates
        ) {
            if (candidates == null || candidates.isEmpty()) return true;
            if (values == null || values.isEmpty()) return false;
            for (String candidate : candidates) {
                String clean = RpProfile.cleanEntry(candidate);
                if (!clean.isBlank()
                    && !RpProfile.hasIgnoreCase(values, clean)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A negative current value is treated as 0, and a negative amount can reduce the total
         * down to a floor of 0. For example, (5, -8) gives 0 and (Integer.MAX_VALUE - 1, 5) gives
         * Integer.MAX_VALUE.
         */
        private static int saturatingNonNegativeAdd(int current, int amount) {
            long total = (long) Math.max(0, current) + amount;
            if (total <= 0L) return 0;
            return total >= Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) total;
        }

        /**
         * Cleans each entry, drops blanks, and keeps the first spelling of case-insensitive
         * duplicates. The list is refilled in place so that the caller's reference stays valid.
         */
        private static void deduplicateEntries(List<String> values) {
            List<String> clean = new ArrayList<>();
            for (String value : values) {
                addUniqueIgnoreCase(clean, value);
            }
            values.clear();
            values.addAll(clean);
        }

        private static void addUniqueIgnoreCase(
            List<String> values, String value
        ) {
            String clean = RpProfile.cleanEntry(value);
            if (!clean.isBlank()
                && !RpProfile.hasIgnoreCase(values, clean)) {
                values.add(clean);
            }
        }

        public int getMasteryLevel() { return masteryLevel; }
        public void setMasteryLevel(int masteryLevel) { this.masteryLevel = Math.max(1, Math.min(20, masteryLevel)); }

        public int getExperience() { return experience; }
        /**
         * A negative amount lowers experience, down to 0.
         */
        public void addExperience(int amount) { experience = saturatingNonNegativeAdd(experience, amount); }
        public void setExperience(int experience) { this.experience = Math.max(0, experience); }

        /**
         * Base points are half the mastery level, capped at 10, unless the entitlement is higher.
         * Bonus and staff adjustment are then added and the total is clamped to
         * 0..Integer.MAX_VALUE. For example, level 7 gives a base of 3; with entitlement -1, bonus
         * 2 and staff -1, earned is 4.
         */
        public int getEarnedPoints() {
            int legacyBasePoints = Math.max(0, Math.min(10, masteryLevel / 2));
            int protectedBasePoints =
                Math.max(legacyBasePoints, skillPointEntitlement);
            long total = (long) protectedBasePoints
                + bonusPoints
                + staffPointAdjustment;
            return total >= Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) Math.max(0L, total);
        }
        public int getSkillPointEntitlement() { return skillPointEntitlement; }

        /**
         * Raises the entitlement to at least the configured base points and
         * the base points already spent.
         */
        public void synchronizeSkillPointEntitlement(int configuredBasePoints) {
            // The base points already spent are the spent total minus bonus and staff points. For
            // example, spent 9, bonus 2 and staff 1 give 6. With configured base 5, the
            // entitlement becomes at least 6.
            int protectedSpentBase = (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(
                    0L,
                    (long) getSpentPoints()
                        - bonusPoints
                        - staffPointAdjustment
                )
            );
            skillPointEntitlement = Math.max(
                skillPointEntitlement,
                Math.max(Math.max(0, configuredBasePoints), protectedSpentBase)
            );
        }

        /**
         * Same spent-base rule as synchronizeSkillPointEntitlement, but without a configured base,
         * so it only covers points already spent.
         */
        private void protectSkillPointEntitlementForSpentPoints() {
            int protectedSpentBase = (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(
                    0L,
                    (long) getSpentPoints()
                        - bonusPoints
                        - staffPointAdjustment
                )
            );
            skillPointEntitlement = Math.max(
                skillPointEntitlement,
                protectedSpentBase
            );
        }
        public int getBonusPoints() { return Math.max(0, bonusPoints); }
        public void setBonusPoints(int bonusPoints) { this.bonusPoints = Math.max(0, bonusPoints); }
        public void addBonusPoints(int amount) { bonusPoints = saturatingNonNegativeAdd(bonusPoints, amount); }

        /**
         * The staff adjustment stays within ±1,000,000 and cannot push earned points below those
         * already spent. For example, with earned 4 and spent 3, an amount of -2 is refused.
         */
        public boolean adjustSkillPoints(int amount) {
            long candidate = (long) staffPointAdjustment + amount;
            if (candidate < -1_000_000L || candidate > 1_000_000L
                || (long) getEarnedPoints() + amount < getSpentPoints()) return false;
            staffPointAdjustment = (int) candidate;
            return true;
        }

        /**
         * Adds the migration debt to the recorded spend, so the debt is charged against available
         * points.
         */
        public int getSpentPoints() {
            return saturatingNonNegativeAdd(
                spentPoints, migrationSpentPointDebt
            );
        }
        public int getMigrationSpentPointDebt() {
            return Math.max(0, migrationSpentPointDebt);
        }
        public int getAvailablePoints() { return Math.max(0, getEarnedPoints() - getSpentPoints()); }

        /**
         * Normalizes first and returns the live list, so changes made through it reach the
         * progress.
         */
        public java.util.List<String> getUnlockedSkills() { normalize(); return unlockedSkills; }
        public boolean hasSkill(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            return !clean.isBlank() && hasIgnoreCase(getUnlockedSkills(), clean);
        }
        /**
         * The availability check uses the raw cost, while the spend adds at least 0. A negative
         * cost therefore unlocks the skill for free.
         */
        public boolean unlockSkill(String skillId, int cost) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank() || hasSkill(clean) || getAvailablePoints() < cost) return false;
            unlockedSkills.add(clean);
            spentPoints = saturatingNonNegativeAdd(
                spentPoints, Math.max(0, cost)
            );
            return true;
        }
        /**
         * Unlocks without spending points or checking what is available.
         */
        public boolean unlockSkillAdmin(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank() || hasSkill(clean)) return false;
            unlockedSkills.add(clean);
            return true;
        }

        public fr.renrenix.rp.jobs.tree.SkillTreeProgress getMasteryTree() {
            if (masteryTree == null) {
                masteryTree = new fr.renrenix.rp.jobs.tree.SkillTreeProgress();
            }
            return masteryTree;
        }

        /**
         * Archives the flat purchases into the mastery tree once. Earned,
         * bonus and staff points are left untouched.
         */
        public boolean migrateMasteryTree() {
            normalize();
            // The entitlement is raised to cover the base points spent before spentPoints is
            // zeroed below, so the earned total does not fall.
            protectSkillPointEntitlementForSpentPoints();
            // If the tree has already archived once, it returns false and nothing else in this
            // progress changes.
            if (!getMasteryTree().archiveOnce(
                List.copyOf(unlockedSkills),
                List.copyOf(equippedActiveSkills),
                List.copyOf(equippedPassiveSkills),
                equippedDodge,
                equippedUltimate,
                getSpentPoints()
            )) return false;
            getMasteryTree().archiveOverflow(
                migrationActiveLoadoutOverflow,
                migrationPassiveLoadoutOverflow,
                migrationDodgeLoadoutOverflow,
                migrationUltimateLoadoutOverflow
            );
            // After archiving, the flat unlocks, loadout and spend are cleared because the tree
            // now holds them.
            unlockedSkills.clear();
            clearLoadout();
            spentPoints = 0;
            migrationSpentPointDebt = 0;
            return true;
        }

        /**
         * The cost and available points are checked before the tree is asked, so a refused tree
         * purchase spends nothing.
         */
        public boolean acquireSkillRank(String skillId, int rank, int cost) {
            if (cost < 0 || getAvailablePoints() < cost
                || !getMasteryTree().acquire(skillId, rank, cost)) return false;
            addUniqueIgnoreCase(unlockedSkills, skillId);
            spentPoints = saturatingNonNegativeAdd(spentPoints, cost);
            return true;
        }

        /**
         * The refund is capped at the recorded spentPoints, without the debt. For example, a tree
         * refund of 7 with spent 5 returns 5. The skill is also removed from unlocks and from
         * every loadout slot.
         */
        public int removeSkillRanks(String skillId) {
            int refund = Math.min(spentPoints, getMasteryTree().remove(skillId));
            spentPoints -= refund;
            getUnlockedSkills().removeIf(id -> id.equalsIgnoreCase(skillId));
            getEquippedPassiveSkills().removeIf(id -> id.equalsIgnoreCase(skillId));
            getEquippedActiveSkills().replaceAll(id -> id.equalsIgnoreCase(skillId) ? "" : id);
            if (equippedDodge.equalsIgnoreCase(skillId)) equippedDodge = "";
            if (equippedUltimate.equalsIgnoreCase(skillId)) equippedUltimate = "";
            return refund;
        }

        public java.util.List<String> getEquippedActiveSkills() { normalize(); return equippedActiveSkills; }
        public java.util.List<String> getEquippedPassiveSkills() { normalize(); return equippedPassiveSkills; }
        /**
         * Uses the first blank slot. When all four are full, slot 4 is overwritten.
         */
        public void equipActive(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank()) return;
            normalize();
            int freeSlot = 1;
            while (freeSlot <= equippedActiveSkills.size()
                && !equippedActiveSkills.get(freeSlot - 1).isBlank()) freeSlot++;
            equipActive(clean, Math.min(freeSlot, 4));
        }
        /**
         * Slots are numbered 1 to 4. Out-of-range slots and blank ids are ignored.
         */
        public void equipActive(String skillId, int slot) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank() || slot < 1 || slot > 4) return;
            normalize();
            // A skill occupies only one slot: clear it elsewhere first.
            for (int index = 0; index < equippedActiveSkills.size(); index++) {
                if (equippedActiveSkills.get(index).equalsIgnoreCase(clean)) {
                    equippedActiveSkills.set(index, "");
                }
            }
            equippedActiveSkills.set(slot - 1, clean);
        }
        /**
         * Returns the 1-based slot, or 0 when the skill is not equipped.
         */
        public int activeSlot(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank()) return 0;
            normalize();
            for (int index = 0; index < equippedActiveSkills.size(); index++) {
                if (equippedActiveSkills.get(index).equalsIgnoreCase(clean)) {
                    return index + 1;
                }
            }
            return 0;
        }
        /**
         * Moves the skill to the end of the list. Past four, the front entry is dropped outright,
         * not moved to overflow.
         */
        public void equipPassive(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank()) return;
            removeIgnoreCase(equippedPassiveSkills, clean);
            equippedPassiveSkills.add(clean);
            while (equippedPassiveSkills.size() > 4) equippedPassiveSkills.remove(0);
        }

        public boolean unequipActive(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank()) return false;
            normalize();
            for (int index = 0; index < equippedActiveSkills.size(); index++) {
                if (equippedActiveSkills.get(index).equalsIgnoreCase(clean)) {
                    equippedActiveSkills.set(index, "");
                    return true;
                }
            }
            return false;
        }

        public boolean unequipPassive(String skillId) {
            return removeIgnoreCase(
                equippedPassiveSkills, RpProfile.cleanEntry(skillId)
            );
        }

        public boolean unequipDodge(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank() || !equippedDodge.equalsIgnoreCase(clean)) {
                return false;
            }
            equippedDodge = "";
            return true;
        }

        public boolean unequipUltimate(String skillId) {
            String clean = RpProfile.cleanEntry(skillId);
            if (clean.isBlank() || !equippedUltimate.equalsIgnoreCase(clean)) {
                return false;
            }
            equippedUltimate = "";
            return true;
        }
        public String getEquippedDodge() { return RpProfile.clean(equippedDodge, ""); }
        public void setEquippedDodge(String equippedDodge) { this.equippedDodge = RpProfile.cleanEntry(equippedDodge); }
        public String getEquippedUltimate() { return RpProfile.clean(equippedUltimate, ""); }
        public void setEquippedUltimate(String equippedUltimate) { this.equippedUltimate = RpProfile.cleanEntry(equippedUltimate); }
        public java.util.Map<String, Long> getCooldowns() { if (cooldowns == null) cooldowns = new java.util.HashMap<>(); return cooldowns; }
        public int getResource() { return Math.max(0, resource); }
        public void setResource(int resource) { this.resource = Math.max(0, resource); }

        /**
         * A negative amount counts as 0, so the call succeeds without changing the resource.
         */
        public boolean consumeResource(int amount) {
            int cost = Math.max(0, amount);
            if (resource < cost) return false;
            resource -= cost;
            return true;
        }

        public long getLastResourceUpdate() { return lastResourceUpdate; }
        public void setLastResourceUpdate(long lastResourceUpdate) { this.lastResourceUpdate = Math.max(0, lastResourceUpdate); }
        public List<String> getCompletedMilestones() { normalize(); return completedMilestones; }
        public List<String> getMigrationActiveLoadoutOverflow() {
            normalize();
            return migrationActiveLoadoutOverflow;
        }
        public List<String> getMigrationPassiveLoadoutOverflow() {
            normalize();
            return migrationPassiveLoadoutOverflow;
        }
        public List<String> getMigrationDodgeLoadoutOverflow() {
            normalize();
            return migrationDodgeLoadoutOverflow;
        }
        public List<String> getMigrationUltimateLoadoutOverflow() {
            normalize();
            return migrationUltimateLoadoutOverflow;
        }
        public boolean hasCompletedMilestone(String milestone) {
            return RpProfile.hasIgnoreCase(
                getCompletedMilestones(),
                RpProfile.cleanEntry(milestone)
            );
        }
        public boolean completeMilestone(String milestone) {
            String clean = RpProfile.cleanEntry(milestone);
            if (clean.isBlank() || hasCompletedMilestone(clean)) return false;
            completedMilestones.add(clean);
            return true;
        }

        /**
         * Empties the active list entirely, and the next normalize pads it back to four blank
         * slots.
         */
        public void clearLoadout() {
            getEquippedActiveSkills().clear();
            getEquippedPassiveSkills().clear();
            equippedDodge = "";
            equippedUltimate = "";
            migrationActiveLoadoutOverflow.clear();
            migrationPassiveLoadoutOverflow.clear();
            migrationDodgeLoadoutOverflow.clear();
            migrationUltimateLoadoutOverflow.clear();
        }

        /** Level and earned points remain untouched. */
        public void resetTree() {
            // Also clears the cooldowns. Bonus points, staff adjustment and entitlement are kept.
            getMasteryTree().clear();
            getUnlockedSkills().clear();
            clearLoadout();
            spentPoints = 0;
            migrationSpentPointDebt = 0;
            getCooldowns().clear();
        }
    }

    /**
     * Trims a non-blank value. Null or blank gives the fallback.
     */
    private static String clean(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        return value.trim();
    }

    private static String cleanTitle(String value) {
        String clean = clean(value, "");
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    /**
     * Collapses each run of whitespace to a single space and cuts at 48 characters. For example,
     * "Fire   Ball" becomes "Fire Ball".
     */
    private static String cleanEntry(String value) {
        String clean = clean(value, "").replaceAll("\\s+", " ").trim();
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    /**
     * Only values that parse as a UUID are kept, rewritten in canonical lowercase. Anything else,
     * including null, gives "".
     */
    private static String cleanTransactionId(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Lowercases with the root locale. A result over 48 characters or with characters outside a-z,
     * 0-9, underscore, dot and hyphen gives "". For example, "Shop.Sale" becomes "shop.sale" and
     * "shop sale" becomes "".
     */
    private static String normalizeBankChannel(String value) {
        if (value == null) return "";
        String clean = value.trim().toLowerCase(Locale.ROOT);
        return clean.length() <= 48 && clean.matches("[a-z0-9_.-]+")
            ? clean
            : "";
    }

    /**
     * Null list entries are skipped rather than compared.
     */
    private static boolean hasIgnoreCase(List<String> values, String value) {
        for (String current : values) {
            if (current != null && current.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * A null or blank value removes nothing and returns false. Otherwise every case-insensitive
     * match is removed.
     */
    private static boolean removeIgnoreCase(List<String> values, String value) {
        if (value == null || value.isBlank()) return false;
        return values.removeIf(current -> current != null && current.equalsIgnoreCase(value));
    }
}
