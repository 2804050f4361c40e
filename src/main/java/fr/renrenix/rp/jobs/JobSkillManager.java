/*
 * Keeps the server's job-skill catalogue and runs the commands that read or change a player's
 * skill progress: unlocking, equipping, casting, experience, resources and admin edits. A static
 * initializer fills SKILLS from hand-written per-job registrations, then replaces a job's entries
 * with its mastery-tree nodes whenever MasteryTrees defines a tree for that job. Most mutating
 * commands copy the current RpProfile.JobSkillProgress, change it, call RpDataManager.save and
 * restore the copy if the save fails. Experience flows from awardExperience, or a begin, commit or
 * rollback transaction, through an anti-farm preview into applyAwardedExperience, which levels up
 * and schedules a save. tick walks online players to regenerate resources, prune cooldowns and
 * anti-farm memory, reapply passives and flush delayed saves, using static maps keyed by player
 * UUID that forget and clearRuntime empty.
 */
package fr.renrenix.rp.jobs;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeEffects;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeResolver;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeSnapshot;
import fr.renrenix.rp.jobs.mastery.JobMasteryProgressionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanProgressionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritAbility;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritTactics;
import fr.renrenix.rp.jobs.tavern.TavernRecipeManager;
import fr.renrenix.rp.jobs.tavern.TavernRecipeUnlockPolicy;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.mastery.JobMasteryActionEvidence;
import fr.renrenix.rp.jobs.mastery.JobMasteryAntiFarmPolicy;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_124;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import fr.renrenix.rp.jobs.mastery.GatheringOriginLedger;
import fr.renrenix.rp.jobs.tree.SkillTreePolicy;
import java.util.HashMap;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherChargedShotManager;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.combat.MartialCombatManager;
import fr.renrenix.rp.jobs.combat.PursuitCombatManager;
import fr.renrenix.rp.jobs.craft.CraftMasteryActions;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.paladin.PaladinUltimateManager;
import fr.renrenix.rp.jobs.paladin.PaladinUltimatePolicy;
import fr.renrenix.rp.magic.MagicMastery;
import fr.renrenix.rp.network.RenrenixPackets;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import java.util.Iterator;
import java.util.Locale;
import net.minecraft.class_1291;
import net.minecraft.class_238;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.damage.CustomMagicProtection;
import net.minecraft.class_1297;
import fr.renrenix.rp.magic.MagicCastTimingPolicy;

/**
 * Runtime manager for the player's current mastery tree.
 *
 * Centralized progression, persistence, and gameplay bridge for class mastery trees.
 *
 * Server-side registry and runtime for job skills: it checks and casts skills, applies equipped
 * passives, tracks combat lockouts and throttles repeated mastery experience.
 *
 * Static skill helpers. Most return true only when the skill had an effect, while several
 * ultimates return true unconditionally.
 *
 * Registers each job's skills by job id. Trailing string arguments name ids of skills from the
 * same job, so renaming an id means updating every call that refers to it.
 */
public final class JobSkillManager {
    /**
     * The kind decides where a skill is slotted: PASSIVE and MODIFIER share the four passive
     * slots, DODGE and ULTIMATE each take a single slot, and ACTIVE, BUFF and UTILITY go into the
     * numbered active slots 1 to 4. Mastery-tree nodes are mapped only onto PASSIVE, ACTIVE, DODGE
     * and ULTIMATE by treeDefinition, so BUFF, UTILITY and MODIFIER come from the hand-written
     * registrations alone.
     */
    public enum SkillKind {
        ACTIVE,
        PASSIVE,
        DODGE,
        BUFF,
        UTILITY,
        ULTIMATE,
        MODIFIER
    }

    /**
     * requiredMastery and prerequisites are checked on unlock. requiredMastery is checked again on
     * every equip.
     *
     * As stored, id and job are normalized, requiredMastery lies in 1..20, and cost,
     * cooldownSeconds and resourceCost are at least 0. Prerequisites are an unmodifiable list of
     * normalized ids.
     */
    public record SkillDefinition(
            String id,
            String job,
            SkillKind kind,
            String branch,
            String name,
            String description,
            int requiredMastery,
            int cost,
            int cooldownSeconds,
            int resourceCost,
            List<String> prerequisites
    ) {
    }

    /**
     * Pairs the awarded amount with the job progress as it was before the award, along with the
     * anti-farm preview it was computed from.
     *
     * Pending XP award: the progress snapshot taken before it and the anti-farm
     * preview. Finalized once, either by a rollback or by a commit.
     */
    public static final class ExperienceTransaction {
        /**
         * Null in the empty transaction returned when player or profile is missing;
         * commitExperienceTransaction then skips the anti-farm commit.
         */
        private final UUID playerId;
        /**
         * Normalized job whose progress was copied; blank in the empty transaction, which makes
         * rollback and commit skip their progress steps.
         */
        private final String job;
        /**
         * Anti-farm key of the form job:source:activity built from normalized parts, for example
         * job chevalier, source "Parade" and activity "X" give chevalier:parade:x.
         */
        private final String activityKey;
        /**
         * Stays null when the eligibility checks in beginExperienceTransaction refused the award,
         * so commit records no anti-farm activity for it.
         */
        private final AntiFarmPreview antiFarm;
        /**
         * Copy taken before any experience was added; rollback restores it, and commit diffs
         * milestones and mastery level against it to decide which notices to send.
         */
        private final RpProfile.JobSkillProgress progressBefore;
        private final int awarded;
        /**
         * Set by the first rollback or commit that gets past its guards; both return early once it
         * is true, so one transaction cannot be applied or undone twice.
         */
        private boolean finalized;

        /**
         * Private, so instances come from beginExperienceTransaction alone.
         */
        private ExperienceTransaction(
                UUID playerId,
                String job,
                String activityKey,
                AntiFarmPreview antiFarm,
                RpProfile.JobSkillProgress progressBefore,
                int awarded
        ) {
            this.playerId = playerId;
            this.job = job;
            this.activityKey = activityKey;
            this.antiFarm = antiFarm;
            this.progressBefore = progressBefore;
            this.awarded = awarded;
        }

        /**
         * Experience actually added after the anti-farm multiplier; 0 when the award was refused
         * or the multiplier floored it to nothing.
         */
        public int awarded() {
            return awarded;
        }
    }

    /**
     * One anti-farm record per activity: when its window began, its last use and how many
     * repetitions it has counted.
     *
     * One anti-farm entry for a single action key: when its repeat window began, when it was last
     * used, and how many repetitions were counted in that window.
     */
    private record Activity(long windowStartedAt, long lastUse, int repetitions) {}
    /**
     * Anti-farm result computed at begin and applied only on commit: activity, allowed amount and
     * retention.
     *
     * Result of evaluating an action before it is recorded. The retention time is used later to
     * decide when tracked players can be pruned.
     */
    private record AntiFarmPreview(Activity activity, int amount, long retentionMillis) {
    }

    /**
     * Registry keyed by key(job, id), a normalized "job:id" string. It is written during class
     * initialization by add() and by the tree replacement loop; skillsForJob sorts its results, so
     * insertion order does not drive display.
     */
    private static final Map<String, SkillDefinition> SKILLS = new LinkedHashMap<>();
    /**
     * Per-player anti-farm history, one Activity per activity key. Both levels are LinkedHashMaps
     * in insertion order; put on an existing key does not move it, so the eviction in
     * commitAntiFarm drops the key first recorded rather than the least recently used one.
     */
    private static final Map<UUID, LinkedHashMap<String, Activity>> XP_ACTIVITY = new LinkedHashMap<>();
    /**
     * Combat lockout deadlines in epoch milliseconds, written by markCombat and cleared lazily by
     * canConfigure once they have passed.
     */
    private static final Map<UUID, Long> COMBAT_UNTIL = new LinkedHashMap<>();
    /**
     * Deadline in epoch milliseconds after which tick saves the player's profile; set by
     * scheduleMasterySave, and moved 15 seconds later by tick when that save fails.
     */
    private static final Map<UUID, Long> MASTERY_SAVE_DUE = new LinkedHashMap<>();
    /**
     * Upper bound on activity keys kept per player before the first inserted one is dropped.
     */
    private static final int MAX_ACTIVITY_KEYS = 96;
    /**
     * Player count above which anti-farm history is trimmed, both on commit and in
     * pruneRuntimeMemories.
     */
    private static final int MAX_TRACKED_RUNTIME_PLAYERS = 2048;
    /**
     * Minimum gap between two routine prunes of the anti-farm history when it is not over
     * capacity.
     */
    private static final long RUNTIME_MEMORY_PRUNE_INTERVAL_MS = 60_000L;
    /**
     * How long markCombat blocks tree configuration: 8 seconds from the latest call.
     */
    private static final long COMBAT_LOCK_MS = 8_000L;
    /**
     * Delay used for debounced mastery saves and for the retry after a failed save.
     */
    private static final long MASTERY_SAVE_DEBOUNCE_MS = 15_000L;
    /**
     * Starts at 0, so the first pruneRuntimeMemories call sees a gap far above 60 seconds and
     * prunes.
     */
    private static long lastRuntimeMemoryPruneAt;

    static {
        // Registration order sets insertion order in SKILLS; a later add() with the same job and
        // id overwrites the earlier definition.
        registerCivil();
        registerChevalier();
        registerCuirasse();
        registerPaladin();
        registerMage();
        registerSamurai();
        registerArcher();
        registerAlchimiste();
        registerChaman();
        registerTavernier();
        registerForgeron();
        registerBandit();
        registerTueur();
        registerTraqueur();
        // A job with a mastery tree replaces its registered skills with the tree nodes.
        for (SkillTreeDefinition tree : MasteryTrees.all()) {
            // Removing through the values() view deletes the map entries themselves, so no
            // hand-registered skill of that job survives next to its tree nodes.
            SKILLS.values().removeIf(skill -> skill.job().equals(tree.job()));
            for (SkillTreeDefinition.Node node : tree.nodes()) {
                // Stored at rank 1; cast rebuilds the definition at the player's effective rank
                // through treeDefinition, and displayedTreeDefinition does the same for display.
                SkillDefinition definition = treeDefinition(tree, node, 1);
                SKILLS.put(key(tree.job(), node.id()), definition);
            }
        }
    }

    /**
     * Static members only; no instances are created.
     */
    private JobSkillManager() {}

    /**
     * Profile-only normalization that needs no server. Chaman basics are initialized only while
     * the chaman has no mastery tree. A mage's stored resource is forced to 0 because mage skills
     * spend magic focus held by MagicManager. For other jobs a never-stamped progress starts full;
     * for example a paladin for whom ferveur-renforcee counts starts at 110 + 20 = 130.
     */
    public static void ensureProfile(RpProfile profile) {
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        if ("chaman".equals(job) && MasteryTrees.forJob(job).isEmpty()) ShamanProgressionPolicy.initializeBasics(progress);
        if ("mage".equals(job)) {
            progress.setResource(0);
            progress.setLastResourceUpdate(System.currentTimeMillis());
            return;
        }
        int maximum = resourceMaximum(job, progress);
        // A positive timestamp means regeneration has already run, so an existing resource value
        // is kept.
        if (progress.getLastResourceUpdate() <= 0L) {
            progress.setResource(maximum);
            progress.setLastResourceUpdate(System.currentTimeMillis());
        }
    }


    /**
     * Runs the profile-only pass, then the steps that need server configuration: clamping to the
     * aptitude-adjusted cap, syncing skill points with the progression policy, and migrating a
     * mastery tree older than version 2.
     */
    public static void ensureProfile(class_3222 player, RpProfile profile) {
        ensureProfile(profile);
        // Without a player or server the configuration cannot be read, so only the profile-only
        // pass applies.
        if (player == null || player.method_5682() == null) return;
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // The aptitude-adjusted cap can be below the value set by the profile-only pass, so the
        // resource is clamped again; the mage is skipped because its stored resource stays 0.
        if (!"mage".equals(job)) progress.setResource(Math.min(progress.getResource(), resourceMaximum(player, job, progress)));
        JobMasteryProgressionPolicy policy = progressionPolicy(player.method_5682());
        // Earned points are reconciled with the cumulative points the configured policy grants at
        // the current mastery level, so the entitlement follows the server's current settings.
        profile.getJobSkillProgress(job).synchronizeSkillPointEntitlement(
                policy.cumulativeSkillPointsAt(profile.getJobSkillProgress(job).getMasteryLevel()));

        // Jobs without a tree, or progress already at tree version 2 or above, need no migration
        // and stop here.
        if (MasteryTrees.forJob(job).isEmpty() || progress.getMasteryTree().version() >= 2) return;

        // Recipe knowledge is merged before migrating, so the save after a successful migration
        // carries it too.
        if ("tavernier".equals(job)) synchronizeTavernRecipeKnowledge(player, profile);

        // The copy lets a migration that cannot be saved be undone, leaving the old tree format in
        // memory so a later call tries again.
        RpProfile.JobSkillProgress before = progress.copy();
        if (progress.migrateMasteryTree() && !RpDataManager.save(player)) {
            progress.restoreFrom(before);
            player.method_7353(RpText.error("Migration des comp\u00e9tences report\u00e9e : sauvegarde indisponible."), false);
        }
    }

    /**
     * Brings a tavernier's known recipes in line with mastery, using the recipes configured on the
     * server and the mastery each requires. It returns whether the profile changed and does not
     * save; callers decide when to persist.
     */
    public static boolean synchronizeTavernRecipeKnowledge(class_3222 player, RpProfile profile) {
        if (player == null || profile == null || player.method_5682() == null) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("tavernier");
        List<TavernRecipeUnlockPolicy.RecipeRequirement> requirements = TavernRecipeManager.all(player.method_5682()).stream()
                .map(recipe -> new TavernRecipeUnlockPolicy.RecipeRequirement(
                        recipe.id(), recipe.requiredMastery()))
                .toList();
        List<String> unlockedByMastery = TavernRecipeUnlockPolicy.unlockedRecipeIds(progress.getMasteryLevel(), requirements);
        boolean changed = false;
        // The first run seeds knowledge from the mastery-unlocked ids plus ids migrated from the
        // legacy unlocked skills; the profile flag stops this seeding from repeating.
        if (!profile.isTavernKnowledgeInitialized()) {
            List<String> migration = new ArrayList<>(unlockedByMastery);
            migration.addAll(TavernRecipeUnlockPolicy.migratedLegacyKnowledge(progress.getUnlockedSkills()));
            changed = profile.initializeTavernKnowledge(migration);
        }
        // Merging runs even right after seeding; the |= keeps a change reported by either step.
        changed |= profile.mergeTavernKnowledge(unlockedByMastery);
        return changed;
    }

    /**
     * Skills follow the combat job, not the visible job from getJob, which reconvert leaves alone
     * when it is not a combat job.
     */
    public static String currentJob(RpProfile profile) {
        return JobType.normalize(profile.getCombatJob());
    }

