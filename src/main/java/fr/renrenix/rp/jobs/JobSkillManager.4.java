package fr.renrenix.rp.jobs;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherChargedShotManager;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.combat.MartialCombatManager;
import fr.renrenix.rp.jobs.combat.PursuitCombatManager;
import fr.renrenix.rp.jobs.craft.CraftMasteryActions;
import fr.renrenix.rp.jobs.mastery.JobMasteryActionEvidence;
import fr.renrenix.rp.jobs.mastery.JobMasteryAntiFarmPolicy;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.paladin.PaladinUltimateManager;
import fr.renrenix.rp.jobs.paladin.PaladinUltimatePolicy;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicMastery;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-side registry and runtime for job skills: it checks and casts skills, applies equipped
 * passives, tracks combat lockouts and throttles repeated mastery experience.
 */
public final class JobSkillManager {
    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }
    public record SkillDefinition(String id, String job, SkillKind kind, String branch, String name,
                                  String description, int requiredMastery, int cost, int cooldownSeconds,
                                  int resourceCost, List<String> prerequisites) {}

    /**
     * One anti-farm entry for a single action key: when its repeat window began, when it was last
     * used, and how many repetitions were counted in that window.
     */
    private record Activity(long windowStartedAt, long lastUse, int repetitions) {}

    /**
     * Result of evaluating an action before it is recorded. The retention time is used later to
     * decide when tracked players can be pruned.
     */
    private record AntiFarmPreview(Activity activity, int amount, long retentionMillis) {}

    private static final Map<UUID, LinkedHashMap<String, Activity>> XP_ACTIVITY = new LinkedHashMap<>();
    private static final Map<UUID, Long> COMBAT_UNTIL = new LinkedHashMap<>();
    private static final Map<UUID, Long> MASTERY_SAVE_DUE = new LinkedHashMap<>();
    private static long lastRuntimeMemoryPruneAt;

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
            int rank = skillRank(player, skillId);
            if (node == null || rank == 0) {
                player.method_7353(RpText.error("Cette maîtrise n'est pas apprise à votre niveau actuel."), false);
                return false;
            }
            resolved = treeDefinition(tree, node, rank);
        }
        final SkillDefinition definition = resolved;
        if (!progress.hasSkill(definition.id()) || !isEquipped(progress, definition)) {
            player.method_7353(RpText.error("Cette compétence n'est pas équipée."), false);
            return false;
        }
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Votre maîtrise actuelle ne permet plus d'utiliser cette compétence."), false);
            return false;
        }
        if (definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER) {
            player.method_7353(RpText.info("Cette compétence agit automatiquement."), false);
            return false;
        }
        // These special handlers return before the equipment, cooldown and resource checks below,
        // so any such checks happen inside them.
        if ("mage".equals(job) && "concentration_arcanique".equals(skillId))
            return MagicMastery.activateConcentration(player);
        if ("mage".equals(job) && "mage_recentrage".equals(skillId))
            return MagicMastery.activateRecentrage(player);
        if (CraftMasteryActions.handles(skillId))
            return CraftMasteryActions.activate(player, skillId);
        if (PaladinMastery.handles(skillId))
            return PaladinMastery.activate(player, skillId);
        if ("chaman".equals(job) && !"esquive-chaman".equals(definition.id())) {
            boolean ordered = ShamanSpiritManager.commandAbility(player, definition.id());
            if (!ordered)
                player.method_7353(RpText.error("Cet ordre nécessite le Cœur, l'esprit adapté, une cible valide et du lien disponible."), false);
            return ordered;
        }
        // The id is first mapped to a spell id, and only paladin ultimates the policy recognises
        // take this path. Other paladin skills continue to the generic flow.
        if ("paladin".equals(job) && PaladinUltimatePolicy.handles(PaladinUltimatePolicy.spellId(definition.id())))
            return PaladinUltimateManager.cast(player, PaladinUltimatePolicy.spellId(definition.id()));
        String spellId = mageSpellId(definition.id());
        if (!spellId.isBlank()) {
            if (!MagicManager.castJobSkillSpell(player, spellId)) return false;
            player.method_7353(RpText.info("Compétence : " + definition.name() + "."), true);
            return true;
        }
        JobSkillEquipmentPolicy.Requirement requirement =
            JobSkillEquipmentPolicy.requirement(job, definition.id());
        if (!JobSkillEquipmentPolicy.isSatisfied(player, job, definition.id())) {
            player.method_7353(RpText.error(JobSkillEquipmentPolicy.deniedMessage(requirement)), false);
            return false;
        }
        long now = System.currentTimeMillis();
        long until = progress.getCooldowns().getOrDefault(definition.id(), 0L);
        if (until > now) {
            player.method_7353(RpText.error("Récupération : "
                + Math.max(1, (until - now + 999L) / 1000L) + " seconde(s)."), false);
            return false;
        }
        // The snapshot is taken before any resource or cooldown changes, so a failed save or a
        // failed execution can put the progress back exactly as it was.
        RpProfile.JobSkillProgress beforeActivation = progress.copy();
        int cost = effectiveResourceCost(player, definition, progress);
        if (!consumeSkillResource(player, job, progress, cost)) {
            String reason = "mage".equals(job) ? "Mana du bâton insuffisant." : resourceName(job) + " insuffisante.";
            player.method_7353(RpText.error(reason), false);
            return false;
        }
        progress.getCooldowns().put(definition.id(), now + effectiveCooldownMillis(player, definition, progress));
        // The cost and cooldown are persisted before the effect runs. If the save fails, nothing
        // has happened in the world yet, so both are undone and the cast is refused.
        if (!RpDataManager.save(player)) {
            restoreSkillResource(player, job, progress, cost);
            progress.restoreFrom(beforeActivation);
            player.method_7353(RpText.error("La compétence n'a pas pu être enregistrée. Réessayez."), false);
            return false;
        }
        // Evidence is captured before the effect runs, so the meaningful check compares the state
        // before and after the cast.
        JobMasteryActionEvidence evidence = JobMasteryActionEvidence.capture(player);
        // Execution can still fail, for example with no valid target. The cost and cooldown are
        // then rolled back and the restored state is saved again.
        if (!execute(player, definition)) {
            restoreSkillResource(player, job, progress, cost);
            progress.restoreFrom(beforeActivation);
            RpDataManager.save(player);
            player.method_7353(RpText.error("Aucune cible ou condition valide pour cette compétence."), false);
            return false;
        }
        // This is decided with the full cost, before any refund below. A refunded cast therefore
        // still counts toward experience.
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

    private static boolean execute(class_3222 player, SkillDefinition definition) {
        // Off a server world, no effect can run. Returning false makes cast roll back the cost and
        // cooldown.
        if (!(player.method_37908() instanceof class_3218 world)) return false;
        String id = definition.id();
        // The first manager that claims an id wins, so an id claimed by two managers only ever
        // reaches the earlier one.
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
            case "esquive-paladin", "esquive-mage", "esquive-samurai",
                "esquive-alchimiste", "esquive-chaman", "esquive-tavernier",
                "esquive-bandit", "esquive-tueuraventurier",
                "esquive-traqueur", "esquive-civil" -> dodgeBackward(world, player, 2.8);
            case "esquive-cuirasse" -> backwardDash(world, player, 1.8, false,
                SecurityCapability.DODGE, skillSource(id));
            default -> false;
        };
    }

    private static void applyEquippedPassives(class_3222 player, RpProfile profile,
                                              RpProfile.JobSkillProgress progress) {
        String job = currentJob(profile);
        // The keystone is synchronised on every call, including when it is inactive, so the
        // knockback resistance is removed once the job, mastery or passive no longer qualifies.
        Optional<SkillDefinition> keystone = skill(job, "habitude-du-poids");
        boolean activeKeystone = "cuirasse".equals(job)
            && keystone.isPresent()
            && progress.getMasteryLevel() >= keystone.get().requiredMastery()
            && hasPassive(progress, "habitude-du-poids");
        CuirasseWeightHabitPassive.synchronize(player, activeKeystone,
            RenrenixConfig.get(player.method_5682()).cuirassePassives.weightHabitKnockbackResistance);

        for (String skillId : progress.getEquippedPassiveSkills()) {
            Optional<SkillDefinition> skill = skill(job, skillId);
            // Passives still equipped after mastery has dropped below their requirement are
            // skipped rather than removed.
            if (skill.isEmpty() || progress.getMasteryLevel() < skill.get().requiredMastery()) continue;
            switch (skillId) {
                case "tir-en-mouvement", "endurance-maitrisee" ->
                    player.method_6092(new class_1293(class_1294.field_5904, 50, 0, true, false));
                case "aura-protectrice" -> applyProtectiveAura(player);
                case "derniere-priere", "meilleure-recuperation" -> {
                    // This applies only below 35% of max health. With 20 max health, the player
                    // must be under 7.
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
                case "lien-nature" -> {}
                default -> {}
            }
        }
    }

    private static void applyProtectiveAura(class_3222 player) {
        // The aura runs once every 20 game ticks. Its 50-tick effect therefore overlaps the next
        // pulse.
        if (!(player.method_37908() instanceof class_3218 world) || world.method_8510() % 20L != 0L) return;
        // The comparison uses squared distance: 36 means allies within 6 blocks who are also in
        // the player's line of sight.
        for (class_3222 ally : world.method_18766(candidate ->
            JobCombatSupport.allies(player, candidate)
                && player.method_6057(candidate)
                && candidate.method_5858(player) <= 36.0)) {
            ally.method_6092(new class_1293(class_1294.field_5907, 50, 0, true, false));
        }
    }

    private static boolean canCast(class_3222 player) {
        return player.method_5805() && !player.method_7325() && !DeathManager.isDowned(player)
            && !player.method_5765();
    }

    private static boolean canConfigure(class_3222 player) {
        // Configuration is stricter than casting. It also requires no item in use, no recent
        // combat and no introduction, boat trip or dungeon in progress.
        if (!canCast(player) || player.method_6115()) return false;
        long now = System.currentTimeMillis();
        Long until = COMBAT_UNTIL.get(player.method_5667());
        if (until != null) {
            if (until > now) return false;
            // An expired combat entry is removed lazily here.
            COMBAT_UNTIL.remove(player.method_5667());
        }
        return !RenrenixPackets.isIntroductionRunning(player)
            && !BoatManager.isTraveling(player)
            && !DungeonManager.isParticipating(player);
    }

    public static void markCombat(class_3222 player) {
        // Each call extends the combat lockout to 8 seconds from now, replacing any earlier end
        // time.
        if (player != null) COMBAT_UNTIL.put(player.method_5667(), System.currentTimeMillis() + 8_000L);
    }

    public static void onMeaningfulShieldBlock(class_3222 player, class_1282 source) {
        if (player == null) return;
        // The paladin block reaction runs for every block, before and regardless of the experience
        // eligibility check below.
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

    public static boolean isEquipped(RpProfile.JobSkillProgress progress, SkillDefinition definition) {
        // From tree version 2, passives and modifiers have no slot. Learning them at rank 1 or
        // more counts as equipped.
        if (progress.getMasteryTree().version() >= 2
            && (definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER)) {
            return skillRank(progress, definition.id()) > 0;
        }
        // Slot matching ignores case.
        return switch (definition.kind()) {
            case PASSIVE, MODIFIER -> containsIgnoreCase(progress.getEquippedPassiveSkills(), definition.id());
            case DODGE -> progress.getEquippedDodge().equalsIgnoreCase(definition.id());
            case ULTIMATE -> progress.getEquippedUltimate().equalsIgnoreCase(definition.id());
            default -> containsIgnoreCase(progress.getEquippedActiveSkills(), definition.id());
        };
    }

    /**
     * Per-player anti-farm history is not cleared here. It stays until clearRuntime or the
     * size-based cleanup removes it.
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
        // Resetting to 0 lets the next timed prune run without waiting.
        lastRuntimeMemoryPruneAt = 0L;
    }

    private static int antiFarmAmount(UUID playerId, String key, int base,
                                      JobMasteryAntiFarmPolicy policy) {
        // The preview is committed right away, so every awarded action counts toward later
        // repetitions.
        AntiFarmPreview preview = previewAntiFarm(playerId, key, base, policy);
        commitAntiFarm(playerId, key, preview);
        return preview.amount();
    }

    private static AntiFarmPreview previewAntiFarm(UUID playerId, String key,
                                                   int base, JobMasteryAntiFarmPolicy policy) {
        long now = System.currentTimeMillis();
        LinkedHashMap<String, Activity> history = XP_ACTIVITY.get(playerId);
        Activity previous = history == null ? null : history.get(key);
        // With no prior entry, a window start of -1 and 0 repetitions tell the policy this is a
        // first use.
        var evaluation = policy.evaluate(previous == null ? -1L : previous.windowStartedAt(),
            previous == null ? 0 : previous.repetitions(), now);
        Activity current = new Activity(evaluation.windowStartedAtMillis(), now, evaluation.repetitions());
        // The amount is floored. With base 2, a multiplier of 0.5 gives 1, and 0.4 gives 0.
        return new AntiFarmPreview(current, (int) Math.floor(base * evaluation.multiplier()),
            Math.max(1L, policy.repeatWindowMillis()));
    }

    private static void commitAntiFarm(UUID playerId, String key,
                                       AntiFarmPreview preview) {
        if (playerId == null || key == null || preview == null || preview.activity() == null) return;
        LinkedHashMap<String, Activity> history = XP_ACTIVITY.computeIfAbsent(
            playerId, ignored -> new LinkedHashMap<>());
        history.put(key, preview.activity());
        while (history.size() > 96) history.remove(history.keySet().iterator().next());
        // Bounded cleanup once too many players are tracked.
        if (XP_ACTIVITY.size() > 2_048) {
            long cleanupNow = preview.activity().lastUse();
            long ttl = preview.retentionMillis();
            // A player whose activities have all expired, or who has no activity at all, is
            // dropped. Expiry is measured from this action's time.
            XP_ACTIVITY.entrySet().removeIf(entry -> entry.getValue().values().stream()
                .allMatch(activity -> isExpired(cleanupNow, activity.lastUse(), ttl)));
            // After pruning, the map is capped at 2048 players, and the player just recorded is
            // never evicted.
            removeOldestRuntimePlayers(XP_ACTIVITY, 2_048, playerId);
        }
    }

}
