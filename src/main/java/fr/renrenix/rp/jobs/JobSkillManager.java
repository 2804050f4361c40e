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

public final class JobSkillManager {
    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }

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
    ) {}

    /**
     * Pairs the awarded amount with the job progress as it was before the award, along with the
     * anti-farm preview it was computed from.
     */
    public static final class ExperienceTransaction {
        private final UUID playerId;
        private final String job;
        private final String activityKey;
        private final AntiFarmPreview antiFarm;
        private final RpProfile.JobSkillProgress progressBefore;
        private final int awarded;
        private boolean finalized;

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

        public int awarded() {
            return awarded;
        }
    }

    /**
     * One anti-farm record per activity: when its window began, its last use and how many
     * repetitions it has counted.
     */
    private record Activity(long windowStartedAt, long lastUse, int repetitions) {}
    private record AntiFarmPreview(Activity activity, int amount, long retentionMillis) {}

    private static final Map<String, SkillDefinition> SKILLS = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so the oldest entries come first when iterating. These
     * maps are not synchronized.
     */
    private static final Map<UUID, LinkedHashMap<String, Activity>> XP_ACTIVITY = new LinkedHashMap<>();
    private static final Map<UUID, Long> COMBAT_UNTIL = new LinkedHashMap<>();
    private static final Map<UUID, Long> MASTERY_SAVE_DUE = new LinkedHashMap<>();
    private static final int MAX_ACTIVITY_KEYS = 96;
    private static final int MAX_TRACKED_RUNTIME_PLAYERS = 2048;
    /**
     * One minute between memory prunes. The combat lock lasts 8 s and the mastery save debounce 15
     * s.
     */
    private static final long RUNTIME_MEMORY_PRUNE_INTERVAL_MS = 60_000L;
    private static final long COMBAT_LOCK_MS = 8_000L;
    private static final long MASTERY_SAVE_DEBOUNCE_MS = 15_000L;
    private static long lastRuntimeMemoryPruneAt;

    static {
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
            // Registration runs first, and trees then overwrite it. For a job with a mastery tree,
            // the skills registered above are dropped and only rank-1 tree nodes remain.
            // skillsForJob never mixes the two sets.
            SKILLS.values().removeIf(skill -> skill.job().equals(tree.job()));
            for (SkillTreeDefinition.Node node : tree.nodes()) {
                SkillDefinition definition = treeDefinition(tree, node, 1);
                SKILLS.put(key(tree.job(), node.id()), definition);
            }
        }
    }

    private JobSkillManager() {}

    public static void ensureProfile(RpProfile profile) {
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // Shaman basics are set up only when the chaman job has no mastery tree.
        if ("chaman".equals(job) && MasteryTrees.forJob(job).isEmpty()) ShamanProgressionPolicy.initializeBasics(progress);
        // For mage the stored resource is always reset to 0 and not used. Mage resource is read
        // from wand mana through MagicManager (see resourceValue), so the maximum below is never
        // applied.
        if ("mage".equals(job)) {
            progress.setResource(0);
            progress.setLastResourceUpdate(System.currentTimeMillis());
            return;
        }
        int maximum = resourceMaximum(job, progress);
        // A last update of 0 or less marks a resource that was never set. It is filled to the
        // maximum once, and later calls keep the current value.
        if (progress.getLastResourceUpdate() <= 0L) {
            progress.setResource(maximum);
            progress.setLastResourceUpdate(System.currentTimeMillis());
        }
    }


    public static void ensureProfile(class_3222 player, RpProfile profile) {
        ensureProfile(profile);
        if (player == null || player.method_5682() == null) return;
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // Capacity depends on aptitudes and mastery, which can fall below the stored value, so the
        // stored value is clamped down to the current maximum.
        if (!"mage".equals(job)) progress.setResource(Math.min(progress.getResource(), resourceMaximum(player, job, progress)));
        JobMasteryProgressionPolicy policy = progressionPolicy(player.method_5682());
        // Skill points owed are recomputed from the cumulative total at the current mastery level
        // on every call.
        profile.getJobSkillProgress(job).synchronizeSkillPointEntitlement(
                policy.cumulativeSkillPointsAt(profile.getJobSkillProgress(job).getMasteryLevel()));

        // Only jobs with a mastery tree whose stored tree is still below version 2 go past here.
        // Tavern knowledge sync and the tree migration therefore run on that path only.
        if (MasteryTrees.forJob(job).isEmpty() || progress.getMasteryTree().version() >= 2) return;

        if ("tavernier".equals(job)) synchronizeTavernRecipeKnowledge(player, profile);

        // The copy lets a failed save roll the migration back, so an in-memory migration is kept
        // only once it is persisted. The tree version then stays below 2, and the migration runs
        // again on the next call.
        RpProfile.JobSkillProgress before = progress.copy();
        if (progress.migrateMasteryTree() && !RpDataManager.save(player)) {
            progress.restoreFrom(before);
            player.method_7353(RpText.error("Migration des comp\u00e9tences report\u00e9e : sauvegarde indisponible."), false);
        }
    }

    public static boolean synchronizeTavernRecipeKnowledge(class_3222 player, RpProfile profile) {
        if (player == null || profile == null || player.method_5682() == null) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("tavernier");
        List<TavernRecipeUnlockPolicy.RecipeRequirement> requirements = TavernRecipeManager.all(player.method_5682()).stream()
                .map(recipe -> new TavernRecipeUnlockPolicy.RecipeRequirement(
                        recipe.id(), recipe.requiredMastery()))
                .toList();
        List<String> unlockedByMastery = TavernRecipeUnlockPolicy.unlockedRecipeIds(progress.getMasteryLevel(), requirements);
        boolean changed = false;
        // The first initialization seeds the recipes unlocked by mastery plus the recipes
        // converted from legacy unlocked skills. Mastery unlocks are merged on every call after
        // that. The method returns true if either step changed the profile.
        if (!profile.isTavernKnowledgeInitialized()) {
            List<String> migration = new ArrayList<>(unlockedByMastery);
            migration.addAll(TavernRecipeUnlockPolicy.migratedLegacyKnowledge(progress.getUnlockedSkills()));
            changed = profile.initializeTavernKnowledge(migration);
        }
        changed |= profile.mergeTavernKnowledge(unlockedByMastery);
        return changed;
    }

    public static String currentJob(RpProfile profile) {
        return JobType.normalize(profile.getCombatJob());
    }

    public static int skillRank(class_3222 player, String id) {
        if (player == null) return 0;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        int learned = skillRank(progress, id);
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree == null) return learned;
        SkillTreeDefinition.Node node = tree.find(id).orElse(null);
        // An id that is not a node of this job's tree counts as 0, even if the profile holds a
        // rank for it.
        if (node == null) return 0;
        int effective = Math.min(node.maximumRank(), learned);
        while (effective > 0 && node.rank(effective).mastery() > progress.getMasteryLevel()) effective--;
        return effective;
    }

    public static int skillRank(RpProfile.JobSkillProgress progress, String id) {
        if (progress == null || id == null) return 0;
        // From tree version 2 the node is looked up across all trees, not only the current job's
        // tree, and is capped the same way. Older progress has no ranks, so a learned skill counts
        // as rank 1.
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

    private static boolean hasEquippedAlchemyPassive(RpProfile profile, String passiveId) {
        // The passive only counts while alchimiste is the current job, even if the alchimiste
        // progress holds it.
        return profile != null && "alchimiste".equals(currentJob(profile))
                && hasPassive(profile.getJobSkillProgress("alchimiste"), passiveId);
    }

    public static Collection<SkillDefinition> skillsForJob(String job) {
        String cleanJob = JobType.normalize(job);
        // Results are ordered by required mastery, then branch, then id, and the returned list is
        // unmodifiable. An unknown job gives an empty list.
        return SKILLS.values().stream()
                .filter(skill -> skill.job().equals(cleanJob))
                .sorted(Comparator.comparingInt(SkillDefinition::requiredMastery)
                        .thenComparing(SkillDefinition::branch)
                        .thenComparing(SkillDefinition::id))
                .toList();
    }

    public static Optional<SkillDefinition> skill(String job, String id) {
        return Optional.ofNullable(SKILLS.get(key(JobType.normalize(job), id)));
    }

    public static Collection<SkillDefinition> skillsForJob(class_3222 player, String job) {
        Collection<SkillDefinition> definitions = skillsForJob(job);
        SkillTreeDefinition tree = MasteryTrees.forJob(JobType.normalize(job)).orElse(null);
        if (tree != null && player != null) {
            RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress(tree.job());
            // Tree jobs are shown node by node from the player's own progress, so the mage and
            // chaman rewrites below only apply to jobs without a tree.
            return tree.nodes().stream().map(node -> displayedTreeDefinition(player, tree, node, progress)).toList();
        }
        if (player == null || !"chaman".equals(JobType.normalize(job))) {
            if (player == null || !"mage".equals(JobType.normalize(job))) return definitions;
            class_1799 wand = MagicManager.heldWand(player);
            // With no wand held, costs and cooldowns are computed as if the element were ARCANE.
            MagicElement element = wand.method_7960()
                    ? MagicElement.ARCANE : MagicWandItem.getElement(wand);
            return definitions.stream().map(skill -> {
                String spellId = mageSpellId(skill.id());
                // Skills not linked to a spell are shown unchanged.
                if (spellId.isBlank()) return skill;
                MagicSpell spell = ContentCatalogManager.configuredSpell(player.method_5682(), MagicSpells.get(spellId));
                // A spell the server turned off is still listed, with 0 cooldown and 0 cost and a
                // note in its description.
                if (spell == null) return new SkillDefinition(skill.id(), skill.job(), skill.kind(), skill.branch(),
                        skill.name(), skill.description() + " Sort d\u00e9sactiv\u00e9 par le serveur.",
                        skill.requiredMastery(), skill.cost(), 0, 0, skill.prerequisites());
                // For a configured spell the branch shows the spell's element, and cooldown and
                // mana cost are the player's adjusted values.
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
            ShamanSpiritAbility ability = switch (skill.id()) {
                case "racines" -> ShamanSpiritAbility.EARTH_BOLT;
                case "totem-de-soin" -> ShamanSpiritAbility.HEALING_GLOW;
                case "totem-de-protection" -> ShamanSpiritAbility.EARTH_GUARD;
                case "benediction-anciens" -> ShamanSpiritAbility.EARTH_RAMPART;
                default -> null;
            };
            if (ability != null) {
                // Tick cooldowns are converted to whole seconds, rounding up. For example, 41
                // ticks gives (41 + 19) / 20 = 3 seconds.
                cooldown = (ShamanSpiritTactics.abilityCooldown(ShamanProgressionPolicy.abilityCooldownTicks(
                        ability.cooldownTicks(), ShamanSpiritManager.mastery(player)),
                        ShamanSpiritManager.converging(player)) + 19) / 20;
                // Strong spirit abilities use the strong cost from the settings, and other mapped
                // abilities use the base attack cost. Both are reduced by the resource-efficiency
                // aptitude.
                cost = aptitudeAdjustedResourceCost(player, ability.strong() ? settings.spiritStrongAbilityCost : settings.spiritBaseAttackCost);
            } else if (skill.id().equals("esprit-offensif")) {
                cooldown = settings.switchCooldownSeconds;
                cost = ShamanSpiritManager.summonCost(player);
            } else if (skill.id().equals("conseil-des-esprits")) {
                cooldown = settings.convergenceCooldownSeconds;
                cost = aptitudeAdjustedResourceCost(player, settings.ancestralResourceCost);
            }
            return new SkillDefinition(skill.id(), skill.job(), skill.kind(), skill.branch(), skill.name(), skill.description(),
                    skill.requiredMastery(), skill.cost(), cooldown, cost, skill.prerequisites());
        }).toList();
    }

    public static String mageSpellId(String skillId) {
        return MageSkillSpellBridge.spellId(skillId);
    }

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

    public static int resourceMaximum(String job) {
        return switch (JobType.normalize(job)) {
            case "mage" -> 100;
            case "paladin", "chaman" -> 110;
            case "cuirasse" -> 120;
            // Alchimiste counts preparations on a scale of 8, not 100.
            case "alchimiste" -> 8;
            default -> 100;
        };
    }

    private static int resourceMaximum(String job, RpProfile.JobSkillProgress progress) {
        int maximum = resourceMaximum(job);
        // The +20 applies to any job holding this passive, not only paladin. For example, paladin
        // goes from 110 to 130.
        if (hasPassive(progress, "ferveur-renforcee")) {
            maximum += 20;
        }
        return maximum;
    }

    public static int resourceValue(class_3222 player, String job,
            RpProfile.JobSkillProgress progress) {
        return "mage".equals(JobType.normalize(job)) ? MagicManager.mana(player) : progress.getResource();
    }

    public static int resourceMaximum(class_3222 player, String job,
            RpProfile.JobSkillProgress progress) {
        // Mage capacity comes from the held wand. Other jobs scale the base maximum by the reserve
        // aptitude, and the reserve counts as 0 when there is no server to read the configuration
        // from.
        return "mage".equals(JobType.normalize(job)) ? MagicManager.maximumFocus(player)
                : JobAptitudeEffects.resourceCapacity(
                        resourceMaximum(job, progress),
                        player == null || player.method_5682() == null ? 0
                                : JobAptitudeResolver.resolve(
                                                job, progress.getMasteryLevel(),
                                                RenrenixConfig.get(player.method_5682()).jobMastery)
                                        .reserve());
    }

    public static int magicFocusCapacityBonus(class_3222 player) {
        if (player == null || !"mage".equals(currentJob(RpDataManager.get(player)))) return 0;
        class_1799 wand = MagicManager.heldWand(player);
        if (wand.method_7960()) return 0;
        // The bonus is only the part the reserve aptitude adds on top of the wand tier's mana. An
        // empty hand gives 0.
        int base = MagicWandItem.getTier(wand).maxMana();
        return JobAptitudeEffects.resourceCapacity(
                base, activeAptitudes(player).reserve()) - base;
    }

    public static int magicFocusRegenerationBonus(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 0;
        // The passive adds a flat 4, and the craft aptitude regeneration counts double.
        int passiveBonus = hasPassive(profile.getJobSkillProgress("mage"), "regeneration-mana") ? 4 : 0;
        return passiveBonus + aptitudeCraftRegenerationBonus(player) * 2;
    }

    public static double magicFocusCostMultiplier(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!"mage".equals(currentJob(profile))) return 1.0D;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("mage");
        return boundedMagicFocusCostMultiplier(hasPassive(progress, "reserve-de-mana"), hasPassive(progress, "reduction-cout"));
    }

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
     * The floor of 0.70 is not reached with these factors: both passives give 0.90 * 0.80 = 0.72.
     */
    static double boundedMagicFocusCostMultiplier(boolean channeling, boolean economy) {
        double multiplier = (channeling ? 0.90D : 1.0D) * (economy ? 0.80D : 1.0D);
        return Math.max(0.70D, multiplier);
    }

    static double boundedMagicCooldownMultiplier(boolean quickCasting) {
        return quickCasting ? 0.80D : 1.0D;
    }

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

    public static int[] aptitudeNextMasteries(class_3222 player) {
        if (player == null || player.method_5682() == null) return new int[9];
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        return JobAptitudeResolver.nextMasteries(
                job,
                profile.getJobSkillProgress(job).getMasteryLevel(),
                RenrenixConfig.get(player.method_5682()).jobMastery);
    }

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
     * A cost of zero or less is free. A positive cost rounds up and never drops below 1. For
     * example, 5 * 0.85 = 4.25 gives 5, and 1 * 0.5 gives 1.
     */
    public static int aptitudeAdjustedResourceCost(class_3222 player, int baseCost) {
        if (baseCost <= 0) return 0;
        return Math.max(1, (int) Math.ceil(baseCost * aptitudeResourceCostMultiplier(player)));
    }

    public static int aptitudeCraftRegenerationBonus(class_3222 player) {
        return JobAptitudeEffects.resourceRegenerationPerSecond(
                activeAptitudes(player).craft());
    }

}