    /**
     * Effective rank for the player's current combat job. For a tree job the learned rank is
     * capped at the node's maximum, then lowered while that rank's mastery requirement exceeds
     * current mastery: learned rank 3 whose ranks need 4, 8 and 12, at mastery 10, gives 2. Ids
     * missing from the tree give 0; jobs without a tree use the progress-only overload.
     */
    public static int skillRank(class_3222 player, String id) {
        if (player == null) return 0;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        int learned = skillRank(progress, id);
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree == null) return learned;
        SkillTreeDefinition.Node node = tree.find(id).orElse(null);
        if (node == null) return 0;
        int effective = Math.min(node.maximumRank(), learned);
        while (effective > 0 && node.rank(effective).mastery() > progress.getMasteryLevel()) effective--;
        return effective;
    }

    /**
     * Progress-only rank. Version 2 progress looks the node up with MasteryTrees.node, which is
     * not restricted to one job, then applies the same cap and mastery lowering as the player
     * overload; older progress reports 1 when the skill is unlocked and 0 otherwise.
     */
    public static int skillRank(RpProfile.JobSkillProgress progress, String id) {
        if (progress == null || id == null) return 0;
        if (progress.getMasteryTree().version() >= 2) {
        SkillTreeDefinition.Node node = MasteryTrees.node(id).orElse(null);
        if (node == null) return 0;
        int rank = Math.min(node.maximumRank(), progress.getMasteryTree().rank(id));
        while (rank > 0 && node.rank(rank).mastery() > progress.getMasteryLevel()) rank--;
            return rank;
        }
        return progress.hasSkill(id) ? 1 : 0;
    }

    public static boolean hasAlchemyIngredientEconomy(RpProfile profile) {
        return hasEquippedAlchemyPassive(profile, "economie-ingredients");
    }

    public static boolean hasImprovedAlchemyPreparation(RpProfile profile) {
        return hasEquippedAlchemyPassive(profile, "preparation-amelioree");
    }

    /**
     * Both alchemy checks need alchimiste as the current combat job; a profile holding the passive
     * while playing another job gets false.
     */
    private static boolean hasEquippedAlchemyPassive(RpProfile profile, String passiveId) {
        return profile != null && "alchimiste".equals(currentJob(profile))
                && hasPassive(profile.getJobSkillProgress("alchimiste"), passiveId);
    }

    /**
     * Skills of one job ordered by required mastery, then branch, then id. Stream.toList gives an
     * unmodifiable list, and an unknown job yields an empty one.
     */
    public static Collection<SkillDefinition> skillsForJob(String job) {
        String cleanJob = JobType.normalize(job);
        return SKILLS.values().stream()
                .filter(skill -> skill.job().equals(cleanJob))
                .sorted(Comparator.comparingInt(SkillDefinition::requiredMastery)
                        .thenComparing(SkillDefinition::branch)
                        .thenComparing(SkillDefinition::id))
                .toList();
    }

    /**
     * Lookup by normalized job and id; empty for unknown ids, including hand-registered ids of
     * tree jobs, which the static initializer replaced with nodes.
     */
    public static Optional<SkillDefinition> skill(String job, String id) {
        return Optional.ofNullable(SKILLS.get(key(JobType.normalize(job), id)));
    }

    /**
     * Display variant. Tree jobs show their nodes through displayedTreeDefinition at the player's
     * rank; mage skills are rewritten from the server-configured spell and the held wand; chaman
     * skills take cooldown and cost from spirit settings; other jobs, or a null player, get the
     * plain catalogue.
     */
    public static Collection<SkillDefinition> skillsForJob(class_3222 player, String job) {
        Collection<SkillDefinition> definitions = skillsForJob(job);
        SkillTreeDefinition tree = MasteryTrees.forJob(JobType.normalize(job)).orElse(null);
        if (tree != null && player != null) {
            RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress(tree.job());
            return tree.nodes().stream().map(node -> displayedTreeDefinition(player, tree, node, progress)).toList();
        }
        // Read as: anything other than chaman returns the plain list unless it is mage, which
        // falls through to the spell rewrite below.
        if (player == null || !"chaman".equals(JobType.normalize(job))) {
            if (player == null || !"mage".equals(JobType.normalize(job))) return definitions;
            class_1799 wand = MagicManager.heldWand(player);
            // An empty hand uses ARCANE as the element for the cooldown and cost adjustment.
            MagicElement element = wand.method_7960()
                    ? MagicElement.ARCANE : MagicWandItem.getElement(wand);
            return definitions.stream().map(skill -> {
                String spellId = mageSpellId(skill.id());
                if (spellId.isBlank()) return skill;
                MagicSpell spell = ContentCatalogManager.configuredSpell(player.method_5682(), MagicSpells.get(spellId));
                // A null configured spell means the server disabled it: the description gets a
                // notice and cooldown and resource cost are shown as 0.
                if (spell == null) return new SkillDefinition(skill.id(), skill.job(), skill.kind(), skill.branch(),
                        skill.name(), skill.description() + " Sort d\u00e9sactiv\u00e9 par le serveur.",
                        skill.requiredMastery(), skill.cost(), 0, 0, skill.prerequisites());
                // The branch becomes the spell's element name, and cooldown and cost come from
                // MagicManager's wand-adjusted values for this player.
                return new SkillDefinition(skill.id(), skill.job(), skill.kind(), spell.element().displayName(),
                        spell.displayName(), MageSkillSpellBridge.description(spell), skill.requiredMastery(),
                        skill.cost(), MagicManager.adjustedCooldownSeconds(player, spell, element),
                        MagicManager.adjustedManaCost(player, spell, element), skill.prerequisites());
            }).toList();
        }
        RenrenixConfig.ShamanSpiritSettings settings = RenrenixConfig.get(player.method_5682()).shamanSpirits;
        return definitions.stream().map(skill -> {
            int cooldown = skill.cooldownSeconds();
            int cost = skill.resourceCost();
            // Only these four orders map onto a spirit ability; other chaman skills keep their
            // catalogue values unless one of the two id checks below matches.
            ShamanSpiritAbility ability = switch (skill.id()) {
                case "racines" -> ShamanSpiritAbility.EARTH_BOLT;
                case "totem-de-soin" -> ShamanSpiritAbility.HEALING_GLOW;
                case "totem-de-protection" -> ShamanSpiritAbility.EARTH_GUARD;
                case "benediction-anciens" -> ShamanSpiritAbility.EARTH_RAMPART;
                default -> null;
            };
            if (ability != null) {
                // Ability ticks are scaled by mastery and convergence, then turned into whole
                // seconds rounding up: 45 ticks give (45 + 19) / 20 = 3 seconds.
                cooldown = (ShamanSpiritTactics.abilityCooldown(ShamanProgressionPolicy.abilityCooldownTicks(
                        ability.cooldownTicks(), ShamanSpiritManager.mastery(player)),
                        ShamanSpiritManager.converging(player)) + 19) / 20;
                // Strong abilities use the strong-ability setting; both costs pass through the
                // aptitude cost multiplier.
                cost = aptitudeAdjustedResourceCost(player, ability.strong() ? settings.spiritStrongAbilityCost : settings.spiritBaseAttackCost);
            } else if (skill.id().equals("esprit-offensif")) {
                cooldown = settings.switchCooldownSeconds;
                // The summon cost comes from ShamanSpiritManager for this player rather than from
                // a setting.
                cost = ShamanSpiritManager.summonCost(player);
            } else if (skill.id().equals("conseil-des-esprits")) {
                cooldown = settings.convergenceCooldownSeconds;
                cost = aptitudeAdjustedResourceCost(player, settings.ancestralResourceCost);
            }
            return new SkillDefinition(skill.id(), skill.job(), skill.kind(), skill.branch(), skill.name(), skill.description(),
                    skill.requiredMastery(), skill.cost(), cooldown, cost, skill.prerequisites());
        }).toList();
    }

    /**
     * Blank when the skill has no linked spell; cast and skillsForJob read blank as "not a spell
     * skill".
     */
    public static String mageSpellId(String skillId) {
        return MageSkillSpellBridge.spellId(skillId);
    }

    /**
     * Display name of each job's resource; jobs not listed show "Effort".
     */
    public static String resourceName(String job) {
        return switch (JobType.normalize(job)) {
            case "mage" -> "Mana du b\u00e2ton";
            case "paladin" -> "Ferveur";
            case "chevalier" -> "Endurance";
            case "cuirasse" -> "Stabilit\u00e9";
            case "archer", "samurai" -> "Concentration";
            case "alchimiste" -> "Pr\u00e9parations";
            case "chaman" -> "Lien spirituel";
            case "tavernier" -> "Service";
            case "forgeron" -> "Chaleur d'atelier";
            case "bandit" -> "Opportunit\u00e9";
            case "tueuraventurier" -> "Marque";
            case "traqueur" -> "Piste";
            default -> "Effort";
        };
    }

    /**
     * Base resource caps before passives and aptitudes; alchimiste uses 8, and its registered
     * resource costs are at most 7.
     */
    public static int resourceMaximum(String job) {
        return switch (JobType.normalize(job)) {
            case "mage" -> 100;
            case "paladin", "chaman" -> 110;
            case "cuirasse" -> 120;
            case "alchimiste" -> 8;
            default -> 100;
        };
    }

    /**
     * Adds 20 whenever ferveur-renforcee counts for the progress, whatever the job.
     */
    private static int resourceMaximum(String job, RpProfile.JobSkillProgress progress) {
        int maximum = resourceMaximum(job);
        if (hasPassive(progress, "ferveur-renforcee")) {
            maximum += 20;
        }
        return maximum;
    }

    /**
     * Mages spend magic focus held by MagicManager; other jobs read the value stored in their
     * progress.
     */
    public static int resourceValue(class_3222 player, String job,
            RpProfile.JobSkillProgress progress) {
        return "mage".equals(JobType.normalize(job)) ? MagicManager.mana(player) : progress.getResource();
    }

    /**
     * Cap used for clamping and display. Non-mage caps scale the passive-adjusted base by the
     * reserve aptitude; with no server the reserve is taken as 0.
     */
    public static int resourceMaximum(class_3222 player, String job,
            RpProfile.JobSkillProgress progress) {
        return "mage".equals(JobType.normalize(job)) ? MagicManager.maximumFocus(player)
                : JobAptitudeEffects.resourceCapacity(
                        resourceMaximum(job, progress),
                        player == null || player.method_5682() == null ? 0
                                : JobAptitudeResolver.resolve(
                                                job, progress.getMasteryLevel(),
                                                RenrenixConfig.get(player.method_5682()).jobMastery)
                                        .reserve());
    }

    /**
     * Extra focus capacity from the reserve aptitude: the aptitude-scaled wand capacity minus the
     * wand tier's own maxMana. Non-mage players and an empty hand get 0.
     */
    public static int magicFocusCapacityBonus(class_3222 player) {
        if (player == null || !"mage".equals(currentJob(RpDataManager.get(player)))) return 0;
        class_1799 wand = MagicManager.heldWand(player);
        if (wand.method_7960()) return 0;
        int base = MagicWandItem.getTier(wand).maxMana();
        return JobAptitudeEffects.resourceCapacity(
                base, activeAptitudes(player).reserve()) - base;
    }

    /**
     * 4 points from regeneration-mana plus twice the craft aptitude regeneration; a craft bonus of
     * 1 gives 4 + 2 = 6 with the passive.
     */
    public static int magicFocusRegenerationBonus(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 0;
        int passiveBonus = hasPassive(profile.getJobSkillProgress("mage"), "regeneration-mana") ? 4 : 0;
        return passiveBonus + aptitudeCraftRegenerationBonus(player) * 2;
    }

    /**
     * Cost multiplier from the two mage cost passives, floored at 0.70 by
     * boundedMagicFocusCostMultiplier; non-mage players get 1.0.
     */
    public static double magicFocusCostMultiplier(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 1.0D;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("mage");
        return boundedMagicFocusCostMultiplier(hasPassive(progress, "reserve-de-mana"), hasPassive(progress, "reduction-cout"));
    }

    /**
     * Legacy passive multiplier times the agility aptitude multiplier; non-mage players get 1.0.
     */
    public static double magicCooldownMultiplier(class_3222 player) {
        if (!"mage".equals(currentJob(RpDataManager.get(player)))) return 1.0D;
        return magicLegacyCooldownMultiplier(player) * aptitudeCooldownMultiplier(player);
    }

    public static double magicLegacyCooldownMultiplier(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 1.0D;
        return boundedMagicCooldownMultiplier(hasPassive(profile.getJobSkillProgress("mage"), "incantation-rapide"));
    }

    /**
     * With both passives the product is 0.90 × 0.80 = 0.72, above the 0.70 floor, so the floor
     * does not change these two inputs.
     */
    static double boundedMagicFocusCostMultiplier(boolean channeling, boolean economy) {
        double multiplier = (channeling ? 0.90D : 1.0D) * (economy ? 0.80D : 1.0D);
        return Math.max(0.70D, multiplier);
    }

    static double boundedMagicCooldownMultiplier(boolean quickCasting) {
        return quickCasting ? 0.80D : 1.0D;
    }

    /**
     * Aptitudes resolved from the current job, its mastery and the server's job-mastery settings;
     * NEUTRAL when there is no player or server.
     */
    public static JobAptitudeSnapshot activeAptitudes(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return JobAptitudeSnapshot.NEUTRAL;
        }
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        return JobAptitudeResolver.resolve(
                job,
                progress.getMasteryLevel(),
                RenrenixConfig.get(player.method_5682()).jobMastery);
    }

    /**
     * Without a player or server it returns a zero-filled array of length 9.
     */
    public static int[] aptitudeNextMasteries(class_3222 player) {
        if (player == null || player.method_5682() == null) return new int[9];
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        return JobAptitudeResolver.nextMasteries(
                job,
                profile.getJobSkillProgress(job).getMasteryLevel(),
                RenrenixConfig.get(player.method_5682()).jobMastery);
    }

    /**
     * These helpers each read one field of activeAptitudes and turn it into a multiplier through
     * JobAptitudeEffects, so aptitudes are resolved afresh on every call.
     */
    public static double aptitudeDamageMultiplier(class_3222 player) {
        return JobAptitudeEffects.outgoingSkillDamageMultiplier(activeAptitudes(player).strength());
    }

    public static double aptitudeSupportMultiplier(class_3222 player) {
        return JobAptitudeEffects.healingMultiplier(activeAptitudes(player).support());
    }

    public static double aptitudeIncomingDamageMultiplier(class_3222 player) {
        return JobAptitudeEffects.incomingDamageMultiplier(activeAptitudes(player).resilience());
    }

    public static double aptitudeCooldownMultiplier(class_3222 player) {
        return JobAptitudeEffects.cooldownMultiplier(activeAptitudes(player).agility());
    }

    public static double aptitudeResourceCostMultiplier(class_3222 player) {
        return JobAptitudeEffects.resourceCostMultiplier(activeAptitudes(player).resourceEfficiency());
    }

    public static double aptitudeVitalityMultiplier(class_3222 player) {
        return JobAptitudeEffects.vitalityCapacityMultiplier(activeAptitudes(player).vitality());
    }

    public static double aptitudeReserveMultiplier(class_3222 player) {
        return JobAptitudeEffects.resourceCapacityMultiplier(activeAptitudes(player).reserve());
    }

    public static double aptitudeBreathMultiplier(class_3222 player) {
        return JobAptitudeEffects.breathCapacityMultiplier(activeAptitudes(player).breath());
    }

    /**
     * Non-positive costs are free; otherwise the scaled cost is rounded up and kept at least 1,
     * e.g. 18 with a 0.9 multiplier gives ceil(16.2) = 17.
     */
    public static int aptitudeAdjustedResourceCost(class_3222 player, int baseCost) {
        if (baseCost <= 0) return 0;
        return Math.max(1, (int) Math.ceil(baseCost * aptitudeResourceCostMultiplier(player)));
    }

    /**
     * Flat per-second regeneration from the craft aptitude; resourceRegeneration adds it once and
     * magicFocusRegenerationBonus doubles it.
     */
    public static int aptitudeCraftRegenerationBonus(class_3222 player) {
        return JobAptitudeEffects.resourceRegenerationPerSecond(
                activeAptitudes(player).craft());
    }

    /**
     * ensureProfile runs first so clamping, point sync and migration show in the summary. The
     * skill listing uses the plain catalogue, so tree jobs list their nodes at rank 1.
     */
    public static void showSummary(class_3222 player, RpProfile profile) {
        ensureProfile(player, profile);
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        player.method_7353(RpText.header("Compétences : " + JobType.staffName(job)), false);
        player.method_7353(RpText.field("Maîtrise", progress.getMasteryLevel() + "/20"), false);
        player.method_7353(RpText.field("Expérience", progress.getExperience() + "/" + experienceForNextLevel(player.method_5682(), progress.getMasteryLevel())), false);
        player.method_7353(RpText.field("Points", progress.getAvailablePoints() + " disponible(s) sur " + progress.getEarnedPoints()), false);
        player.method_7353(RpText.field(resourceName(job), resourceValue(player, job, progress) + "/" + resourceMaximum(player, job, progress)), false);
        player.method_7353(RpText.field("Actives", compact(progress.getEquippedActiveSkills(), "Aucune")), false);
        player.method_7353(RpText.field("Passives", compact(progress.getEquippedPassiveSkills(), "Aucune")), false);
        player.method_7353(RpText.field("Esquive", progress.getEquippedDodge().isBlank() ? "Aucune" : progress.getEquippedDodge()), false);
        player.method_7353(RpText.field("Ultime", progress.getEquippedUltimate().isBlank() ? "Aucun" : progress.getEquippedUltimate()), false);
        for (SkillDefinition definition : skillsForJob(job)) {
            // Unlocked skills use field_1060, locked ones field_1065.
            class_124 color = progress.hasSkill(definition.id()) ? class_124.field_1060 : class_124.field_1065;
            String prerequisite = definition.prerequisites().isEmpty()
                    ? "" : " | Prérequis : " + String.join(", ", definition.prerequisites());
            player.method_7353(RpText.readable(definition.id() + " | " + definition.name() + " | "
                    + label(definition.kind()) + " | " + definition.branch() + " | Maîtrise "
                    + definition.requiredMastery() + " | " + definition.cost() + " point(s)" + prerequisite)
                    .method_27692(color), false);
        }
    }

    /**
     * Tree jobs buy the next rank through acquireMasteryRank. Other jobs go through existence,
     * duplicate, mastery and prerequisite checks, then milestone and point checks against a
     * snapshot, and finally a save; a failure after the snapshot restores it.
     */
    public static boolean unlock(class_3222 player, RpProfile profile, String id) {
        ensureProfile(player, profile);
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree != null) return acquireMasteryRank(player, profile, tree, id);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        if (progress.hasSkill(definition.id())) {
            player.method_7353(RpText.error("Cette compétence est déjà débloquée."), false);
            return false;
        }
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Maîtrise " + definition.requiredMastery() + " requise."), false);
            return false;
        }
        for (String prerequisite : definition.prerequisites()) {
            if (!progress.hasSkill(prerequisite)) {
                player.method_7353(RpText.error("Prérequis manquant : " + prerequisite + "."), false);
                return false;
            }
        }
        // Milestone tied to the skill: initiation from mastery 5, certification from 10,
        // specialisation from 15, epreuve-ultime for ultimates and mastery-20 skills, none below
        // 5.
        String milestone = milestoneForSkill(definition);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        // Milestones the player already qualifies for are completed first, so a skill whose
        // milestone matches the current level is not refused; the snapshot undoes this
        // auto-completion if the unlock fails later.
        autoCompleteEligibleMilestones(player, progress, false);
        // The mastery check above already holds, so this refuses mainly an ULTIMATE below mastery
        // 20 other than jugement-divin, since epreuve-ultime needs level 20.
        if (!milestone.isBlank() && !progress.hasCompletedMilestone(milestone)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Le palier " + milestoneLabel(milestone)
                    + " se valide automatiquement à la maîtrise " + milestoneRequiredLevel(milestone) + "."), false);
            return false;
        }
        // The point cost is passed along; a false result is reported as missing points.
        if (!progress.unlockSkill(definition.id(), definition.cost())) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Vous ne disposez pas d'assez de points de compétence."), false);
            return false;
        }
        // Saved after the point spend; a failed save restores the snapshot, including milestones
        // completed above.
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Déblocage annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        GameplayFeedback.send(
                player,
                GameplayNotice.Kind.SKILL,
                "Compétence débloquée : " + definition.name() + "."
        );
        return true;
    }

    /**
     * Slot 0 asks equip to pick the first empty active slot.
     */
    public static boolean equip(class_3222 player, RpProfile profile, String id) {
        return equip(player, profile, id, 0);
    }

    /**
     * Validates and places a skill into the loadout slot for its kind, saves, then clears combat
     * runtime when an active slot changed. Unlike unlock it does not call ensureProfile first.
     * Tree jobs are looked up at rank 1, so the rank-1 mastery requirement applies here.
     */
    public static boolean equip(class_3222 player, RpProfile profile, String id, int requestedSlot) {
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // The copy is taken before any mutation so a failed save restores the previous loadout.
        RpProfile.JobSkillProgress snapshot = progress.copy();
        if (!progress.hasSkill(definition.id())) {
            player.method_7353(RpText.error("Débloquez d'abord cette compétence."), false);
            return false;
        }
        // Mastery is checked again on equip because setMastery can lower it below an unlocked
        // skill's requirement.
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Maîtrise " + definition.requiredMastery() + " requise pour rééquiper cette compétence."), false);
            return false;
        }
        // ACTIVE, BUFF and UTILITY are the slotted actives.
        boolean activeSkill = isSlottedActive(definition.kind());
        boolean alreadyEquipped = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> containsIgnoreCase(progress.getEquippedPassiveSkills(), definition.id());
            case DODGE -> definition.id().equalsIgnoreCase(progress.getEquippedDodge());
            case ULTIMATE -> definition.id().equalsIgnoreCase(progress.getEquippedUltimate());
            default -> containsIgnoreCase(progress.getEquippedActiveSkills(), definition.id());
        };
        // An already equipped slotted active is not refused here; it is passed to equipActive with
        // the chosen slot.
        if (alreadyEquipped && !activeSkill) {
            player.method_7353(RpText.error("Cette compétence est déjà équipée."), false);
            return false;
        }
        // MODIFIER shares the four passive slots.
        if ((definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER)
                && progress.getEquippedPassiveSkills().size() >= 4) {
            player.method_7353(RpText.error("Retirez une compétence passive avant d'en équiper une autre."), false);
            return false;
        }
        // Slot 0 means the first empty slot; when none is empty firstAvailableActiveSlot returns 0
        // and the range check refuses it, so four filled slots give the 1-to-4 error.
        int activeSlot = requestedSlot;
        if (activeSkill) {
            if (activeSlot == 0) activeSlot = firstAvailableActiveSlot(progress);
            if (activeSlot < 1 || activeSlot > 4) {
                player.method_7353(RpText.error("Choisissez un emplacement actif entre 1 et 4."), false);
                return false;
            }
        }
        // A dodge or ultimate is not replaced in place; the current one must be unequipped first.
        if (definition.kind() == SkillKind.DODGE && !progress.getEquippedDodge().isBlank()) {
            player.method_7353(RpText.error("Retirez votre esquive actuelle avant d'en équiper une autre."), false);
            return false;
        }
        if (definition.kind() == SkillKind.ULTIMATE && !progress.getEquippedUltimate().isBlank()) {
            player.method_7353(RpText.error("Retirez votre ultime actuel avant d'en équiper un autre."), false);
            return false;
        }
        switch (definition.kind()) {
            case PASSIVE, MODIFIER -> progress.equipPassive(definition.id());
            case DODGE -> progress.setEquippedDodge(definition.id());
            case ULTIMATE -> progress.setEquippedUltimate(definition.id());
            default -> progress.equipActive(definition.id(), activeSlot);
        }
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Équipement annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        // Runtime is cleared only after the save succeeds, so an equip that was rolled back leaves
        // combat runtime untouched.
        if (activeSkill) JobCombatRuntime.clear(player);
        String slotDetails = activeSkill ? " sur l'emplacement " + activeSlot : "";
        String automaticDetails = definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER
                ? " (effet automatique, aucune touche requise)" : "";
        player.method_7353(RpText.success(
                "Compétence équipée" + slotDetails + " : " + definition.name() + automaticDetails + "."), false);
        // With equipped true, playSkillVisual draws no ring and a burst of 2 job particles.
        playSkillVisual(player, definition, true);
        return true;
    }

    /**
     * The removal call matching the kind returns false when the id is not in that slot, which is
     * reported as not equipped. Combat runtime and the cuirasse weight passive are cleared only
     * after a successful save.
     */
    public static boolean unequip(class_3222 player, RpProfile profile, String id) {
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        boolean removed = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> progress.unequipPassive(definition.id());
            case DODGE -> progress.unequipDodge(definition.id());
            case ULTIMATE -> progress.unequipUltimate(definition.id());
            default -> progress.unequipActive(definition.id());
        };
        if (!removed) {
            player.method_7353(RpText.error("Cette compétence n'est pas équipée."), false);
            return false;
        }
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Retrait annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        if (isSlottedActive(definition.kind())) JobCombatRuntime.clear(player);
        // Retire immédiatement le bonus continu de la cuirasse.
        if ("habitude-du-poids".equals(definition.id())) CuirasseWeightHabitPassive.remove(player);
        player.method_7353(RpText.success("Compétence retirée : " + definition.name() + "."), false);
        return true;
    }

    /**
     * Slot is 1-based; a slot past the list size or holding a blank id is rejected before cast.
     */
    public static boolean useActive(class_3222 player, RpProfile profile, int slot) {
        List<String> equipped = profile.getJobSkillProgress(currentJob(profile)).getEquippedActiveSkills();
        if (slot < 1 || slot > equipped.size() || equipped.get(slot - 1).isBlank()) {
            player.method_7353(RpText.error("Aucune compétence active sur cet emplacement."), false);
            return false;
        }
        return cast(player, profile, equipped.get(slot - 1));
    }

    /**
     * Goes through cast, so a dodge passes the same checks, cost and cooldown as an active.
     */
    public static boolean useDodge(class_3222 player, RpProfile profile) {
        String skillId = profile.getJobSkillProgress(currentJob(profile)).getEquippedDodge();
        if (skillId.isBlank()) {
            player.method_7353(RpText.error("Aucune esquive n'est équipée."), false);
            return false;
        }
        return cast(player, profile, skillId);
    }

    /**
     * Same path as useDodge, for the ultimate slot.
     */
    public static boolean useUltimate(class_3222 player, RpProfile profile) {
        String skillId = profile.getJobSkillProgress(currentJob(profile)).getEquippedUltimate();
        if (skillId.isBlank()) {
            player.method_7353(RpText.error("Aucun ultime n'est équipé."), false);
            return false;
        }
        return cast(player, profile, skillId);
    }

    /** Grants job XP from a non-passive source, after the anti-farm gate. */
    public static int awardExperience(
            class_3222 player,
            RpProfile profile,
            int baseAmount,
            String source,
            String activityKey
    ) {
        // Zero is returned for non-positive amounts, the method_7337 and method_7325 player
        // states, downed players and sources JobMasteryActionEvidence treats as passive.
        if (baseAmount <= 0
                || player.method_7337()
                || player.method_7325()
                || DeathManager.isDowned(player)
                || JobMasteryActionEvidence.isPassiveSource(normalize(source))) return 0;
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // Nothing accrues once mastery 20 is reached, so surplus does not pile up at the cap.
        if (progress.getMasteryLevel() >= 20) return 0;
        String normalizedSource = normalize(source);
        // The anti-farm key joins job, normalized source and normalized activity key; job archer,
        // source "Combat" and key "X" give archer:combat:x.
        String key = job + ":" + normalizedSource + ":" + normalize(activityKey);
        double experienceMultiplier = 1.0D;
        // bonne-volonte adds 15 %: a base of 7 becomes round(8.05) = 8, while a base of 1 stays
        // round(1.15) = 1.
        if (hasPassive(progress, "bonne-volonte")) {
            experienceMultiplier += 0.15D;
        }
        long roundedAmount = Math.round(baseAmount * experienceMultiplier);
        // Clamps the rounded amount into 1..Integer.MAX_VALUE before narrowing to int.
        int adjustedAmount = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, roundedAmount));
        // antiFarmAmount records the activity immediately, even when the multiplier brings the
        // amount to 0, so refused repeats still extend the history.
        int awarded = antiFarmAmount(
                player.method_5667(),
                key,
                adjustedAmount,
                new JobMasteryAntiFarmPolicy(RenrenixConfig.get(player.method_5682()).jobMastery)
        );
        // A positive amount goes through the notifying, saving path of applyAwardedExperience.
        return awarded <= 0 ? 0 : applyAwardedExperience(player, profile, awarded);
    }

    /** Awards mastery XP for a successful spell cast, only on the Mage path. */
    public static int awardSuccessfulMagicCast(class_3222 player, String spellId, int baseAmount) {
        // Mage-only wrapper: the source is "sort" and the spell id is the activity key, so each
        // spell keeps its own anti-farm history.
        if (player == null || player.method_5682() == null || baseAmount <= 0) return 0;
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 0;
        return awardExperience(player, profile, baseAmount, "sort", spellId);
    }

    /**
     * Prepares a complete mastery transition without sending gameplay messages.
     * The caller must pair it with rollback or commit once the surrounding save
     * boundary is known.
     */
    public static ExperienceTransaction beginExperienceTransaction(
            class_3222 player,
            RpProfile profile,
            int baseAmount,
            String source,
            String rawActivityKey
    ) {
        // Empty transaction with a blank job and no snapshot or preview; rollback and commit make
        // no progress or anti-farm change for it.
        if (player == null || profile == null) {
            return new ExperienceTransaction(null, "", "", null, null, 0);
        }
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // Taken before any mutation so rollback undoes both the experience and milestones
        // completed while applying it.
        RpProfile.JobSkillProgress before = progress.copy();
        String key = job + ":" + normalize(source) + ":" + normalize(rawActivityKey);
        int awarded = 0;
        AntiFarmPreview antiFarm = null;
        // Same eligibility as awardExperience; failing any check leaves awarded at 0 and antiFarm
        // null.
        if (baseAmount > 0 && !player.method_7337() && !player.method_7325()
                && !DeathManager.isDowned(player)
                && !JobMasteryActionEvidence.isPassiveSource(normalize(source))
                && progress.getMasteryLevel() < 20) {
            double multiplier = 1.0D;
            if (hasPassive(progress, "bonne-volonte")) multiplier += 0.15D;
            long rounded = Math.round(baseAmount * multiplier);
            int adjusted = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, rounded));
            // Only a preview: XP_ACTIVITY stays untouched until commit, so a rolled-back award
            // leaves no anti-farm trace.
            antiFarm = previewAntiFarm(
                    player.method_5667(),
                    key,
                    adjusted,
                    new JobMasteryAntiFarmPolicy(RenrenixConfig.get(player.method_5682()).jobMastery)
            );
            awarded = antiFarm.amount();
            // Applied without notices and without scheduling a save; the caller's save boundary
            // decides persistence, and commit sends the notices afterwards.
            if (awarded > 0) applyAwardedExperience(player, profile, awarded, false, false);
        }
        // The key is recorded even for a refused award; antiFarm is null then.
        return new ExperienceTransaction(player.method_5667(), job, key, antiFarm, before, awarded);
    }

    /**
     * Restores the job progress copy; anti-farm history was not written during begin, so nothing
     * else needs undoing.
     */
    public static void rollbackExperienceTransaction(RpProfile profile, ExperienceTransaction transaction) {
        if (profile == null || transaction == null || transaction.finalized) return;
        if (transaction.progressBefore != null && !transaction.job.isBlank()) {
            profile.getJobSkillProgress(transaction.job).restoreFrom(transaction.progressBefore);
        }
        transaction.finalized = true;
    }

    /**
     * Sends the notices the silent apply skipped, by comparing current progress with the snapshot,
     * then records the anti-farm activity. It does not save the profile.
     */
    public static void commitExperienceTransaction(
            class_3222 player,
            RpProfile profile,
            ExperienceTransaction transaction
    ) {
        if (player == null || profile == null || transaction == null || transaction.finalized) return;
        if (transaction.progressBefore != null && !transaction.job.isBlank()) {
            RpProfile.JobSkillProgress current = profile.getJobSkillProgress(transaction.job);
            // Milestones present now but absent from the snapshot are announced one by one.
            Set<String> beforeMilestones = new HashSet<>(transaction.progressBefore.getCompletedMilestones());
            for (String milestone : current.getCompletedMilestones()) {
                if (!beforeMilestones.contains(milestone)) {
                    GameplayFeedback.send(
                            player,
                            GameplayNotice.Kind.SKILL,
                            "Palier validé automatiquement : " + milestoneLabel(milestone) + "."
                    );
                }
            }
            // A single level notice and sound cover a gain of several levels, quoting the final
            // level.
            if (current.getMasteryLevel() > transaction.progressBefore.getMasteryLevel()) {
                GameplayFeedback.send(
                        player,
                        GameplayNotice.Kind.LEVEL,
                        "Votre maîtrise de " + JobType.staffName(transaction.job)
                                + " atteint le niveau " + current.getMasteryLevel() + "."
                );
                player.method_17356(
                        class_3417.field_26980,
                        class_3419.field_15248,
                        0.55F,
                        1.15F
                );
            }
        }
        // Anti-farm is committed only when an award was evaluated; the key is set even for refused
        // awards, so the preview check is what matters.
        if (transaction.playerId != null && !transaction.activityKey.isBlank()
                && transaction.antiFarm != null) {
            commitAntiFarm(transaction.playerId, transaction.activityKey, transaction.antiFarm);
        }
        transaction.finalized = true;
    }

    /** Grants XP directly, without the anti-farm gate. */
    public static int grantExperience(class_3222 player, RpProfile profile, int amount) {
        // Fewer guards than awardExperience: no anti-farm, no bonne-volonte bonus, no method_7337
        // check and no passive-source check.
        if (amount <= 0 || player.method_7325() || DeathManager.isDowned(player)) return 0;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(currentJob(profile));
        return progress.getMasteryLevel() >= 20 ? 0 : applyAwardedExperience(player, profile, amount);
    }

    /**
     * Default path: notify the player and schedule a save.
     */
    private static int applyAwardedExperience(class_3222 player, RpProfile profile, int awarded) {
        return applyAwardedExperience(player, profile, awarded, true, true);
    }

    /**
     * Adds the whole amount first, then levels up while stored experience covers the next
     * requirement. Example: at level 4 with 90 stored, adding 30 gives 120; with 100 required the
     * level becomes 5 with 20 left. Gates at 5, 10 and 15 are checked after milestones are
     * auto-completed in the same pass, and experience left at level 20 stays stored.
     */
    private static int applyAwardedExperience(
            class_3222 player,
            RpProfile profile,
            int awarded,
            boolean notify,
            boolean scheduleSave
    ) {
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        progress.addExperience(awarded);
        boolean levelUp = false;
        while (progress.getMasteryLevel() < 20) {
            // Completing milestones before reading the gate lets a gate reached during this call
            // open at once.
            autoCompleteEligibleMilestones(player, progress, notify);
            String gate = milestoneRequiredForNextLevel(progress.getMasteryLevel());
            if (!gate.isBlank() && !progress.hasCompletedMilestone(gate)) break;
            int required = experienceForNextLevel(player.method_5682(), progress.getMasteryLevel());
            if (progress.getExperience() < required) break;
            // Subtracting keeps the surplus for the next pass instead of resetting it.
            progress.setExperience(progress.getExperience() - required);
            progress.setMasteryLevel(progress.getMasteryLevel() + 1);
            levelUp = true;
        }
        // When a pass reaches level 20 the loop exits before its own auto-completion, so this call
        // completes epreuve-ultime.
        autoCompleteEligibleMilestones(player, progress, notify);
        if (levelUp && notify) {
            GameplayFeedback.send(
                    player,
                    GameplayNotice.Kind.LEVEL,
                    "Votre maîtrise de " + JobType.staffName(job) + " atteint le niveau "
                            + progress.getMasteryLevel() + "."
            );
            player.method_17356(
                    class_3417.field_26980,
                    class_3419.field_15248,
                    0.55F,
                    1.15F
            );
        }
        // Level-ups try to save at once; plain experience goes through the 15-second debounce.
        if (scheduleSave) {
            scheduleMasterySave(player, levelUp);
        }
        return awarded;
    }

    /**
     * Only class_1588 or class_3222 victims count, and never the player itself. The job sets the
     * base and a bonus of defeated.method_6063() / 8, rounded and capped at 12, is added: a value
     * of 20 gives round(2.5) = 3, so a chevalier earns 11.
     */
    public static void awardCombatExperience(class_3222 player, class_1309 defeated) {
        if (player == null || defeated == null || player == defeated || !(defeated instanceof class_1588 || defeated instanceof class_3222)) return;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        int base = switch (job) {
            case "chevalier", "paladin", "cuirasse", "samurai", "archer" -> 8;
            case "traqueur", "bandit", "tueuraventurier", "mage", "chaman" -> 7;
            case "civil" -> 3;
            default -> 0;
        };
        if (base <= 0) return;
        int hpBonus = Math.min(12, Math.max(0, Math.round(defeated.method_6063() / 8.0f)));
        String entityId = class_7923.field_41177.method_10221(defeated.method_5864()).toString();
        // Players are keyed by UUID; other victims by entity type plus method_31477 and
        // method_31479 floor-divided by 64, so values 70 and 100 share bucket 1 and one anti-farm
        // history.
        String source = defeated instanceof class_3222 target
                ? "joueur_" + target.method_5667()
                : entityId + "_" + Math.floorDiv(defeated.method_31477(), 64) + "_" + Math.floorDiv(defeated.method_31479(), 64);
        awardExperience(player, profile, base + hpBonus, "combat", source);
    }

    public static void awardGatheringExperience(class_3222 player, class_2680 state, class_2338 pos) {
        if (player == null || state == null || pos == null) return;
        // GatheringOriginLedger decides whether this break may be rewarded; a refusal or the
        // method_7337 state stop here.
        boolean natural = GatheringOriginLedger.mayRewardBreak(player.method_51469(), pos, state);
        if (player.method_7337() || !natural) return;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        // Categories come from substrings of the block's registry path: "iron_ore" and
        // "raw_iron_block" are ore, "oak_log" is wood, and any crop also counts as a plant.
        boolean ore = path.contains("_ore") || path.contains("raw_");
        boolean crop = path.contains("crop") || path.contains("wheat") || path.contains("carrot") || path.contains("potato") || path.contains("beetroot") || path.contains("wart");
        boolean plant = crop || path.contains("flower") || path.contains("mushroom") || path.contains("herb") || path.contains("fern") || path.contains("leaves");
        boolean wood = path.contains("_log") || path.contains("_stem") || path.contains("_wood");
        // Jobs not listed, and blocks outside their categories, earn nothing; alchimiste takes
        // plants or ores, civil takes crops, wood or ores.
        int base = switch (job) {
            case "forgeron" -> ore ? 5 : 0;
            case "cuirasse" -> ore ? 3 : 0;
            case "tavernier" -> crop ? 5 : 0;
            case "alchimiste" -> plant || ore ? 5 : 0;
            case "chaman" -> plant || wood ? 5 : 0;
            case "civil" -> crop || wood || ore ? 3 : 0;
            default -> 0;
        };
        if (base <= 0) return;
        // Activity key of block id plus the two position values floor-divided by 32, so breaks
        // whose values fall in the same buckets share anti-farm history.
        String source = id + "_" + Math.floorDiv(pos.method_10263(),32) + "_" + Math.floorDiv(pos.method_10260(),32);
        awardExperience(player, profile, base, "recolte", source);
    }

    /**
     * Administrative milestone validation: the actor receives errors and the success line, the
     * target receives the notice and the save. The name is normalized first, so aliases such as
     * "ultime" resolve to epreuve-ultime.
     */
    public static boolean completeMilestone(class_3222 actor, class_3222 target, RpProfile profile, String milestone) {
        String clean = normalizeMilestone(milestone);
        int required = milestoneRequiredLevel(clean);
        if (required < 0) { actor.method_7353(RpText.error("Palier inconnu."), false); return false; }
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(currentJob(profile));
        // Mastery must reach the milestone's level; a false result from completeMilestone is
        // reported as already validated.
        if (progress.getMasteryLevel() < required) { actor.method_7353(RpText.error("Le joueur doit atteindre la maîtrise " + required + "."), false); return false; }
        if (!progress.completeMilestone(clean)) { actor.method_7353(RpText.error("Ce palier est déjà validé."), false); return false; }
        // On a failed save the milestone is removed by name rather than by restoring a snapshot.
        if (!RpDataManager.save(target)) { progress.getCompletedMilestones().removeIf(value -> value.equalsIgnoreCase(clean)); actor.method_7353(RpText.error("Validation annulée : sauvegarde du dossier impossible."), false); return false; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL, "Palier validé : " + milestoneLabel(clean) + ".");
        actor.method_7353(RpText.success("Palier validé pour " + target.method_7334().getName() + "."), false);
        return true;
    }

    /** Réinitialise uniquement l'arbre actuellement utilisé. */
    public static boolean resetTree(class_3222 target, RpProfile profile) {
        // A current job that is not a combat job resolves to blank below, and the reset returns
        // false.
        return resetTree(target, profile, currentJob(profile));
    }

    /**
     * Resets the selected combat tree, restoring the previous state if the save fails.
     */
    public static boolean resetTree(class_3222 target, RpProfile profile, String requestedJob) {
        // requestedCombatJob returns blank for unknown or non-combat jobs.
        String job = requestedCombatJob(requestedJob);
        if (job.isBlank()) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.resetTree();
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return false; }
        // Combat runtime is cleared only when the reset tree is the one in use.
        if (job.equals(currentJob(profile))) JobCombatRuntime.clear(target);
        target.method_7353(RpText.info("Votre arbre de compétences " + JobType.staffName(job) + " a été réinitialisé."), false);
        return true;
    }

    /** Remet à zéro tous les arbres de combat. */
    public static int resetAllTrees(class_3222 target, RpProfile profile) {
        // Counts combat jobs reset, not skills; -1 signals a failed save after every snapshot has
        // been restored.
        int reset = 0;
        Map<String, RpProfile.JobSkillProgress> snapshots = new HashMap<>();
        for (String job : JobType.IDS) {
            if (!JobType.isCombatJob(job)) continue;
            RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
            snapshots.put(job, progress.copy());
            progress.resetTree();
            reset++;
        }
        if (!RpDataManager.save(target)) { snapshots.forEach((job, snapshot) -> profile.getJobSkillProgress(job).restoreFrom(snapshot)); return -1; }
        JobCombatRuntime.clear(target);
        target.method_7353(RpText.info("Tous vos arbres de compétences ont été réinitialisés."), false);
        return reset;
    }

    /** Ajoute des points administratifs à l'arbre sélectionné et persiste le résultat. */
    public static int grantSkillPoints(class_3222 target, RpProfile profile, String requestedJob, int amount) {
        String job = requestedCombatJob(requestedJob);
        // Returns -1 for an invalid job, a non-positive amount or a failed save, otherwise the
        // available points after the grant.
        if (job.isBlank() || amount <= 0) return -1;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.addBonusPoints(amount);
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return -1; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL,
                amount + " point(s) de compétence attribué(s) à l'arbre " + JobType.staffName(job) + ".");
        return progress.getAvailablePoints();
    }

    /** Définit directement la maîtrise d'une classe de combat. */
    public static boolean setMastery(class_3222 target, RpProfile profile, String requestedJob, int level) {
        String job = requestedCombatJob(requestedJob);
        // Levels outside 1..20 are refused before anything changes.
        if (job.isBlank() || level < 1 || level > 20) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.setMasteryLevel(level);
        // Skills above the new level are unequipped but stay unlocked; the result decides whether
        // runtime is cleared and the player told.
        boolean loadoutPruned = removeMasteryIneligibleLoadout(job, progress);
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return false; }
        if (loadoutPruned) {
            JobCombatRuntime.clear(target);
            target.method_7353(RpText.info("Les compétences au-dessus de cette maîtrise ont été déséquipées, sans perdre leurs déblocages."), false);
        }
        String masteryMessage = "Votre maîtrise " + JobType.staffName(job) + " est désormais de niveau " + level + ".";
        // Raising the level sends a LEVEL notice; lowering or keeping it sends a plain success
        // line.
        if (level > snapshot.getMasteryLevel()) GameplayFeedback.send(target, GameplayNotice.Kind.LEVEL, masteryMessage);
        else target.method_7353(RpText.success(masteryMessage), false);
        return true;
    }

    /**
     * Porte la maîtrise de l'arbre choisi à 20 puis achète tous les rangs que la politique de
     * l'arbre autorise ; les exclusions incompatibles restent respectées.
     */
    public static int unlockAll(class_3222 target, RpProfile profile, String requestedJob) {
        String job = requestedCombatJob(requestedJob);
        if (job.isBlank()) return -1;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.setMasteryLevel(20);
        int unlocked = 0;
        var treeOptional = MasteryTrees.forJob(job);
        if (treeOptional.isPresent()) {
            SkillTreeDefinition tree = treeOptional.get();
            if ("tavernier".equals(job)) synchronizeTavernRecipeKnowledge(target, profile);
            // Tree ranks can be bought only on version 2 progress, so migration runs first.
            progress.migrateMasteryTree();
            // Repeat passes over the nodes until no further rank can be bought.
            for (boolean changed = true; changed; ) {
                changed = false;
                for (var node : tree.nodes()) {
                    // Each preview uses mastery 20 and unlimited points and the purchase costs 0,
                    // so only prerequisites and the tree policy limit it; a node whose
                    // prerequisite was bought later in a pass is bought on the next pass, and each
                    // purchase adds to the returned total.
                    SkillTreePolicy.Purchase preview = SkillTreePolicy.preview(
                            tree, node.id(), progress.getMasteryTree().ranks(), 20, Integer.MAX_VALUE);
                    if (preview.allowed() && progress.acquireSkillRank(node.id(), preview.nextRank(), 0)) {
                        unlocked++; changed = true;
                    }
                }
            }
        } else {
            // Jobs without a mastery tree unlock every skill of their catalogue.
            for (SkillDefinition skill : skillsForJob(job)) {
                if (progress.unlockSkillAdmin(skill.id())) unlocked++;
            }
        }
        // -1 on a failed save after restoring the snapshot, which covers this job's progress.
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return -1; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL,
                "L'arbre " + JobType.staffName(job) + " est préparé pour les tests ; les spécialisations incompatibles restent exclusives.");
        return unlocked;
    }

    /**
     * Switches the combat job to another combat job. Both progresses lose their loadouts, the
     * visible job follows only when it was itself a combat job, and the new resource is clamped to
     * its cap, or set to 0 for mage. A failed save restores both job names and both progresses.
     */
    public static boolean reconvert(class_3222 target, RpProfile profile, String newJob) {
        if (!JobType.isValid(newJob)) return false;
        String clean = JobType.normalize(newJob);
        if (!JobType.isCombatJob(clean)) return false;
        String oldJob = currentJob(profile);
        String oldVisibleJob = profile.getJob();
        String oldCombatJob = profile.getCombatJob();
        RpProfile.JobSkillProgress oldProgress = profile.getJobSkillProgress(oldJob);
        RpProfile.JobSkillProgress newProgress = profile.getJobSkillProgress(clean);
        RpProfile.JobSkillProgress oldSnapshot = oldProgress.copy();
        // When both lookups return the same object, one snapshot covers it and the second is
        // skipped.
        RpProfile.JobSkillProgress newSnapshot = newProgress == oldProgress ? null : newProgress.copy();
        oldProgress.clearLoadout(); profile.setCombatJob(clean);
        if (JobType.isCombatJob(profile.getJob())) profile.setJob(clean);
        newProgress.clearLoadout();
        // La ressource est propre à chaque classe : seul le Mage y commence à zéro.
        newProgress.setResource("mage".equals(clean) ? 0
                : Math.min(newProgress.getResource(), resourceMaximum(target, clean, newProgress)));
        newProgress.setLastResourceUpdate(System.currentTimeMillis());
        if (!RpDataManager.save(target)) {
            profile.setCombatJob(oldCombatJob);
            profile.setJob(oldVisibleJob);
            oldProgress.restoreFrom(oldSnapshot);
            if (newSnapshot != null) newProgress.restoreFrom(newSnapshot);
            return false;
        }
        // Cleanup after the save; the cuirasse weight passive is removed when leaving cuirasse.
        JobCombatRuntime.clear(target);
        if ("cuirasse".equals(oldJob)) CuirasseWeightHabitPassive.remove(target);
        return true;
    }

    /**
     * Uses default mastery settings, not a server's configuration.
     */
    public static int experienceForNextLevel(int mastery) {
        return new JobMasteryProgressionPolicy(new RenrenixConfig.JobMasterySettings()).experienceForNextLevel(mastery);
    }

    /** Experience needed to move from {@code mastery} to the following level. */
    public static int experienceForNextLevel(MinecraftServer server, int mastery) {
        // A null server falls back to default settings through progressionPolicy.
        return progressionPolicy(server).experienceForNextLevel(mastery);
    }

    /**
     * Server pass over online players. Anti-farm memory is pruned first, then each player's chaman
     * basics, point entitlement, resource, cooldown map, passives and pending save are updated.
     * The clock is read once, so every player in the pass shares the same now.
     */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        JobMasteryProgressionPolicy progressionPolicy = progressionPolicy(server);
        JobMasteryAntiFarmPolicy antiFarmPolicy = antiFarmPolicy(server);
        // Drop runtime anti-farm memories older than the configured repeat window.
        pruneRuntimeMemories(server, now, antiFarmPolicy.repeatWindowMillis());
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            String job = currentJob(profile);
            RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
            // Newly initialized chaman basics are saved at once rather than debounced.
            if ("chaman".equals(job) && MasteryTrees.forJob(job).isEmpty() && ShamanProgressionPolicy.initializeBasics(progress)) {
                scheduleMasterySave(player, true);
            }
            progress.synchronizeSkillPointEntitlement(progressionPolicy.cumulativeSkillPointsAt(progress.getMasteryLevel()));
            long last = progress.getLastResourceUpdate();
            if ("mage".equals(job)) {
                // Le Mage n'a aucune ressource naturelle.
                progress.setResource(0);
                progress.setLastResourceUpdate(now);
            } else if ("chaman".equals(job)) {
                // Chaman resources do not regenerate here; they are only clamped to the maximum.
                progress.setResource(Math.min(resourceMaximum(player, job, progress), progress.getResource()));
                progress.setLastResourceUpdate(now);
            } else {
                // The cap is recomputed on each pass, so losing an aptitude or passive lowers the
                // stored resource right away.
                int maximum = resourceMaximum(player, job, progress); progress.setResource(Math.min(maximum, progress.getResource()));
                // A never-stamped progress only gets its timestamp; regeneration starts on a later
                // pass.
                if (last <= 0L) { progress.setLastResourceUpdate(now); progress.setResource(Math.min(maximum, progress.getResource())); }
                else {
                    // Whole seconds since the last update, capped at 30: regeneration 4 and a gap
                    // of 2.7 s add 8 and move the stamp to now, so the 0.7 s remainder is dropped;
                    // gaps under one second leave the stamp for a later pass.
                    long seconds = Math.min(30L, Math.max(0L, (now - last) / 1000L));
                    if (seconds > 0) {
                        int regen = resourceRegeneration(player, job, progress) * (int) seconds;
                        progress.setResource(Math.min(maximum, progress.getResource() + regen));
                        progress.setLastResourceUpdate(now);
                    }
                }
            }
            // Cooldown entries are dropped 60 seconds after their end time, or when null, so the
            // map does not grow while running cooldowns stay intact.
            progress.getCooldowns().entrySet().removeIf(e -> e.getValue() == null || e.getValue() + 60_000L < now);
            applyEquippedPassives(player, profile, progress);
            // Pending mastery saves are written once due; a failed save is retried 15 seconds later.
            Long dueAt = MASTERY_SAVE_DUE.get(player.method_5667());
            if (dueAt != null && now >= dueAt) {
                if (RpDataManager.save(player)) MASTERY_SAVE_DUE.remove(player.method_5667());
                else MASTERY_SAVE_DUE.put(player.method_5667(), now + MASTERY_SAVE_DEBOUNCE_MS);
            }
        }
    }

    /**
     * Runs a loadout skill. Checks come first: cast state, definition, tree rank, equipped,
     * mastery, passives. Skills with their own handlers return before the generic cooldown,
     * payment, save and experience steps. Generic skills then check equipment, cooldown and
     * resource, store cost and cooldown with a save before executing, and undo both if execution
     * finds no valid target.
     */
    private static boolean cast(class_3222 player, RpProfile profile, String skillId) {
        if (!canCast(player)) {
            player.method_7353(RpText.error("Vous ne pouvez pas utiliser de compétence dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        Optional<SkillDefinition> base = skill(job, skillId);
        if (base.isEmpty()) {
            player.method_7353(RpText.error("Compétence introuvable."), false);
            return false;
        }
        SkillDefinition resolved = base.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree != null) {
            SkillTreeDefinition.Node node = tree.find(skillId).orElse(null);
            // Uses the mastery-capped rank, so a learned rank above current mastery casts at the
            // highest allowed rank, and rank 0 gives the refusal below.
            int rank = skillRank(player, skillId);
            if (node == null || rank == 0) {
                player.method_7353(RpText.error("Cette maîtrise n'est pas apprise à votre niveau actuel."), false);
                return false;
            }
            // Rebuilt at the effective rank so cost, cooldown and required mastery follow that
            // rank.
            resolved = treeDefinition(tree, node, rank);
        }
        final SkillDefinition definition = resolved;
        // For version 2 trees passives count as equipped by rank; other kinds must sit in their
        // slot.
        if (!progress.hasSkill(definition.id()) || !isEquipped(progress, definition)) {
            player.method_7353(RpText.error("Cette compétence n'est pas équipée."), false);
            return false;
        }
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Votre maîtrise actuelle ne permet plus d'utiliser cette compétence."), false);
            return false;
        }
        // Passives act through applyEquippedPassives and the hasPassive checks, so casting one is
        // refused.
        if (definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER) {
            player.method_7353(RpText.info("Cette compétence agit automatiquement."), false);
            return false;
        }
        // From here to the mage spell branch the handlers decide the whole outcome; no cooldown,
        // resource, save or experience step below applies to them.
        if ("mage".equals(job) && "concentration_arcanique".equals(skillId))
            return MagicMastery.activateConcentration(player);
        if ("mage".equals(job) && "mage_recentrage".equals(skillId))
            return MagicMastery.activateRecentrage(player);
        if (CraftMasteryActions.handles(skillId))
            return CraftMasteryActions.activate(player, skillId);
        if (PaladinMastery.handles(skillId))
            return PaladinMastery.activate(player, skillId);
        // Every chaman skill except its dodge becomes an order to the active spirit.
        if ("chaman".equals(job) && !"esquive-chaman".equals(definition.id())) {
            boolean ordered = ShamanSpiritManager.commandAbility(player, definition.id());
            if (!ordered)
                player.method_7353(RpText.error("Cet ordre nécessite le Cœur, l'esprit adapté, une cible valide et du lien disponible."), false);
            return ordered;
        }
        if ("paladin".equals(job) && PaladinUltimatePolicy.handles(PaladinUltimatePolicy.spellId(definition.id())))
            return PaladinUltimateManager.cast(player, PaladinUltimatePolicy.spellId(definition.id()));
        String spellId = mageSpellId(definition.id());
        // Mage spell skills go to MagicManager.castJobSkillSpell, which receives the spell id
        // rather than the skill definition.
        if (!spellId.isBlank()) {
            if (!MagicManager.castJobSkillSpell(player, spellId)) return false;
            player.method_7353(RpText.info("Compétence : " + definition.name() + "."), true);
            return true;
        }
        JobSkillEquipmentPolicy.Requirement requirement =
            JobSkillEquipmentPolicy.requirement(job, definition.id());
        // Equipment is checked before cooldown and cost, so a wrong weapon costs nothing.
        if (!JobSkillEquipmentPolicy.isSatisfied(player, job, definition.id())) {
            player.method_7353(RpText.error(JobSkillEquipmentPolicy.deniedMessage(requirement)), false);
            return false;
        }
        long now = System.currentTimeMillis();
        long until = progress.getCooldowns().getOrDefault(definition.id(), 0L);
        if (until > now) {
            // Remaining time rounded up, at least 1: 1500 ms left shows (1500 + 999) / 1000 = 2
            // seconds.
            player.method_7353(RpText.error("Récupération : "
                + Math.max(1, (until - now + 999L) / 1000L) + " seconde(s)."), false);
            return false;
        }
        // restoreFrom brings back the stored resource and cooldowns; restoreSkillResource is still
        // needed for mage focus, which lives in MagicManager rather than in progress.
        RpProfile.JobSkillProgress beforeActivation = progress.copy();
        int cost = effectiveResourceCost(player, definition, progress);
        if (!consumeSkillResource(player, job, progress, cost)) {
            String reason = "mage".equals(job) ? "Mana du bâton insuffisant." : resourceName(job) + " insuffisante.";
            player.method_7353(RpText.error(reason), false);
            return false;
        }
        // The cooldown is written before the save so payment and cooldown are persisted together.
        progress.getCooldowns().put(definition.id(), now + effectiveCooldownMillis(player, definition, progress));
        // Saving before execute means the effect happens only after its payment is stored.
        if (!RpDataManager.save(player)) {
            restoreSkillResource(player, job, progress, cost);
            progress.restoreFrom(beforeActivation);
            player.method_7353(RpText.error("La compétence n'a pas pu être enregistrée. Réessayez."), false);
            return false;
        }
        // Captured before execute so evidence.meaningful can compare with the state before the
        // effect.
        JobMasteryActionEvidence evidence = JobMasteryActionEvidence.capture(player);
        if (!execute(player, definition)) {
            restoreSkillResource(player, job, progress, cost);
            progress.restoreFrom(beforeActivation);
            // The refund is saved again so the stored profile matches the restored one.
            RpDataManager.save(player);
            player.method_7353(RpText.error("Aucune cible ou condition valide pour cette compétence."), false);
            return false;
        }
        // Computed before the ingredient refund, so a refunded cast still earns experience when it
        // was meaningful; ultimates grant 8 and other kinds 2, through the anti-farm gate with
        // source "competence".
        boolean meaningful = evidence.meaningful(cost);
        // The ingredient economy passive gives a 25% chance to refund the cost.
        if (cost > 0 && hasPassive(progress, "economie-ingredients") && player.method_6051().method_43057() < 0.25F)
            restoreSkillResource(player, job, progress, cost);
        playSkillVisual(player, definition, false);
        // A few skills are excluded from the generic experience award.
        if (meaningful && !"tir-charge".equals(definition.id())
                && !"esprit-offensif".equals(definition.id()) && !"conseil-des-esprits".equals(definition.id()))
            awardExperience(player, profile, definition.kind() == SkillKind.ULTIMATE ? 8 : 2, "competence", definition.id());
        player.method_7353(RpText.info("Compétence : " + definition.name() + "."), true);
        return true;
    }

    /**
     * Dispatches a generic skill: the four combat managers and the alchemy manager are tried by
     * handles(), then the id switch; an id no branch knows returns false, which makes cast refund.
     * A world that is not class_3218 also returns false.
     */
    private static boolean execute(class_3222 player, SkillDefinition definition) {
        if (!(player.method_37908() instanceof class_3218 world)) return false;
        String id = definition.id();
        if (MartialCombatManager.handles(id)) return MartialCombatManager.execute(player, definition);
        if (PursuitCombatManager.handles(id)) return PursuitCombatManager.execute(player, definition);
        if (PaladinCombatManager.handles(id)) return PaladinCombatManager.execute(player, definition);
        if (ArcherCombatManager.handles(id)) return ArcherCombatManager.execute(player, definition);
        if (AlchemyCombatManager.handles(id)) {
            RpProfile profile = RpDataManager.get(player);
            return AlchemyCombatManager.execute(player, profile,
                profile.getJobSkillProgress(currentJob(profile)), id);
        }
        player.method_19538();
        return switch (id) {
            case "surcharge" -> multiSelfBuff(world, player, 220, class_1294.field_5904, class_1294.field_5910);
            case "degaine-rapide" -> dashAndStrike(world, player, 3.8, 8.0F, 0.2, id);
            case "frappe-chargee" -> strikeTarget(world, player, 4.5, 11.0F, 0.7, class_1294.field_5909, 50, 0);
            case "parade-precise" -> multiSelfBuff(world, player, 90, class_1294.field_5907, class_1294.field_5904);
            case "coupe-decisive" -> strikeTarget(world, player, 5.0, 14.0F, 0.4, class_1294.field_5911, 80, 1);
            case "concentration-absolue" -> multiSelfBuff(world, player, 200, class_1294.field_5904, class_1294.field_5910);
            case "instant-decisif" -> decisiveUltimate(world, player);
            case "fumee-eclair" -> smokeEscape(world, player);
            case "attaque-surprise" -> strikeTarget(world, player, 5.0, 10.0F, 0.8, class_1294.field_5919, 80, 0);
            case "camouflage" -> selfBuff(world, player, class_1294.field_5905, 180, 0, class_2398.field_11251);
            case "opportunite" -> multiSelfBuff(world, player, 180, class_1294.field_5904, class_1294.field_5910);
            case "coup-monte" -> banditUltimate(world, player);
            case "pas-offensif" -> dashAndStrike(world, player, 5.0, 9.0F, 0.4, id);
            case "brise-garde-tueur" -> strikeTarget(world, player, 5.0, 11.0F, 0.5, class_1294.field_5911, 180, 2);
            case "execution" -> strikeTarget(world, player, 5.0, 16.0F, 0.2, class_1294.field_5911, 100, 2);
            case "resistance-limitee" -> selfBuff(world, player, class_1294.field_5907, 120, 2, class_2398.field_11205);
            case "cible-designee" -> strikeTarget(world, player, 15.0, 5.0F, 0.1, class_1294.field_5912, 360, 0);
            case "sentence" -> killerUltimate(world, player);
            case "bond-de-poursuite" -> dashAndStrike(world, player, 5.5, 6.0F, 0.5, id);
            case "lecture-des-traces" -> revealArea(world, player, 18.0);
            case "piege-de-capture" -> trapTarget(world, player, 16.0, class_1294.field_5909, 240, 4);
            case "detection-piste" -> revealArea(world, player, 24.0);
            case "piste-fraiche" -> selfBuff(world, player, class_1294.field_5904, 240, 1, class_2398.field_11211);
            case "chasse-implacable" -> hunterUltimate(world, player);
            case "elan-civil" -> selfBuff(world, player, class_1294.field_5904, 100, 0, class_2398.field_11204);
            case "entraide" -> healArea(world, player, 4.0, 2.0F, true);
            case "solidarite" -> solidarityUltimate(world, player);
            case "esquive-chevalier" -> dodgeSideways(world, player, 2.8);
            // These dodges share one backward move of 2.8; the chevalier steps sideways and the
            // cuirasse uses a shorter 1.8 dash under the DODGE capability.
            case "esquive-paladin", "esquive-mage", "esquive-samurai",
                "esquive-alchimiste", "esquive-chaman", "esquive-tavernier",
                "esquive-bandit", "esquive-tueuraventurier",
                "esquive-traqueur", "esquive-civil" -> dodgeBackward(world, player, 2.8);
            case "esquive-cuirasse" -> backwardDash(world, player, 1.8, false,
                SecurityCapability.DODGE, skillSource(id));
            default -> false;
        };
    }

    /**
     * Reapplies passive effects for the current job. The cuirasse keystone is synchronized on
     * every call, with false when its conditions fail, so the bonus goes away once it is
     * unequipped or mastery drops. Effects given here last 50 ticks, so they lapse unless this
     * keeps being called.
     */
    private static void applyEquippedPassives(class_3222 player, RpProfile profile,
                                              RpProfile.JobSkillProgress progress) {
        String job = currentJob(profile);
        Optional<SkillDefinition> keystone = skill(job, "habitude-du-poids");
        boolean activeKeystone = "cuirasse".equals(job)
            && keystone.isPresent()
            && progress.getMasteryLevel() >= keystone.get().requiredMastery()
            && hasPassive(progress, "habitude-du-poids");
        CuirasseWeightHabitPassive.synchronize(player, activeKeystone,
            RenrenixConfig.get(player.method_5682()).cuirassePassives.weightHabitKnockbackResistance);

        // This loop reads equipped passive ids, unlike hasPassive on version 2 trees, which counts
        // learned ranks.
        for (String skillId : progress.getEquippedPassiveSkills()) {
            Optional<SkillDefinition> skill = skill(job, skillId);
            // Passives above current mastery, or unknown to the current job, are skipped without
            // being unequipped.
            if (skill.isEmpty() || progress.getMasteryLevel() < skill.get().requiredMastery()) continue;
            switch (skillId) {
                case "tir-en-mouvement", "endurance-maitrisee" ->
                    player.method_6092(new class_1293(class_1294.field_5904, 50, 0, true, false));
                case "aura-protectrice" -> applyProtectiveAura(player);
                case "derniere-priere", "meilleure-recuperation" -> {
                    // The effect is given below 35 % of method_6063.
                    if (player.method_6032() < player.method_6063() * 0.35F)
                        player.method_6092(new class_1293(class_1294.field_5924, 50, 0, true, false));
                }
                case "resistance-corruption" -> {
                    player.method_6016(class_1294.field_5920);
                    player.method_6016(class_1294.field_5911);
                }
                case "resistance-peur" -> {
                    player.method_6016(class_1294.field_38092);
                    player.method_6016(class_1294.field_5919);
                    player.method_6016(class_1294.field_5916);
                }
                case "resistance-toxines" -> {
                    player.method_6016(class_1294.field_5899);
                    player.method_6016(class_1294.field_5916);
                }
                case "concentration-accrue" ->
                    player.method_6092(new class_1293(class_1294.field_5917, 50, 0, true, false));
                case "instinct-bandit" -> {
                    if (player.method_5715()) player.method_6092(new class_1293(class_1294.field_5904, 50, 0, true, false));
                }
                // lien-nature has no effect applied here.
                case "lien-nature" -> {}
                default -> {}
            }
        }
    }

    /**
     * Runs when method_8510 is a multiple of 20 and gives a 50-tick field_5907 effect to players
     * accepted by JobCombatSupport.allies within distance-squared 36, that is 6 blocks, that pass
     * method_6057.
     */
    private static void applyProtectiveAura(class_3222 player) {
        if (!(player.method_37908() instanceof class_3218 world) || world.method_8510() % 20L != 0L) return;
        for (class_3222 ally : world.method_18766(candidate ->
            JobCombatSupport.allies(player, candidate)
                && player.method_6057(candidate)
                && candidate.method_5858(player) <= 36.0)) {
            ally.method_6092(new class_1293(class_1294.field_5907, 50, 0, true, false));
        }
    }

    /**
     * Base state for casting: method_5805 true, method_7325 false, not downed and method_5765
     * false.
     */
    private static boolean canCast(class_3222 player) {
        return player.method_5805() && !player.method_7325() && !DeathManager.isDowned(player)
            && !player.method_5765();
    }

    /**
     * Configuration adds method_6115, the combat lockout and the introduction, boat travel and
     * dungeon checks on top of canCast. An expired lockout entry is removed here.
     */
    private static boolean canConfigure(class_3222 player) {
        if (!canCast(player) || player.method_6115()) return false;
        long now = System.currentTimeMillis();
        Long until = COMBAT_UNTIL.get(player.method_5667());
        if (until != null) {
            if (until > now) return false;
            COMBAT_UNTIL.remove(player.method_5667());
        }
        return !RenrenixPackets.isIntroductionRunning(player)
            && !BoatManager.isTraveling(player)
            && !DungeonManager.isParticipating(player);
    }

    /**
     * Each call restarts the 8-second window from now rather than extending the old one.
     */
    public static void markCombat(class_3222 player) {
        if (player != null) COMBAT_UNTIL.put(player.method_5667(), System.currentTimeMillis() + COMBAT_LOCK_MS);
    }

    /**
     * The block is always passed to PaladinCombatManager; experience of 2 follows only when
     * MartialGuardPolicy rates it eligible, keyed by the damage source name or "inconnu".
     */
    public static void onMeaningfulShieldBlock(class_3222 player, class_1282 source) {
        if (player == null) return;
        PaladinCombatManager.onShieldBlock(player, source);
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        boolean eligible = JobSkillEquipmentPolicy.isSatisfied(player, job,
            "paladin".equals(job) ? "bouclier-de-foi" : "coup-de-garde");
        MartialGuardPolicy.Outcome outcome = MartialGuardPolicy.classify(job, true,
            canCast(player) && eligible);
        if (!outcome.masteryEligible()) return;
        String source_cause = source == null ? "inconnu" : source.method_5525();
        awardExperience(player, profile, 2, "parade", source_cause);
    }

    /**
     * For version 2 trees a passive or modifier counts as equipped when its effective rank is
     * above 0; other kinds compare ids case-insensitively with their slot.
     */
    public static boolean isEquipped(RpProfile.JobSkillProgress progress, SkillDefinition definition) {
        if (progress.getMasteryTree().version() >= 2
            && (definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER)) {
            return skillRank(progress, definition.id()) > 0;
        }
        return switch (definition.kind()) {
            case PASSIVE, MODIFIER -> containsIgnoreCase(progress.getEquippedPassiveSkills(), definition.id());
            case DODGE -> progress.getEquippedDodge().equalsIgnoreCase(definition.id());
            case ULTIMATE -> progress.getEquippedUltimate().equalsIgnoreCase(definition.id());
            default -> containsIgnoreCase(progress.getEquippedActiveSkills(), definition.id());
        };
    }

    /**
     * Per-player cleanup of the lockout, archer charge state and pending save; a debounced save
     * still pending is discarded, and anti-farm history is left to time-based pruning.
     */
    public static void forget(class_3222 player) {
        if (player == null) return;
        COMBAT_UNTIL.remove(player.method_5667());
        ArcherChargedShotManager.forget(player);
        MASTERY_SAVE_DUE.remove(player.method_5667());
    }

    /**
     * Clears all transient runtime state kept by this manager.
     */
    public static void clearRuntime() {
        XP_ACTIVITY.clear();
        COMBAT_UNTIL.clear();
        ArcherChargedShotManager.clearRuntime();
        MASTERY_SAVE_DUE.clear();
        // Zero forces the next pruneRuntimeMemories call to run.
        lastRuntimeMemoryPruneAt = 0L;
    }

    /**
     * Immediate variant: preview and commit in one step, for callers with no separate save
     * boundary.
     */
    private static int antiFarmAmount(UUID playerId, String key, int base,
                                      JobMasteryAntiFarmPolicy policy) {
        AntiFarmPreview preview = previewAntiFarm(playerId, key, base, policy);
        commitAntiFarm(playerId, key, preview);
        return preview.amount();
    }

    /**
     * Evaluates the next use without storing it. No history means window start -1 and 0
     * repetitions. The amount is the base times the policy multiplier, floored: base 10 with 0.5
     * gives 5, with 0.05 gives 0. Retention is the repeat window, at least 1 ms.
     */
    private static AntiFarmPreview previewAntiFarm(UUID playerId, String key,
                                                   int base, JobMasteryAntiFarmPolicy policy) {
        long now = System.currentTimeMillis();
        LinkedHashMap<String, Activity> history = XP_ACTIVITY.get(playerId);
        Activity previous = history == null ? null : history.get(key);
        var evaluation = policy.evaluate(previous == null ? -1L : previous.windowStartedAt(),
            previous == null ? 0 : previous.repetitions(), now);
        Activity current = new Activity(evaluation.windowStartedAtMillis(), now, evaluation.repetitions());
        return new AntiFarmPreview(current, (int) Math.floor(base * evaluation.multiplier()),
            Math.max(1L, policy.repeatWindowMillis()));
    }

    private static void commitAntiFarm(UUID playerId, String key,
                                       AntiFarmPreview preview) {
        // Missing parts, such as a transaction without a preview, make this a no-op.
        if (playerId == null || key == null || preview == null || preview.activity() == null) return;
        LinkedHashMap<String, Activity> history = XP_ACTIVITY.computeIfAbsent(
            playerId, ignored -> new LinkedHashMap<>());
        // Put on an existing key keeps its position; above 96 keys the loop that follows drops the
        // first inserted key.
        history.put(key, preview.activity());
        while (history.size() > MAX_ACTIVITY_KEYS) history.remove(history.keySet().iterator().next());
        // Bounded cleanup once too many players are tracked.
        if (XP_ACTIVITY.size() > MAX_TRACKED_RUNTIME_PLAYERS) {
            long cleanupNow = preview.activity().lastUse();
            long ttl = preview.retentionMillis();
            // Players whose every activity has outlived the retention, measured from this
            // activity's time, go first; removeOldestRuntimePlayers then trims the oldest tracked
            // players, sparing the one just recorded.
            XP_ACTIVITY.entrySet().removeIf(entry -> entry.getValue().values().stream()
                .allMatch(activity -> isExpired(cleanupNow, activity.lastUse(), ttl)));
            removeOldestRuntimePlayers(XP_ACTIVITY, MAX_TRACKED_RUNTIME_PLAYERS, playerId);
        }
    }

    /**
     * Runs when the map is over capacity, when the clock is behind the last prune, or 60 seconds
     * after it; otherwise it returns early. Offline players whose activities have all expired are
     * removed, then the oldest offline ones until the cap holds, so online players alone can keep
     * the map above 2048.
     */
    private static void pruneRuntimeMemories(MinecraftServer server, long now, long repeatWindowMillis) {
        boolean overCapacity = XP_ACTIVITY.size() > MAX_TRACKED_RUNTIME_PLAYERS;
        if (!overCapacity && now >= lastRuntimeMemoryPruneAt
                && now - lastRuntimeMemoryPruneAt < RUNTIME_MEMORY_PRUNE_INTERVAL_MS) {
            return;
        }
        lastRuntimeMemoryPruneAt = now;
        Set<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            online.add(player.method_5667());
        }

        long activityRetention = Math.max(1L, repeatWindowMillis);
        XP_ACTIVITY.entrySet().removeIf(entry -> !online.contains(entry.getKey())
                && entry.getValue().values().stream().allMatch(activity -> isExpired(now, activity.lastUse(), activityRetention)));

        removeOldestOfflineRuntimePlayers(XP_ACTIVITY, online, MAX_TRACKED_RUNTIME_PLAYERS);
    }
    /**
     * Timestamps ahead of now do not expire. Example: now 10 000, last use 4 000 and retention 6
     * 000 give expired.
     */
    private static boolean isExpired(long now, long timestamp, long retentionMillis) {
        return now >= timestamp && now - timestamp >= retentionMillis;
    }
    /**
     * Removes in map iteration order, skipping protectedPlayer, and stops once the size is within
     * maximum or iteration ends.
     */
    private static <V> void removeOldestRuntimePlayers(Map<UUID, V> entries, int maximum, UUID protectedPlayer) {
        Iterator<Map.Entry<UUID, V>> iterator = entries.entrySet().iterator();
        while (entries.size() > maximum && iterator.hasNext()) {
            Map.Entry<UUID, V> entry = iterator.next();
            if (!entry.getKey().equals(protectedPlayer)) {
                iterator.remove();
            }
        }
    }

    /**
     * Same trimming, but only entries missing from the online set are removed.
     */
    private static <V> void removeOldestOfflineRuntimePlayers(Map<UUID, V> entries, Set<UUID> online, int maximum) {
        Iterator<Map.Entry<UUID, V>> iterator = entries.entrySet().iterator();
        while (entries.size() > maximum && iterator.hasNext()) {
            Map.Entry<UUID, V> entry = iterator.next();
            if (!online.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * A null server falls back to default settings; a new policy is built each call.
     */
    private static JobMasteryProgressionPolicy progressionPolicy(MinecraftServer server) {
        RenrenixConfig.JobMasterySettings settings = server == null ? new RenrenixConfig.JobMasterySettings()
                : RenrenixConfig.get(server).jobMastery;
        return new JobMasteryProgressionPolicy(settings);
    }

    private static JobMasteryAntiFarmPolicy antiFarmPolicy(MinecraftServer server) {
        RenrenixConfig.JobMasterySettings settings = server == null ? new RenrenixConfig.JobMasterySettings()
                : RenrenixConfig.get(server).jobMastery;
        return new JobMasteryAntiFarmPolicy(settings);
    }

    // Returns the canonical combat job for a raw job name, or "" when it is not a combat job.
    private static String requestedCombatJob(String rawJob) {
        if (rawJob != null && !rawJob.isBlank()) {
            String raw = rawJob.trim().toLowerCase(Locale.ROOT);
            // "tank" passes even when JobType.isValid rejects it and then goes through normalize;
            // other invalid names give blank.
            if (!"tank".equals(raw) && !JobType.isValid(raw)) {
                return "";
            }
            String canonical = JobType.normalize(raw);
            return JobType.isCombatJob(canonical) ? canonical : "";
        }
        return "";
    }

    // Unequips every skill whose required mastery is above the current mastery level.
    private static boolean removeMasteryIneligibleLoadout(String job, RpProfile.JobSkillProgress progress) {
        boolean changed = false;
        // Lists are copied because the unequip calls change the lists being read.
        for (String id : List.copyOf(progress.getEquippedActiveSkills())) {
            if (!id.isBlank() && !masteryAllows(job, id, progress.getMasteryLevel())) {
                changed |= progress.unequipActive(id);
            }
        }
        for (String id : List.copyOf(progress.getEquippedPassiveSkills())) {
            if (!masteryAllows(job, id, progress.getMasteryLevel())) {
                changed |= progress.unequipPassive(id);
            }
        }
        String dodge = progress.getEquippedDodge();
        if (!dodge.isBlank() && !masteryAllows(job, dodge, progress.getMasteryLevel())) {
            changed |= progress.unequipDodge(dodge);
        }
        String ultimate = progress.getEquippedUltimate();
        if (!ultimate.isBlank() && !masteryAllows(job, ultimate, progress.getMasteryLevel())) {
            changed |= progress.unequipUltimate(ultimate);
        }
        return changed;
    }

    /**
     * Ids unknown to the job count as not allowed, so removeMasteryIneligibleLoadout unequips them
     * too.
     */
    private static boolean masteryAllows(String job, String skillId, int mastery) {
        return skill(job, skillId).map(definition -> mastery >= definition.requiredMastery()).orElse(false);
    }

    // Saves now when asked and possible; otherwise queues a delayed save.
    private static void scheduleMasterySave(class_3222 player, boolean immediate) {
        // Level-ups save at once; a failed immediate save falls back to the debounced entry below.
        if (immediate && RpDataManager.save(player)) {
            MASTERY_SAVE_DUE.remove(player.method_5667());
            return;
        }
        // putIfAbsent keeps the first deadline, so continued experience does not postpone the
        // save: awards at t and t + 10 s both save at t + 15 s.
        MASTERY_SAVE_DUE.putIfAbsent(player.method_5667(), System.currentTimeMillis() + MASTERY_SAVE_DEBOUNCE_MS);
    }

    /**
     * Gate needed to advance from levels 5, 10 and 15; other levels have none.
     */
    private static String milestoneRequiredForNextLevel(int currentLevel) {
        return switch (currentLevel) {
            case 5 -> "initiation";
            case 10 -> "certification";
            case 15 -> "specialisation";
            default -> "";
        };
    }

    private static boolean autoCompleteEligibleMilestones(class_3222 player, RpProfile.JobSkillProgress progress) {
        return autoCompleteEligibleMilestones(player, progress, true);
    }

    /**
     * Checks the four milestones in order and completes each whose level the mastery has reached;
     * those for which completeMilestone returns true are announced when notify is set.
     */
    private static boolean autoCompleteEligibleMilestones(class_3222 player, RpProfile.JobSkillProgress progress,
            boolean notify) {
        boolean completed = false;
        for (String milestone : List.of("initiation", "certification", "specialisation", "epreuve-ultime")) {
            if (progress.getMasteryLevel() >= milestoneRequiredLevel(milestone) && progress.completeMilestone(milestone)) {
                completed = true;
                if (notify) {
                    GameplayFeedback.send(player, GameplayNotice.Kind.SKILL,
                            "Palier valid\u00e9 automatiquement : " + milestoneLabel(milestone) + ".");
                }
            }
        }
        return completed;
    }

    /**
     * Example: requiredMastery 12 gives certification, 4 gives none, an ULTIMATE gives
     * epreuve-ultime; jugement-divin is the one ultimate mapped to specialisation.
     */
    private static String milestoneForSkill(SkillDefinition definition) {
        if ("paladin".equals(definition.job()) && "jugement-divin".equals(definition.id())) {
            return "specialisation";
        }
        if (definition.kind() != SkillKind.ULTIMATE && definition.requiredMastery() < 20) {
            if (definition.requiredMastery() >= 15) {
                return "specialisation";
            }
            if (definition.requiredMastery() >= 10) {
                return "certification";
            }
            if (definition.requiredMastery() >= 5) {
                return "initiation";
            }
            return "";
        }
        return "epreuve-ultime";
    }

    /**
     * -1 marks an unknown milestone; completeMilestone uses it to refuse the request.
     */
    private static int milestoneRequiredLevel(String milestone) {
        return switch (normalizeMilestone(milestone)) {
            case "initiation" -> 5;
            case "certification" -> 10;
            case "specialisation" -> 15;
            case "epreuve-ultime" -> 20;
            default -> -1;
        };
    }

    /**
     * Lowercases, trims and turns underscores into hyphens before the aliases, so "Epreuve_Ultime"
     * and "ultime" both become epreuve-ultime.
     */
    private static String normalizeMilestone(String milestone) {
        String clean = normalize(milestone).replace('_', '-');
        return switch (clean) {
            case "ultime", "epreuve", "epreuve-ultime" -> "epreuve-ultime";
            case "specialisation", "sp\u00e9cialisation" -> "specialisation";
            default -> clean;
        };
    }

    /**
     * Unknown names are shown as given.
     */
    private static String milestoneLabel(String milestone) {
        return switch (normalizeMilestone(milestone)) {
            case "initiation" -> "Initiation";
            case "certification" -> "Certification";
            case "specialisation" -> "Sp\u00e9cialisation";
            case "epreuve-ultime" -> "\u00c9preuve ultime";
            default -> milestone;
        };
    }

    /**
     * Per-second regeneration used by tick: paladin 0, cuirasse from MartialCombatManager,
     * alchimiste 1 and other jobs 4, the last two plus the craft aptitude bonus.
     */
    private static int resourceRegeneration(class_3222 player, String job, RpProfile.JobSkillProgress progress) {
        if ("paladin".equals(job)) {
            return 0;
        }
        if ("cuirasse".equals(job)) {
            return MartialCombatManager.resourceRegeneration(player);
        }
        int regeneration = switch (JobType.normalize(job)) {
            case "alchimiste" -> 1;
            case "cuirasse" -> 2;
            default -> 4;
        };
        regeneration += aptitudeCraftRegenerationBonus(player);
        return regeneration;
    }

    /**
     * Applies the two cost passives with a ceiling after each, then the aptitude multiplier: 30
     * with both gives ceil(27) = 27, then ceil(21.6) = 22, before aptitude.
     */
    private static int effectiveResourceCost(class_3222 player, SkillDefinition definition,
            RpProfile.JobSkillProgress progress) {
        int cost = definition.resourceCost();
        if (cost <= 0) {
            return 0;
        }
        if (hasPassive(progress, "reserve-de-mana")) {
            cost = Math.max(1, (int) Math.ceil(cost * 0.9));
        }
        if (hasPassive(progress, "reduction-cout")) {
            cost = Math.max(1, (int) Math.ceil(cost * 0.8));
        }
        return aptitudeAdjustedResourceCost(player, cost);
    }

    // Mages pay with magic focus; every other job uses its own job resource.
    private static boolean consumeSkillResource(class_3222 player, String job, RpProfile.JobSkillProgress progress,
            int amount) {
        // A free skill succeeds without touching either resource.
        if (amount <= 0) {
            return true;
        }
        if ("mage".equals(JobType.normalize(job))) {
            return MagicManager.consumeFocus(player, amount);
        }
        return progress.consumeResource(amount);
    }

    private static void restoreSkillResource(class_3222 player, String job, RpProfile.JobSkillProgress progress,
            int amount) {
        if (amount <= 0) {
            return;
        }
        if ("mage".equals(JobType.normalize(job))) {
            MagicManager.restoreFocus(player, amount);
            return;
        }
        // Capped at the current maximum; the long addition avoids int overflow.
        progress.setResource((int) Math.min(resourceMaximum(player, job, progress),
                (long) progress.getResource() + amount));
    }

    /**
     * Multiplies the cooldown passives and the agility aptitude, then keeps at least 500 ms: 10 s
     * with posture-militaire gives 8500 ms, and a 0 s cooldown still gives 500 ms.
     */
    private static long effectiveCooldownMillis(class_3222 player, SkillDefinition definition,
            RpProfile.JobSkillProgress progress) {
        double multiplier = 1.0;
        if (hasPassive(progress, "incantation-rapide")) {
            multiplier *= 0.8;
        }
        if (hasPassive(progress, "concentration-accrue")) {
            multiplier *= 0.85;
        }
        if (hasPassive(progress, "posture-militaire")) {
            multiplier *= 0.85;
        }
        if (hasPassive(progress, "preparation-amelioree")) {
            multiplier *= 0.9;
        }
        multiplier *= aptitudeCooldownMultiplier(player);
        return Math.max(500L, Math.round(definition.cooldownSeconds() * 1000.0 * multiplier));
    }

    // Version 2+ trees count any acquired rank; older progress needs the passive equipped.
    private static boolean hasPassive(RpProfile.JobSkillProgress progress, String id) {
        if (progress != null && progress.getMasteryTree().version() >= 2) {
            return skillRank(progress, id) > 0;
        }
        // Older progress needs the skill both unlocked and in a passive slot.
        return progress != null && progress.hasSkill(id) && containsIgnoreCase(progress.getEquippedPassiveSkills(), id);
    }

    /**
     * Display definition for a tree node, at the player's effective rank or at rank 1 when none is
     * learned, so locked nodes show their first rank. Generic actives show the cooldown and cost
     * cast would apply for this player, with the cooldown rounded up to whole seconds.
     */
    private static SkillDefinition displayedTreeDefinition(class_3222 player, SkillTreeDefinition tree,
            SkillTreeDefinition.Node node, RpProfile.JobSkillProgress progress) {
        SkillDefinition definition = treeDefinition(tree, node,
                Math.max(1, Math.min(node.maximumRank(), skillRank(progress, node.id()))));
        // Skills that handle their own payment keep their raw cooldown and cost.
        boolean ownPayment = "mage".equals(tree.job()) || "chaman".equals(tree.job())
                || CraftMasteryActions.handles(node.id()) || PaladinMastery.handles(node.id());
        if (!ownPayment && definition.kind() != SkillKind.PASSIVE && definition.kind() != SkillKind.MODIFIER) {
            int cooldown = (int) ((effectiveCooldownMillis(player, definition, progress) + 999L) / 1000L);
            int cost = effectiveResourceCost(player, definition, progress);
            return new SkillDefinition(definition.id(), definition.job(), definition.kind(), definition.branch(),
                    definition.name(), definition.description(), definition.requiredMastery(), definition.cost(),
                    cooldown, cost, definition.prerequisites());
        }
        return definition;
    }

    /**
     * Converts a node at one rank into a SkillDefinition: the description joins rank effect and
     * node condition, required mastery and points come from the rank, and the cooldownSeconds and
     * resourceCost rank values are truncated to int, so 7.9 becomes 7. Prerequisites keep only the
     * node ids.
     */
    private static SkillDefinition treeDefinition(SkillTreeDefinition tree, SkillTreeDefinition.Node node,
            int rankIndex) {
        SkillTreeDefinition.Rank rank = node.rank(rankIndex);
        SkillKind kind = switch (node.loadout()) {
            case PASSIVE -> SkillKind.PASSIVE;
            case ACTIVE -> SkillKind.ACTIVE;
            case DODGE -> SkillKind.DODGE;
            case ULTIMATE -> SkillKind.ULTIMATE;
        };
        return new SkillDefinition(node.id(), tree.job(), kind, node.branch(), node.name(),
                rank.effect() + (node.condition().isBlank() ? "" : " " + node.condition()), rank.mastery(), rank.cost(),
                (int) rank.value("cooldownSeconds", 0.0), (int) rank.value("resourceCost", 0.0),
                node.prerequisites().stream().map(SkillTreeDefinition.Requirement::node).toList());
    }

    // Buys the next rank; rolls the progress back when the profile cannot be saved.
    private static boolean acquireMasteryRank(class_3222 player, RpProfile profile, SkillTreeDefinition tree, String id) {
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(tree.job());
        // Progress not yet migrated cannot buy ranks; this returns false without a message.
        if (progress.getMasteryTree().version() < 2) {
            return false;
        }
        // The policy checks ranks, mastery and available points; its detail text is shown when it
        // refuses.
        SkillTreePolicy.Purchase purchase = SkillTreePolicy.preview(tree, id, progress.getMasteryTree().ranks(),
                progress.getMasteryLevel(), progress.getAvailablePoints());
        if (!purchase.allowed()) {
            player.method_7353(RpText.error(purchase.detail()), false);
            return false;
        }
        RpProfile.JobSkillProgress before = progress.copy();
        if (!progress.acquireSkillRank(id, purchase.nextRank(), purchase.cost())) {
            return false;
        }
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(before);
            player.method_7353(RpText.error("Apprentissage annul\u00e9 : sauvegarde indisponible."), false);
            return false;
        }
        GameplayFeedback.send(player, GameplayNotice.Kind.SKILL,
                tree.find(id).orElseThrow().name() + " \u2014 rang " + purchase.nextRank() + " acquis.");
        return true;
    }

    /**
     * Progress of the current combat job, fetched afresh on each call.
     */
    private static RpProfile.JobSkillProgress progressFor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        return profile.getJobSkillProgress(currentJob(profile));
    }

    /**
     * Passive bonuses add to a base of 1.0, then the strength aptitude multiplies: 10 damage with
     * premier-coup-renforce (+0.3) and position-avantageuse (+0.2) gives 15 before the aptitude.
     */
    private static float effectiveSkillDamage(class_3222 player, class_1309 target, float damage) {
        RpProfile.JobSkillProgress progress = progressFor(player);
        double multiplier = 1.0;
        if (hasPassive(progress, "premier-coup-renforce") && target.method_6032() >= target.method_6063() * 0.9F) {
            multiplier += 0.3;
        }
        if (hasPassive(progress, "tir-stable") && player.method_18798().method_37268() < 0.01) {
            multiplier += 0.2;
        }
        if (hasPassive(progress, "detection-points-faibles") && target.method_6032() <= target.method_6063() * 0.4F) {
            multiplier += 0.25;
        }
        if (hasPassive(progress, "position-avantageuse") && player.method_23318() > target.method_23318() + 1.5) {
            multiplier += 0.2;
        }
        if (hasPassive(progress, "instinct-bandit") && (player.method_5715() || player.method_5767())) {
            multiplier += 0.25;
        }
        multiplier *= aptitudeDamageMultiplier(player);
        return (float) (damage * multiplier);
    }

    /**
     * preparation-amelioree lengthens effects by 25 %, keeping at least 1: 80 becomes 100.
     */
    private static int effectiveDuration(class_3222 player, int duration) {
        RpProfile.JobSkillProgress progress = progressFor(player);
        double multiplier = 1.0;
        if (hasPassive(progress, "preparation-amelioree")) {
            multiplier += 0.25;
        }
        return Math.max(1, (int) Math.round(duration * multiplier));
    }

    /**
     * hospitalite widens support radii by 2.
     */
    private static double effectiveSupportRadius(class_3222 player, double radius) {
        return hasPassive(progressFor(player), "hospitalite") ? radius + 2.0 : radius;
    }

    /**
     * efficacite-remedes multiplies healing by 1.3 before the support aptitude.
     */
    private static float effectiveHealing(class_3222 player, float amount) {
        float adjusted = hasPassive(progressFor(player), "efficacite-remedes") ? amount * 1.3F : amount;
        return (float) (adjusted * aptitudeSupportMultiplier(player));
    }

    // Picks the visible hostile closest to the look direction within the job's reach.
    private static Optional<class_1309> findTarget(class_3218 world, class_3222 player, double range) {
        // The requested range is capped by the job's reach, so an 8-block request from a chevalier
        // searches 6.
        double effectiveRange = Math.min(range, maximumTargetRange(player));
        class_243 look = player.method_5828(1.0F).method_1029();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // The search box is the player's box stretched along the look vector and grown by 3; exact
        // distance and angle checks follow.
        class_238 box = player.method_5829().method_18804(look.method_1021(effectiveRange)).method_1014(3.0);
        for (class_1309 entity : world.method_8390(class_1309.class, box,
                candidate -> JobCombatSupport.validHostile(player, candidate))) {
            class_243 delta = entity.method_33571().method_1020(player.method_33571());
            double distance = delta.method_1033();
            // Skips entities beyond range, closer than 0.1, or failing method_6057.
            if (!(distance > effectiveRange) && !(distance < 0.1) && player.method_6057(entity)) {
                double alignment = look.method_1026(delta.method_1029());
                // alignment is the cosine between look and target direction; below 0.55 the entity
                // is too far off to the side.
                if (alignment < 0.55) {
                    continue;
                }
                // Lower wins: distance 5 straight ahead scores 5 - 2 = 3, distance 4 at alignment
                // 0.6 scores 2.8 and is chosen.
                double score = distance - alignment * 2.0;
                if (score < bestScore) {
                    best = entity;
                    bestScore = score;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean isSlottedActive(SkillKind kind) {
        return kind != SkillKind.PASSIVE && kind != SkillKind.MODIFIER && kind != SkillKind.DODGE
                && kind != SkillKind.ULTIMATE;
    }

    // Returns the 1-based index of the first empty active slot, or 0 when all are taken.
    private static int firstAvailableActiveSlot(RpProfile.JobSkillProgress progress) {
        List<String> equipped = progress.getEquippedActiveSkills();
        for (int index = 0; index < equipped.size(); index++) {
            if (equipped.get(index).isBlank()) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Reach cap used by findTarget; jobs not listed get 10.
     */
    private static double maximumTargetRange(class_3222 player) {
        return switch (currentJob(RpDataManager.get(player))) {
            case "archer" -> 28.0;
            case "traqueur" -> 32.0;
            case "mage", "chaman", "alchimiste" -> 24.0;
            case "paladin" -> 12.0;
            case "chevalier", "samurai", "cuirasse", "tank", "bandit", "tueuraventurier" -> 6.0;
            default -> 10.0;
        };
    }

    private static boolean strikeTarget(class_3218 world, class_3222 player, double range, float damage,
            double knockback, class_1291 effect, int duration, int amplifier) {
        // Non-physical by default, so damage uses the magic source and CustomMagicProtection.
        return strikeTarget(world, player, range, damage, knockback, effect, duration, amplifier, false);
    }

    private static boolean physicalStrikeTarget(class_3218 world, class_3222 player, double range, float damage,
            double knockback, class_1291 effect, int duration, int amplifier) {
        return strikeTarget(world, player, range, damage, knockback, effect, duration, amplifier, true);
    }

    /**
     * Fails without a target or when the damage is refused, so cast can refund. Effects use
     * effectiveDuration; the vertical part of knockback is knockback × 0.25 capped at 0.45.
     */
    private static boolean strikeTarget(class_3218 world, class_3222 player, double range, float damage,
            double knockback, class_1291 effect, int duration, int amplifier, boolean physical) {
        Optional<class_1309> optional = findTarget(world, player, range);
        if (optional.isEmpty()) {
            return false;
        }
        class_1309 target = optional.get();
        if (!applySkillDamage(world, player, target, damage, physical)) {
            return false;
        }
        if (effect != null && duration > 0) {
            target.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        }
        if (knockback > 0.0) {
            class_243 direction = target.method_19538().method_1020(player.method_19538()).method_1029()
                    .method_1021(knockback);
            target.method_5762(direction.field_1352, Math.min(0.45, knockback * 0.25), direction.field_1350);
            target.field_6037 = true;
        }
        lineParticles(world, player.method_33571(), target.method_33571(), class_2398.field_11205, 18);
        sound(world, target.method_19538(), class_3417.field_14706, 0.9F, 0.9F);
        return true;
    }

    /**
     * The default id "dash" gives source "renrenix_rp:job_skill/dash".
     */
    private static boolean dashAndStrike(class_3218 world, class_3222 player, double distance, float damage,
            double knockback) {
        return dashAndStrike(world, player, distance, damage, knockback, "dash");
    }

    private static boolean dashAndStrike(class_3218 world, class_3222 player, double distance, float damage,
            double knockback, String skillId) {
        // The dash covers 55 % of the distance, so 3.8 becomes 2.09 blocks; the strike is a
        // 3-block area around the final position, and either moving or hitting counts as success.
        boolean moved = dash(world, player, distance * 0.55, class_2398.field_11204, class_3417.field_14706,
                skillSource(skillId));
        boolean hit = damageArea(world, player, 3.0, damage, knockback, null, 0, 0);
        return moved || hit;
    }

    private static boolean physicalDashAndStrike(class_3218 world, class_3222 player, double distance, float damage,
            double knockback, String skillId) {
        boolean moved = dash(world, player, distance * 0.55, class_2398.field_11204, class_3417.field_14706,
                skillSource(skillId));
        boolean hit = physicalDamageArea(world, player, 3.0, damage, knockback, null, 0, 0);
        return moved || hit;
    }

    /**
     * Overload using the generic dash source.
     */
    private static boolean dash(class_3218 world, class_3222 player, double distance, class_2400 particle,
            class_3414 sound) {
        return dash(world, player, distance, particle, sound, "renrenix_rp:job_skill_dash");
    }
    private static boolean dash(class_3218 world, class_3222 player, double distance, class_2400 particle, class_3414 sound, String source) {
        // Moves along the horizontal facing; when no movement fits it returns false without
        // particles or sound.
        class_243 direction = horizontalFacing(player);
        if (!movePlayerSafely(world, player, direction.method_1021(distance), SecurityCapability.DASH, source)) return false;
        particles(world, particle, player.method_19538(), 24, 0.45);
        sound(world, player.method_19538(), sound, 0.55F, 1.35F);
        return true;
    }

    private static boolean backwardDash(class_3218 world, class_3222 player, double distance, boolean speed) {
        return backwardDash(world, player, distance, speed, SecurityCapability.DASH, "renrenix_rp:job_skill_dash");
    }

    /**
     * Moves opposite the facing; with speed it also grants a MOVEMENT_SPEED scalar through
     * RenrenixSecurity and an 80-tick effect.
     */
    private static boolean backwardDash(class_3218 world, class_3222 player, double distance, boolean speed, SecurityCapability capability, String source) {
        class_243 direction = horizontalFacing(player);
        if (!movePlayerSafely(world, player, direction.method_1021(-distance), capability, source)) return false;
        if (speed) {
            RenrenixSecurity.grantScalar(player, SecurityCapability.MOVEMENT_SPEED, source, 2.0, 4500L);
            player.method_6092(new class_1293(class_1294.field_5904, 80, 1));
        }
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14613, 0.7F, 1.3F);
        return true;
    }

    /**
     * Backward move under the DODGE capability with the shared dodge source.
     */
    private static boolean dodgeBackward(class_3218 world, class_3222 player, double distance) {
        class_243 direction = horizontalFacing(player);
        if (!movePlayerSafely(world, player, direction.method_1021(-distance), SecurityCapability.DODGE,
                "renrenix_rp:job_skill_dodge")) return false;
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14879, 0.55F, 1.35F);
        return true;
    }

    /**
     * Dodges to the right of the facing unless lateral velocity shows movement to the left beyond
     * 0.025, then to the left. Facing (0, 0, 1) gives right = (-1, 0, 0).
     */
    private static boolean dodgeSideways(class_3218 world, class_3222 player, double distance) {
        class_243 forward = horizontalFacing(player);
        // Perpendiculaire horizontale à la direction du regard.
        class_243 right = new class_243(
                -forward.field_1350,
                0.0,
                forward.field_1352
        );
        class_243 velocity = player.method_18798();
        double lateralMovement = velocity.field_1352 * right.field_1352 + velocity.field_1350 * right.field_1350;
        double side = lateralMovement < -0.025 ? -1.0 : 1.0;
        class_243 direction = right.method_1021(side);
        if (!movePlayerSafely(world, player, direction.method_1021(distance), SecurityCapability.DODGE,
                "renrenix_rp:job_skill_dodge")) return false;
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14879, 0.55F, 1.35F);
        return true;
    }

    /**
     * Overload using the SPECIAL_MOVEMENT capability.
     */
    private static boolean movePlayerSafely(class_3218 world, class_3222 player, class_243 offset) {
        return movePlayerSafely(world, player, offset, SecurityCapability.SPECIAL_MOVEMENT, "renrenix_rp:job_skill_movement");
    }

    /**
     * Moves horizontally in 0.25 steps up to the requested distance, stopping at the first step
     * where method_8587 rejects the moved box, then goes to the last accepted step. Distance 1.0
     * whose 0.75 step fails moves 0.5; anything under 0.1 fails. The destination is registered
     * with RenrenixSecurity before method_5859 places the player.
     */
    private static boolean movePlayerSafely(class_3218 world, class_3222 player, class_243 offset, SecurityCapability capability, String source) {
        class_243 horizontal = new class_243(offset.field_1352, 0.0, offset.field_1350);
        double distance = horizontal.method_1033();
        if (distance < 0.1) return false;
        class_243 direction = horizontal.method_1029();
        double safeDistance = 0.0;
        // The 0.001 slack lets the last step reach the exact distance despite floating-point
        // addition.
        for (double step = 0.25; step <= distance + 0.001; step += 0.25) {
            double checkedDistance = Math.min(step, distance);
            class_243 checkedOffset = direction.method_1021(checkedDistance);
            if (!world.method_8587(player, player.method_5829().method_997(checkedOffset))) break;
            safeDistance = checkedDistance;
        }
        if (safeDistance < 0.1) return false;

        class_243 safeOffset = direction.method_1021(safeDistance);
        class_243 destination = player.method_19538().method_1019(safeOffset);
        RenrenixSecurity.grantPosition(player, capability, source, world, destination, 0.75, 1000L);
        player.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
        return true;
    }

    /**
     * Builds the security source id from the normalized skill id; a blank id uses the bare prefix.
     */
    private static String skillSource(String skillId) {
        String normalized = normalize(skillId);
        return normalized.isBlank() ? "renrenix_rp:job_skill" : "renrenix_rp:job_skill/" + normalized;
    }

    /**
     * Falls back to yaw when the view is nearly vertical: yaw 0 gives (0, 0, 1), yaw 90 gives (-1,
     * 0, 0).
     */
    private static class_243 horizontalFacing(class_3222 player) {
        class_243 view = player.method_5828(1.0F);
        class_243 horizontal = new class_243(view.field_1352, 0.0, view.field_1350);
        if (horizontal.method_1027() > 1.0E-6) return horizontal.method_1029();

        double yaw = Math.toRadians(player.method_36454());
        return new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * Always returns true, so cast does not refund these skills.
     */
    private static boolean selfBuff(class_3218 world, class_3222 player, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        player.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        particles(world, particle, player.method_19538(), 36, 0.9);
        sound(world, player.method_19538(), class_3417.field_14891, 0.65F, 1.2F);
        return true;
    }

    /**
     * The first effect gets amplifier 1 and the second amplifier 0, both for the passive-adjusted
     * duration.
     */
    private static boolean multiSelfBuff(class_3218 world, class_3222 player, int duration, class_1291 first, class_1291 second) {
        int effectiveDuration = effectiveDuration(player, duration);
        player.method_6092(new class_1293(first, effectiveDuration, 1));
        player.method_6092(new class_1293(second, effectiveDuration, 0));
        particles(world, class_2398.field_11215, player.method_19538(), 55, 1.0);
        sound(world, player.method_19538(), class_3417.field_15119, 0.75F, 1.1F);
        return true;
    }

    /**
     * Effects go to players accepted by JobCombatSupport.allies within the adjusted radius that
     * pass method_6057; it returns true even when no ally is reached.
     */
    private static boolean buffArea(class_3218 world, class_3222 player, double radius, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        int adjustedDuration = effectiveDuration(player, duration);
        for (class_3222 ally : world.method_18766(ally -> JobCombatSupport.allies(player, ally)
                && player.method_6057(ally)
                && ally.method_5858(player) <= adjustedRadius * adjustedRadius)) {
            ally.method_6092(new class_1293(effect, adjustedDuration, amplifier));
        }
        particles(world, particle, player.method_19538(), 72, adjustedRadius * 0.45);
        sound(world, player.method_19538(), class_3417.field_14703, 0.8F, 1.05F);
        return true;
    }

    /**
     * Succeeds only when at least one hostile is affected.
     */
    private static boolean debuffArea(class_3218 world, class_3222 player, double radius, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        int adjustedDuration = effectiveDuration(player, duration);
        int affected = 0;
        for (class_1309 entity : hostiles(world, player, adjustedRadius)) {
            entity.method_6092(new class_1293(effect, adjustedDuration, amplifier));
            affected++;
        }
        particles(world, particle, player.method_19538(), 64, adjustedRadius * 0.45);
        sound(world, player.method_19538(), class_3417.field_14908, 0.8F, 0.85F);
        return affected > 0;
    }

    private static boolean damageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier) {
        return damageArea(world, player, radius, damage, knockback, effect, duration, amplifier, false);
    }

    private static boolean physicalDamageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier) {
        return damageArea(world, player, radius, damage, knockback, effect, duration, amplifier, true);
    }

    /**
     * Counts only hostiles that accepted the damage; effect and knockback follow only after that.
     */
    private static boolean damageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier, boolean physical) {
        int hit = 0;
        for (class_1309 entity : hostiles(world, player, radius)) {
            if (!applySkillDamage(world, player, entity, damage, physical)) continue;
            if (effect != null) entity.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
            if (knockback > 0.0) {
                class_243 direction = entity.method_19538().method_1020(player.method_19538()).method_1029().method_1021(knockback);
                entity.method_5762(direction.field_1352, 0.25, direction.field_1350);
                entity.field_6037 = true;
            }
            hit++;
        }
        return hit > 0;
    }

    /**
     * The box pre-filter is followed by a squared-distance check, so the area is a sphere, plus
     * method_6057.
     */
    private static List<class_1309> hostiles(class_3218 world, class_3222 player, double radius) {
        class_238 box = player.method_5829().method_1014(radius);
        return world.method_8390(class_1309.class, box, entity -> JobCombatSupport.validHostile(player, entity)
                && entity.method_5858(player) <= radius * radius
                && player.method_6057(entity));
    }

    /**
     * With self false the caster is skipped; succeeds when at least one player was healed.
     */
    private static boolean healArea(class_3218 world, class_3222 player, double radius, float amount, boolean self) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        float adjustedAmount = effectiveHealing(player, amount);
        int affected = 0;
        for (class_3222 ally : world.method_18766(ally -> JobCombatSupport.allies(player, ally)
                && player.method_6057(ally)
                && ally.method_5858(player) <= adjustedRadius * adjustedRadius)) {
            if (!self && ally == player) continue;
            ally.method_6025(adjustedAmount);
            ally.method_6092(new class_1293(class_1294.field_5924, effectiveDuration(player, 80), 0));
            affected++;
        }
        particles(world, class_2398.field_11201, player.method_19538(), 44, adjustedRadius * 0.35);
        sound(world, player.method_19538(), class_3417.field_26980, 0.8F, 1.35F);
        return affected > 0;
    }

    /**
     * Single target found by findTarget; no damage is dealt.
     */
    private static boolean trapTarget(class_3218 world, class_3222 player, double range, class_1291 effect, int duration, int amplifier) {
        java.util.Optional<class_1309> target = findTarget(world, player, range);
        if (target.isEmpty()) return false;
        target.get().method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        particles(world, class_2398.field_11204, target.get().method_19538(), 42, 0.8);
        sound(world, target.get().method_19538(), class_3417.field_15037, 1.0F, 0.65F);
        return true;
    }

    /**
     * Fire time in seconds is applied only to hostiles that accepted the damage.
     */
    private static boolean fireArea(class_3218 world, class_3222 player, double radius, float damage, int seconds) {
        int hit = 0;
        for (class_1309 entity : hostiles(world, player, radius)) {
            if (!applySkillDamage(world, player, entity, damage, false)) continue;
            entity.method_5639(seconds);
            hit++;
        }
        particles(world, class_2398.field_11240, player.method_19538(), 90, radius * 0.55);
        sound(world, player.method_19538(), class_3417.field_15013, 1.1F, 0.8F);
        return hit > 0;
    }

    /**
     * Damages through method_48831 directly rather than applySkillDamage, so no
     * CustomMagicProtection reduction applies; fails without a target.
     */
    private static boolean holySmite(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 12.0);
        if (target.isEmpty()) return false;
        class_1309 entity = target.get();
        world.method_14199(class_2398.field_11207, entity.method_23317(), entity.method_23318() + 1.0, entity.method_23321(), 70, 0.5, 1.2, 0.5, 0.08);
        entity.method_5643(world.method_48963().method_48831(), effectiveSkillDamage(player, entity, 12.0F));
        entity.method_6092(new class_1293(class_1294.field_5912, 160, 0));
        sound(world, entity.method_19538(), class_3417.field_14896, 0.85F, 1.35F);
        return true;
    }

    /**
     * Two ally buffs and a physical area strike; returns true whatever they reach.
     */
    private static boolean bannerUltimate(class_3218 world, class_3222 player) {
        buffArea(world, player, 12.0, class_1294.field_5910, 360, 1, class_2398.field_11211);
        buffArea(world, player, 12.0, class_1294.field_5907, 360, 1, class_2398.field_11205);
        physicalDamageArea(world, player, 9.0, 10.0F, 1.2, class_1294.field_5911, 160, 1);
        sound(world, player.method_19538(), class_3417.field_14703, 0.8F, 0.9F);
        return true;
    }

    /**
     * Self effects for 420 ticks plus an ally buff within 7 blocks; returns true unconditionally.
     */
    private static boolean fortressUltimate(class_3218 world, class_3222 player) {
        player.method_6092(new class_1293(class_1294.field_5907, 420, 3));
        player.method_6092(new class_1293(class_1294.field_5898, 420, 3));
        player.method_6092(new class_1293(class_1294.field_5909, 420, 1));
        buffArea(world, player, 7.0, class_1294.field_5907, 320, 1, class_2398.field_11204);
        sound(world, player.method_19538(), class_3417.field_14833, 1.4F, 0.6F);
        return true;
    }

    private static boolean sanctuaryUltimate(class_3218 world, class_3222 player) {
        healArea(world, player, 11.0, 12.0F, true);
        buffArea(world, player, 11.0, class_1294.field_5907, 360, 1, class_2398.field_11207);
        // This loop has no allies filter: each player within distance-squared 121, that is 11
        // blocks, loses these three effects.
        for (class_3222 ally : world.method_18766(ally -> ally.method_5858(player) <= 121.0)) {
            ally.method_6016(class_1294.field_5899);
            ally.method_6016(class_1294.field_5920);
            ally.method_6016(class_1294.field_5911);
        }
        sound(world, player.method_19538(), class_3417.field_26980, 0.85F, 1.25F);
        return true;
    }

    /**
     * The strike is centered 4 blocks along the look direction from where the dash started, not
     * from the landing point; it returns true even when the dash is blocked.
     */
    private static boolean decisiveUltimate(class_3218 world, class_3222 player) {
        class_243 start = player.method_19538();
        dash(world, player, 7.0, class_2398.field_11227, class_3417.field_14706);
        damageAt(world, player, start.method_1019(player.method_5828(1.0F).method_1021(4.0)), 6.0, 19.0F, 0.4, false);
        return true;
    }

    /**
     * Centered on the best target within 28, or 12 blocks ahead along the look when none is found.
     */
    private static boolean volleyUltimate(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 28.0);
        class_243 center = target.map(class_1297::method_19538).orElse(player.method_19538().method_1019(player.method_5828(1.0F).method_1021(12.0)));
        world.method_14199(class_2398.field_11205, center.field_1352, center.field_1351 + 5.0, center.field_1350, 220, 4.0, 3.0, 4.0, 0.08);
        physicalDamageAt(world, player, center, 8.0, 14.0F, 0.2, false);
        sound(world, center, class_3417.field_14600, 1.4F, 0.65F);
        return true;
    }

    private static boolean cleanseAndHeal(class_3218 world, class_3222 player) {
        player.method_6016(class_1294.field_5899);
        player.method_6016(class_1294.field_5920);
        player.method_6016(class_1294.field_5911);
        player.method_6016(class_1294.field_5916);
        player.method_6025(effectiveHealing(player, 5.0F));
        particles(world, class_2398.field_11211, player.method_19538(), 38, 0.8);
        sound(world, player.method_19538(), class_3417.field_14565, 0.8F, 1.25F);
        return true;
    }

    /**
     * Heal and buff within 8 blocks; returns true even with nobody healed.
     */
    private static boolean solidarityUltimate(class_3218 world, class_3222 player) {
        healArea(world, player, 8.0, 6.0F, true);
        buffArea(world, player, 8.0, class_1294.field_5907, 220, 0, class_2398.field_11211);
        sound(world, player.method_19538(), class_3417.field_26980, 0.65F, 1.35F);
        return true;
    }

    /**
     * Returns true whether or not the backward dash moved.
     */
    private static boolean smokeEscape(class_3218 world, class_3222 player) {
        player.method_6092(new class_1293(class_1294.field_5905, 100, 0));
        backwardDash(world, player, 4.5, true);
        particles(world, class_2398.field_11237, player.method_19538(), 100, 2.0);
        return true;
    }

    /**
     * Self effects then a 6-block strike; returns true even when nothing is hit.
     */
    private static boolean banditUltimate(class_3218 world, class_3222 player) {
        player.method_6092(new class_1293(class_1294.field_5905, 140, 0));
        player.method_6092(new class_1293(class_1294.field_5904, 180, 2));
        damageArea(world, player, 6.0, 12.0F, 0.8, class_1294.field_5919, 120, 0);
        particles(world, class_2398.field_11237, player.method_19538(), 130, 4.0);
        sound(world, player.method_19538(), class_3417.field_14545, 1.1F, 0.8F);
        return true;
    }

    /**
     * 24 damage below 35 % of method_6063, otherwise 14, before passives and aptitude; this damage
     * does not go through applySkillDamage.
     */
    private static boolean killerUltimate(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 8.0);
        if (target.isEmpty()) return false;
        class_1309 entity = target.get();
        float damage = entity.method_6032() < entity.method_6063() * 0.35F ? 24.0F : 14.0F;
        entity.method_5643(world.method_48963().method_48831(), effectiveSkillDamage(player, entity, damage));
        particles(world, class_2398.field_11205, entity.method_19538(), 110, 1.2);
        sound(world, entity.method_19538(), class_3417.field_15236, 1.0F, 1.15F);
        return true;
    }

    /**
     * memoire-traces adds 8 to the radius and raises the duration from 260 to 400; succeeds only
     * when a hostile was found.
     */
    private static boolean revealArea(class_3218 world, class_3222 player, double radius) {
        boolean remembersTracks = hasPassive(progressFor(player), "memoire-traces");
        double adjustedRadius = remembersTracks ? radius + 8.0 : radius;
        int duration = remembersTracks ? 400 : 260;
        int found = 0;
        for (class_1309 entity : hostiles(world, player, adjustedRadius)) {
            entity.method_6092(new class_1293(class_1294.field_5912, duration, 0));
            found++;
        }
        particles(world, class_2398.field_11211, player.method_19538(), 48, 1.2);
        sound(world, player.method_19538(), class_3417.field_26972, 0.8F, 1.1F);
        return found > 0;
    }

    /**
     * Returns true even when revealArea finds nothing.
     */
    private static boolean hunterUltimate(class_3218 world, class_3222 player) {
        revealArea(world, player, 28.0);
        player.method_6092(new class_1293(class_1294.field_5904, 320, 2));
        player.method_6092(new class_1293(class_1294.field_5910, 320, 1));
        particles(world, class_2398.field_11215, player.method_19538(), 160, 5.0);
        sound(world, player.method_19538(), class_3417.field_14891, 0.75F, 1.2F);
        return true;
    }

    private static void damageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire) {
        damageAt(world, player, center, radius, damage, knockback, fire, false);
    }

    private static void physicalDamageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire) {
        damageAt(world, player, center, radius, damage, knockback, fire, true);
    }

    /**
     * Unlike hostiles(), the area is a cube of half-width radius with no distance sphere or
     * method_6057 check.
     */
    private static void damageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire, boolean physical) {
        class_238 box = new class_238(center, center).method_1014(radius);
        for (class_1309 entity : world.method_8390(class_1309.class, box, entity -> JobCombatSupport.validHostile(player, entity))) {
            if (!applySkillDamage(world, player, entity, damage, physical)) continue;
            if (fire) entity.method_5639(6);
            if (knockback > 0.0) {
                class_243 direction = entity.method_19538().method_1020(center).method_1029().method_1021(knockback);
                entity.method_5762(direction.field_1352, 0.35, direction.field_1350);
                entity.field_6037 = true;
            }
        }
    }

    /**
     * Non-physical damage uses method_48815 and is reduced by
     * CustomMagicProtection.reduceEquipped. Physical damage uses method_48802 inside a
     * JobSkillPhysicalDamageContext scope that try-with-resources closes after the hit. Returns
     * whether method_5643 accepted the damage.
     */
    private static boolean applySkillDamage(class_3218 world, class_3222 player, class_1309 target, float damage, boolean physical) {
        float effectiveDamage = effectiveSkillDamage(player, target, damage);
        if (!physical) return target.method_5643(world.method_48963().method_48815(player, player), CustomMagicProtection.reduceEquipped(target, effectiveDamage));

        class_1282 source = world.method_48963().method_48802(player);
        try (JobSkillPhysicalDamageContext.Scope ignored = JobSkillPhysicalDamageContext.open(source)) {
            return target.method_5643(source, effectiveDamage);
        }
    }

    /**
     * Vertical spread is at least 0.35 and particles are placed 1 block above the center.
     */
    private static void particles(class_3218 world, class_2400 particle, class_243 center, int count, double spread) {
        world.method_14199(particle, center.field_1352, center.field_1351 + 1.0, center.field_1350, count, spread, Math.max(0.35, spread * 0.25), spread, 0.03);
    }
    /**
     * Equipping gives no ring and 2 job particles; casting an ultimate gives a 12-point ring of
     * radius 1.25 and 8 particles, other casts a 4-point ring of radius 0.65 and 3.
     */
    private static void playSkillVisual(class_3222 player, SkillDefinition definition, boolean equipped) {
        if (!(player.method_37908() instanceof class_3218 world)) return;
        class_2400 kindParticle = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> class_2398.field_11215;
            case DODGE -> class_2398.field_11204;
            case BUFF -> class_2398.field_11211;
            case UTILITY -> class_2398.field_11207;
            case ULTIMATE -> class_2398.field_11220;
            case ACTIVE -> class_2398.field_11205;
        };
        class_2400 jobParticle = switch (JobType.normalize(definition.job())) {
            case "civil", "tavernier" -> class_2398.field_11211;
            case "paladin" -> class_2398.field_11207;
            case "cuirasse" -> class_2398.field_11204;
            case "mage" -> class_2398.field_11215;
            case "alchimiste" -> class_2398.field_11249;
            case "chaman" -> class_2398.field_22246;
            case "bandit" -> class_2398.field_11237;
            case "traqueur" -> class_2398.field_17741;
            default -> class_2398.field_11205;
        };
        boolean ultimate = definition.kind() == SkillKind.ULTIMATE;
        int ringPoints = equipped ? 0 : ultimate ? 12 : 4;
        double radius = equipped ? 0.40 : ultimate ? 1.25 : 0.65;
        particleRing(world, player.method_19538().method_1031(0.0, 0.18, 0.0), radius, kindParticle, ringPoints);
        world.method_14199(
                jobParticle,
                player.method_23317(), player.method_23318() + 1.05, player.method_23321(),
                equipped ? 2 : ultimate ? 8 : 3,
                radius * 0.35,
                equipped ? 0.35 : 0.55,
                radius * 0.35,
                0.015
        );
    }

    private static void particleRing(class_3218 world, class_243 center, double radius, class_2400 particle, int points) {
        for (int i = 0; i < points; i++) {
            // Math.max(1, points) guards the division; with 0 points the loop does not run anyway.
            double a = Math.PI*2*i/Math.max(1,points);
            double x = center.field_1352 + Math.cos(a)*radius;
            double z = center.field_1350 + Math.sin(a)*radius;
            // slight vertical wave around the ring
            double y = center.field_1351 + 0.08*Math.sin(a*2);
            world.method_14199(particle, x,y,z,1,0.01,0.01,0.01,0.0);
        }
    }

    /**
     * Draws steps + 1 points including both ends; 18 steps give 19.
     */
    private static void lineParticles(class_3218 world, class_243 start, class_243 end, class_2400 particle, int steps) {
        class_243 delta = end.method_1020(start);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) Math.max(1, steps);
            class_243 point = start.method_1019(delta.method_1021(t));
            world.method_14199(particle, point.field_1352, point.field_1351, point.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void sound(class_3218 world, class_243 position, class_3414 sound, float volume, float pitch) {
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350, sound, class_3419.field_15248, volume, pitch);
    }

    /**
     * add takes required mastery, point cost, cooldown seconds and resource cost, then
     * prerequisite ids. For jobs with a mastery tree the static initializer drops these entries
     * afterwards.
     */
    private static void registerCivil() {
        add("civil", SkillKind.ACTIVE, "Service", "elan-civil", "Élan", "Accorde une brève accélération.", 1, 1, 12, 15);
        add("civil", SkillKind.UTILITY, "Service", "entraide", "Entraide", "Apporte un soutien léger aux proches.", 4, 1, 20, 20);
        // bonne-volonte is read by awardExperience and beginExperienceTransaction for the 15 %
        // bonus.
        passive("civil", "Service", "bonne-volonte", "Bonne volonté", "Augmente de 15 % toute expérience de métier gagnée.", 6);
        dodge("civil", "esquive-civil", "Pas prudent", 2);
        ultimate("civil", "Service", "solidarite", "Solidarité", "Rassemble les civils autour d'un effort commun.", 20, "entraide");
    }

    private static void registerChevalier() {
        add("chevalier", SkillKind.ACTIVE, "Garde", "coup-de-garde", "Coup de garde", "Avec épée et bouclier, contrôle la cible et affaiblit son attaque.", 1, 1, 7, 18);
        add("chevalier", SkillKind.ACTIVE, "Assaut", "charge-du-chevalier", "Fente", "Avance de 2,25 blocs au plus puis frappe devant vous. Épée et bouclier requis ; collisions respectées.", 4, 1, 14, 28, "coup-de-garde");
        add("chevalier", SkillKind.ACTIVE, "Assaut", "frappe-disciplinee", "Riposte", "Après une parade parfaite, frappe renforcée sur le même assaillant dans les 2 secondes. Une seule riposte par ouverture.", 8, 1, 10, 24, "coup-de-garde");
        add("chevalier", SkillKind.ACTIVE, "Assaut", "brise-garde", "Brise-garde", "Un coup lourd interrompt l’utilisation d’un objet et déséquilibre la cible après un impact accepté.", 14, 1, 22, 36, "frappe-disciplinee");
        passive("chevalier", "Garde", "garde-renforcee", "Garde renforcée", "Réduit de 8 % les dégâts frontaux lorsque votre bouclier est réellement levé.", 2);
        passive("chevalier", "Garde", "maitrise-bouclier", "Maîtrise du bouclier", "Prolonge de 2 ticks la fenêtre de parade parfaite. Le bouclier maintenu ne répète pas les parades.", 6, "garde-renforcee");
        passive("chevalier", "Discipline", "posture-militaire", "Posture militaire", "Réduit de 15 % le délai de récupération des compétences.", 10);
        passive("chevalier", "Discipline", "second-souffle", "Second souffle", "Une parade parfaite rend 3 PV sous 35 % de vie, au plus une fois toutes les 30 secondes.", 15, "posture-militaire");
        add("chevalier", SkillKind.BUFF, "Commandement", "cri-de-ralliement", "Cri de ralliement", "Avec épée et bouclier, renforce les alliés proches sans magie.", 10, 1, 38, 40, "garde-renforcee");
        dodge("chevalier", "esquive-chevalier", "Pas de côté", 2);
        ultimate("chevalier", "Commandement", "banniere-renrenix", "Maître d’Armes", "Pendant 12 secondes, fenêtres de parade améliorées et enchaînements renforcés entre techniques différentes.", 20, "cri-de-ralliement");
    }

    private static void registerCuirasse() {
        add("cuirasse", SkillKind.ACTIVE, "Contrôle", "provocation", "Provocation", "Attire pendant quelques secondes l’attention de huit menaces visibles proches. Leur IA reprend ensuite son cours.", 1, 1, 16, 22);
        add("cuirasse", SkillKind.ACTIVE, "Contrôle", "defi", "Charge blindée", "Avance au bouclier jusqu’à 2,75 blocs ; frappe et repousse les menaces devant vous. Aucune épée requise.", 4, 1, 12, 24, "provocation");
        add("cuirasse", SkillKind.UTILITY, "Protection", "protection-rapprochee", "Mur d’Acier", "Pendant 9 secondes, couvrez les alliés réellement derrière votre bouclier face aux attaques frontales. Les impacts dépensent votre Stabilité.", 8, 1, 28, 20);
        add("cuirasse", SkillKind.ACTIVE, "Ancrage", "ancrage-au-sol", "Ancrage", "Pendant 8 secondes, résistance au recul et défense frontale au bouclier, au prix de votre mobilité et de la Stabilité.", 12, 1, 32, 18);
        // habitude-du-poids is the keystone synchronized by applyEquippedPassives and removed on
        // unequip and when leaving cuirasse.
        passive("cuirasse", "Armure", "habitude-du-poids", "Habitude du poids", "Réduit légèrement le recul subi avec l'armure lourde.", 2);
        passive("cuirasse", "Armure", "plaques-renforcees", "Plaques renforcées", "Ajoute 5 points de réduction frontale pendant une posture défensive, dans le plafond commun.", 6, "habitude-du-poids");
        passive("cuirasse", "Ancrage", "pieds-fermes", "Pieds fermes", "Régénère 2 Stabilité supplémentaires par seconde après une seconde au sol, immobile et bouclier levé.", 10);
        passive("cuirasse", "Ancrage", "inebranlable", "Inébranlable", "Ajoute 5 points de réduction frontale en posture sous 40 % PV, dans le plafond commun.", 15, "pieds-fermes");
        add("cuirasse", SkillKind.BUFF, "Protection", "posture-forteresse", "Forteresse", "Pendant 11 secondes, posture lourde et défense frontale renforcée. Les impacts dépensent votre Stabilité.", 10, 1, 45, 22, "plaques-renforcees");
        dodge("cuirasse", "esquive-cuirasse", "Repli lourd", 3);
        ultimate("cuirasse", "Protection", "dernier-rempart", "Bastion", "Pendant 10 secondes, forte défense frontale et couverture des alliés derrière vous. Mobilité réduite ; aucune immunité.", 20, "posture-forteresse");
    }

    private static void registerPaladin() {
        add("paladin", SkillKind.ACTIVE, "Lumière", "lame-consacree", "Jugement", "Un trait sacré frappe la cible visée à 12 blocs. Coûte aussi 10 mana ; puissance accrue avec la maîtrise.", 1, 1, 8, 18);
        add("paladin", SkillKind.ACTIVE, "Lumière", "chatiment", "Sentence", "Une sentence lumineuse frappe à 16 blocs. Coûte aussi 20 mana ; puissance accrue avec la maîtrise.", 5, 1, 18, 30, "lame-consacree");
        add("paladin", SkillKind.UTILITY, "Protection", "bouclier-de-foi", "Égide", "Protège l'allié visé, ou vous-même, pendant 8 s : absorbe 40 % des impacts dans une réserve limitée. Coûte aussi 16 mana.", 8, 1, 28, 32);
        add("paladin", SkillKind.UTILITY, "Protection", "imposition-des-mains", "Imposition des mains", "Soigne l'allié blessé visé ou vous-même. Coûte aussi 20 mana ; aucun coût si personne n'est blessé.", 12, 1, 32, 38, "bouclier-de-foi");
        passive("paladin", "Foi", "aura-protectrice", "Aura protectrice", "Résistance I pour vous et vos alliés visibles à 6 blocs.", 2);
        // ferveur-renforcee adds 20 to the resource cap in resourceMaximum.
        passive("paladin", "Foi", "ferveur-renforcee", "Ferveur renforcée", "Augmente la réserve de Ferveur de 20. La Ferveur se gagne par les actions utiles en combat.", 6);
        passive("paladin", "Foi", "resistance-corruption", "Résistance à la corruption", "Dissipe Faiblesse et Wither.", 10);
        passive("paladin", "Foi", "derniere-priere", "Dernière prière", "Régénération I sous 35 % de vie.", 15, "ferveur-renforcee");
        add("paladin", SkillKind.BUFF, "Protection", "benediction-gardien", "Consécration", "Consacre le sol pendant 10 s : soin des alliés, résistance et brûlure des ennemis. Coûte aussi 28 mana.", 10, 1, 44, 42, "aura-protectrice");
        dodge("paladin", "esquive-paladin", "Pas du gardien", 3);
        ultimate("paladin", "Protection", "sanctuaire", "Sanctuaire", "Un sanctuaire de 7 blocs dure 14 s, soigne et protège les alliés et frappe les ennemis. Coûte aussi 50 mana.", 20, "benediction-gardien");
        // Added with add rather than ultimate(), so it keeps its own 2 points, 600 s cooldown and
        // resource 0; milestoneForSkill maps it to specialisation.
        add("paladin", SkillKind.ULTIMATE, "Lumière", "jugement-divin", "Jugement divin", "À l'épée, forme une colonne sacrée pendant 2 s, puis frappe les créatures hostiles visibles à 50 blocs. Les créatures ordinaires succombent ; les êtres puissants encaissent un choc limité. 150 mana, récupération 10 min. Maîtrise 18.", 18, 2, 600, 0, "chatiment");
        // Two prerequisites; unlock requires both.
        add("paladin", SkillKind.ULTIMATE, "Lumière", "cathedrale-sacree", "Cathédrale sacrée", "Une cathédrale de lumière apparaît derrière vous pendant 30 s. Après 2 s de formation, six rayons frappent les mobs visibles à 50 blocs toutes les 2 s. 180 mana, récupération 15 min. Aucun bloc posé.", 20, 2, 900, 0, "jugement-divin", "benediction-gardien");
    }

    private static void registerMage() {
        // For mage, add replaces the name, branch, cooldown and cost passed here with the linked
        // spell's values when MagicSpells finds one, and keeps the passed values otherwise.
        add("mage", SkillKind.ACTIVE, "Lumière", "projectile-arcanique", "Projectile lumineux", mageSpellDescription("projectile-arcanique"), 1, 1, 3, 12);
        add("mage", SkillKind.UTILITY, "Protection", "barriere-arcanique", "Barrière lumineuse", mageSpellDescription("barriere-arcanique"), 4, 1, 13, 30);
        add("mage", SkillKind.ACTIVE, "Contrôle", "lenteur-etherique", "Entrave aqueuse", mageSpellDescription("lenteur-etherique"), 7, 1, 6, 16);
        add("mage", SkillKind.ACTIVE, "Contrôle", "rupture-incantation", "Entraves spectrales", mageSpellDescription("rupture-incantation"), 12, 1, 18, 52, "projectile-arcanique");
        passive("mage", "Charge arcanique", "reserve-de-mana", "Canal arcanique", "Réduit de 10 % le coût en charge arcanique des compétences.", 2);
        passive("mage", "Charge arcanique", "regeneration-mana", "Régénération arcanique", "Ajoute 2 points de charge arcanique régénérés par seconde.", 6, "reserve-de-mana");
        passive("mage", "Maîtrise", "reduction-cout", "Économie arcanique", "Réduit de 20 % le coût en charge arcanique des compétences.", 10);
        passive("mage", "Maîtrise", "incantation-rapide", "Incantation rapide", "Réduit de 20 % le délai de récupération.", 15, "reduction-cout");
        add("mage", SkillKind.BUFF, "Charge arcanique", "surcharge", "Surcharge", "Libère un flux offensif bref.", 10, 1, 42, 45, "regeneration-mana");
        dodge("mage", "esquive-mage", "Pas du vent", 3);
        add("mage", SkillKind.ULTIMATE, "Feu", "meteore", "Pluie ardente", mageSpellDescription("meteore"), 20, 2, 60, 180, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Eau", "tempete-hivernale", "Tempête glaciale", mageSpellDescription("tempete-hivernale"), 20, 2, 50, 145, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Air", "orage-arcanique", "Tempête foudroyante", mageSpellDescription("orage-arcanique"), 20, 2, 40, 145, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Ténèbres", "rupture-espace", "Abîme", mageSpellDescription("rupture-espace"), 20, 2, 40, 165, "surcharge");
    }

    // Mage skill descriptions are taken from the spell linked to the skill.
    private static String mageSpellDescription(String skillId) {
        MagicSpell spell = MagicSpells.get(mageSpellId(skillId));
        return MageSkillSpellBridge.description(spell);
    }

    private static void registerSamurai() {
        add("samurai", SkillKind.ACTIVE, "Iaï", "degaine-rapide", "Dégainé rapide", "Traverse et frappe en un mouvement.", 1, 1, 7, 18);
        add("samurai", SkillKind.ACTIVE, "Puissance", "frappe-chargee", "Frappe chargée", "Concentre une coupe lourde.", 5, 1, 14, 28, "degaine-rapide");
        add("samurai", SkillKind.UTILITY, "Parade", "parade-precise", "Parade précise", "Oppose une défense brève et mobile.", 8, 1, 18, 24);
        add("samurai", SkillKind.ACTIVE, "Iaï", "coupe-decisive", "Coupe décisive", "Porte une coupe exigeante et puissante.", 14, 1, 24, 38, "frappe-chargee");
        passive("samurai", "Concentration", "concentration-accrue", "Concentration accrue", "Accorde Célérité I et réduit les délais de 15 %.", 2);
        passive("samurai", "Endurance", "endurance-maitrisee", "Endurance maîtrisée", "Accorde Vitesse I.", 6);
        passive("samurai", "Iaï", "premier-coup-renforce", "Premier coup renforcé", "Inflige 30 % de dégâts supplémentaires aux cibles presque indemnes.", 10);
        passive("samurai", "Discipline", "resistance-peur", "Résistance à la peur", "Dissipe Obscurité, Cécité et Nausée.", 15);
        add("samurai", SkillKind.BUFF, "Concentration", "concentration-absolue", "Concentration absolue", "Accélère et renforce les gestes.", 10, 1, 40, 42, "concentration-accrue");
        dodge("samurai", "esquive-samurai", "Pas du duel", 2);
        ultimate("samurai", "Iaï", "instant-decisif", "Instant décisif", "Une traversée fulgurante conclut l'affrontement.", 20, "coupe-decisive");
    }

    private static void registerArcher() {
        add("archer", SkillKind.ACTIVE, "Précision", "tir-charge", "Tir perforant", "Prépare votre prochain tir natif : sa charge améliore dégâts, vitesse et pénétration selon l’arme tenue. Munitions nécessaires. Autorise les flèches barbelées, puis de rupture à la maîtrise 12.", 1, 1, 8, 16);
        add("archer", SkillKind.ACTIVE, "Repérage", "fleche-reperage", "Marque du Chasseur", "Prépare votre prochain trait : un impact confirmé marque la cible visible pendant 12 s. Les flèches suivantes gagnent 15 % de dégâts contre les mobs marqués. Autorise les flèches de repérage.", 4, 1, 15, 20);
        add("archer", SkillKind.UTILITY, "Contrôle", "piege-ralentissant", "Tir de suppression", "Le prochain projectile inflige moins de dégâts mais ralentit la cible après impact réel. Autorise les flèches entravantes.", 8, 1, 24, 28);
        add("archer", SkillKind.ACTIVE, "Mobilité", "repli-rapide", "Tir réflexe", "Prépare un tir réactif de courte portée. Plus efficace avec un arc léger ; consommation de munition native. Autorise les flèches de choc à la maîtrise 16.", 12, 1, 18, 24);
        passive("archer", "Précision", "tir-stable", "Tir stable", "Inflige 20 % de dégâts supplémentaires à l'arrêt.", 2);
        passive("archer", "Mobilité", "tir-en-mouvement", "Tir en mouvement", "Accorde Vitesse I.", 6);
        passive("archer", "Repérage", "detection-points-faibles", "Détection des points faibles", "Inflige 25 % de dégâts supplémentaires aux cibles sous 40 % de vie.", 10);
        passive("archer", "Position", "position-avantageuse", "Position avantageuse", "Inflige 20 % de dégâts supplémentaires depuis une hauteur.", 15);
        add("archer", SkillKind.BUFF, "Précision", "concentration", "Pluie de flèches", "Visez le terrain, activez puis tirez vers le ciel : de vraies flèches pleuvent sur la zone. Les flèches créées ne se ramassent pas. Autorise les flèches incendiaires ; la pluie conserve leur effet.", 10, 1, 38, 38, "tir-stable");
        dodge("archer", "esquive-archer", "Pas du Faucon", 2);
        ultimate("archer", "Précision", "volee-celeste", "Dernier Trait", "Prépare un tir exceptionnel : forte vitesse, pénétration et impact plafonné. Chargez puis tirez avec la même arme.", 20, "tir-charge");
    }

    private static void registerAlchimiste() {
        add("alchimiste", SkillKind.UTILITY, "Remèdes", "antidote", "Antidote", "Purifie les afflictions du porteur.", 1, 1, 14, 1);
        add("alchimiste", SkillKind.UTILITY, "Remèdes", "fiole-de-soin", "Remède préparé", "Consomme un Tonique stimulant du sac pour soigner les alliés blessés proches. Les soins progressent avec vos passifs.", 4, 1, 22, 2, "antidote");
        add("alchimiste", SkillKind.ACTIVE, "Bombes", "bombe-aveuglante", "Brume irritante", "Active une nappe toxique ou cryogénique déjà posée : faiblesse et ralentissement brefs des menaces.", 8, 1, 28, 2);
        add("alchimiste", SkillKind.ACTIVE, "Bombes", "feu-alchimique", "Embrasement", "Enflamme vos nappes incendiaires déjà déposées près du point visé. Aucun feu permanent sur le terrain.", 13, 1, 32, 3, "bombe-aveuglante");
        passive("alchimiste", "Remèdes", "efficacite-remedes", "Efficacité des remèdes", "Augmente de 30 % les soins prodigués par vos compétences.", 2);
        passive("alchimiste", "Résistance", "resistance-toxines", "Résistance aux toxines", "Dissipe Poison et Nausée.", 6);
        passive("alchimiste", "Économie", "economie-ingredients", "Économie d'ingrédients", "25 % de chance de ne pas consommer la ressource d'une compétence.", 10);
        passive("alchimiste", "Préparation", "preparation-amelioree", "Préparation améliorée", "Prolonge les effets de 25 % et réduit les délais de 10 %.", 15);
        add("alchimiste", SkillKind.BUFF, "Remèdes", "tonique-stimulant", "Administration du stimulant", "Consomme un Tonique stimulant du sac et renforce temporairement votre vitesse, force et célérité.", 10, 1, 40, 3, "efficacite-remedes");
        dodge("alchimiste", "esquive-alchimiste", "Repli chimique", 2);
        // A PASSIVE registered through add so it can cost 2 points.
        add("alchimiste", SkillKind.PASSIVE, "Préparation", "grand-oeuvre", "Grand œuvre", "Savoir d'artisanat permettant de préparer les formules exceptionnelles.", 20, 2, 0, 0, "feu-alchimique");
        add("alchimiste", SkillKind.ULTIMATE, "Réactions", "reaction-en-chaine", "Réaction en chaîne", "Consume deux ou trois nappes déjà préparées autour du point visé. Leur réaction inflige un budget limité de dégâts aux menaces.", 20, 2, 150, 7, "grand-oeuvre");
    }

    private static void registerChaman() {
        // Point cost 0.
        add("chaman", SkillKind.ACTIVE, "Fondations", "esprit-offensif", "Lien primordial", "Dès la maîtrise 1, le Cœur propose Feu, Foudre, Terre, Eau et Soin. Un appel invoque les compagnons liés manquants ; leurs coûts s’additionnent. Deux compagnons à maîtrise 8, trois à 16. Dégâts, vitalité et vitesse de réaction progressent ; leur taille reste fixe. Le lien d’Éther relève d’un artefact distinct.", 1, 0, 20, 24);
        add("chaman", SkillKind.UTILITY, "Ordres", "totem-de-soin", "Souffle réparateur", "Ordonne un soin à votre esprit de Soin actif pour vous ou un allié blessé en combat. Il vous secourt en priorité. La maîtrise renforce le soin et réduit son délai ; son aide autonome existe sans ce talent. Coût et récupération partagés avec sa capacité naturelle.", 3, 1, 5, 2);
        add("chaman", SkillKind.UTILITY, "Ordres", "totem-de-protection", "Protection ancestrale", "Ordonne à votre esprit de Terre actif de vous protéger par Résistance I face à une menace. La maîtrise raccourcit sa récupération. Sa garde autonome reste disponible sans ce talent ; ordre et garde partagent leur coût et leur récupération.", 5, 1, 15, 8);
        add("chaman", SkillKind.ACTIVE, "Ordres", "racines", "Désignation tellurique", "Désigne la menace regardée et ordonne à votre esprit de Terre actif de la frapper d’un trait minéral. La maîtrise augmente les dégâts et la fréquence de ses attaques. Votre défense reste prioritaire. Coût et récupération partagés avec son attaque autonome.", 8, 1, 4, 2);
        passive("chaman", "Lien", "resistance-poisons", "Affinité spirituelle", "Réduit de quatre points le lien requis pour chaque appel et de deux points la Purification de l'Eau à partir de maîtrise 8. Chaque coût reste au moins égal à un ; les récupérations sont conservées.", 2);
        passive("chaman", "Lien", "duree-totems", "Mémoire des gardiens", "Prolonge de 40 % les protections accordées par les esprits, dans leur limite de durée.", 6);
        passive("chaman", "Lien", "recuperation-spirituelle", "Récupération spirituelle", "Régénère un point de lien supplémentaire par seconde hors combat et sans menace proche.", 10);
        passive("chaman", "Lien", "lien-nature", "Lien avec la nature", "À ciel ouvert, hors combat et sans menace proche, régénère un point de lien supplémentaire par seconde.", 15);
        add("chaman", SkillKind.BUFF, "Ordres", "benediction-anciens", "Rempart des anciens", "Ordonne à votre esprit de Terre actif de vous accorder Résistance II face à une menace majeure. Ce rempart renforce votre défense sans poser de blocs. La maîtrise raccourcit sa récupération ; ordre et réaction autonome partagent leur coût et leur récupération.", 16, 1, 30, 8, "totem-de-protection");
        dodge("chaman", "esquive-chaman", "Pas des esprits", 2);
        add("chaman", SkillKind.ULTIMATE, "Esprits", "conseil-des-esprits", "Convergence des ancêtres", "Rassemble les esprits présents, renforce leur protection et leurs capacités, puis libère une onde de recul. Longue récupération.", 20, 2, 180, 70, "esprit-offensif");
    }

    private static void registerTavernier() {
        // synchronizeTavernRecipeKnowledge passes the tavernier's unlocked skill ids to
        // migratedLegacyKnowledge when seeding recipe knowledge.
        passive("tavernier", "Cuisine", "repas-reconfortant", "Repas réconfortant", "Savoir historique conservé pour les recettes de plats simples.", 1);
        passive("tavernier", "Cuisine", "plats-nourrissants", "Plats nourrissants", "Savoir de production sans bonus de nutrition automatique.", 2);
        passive("tavernier", "Cuisine", "ration-de-donjon", "Ration de donjon", "Savoir historique conservé pour les recettes avancées.", 5, "repas-reconfortant");
        passive("tavernier", "Repos", "meilleure-recuperation", "Meilleure récupération", "Savoir de service, sans effet arbitraire automatique.", 6);
        passive("tavernier", "Service", "service-rapide", "Service rapide", "Savoir de service validé par une production ou une vente réelle.", 8);
        passive("tavernier", "Commerce", "fidelite-clients", "Fidélité des clients", "Savoir commercial, sans multiplicateur d'expérience automatique.", 10);
        passive("tavernier", "Service", "boisson-revigorante", "Boisson revigorante", "Savoir historique conservé ; les effets restent configurables et désactivés par défaut.", 10, "service-rapide");
        passive("tavernier", "Rumeurs", "rumeur-utile", "Rumeur utile", "Savoir social conservé, sans bonus de chance automatique.", 13);
        passive("tavernier", "Accueil", "hospitalite", "Hospitalité", "Savoir d'accueil et de service humain.", 15);
        dodge("tavernier", "esquive-tavernier", "Pas du service", 2);
        add("tavernier", SkillKind.PASSIVE, "Cuisine", "festin-de-guilde", "Festin de Guilde", "Savoir de groupe M20 : débloque sa recette rare lorsqu'elle est configurée.", 20, 1, 0, 0, "ration-de-donjon");
    }

    private static void registerForgeron() {
        // forgeron registers passives only.
        passive("forgeron", "Martelage", "maitrise-marteau", "Maîtrise du marteau", "Réduit de 25 % le temps de martelage de chaque ouvrage.", 2);
        passive("forgeron", "Foyer", "feu-regulier", "Feu régulier", "Réduit de 25 % le temps de chauffe de chaque ouvrage.", 6, "maitrise-marteau");
        passive("forgeron", "Signature", "signature-maitre", "Signature de maître", "Augmente de 25 % l'expérience accordée par un ouvrage terminé.", 10, "feu-regulier");
    }

    private static void registerBandit() {
        add("bandit", SkillKind.ACTIVE, "Ruse", "fumee-eclair", "Fumée éclair", "Disparaît dans un nuage et recule.", 1, 1, 22, 22);
        add("bandit", SkillKind.ACTIVE, "Ruse", "attaque-surprise", "Attaque surprise", "Aveugle la cible frappée.", 5, 1, 14, 26, "fumee-eclair");
        add("bandit", SkillKind.UTILITY, "Ruse", "camouflage", "Camouflage", "Masque brièvement le Bandit.", 8, 1, 32, 30);
        passive("bandit", "Opportunité", "instinct-bandit", "Instinct de Bandit", "Accorde Vitesse I et 25 % de dégâts en plus en étant accroupi ou invisible.", 6);
        add("bandit", SkillKind.BUFF, "Opportunité", "opportunite", "Opportunité", "Accélère une attaque préparée.", 12, 1, 38, 38, "instinct-bandit");
        dodge("bandit", "esquive-bandit", "Pas de l'ombre", 2);
        ultimate("bandit", "Ruse", "coup-monte", "Coup monté", "Sème le chaos puis disparaît.", 20, "attaque-surprise");
    }

    private static void registerTueur() {
        add("tueuraventurier", SkillKind.ACTIVE, "Assaut", "pas-offensif", "Pas offensif", "Avance brutalement sur la cible.", 1, 1, 10, 18);
        add("tueuraventurier", SkillKind.ACTIVE, "Assaut", "brise-garde-tueur", "Brise-garde", "Affaiblit fortement la cible.", 5, 1, 18, 28, "pas-offensif");
        add("tueuraventurier", SkillKind.ACTIVE, "Exécution", "execution", "Exécution", "Porte un coup très lourd.", 12, 1, 28, 38, "brise-garde-tueur");
        add("tueuraventurier", SkillKind.UTILITY, "Survie", "resistance-limitee", "Résistance limitée", "Accorde une protection courte.", 8, 1, 30, 30);
        add("tueuraventurier", SkillKind.BUFF, "Marque", "cible-designee", "Cible désignée", "Révèle une cible sans permettre le pistage abusif d'un joueur.", 15, 1, 45, 42);
        dodge("tueuraventurier", "esquive-tueuraventurier", "Pas meurtrier", 3);
        ultimate("tueuraventurier", "Exécution", "sentence", "Sentence", "Une frappe terminale contre une cible déjà affaiblie.", 20, "execution");
    }

    private static void registerTraqueur() {
        add("traqueur", SkillKind.ACTIVE, "Poursuite", "bond-de-poursuite", "Bond de poursuite", "Rattrape une menace proche.", 1, 1, 12, 18);
        add("traqueur", SkillKind.UTILITY, "Piste", "lecture-des-traces", "Lecture des traces", "Révèle uniquement les créatures hostiles proches.", 4, 1, 24, 24);
        add("traqueur", SkillKind.UTILITY, "Capture", "piege-de-capture", "Piège de capture", "Immobilise une créature visée.", 8, 1, 28, 30);
        add("traqueur", SkillKind.UTILITY, "Piste", "detection-piste", "Détection de piste", "Repère les menaces sans révéler les joueurs.", 12, 1, 36, 36, "lecture-des-traces");
        add("traqueur", SkillKind.BUFF, "Poursuite", "piste-fraiche", "Piste fraîche", "Accélère le Traqueur.", 15, 1, 38, 38);
        passive("traqueur", "Piste", "memoire-traces", "Mémoire des traces", "Ajoute 8 blocs de repérage et un marquage prolongé. La marche ne rapporte pas de maîtrise.", 6);
        dodge("traqueur", "esquive-traqueur", "Pas du pisteur", 2);
        ultimate("traqueur", "Poursuite", "chasse-implacable", "Chasse implacable", "Révèle les menaces et lance une poursuite limitée.", 20, "detection-piste");
    }

    /**
     * Passive defaults: 1 point, no cooldown, no resource cost.
     */
    private static void passive(String job, String branch, String id, String name, String description, int mastery, String... prerequisites) {
        add(job, SkillKind.PASSIVE, branch, id, name, description, mastery, 1, 0, 0, prerequisites);
    }

    /**
     * Dodge defaults: 1 point, 12 s cooldown, resource 2 for alchimiste and 18 otherwise.
     */
    private static void dodge(String job, String id, String name, int mastery) {
        String description = switch (id) {
            case "esquive-cuirasse" -> "Effectue un court repli adapté à l'armure lourde.";
            case "esquive-chevalier" -> "Effectue un pas latéral, sans avancer vers la cible.";
            default -> "Effectue un bond rapide vers l'arrière.";
        };
        int resource = "alchimiste".equals(JobType.normalize(job)) ? 2 : 18;
        add(job, SkillKind.DODGE, "Esquive", id, name, description, mastery, 1, 12, resource);
    }

    /**
     * Ultimate defaults: 2 points, 150 s cooldown, resource by job.
     */
    private static void ultimate(String job, String branch, String id, String name, String description, int mastery, String... prerequisites) {
        int resource = switch (JobType.normalize(job)) {
            case "mage" -> 120;
            case "cuirasse" -> 30;
            case "alchimiste" -> 7;
            default -> 90;
        };
        add(job, SkillKind.ULTIMATE, branch, id, name, description, mastery, 2, 150, resource, prerequisites);
    }

    /**
     * Normalizes job, id and prerequisites, lets a found mage spell override display and costs,
     * clamps numbers and stores the definition. Mastery outside 1..20 is clamped, so 25 becomes 20
     * and 0 becomes 1; negative cost, cooldown or resource become 0.
     */
    private static void add(String job, SkillKind kind, String branch, String id, String name, String description,
                            int requiredMastery, int cost, int cooldownSeconds, int resourceCost, String... prerequisites) {
        String cleanJob = JobType.normalize(job);
        String cleanId = normalize(id);
        // Mage skills take their name, branch, cooldown and cost from the matching spell
        MagicSpell mageSpell = "mage".equals(cleanJob) ? MagicSpells.get(mageSpellId(cleanId)) : null;
        if (mageSpell != null) {
            name = mageSpell.displayName();
            branch = mageSpell.element().displayName();
            description = MageSkillSpellBridge.description(mageSpell);
            // ticks to seconds, rounded up
            cooldownSeconds = (MagicCastTimingPolicy.effectiveBaseCooldownTicks(mageSpell) + 19) / 20;
            resourceCost = mageSpell.manaCost();
        }
        List<String> cleanPrerequisites = new ArrayList<>();
        // Null varargs and blank prerequisite ids are dropped.
        if (prerequisites != null) for (String prerequisite : prerequisites) {
            String clean = normalize(prerequisite);
            if (!clean.isBlank()) cleanPrerequisites.add(clean);
        }
        // The prerequisite list is copied into an unmodifiable list.
        SKILLS.put(key(cleanJob, cleanId), new SkillDefinition(cleanId, cleanJob, kind, branch, name, description,
                Math.max(1, Math.min(20, requiredMastery)), Math.max(0, cost), Math.max(0, cooldownSeconds),
                Math.max(0, resourceCost), List.copyOf(cleanPrerequisites)));
    }

    /**
     * Both parts are normalized, so lookups ignore case and surrounding spaces.
     */
    private static String key(String job, String id) {
        return JobType.normalize(job) + ":" + normalize(id);
    }

    /**
     * Null becomes the empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String label(SkillKind kind) {
        return switch (kind) {
            case ACTIVE -> "Active";
            case UTILITY -> "Utilitaire";
            case BUFF -> "Renforcement";
            case DODGE -> "Esquive";
            case ULTIMATE -> "Ultime";
            case PASSIVE -> "Passive";
            case MODIFIER -> "Modificateur";
        };
    }

    /**
     * Null and blank entries are skipped; a list with none left shows the fallback.
     */
    private static String compact(List<String> values, String fallback) {
        List<String> clean = new ArrayList<>();
        for (String value : values) if (value != null && !value.isBlank()) clean.add(value);
        return clean.isEmpty() ? fallback : String.join(", ", clean);
    }

    /**
     * Null entries are skipped.
     */
    private static boolean containsIgnoreCase(List<String> values, String expected) {
        for (String value : values) if (value != null && value.equalsIgnoreCase(expected)) return true;
        return false;
    }

}
