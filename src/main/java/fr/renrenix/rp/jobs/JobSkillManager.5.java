package fr.renrenix.rp.jobs;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.combat.MartialCombatManager;
import fr.renrenix.rp.jobs.craft.CraftMasteryActions;
import fr.renrenix.rp.jobs.mastery.JobMasteryAntiFarmPolicy;
import fr.renrenix.rp.jobs.mastery.JobMasteryProgressionPolicy;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.jobs.tree.SkillTreePolicy;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.server.MinecraftServer;

public final class JobSkillManager {
    public enum SkillKind {
        ACTIVE,
        PASSIVE,
        DODGE,
        BUFF,
        UTILITY,
        ULTIMATE,
        MODIFIER
    }

    public record SkillDefinition(String id, String job, SkillKind kind, String branch, String name, String description,
            int requiredMastery, int cost, int cooldownSeconds, int resourceCost, List<String> prerequisites) {}

    private static final Map<UUID, LinkedHashMap<String, Activity>> XP_ACTIVITY = new LinkedHashMap<>();
    private static final Map<UUID, Long> MASTERY_SAVE_DUE = new LinkedHashMap<>();
    private static long lastRuntimeMemoryPruneAt;

    /**
     * Pruning runs at most once a minute unless the map holds more than 2048 players. A clock that
     * moved backwards (now before the last prune) also forces a run.
     */
    private static void pruneRuntimeMemories(MinecraftServer server, long now, long repeatWindowMillis) {
        boolean overCapacity = XP_ACTIVITY.size() > 2048;
        if (!overCapacity && now >= lastRuntimeMemoryPruneAt
                && now - lastRuntimeMemoryPruneAt < 60000L) {
            return;
        }
        // The timestamp is stamped before the work, so a prune that finds nothing still waits a
        // full minute before the next.
        lastRuntimeMemoryPruneAt = now;
        Set<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            online.add(player.method_5667());
        }

        // A window of zero or less still needs at least 1 ms to have passed, so an activity used
        // at this exact moment is never counted as expired.
        long activityRetention = Math.max(1L, repeatWindowMillis);
        // Only offline players are dropped here, and only when every recorded activity of theirs
        // has expired. Online players are never touched.
        XP_ACTIVITY.entrySet().removeIf(entry -> !online.contains(entry.getKey())
                && entry.getValue().values().stream().allMatch(activity -> isExpired(now, activity.lastUse(), activityRetention)));

        // If the map is still above the cap, offline players are removed oldest-first in insertion
        // order. Online players stay, so the map can remain above 2048.
        removeOldestOfflineRuntimePlayers(XP_ACTIVITY, online, 2048);
    }
    /**
     * A timestamp later than now never counts as expired.
     */
    private static boolean isExpired(long now, long timestamp, long retentionMillis) {
        return now >= timestamp && now - timestamp >= retentionMillis;
    }
    /**
     * Removes entries in insertion order until the size is within the maximum. The protected
     * player is always kept, so the map may stay over the limit when nothing else is left.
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
     * Without a server, a freshly built default settings object is used instead of the loaded
     * config.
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
            // "tank" is let through whatever isValid says. normalize then decides its canonical
            // form.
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
        // The lists are copied because unequipping changes them during the loop. `|=` keeps every
        // check running after the first change.
        for (String id : List.copyOf(progress.getEquippedActiveSkills())) {
            // Blank active entries are empty slots and are skipped. A skill id with no definition
            // fails masteryAllows and is unequipped.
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

    private static boolean masteryAllows(String job, String skillId, int mastery) {
        return skill(job, skillId).map(definition -> mastery >= definition.requiredMastery()).orElse(false);
    }

    // Saves now when asked and possible; otherwise queues a delayed save.
    private static void scheduleMasterySave(class_3222 player, boolean immediate) {
        // If the immediate save fails, this falls through to the delayed queue rather than
        // dropping the save.
        if (immediate && RpDataManager.save(player)) {
            MASTERY_SAVE_DUE.remove(player.method_5667());
            return;
        }
        // putIfAbsent keeps the earliest due time, so repeated changes never push a pending save
        // further back.
        MASTERY_SAVE_DUE.putIfAbsent(player.method_5667(), System.currentTimeMillis() + 15000L);
    }

    /**
     * Levels 5, 10 and 15 are gates that need a milestone to pass. Every other level needs none.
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

    private static boolean autoCompleteEligibleMilestones(class_3222 player, RpProfile.JobSkillProgress progress,
            boolean notify) {
        boolean completed = false;
        // Milestones are checked from lowest to highest. A single call can complete several, and a
        // notice is sent only when completeMilestone reports success.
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
     * Jugement-divin is tied to specialisation whatever its level. Any other ultimate, or any
     * skill at mastery 20 or more, needs the final trial. Below 5 no milestone applies.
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
     * Underscores become hyphens, and the accented spelling maps to the plain one, so both forms
     * hit the same cases.
     */
    private static String normalizeMilestone(String milestone) {
        String clean = normalize(milestone).replace('_', '-');
        return switch (clean) {
            case "ultime", "epreuve", "epreuve-ultime" -> "epreuve-ultime";
            case "specialisation", "sp\u00e9cialisation" -> "specialisation";
            default -> clean;
        };
    }

    private static String milestoneLabel(String milestone) {
        return switch (normalizeMilestone(milestone)) {
            case "initiation" -> "Initiation";
            case "certification" -> "Certification";
            case "specialisation" -> "Sp\u00e9cialisation";
            case "epreuve-ultime" -> "\u00c9preuve ultime";
            // Unknown names are shown exactly as given.
            default -> milestone;
        };
    }

    /**
     * Paladins never regenerate here, and a raw "cuirasse" is delegated to the martial manager.
     * All other jobs get the switch value plus the craft aptitude bonus.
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

    private static int effectiveResourceCost(class_3222 player, SkillDefinition definition,
            RpProfile.JobSkillProgress progress) {
        int cost = definition.resourceCost();
        // Free skills stay free; aptitude adjustments are not applied to them.
        if (cost <= 0) {
            return 0;
        }
        // The reductions compound and round up, with a floor of 1. A cost of 10 with both becomes
        // ceil(9.0)=9, then ceil(7.2)=8.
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
        // Nothing is charged for a zero or negative amount, and the call reports success.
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
        // The sum is widened to long so it cannot overflow before being clamped to the job
        // maximum.
        progress.setResource((int) Math.min(resourceMaximum(player, job, progress),
                (long) progress.getResource() + amount));
    }

    private static long effectiveCooldownMillis(class_3222 player, SkillDefinition definition,
            RpProfile.JobSkillProgress progress) {
        // The passives multiply together. With all four, 0.8 × 0.85 × 0.85 × 0.9 = 0.5202, so a 10
        // s cooldown becomes 5202 ms before aptitude. The result never drops below 500 ms.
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
        // A null progress always answers false.
        if (progress != null && progress.getMasteryTree().version() >= 2) {
            return skillRank(progress, id) > 0;
        }
        return progress != null && progress.hasSkill(id) && containsIgnoreCase(progress.getEquippedPassiveSkills(), id);
    }

    private static SkillDefinition displayedTreeDefinition(class_3222 player, SkillTreeDefinition tree,
            SkillTreeDefinition.Node node, RpProfile.JobSkillProgress progress) {
        // The rank is clamped to at least 1, so a node not yet bought shows its first-rank values.
        // It never exceeds the node's maximum rank.
        SkillDefinition definition = treeDefinition(tree, node,
                Math.max(1, Math.min(node.maximumRank(), skillRank(progress, node.id()))));
        // Skills that handle their own payment keep their raw cooldown and cost.
        boolean ownPayment = "mage".equals(tree.job()) || "chaman".equals(tree.job())
                || CraftMasteryActions.handles(node.id()) || PaladinMastery.handles(node.id());
        if (!ownPayment && definition.kind() != SkillKind.PASSIVE && definition.kind() != SkillKind.MODIFIER) {
            // Milliseconds are rounded up to whole seconds, so 5202 ms shows as 6 s.
            int cooldown = (int) ((effectiveCooldownMillis(player, definition, progress) + 999L) / 1000L);
            int cost = effectiveResourceCost(player, definition, progress);
            return new SkillDefinition(definition.id(), definition.job(), definition.kind(), definition.branch(),
                    definition.name(), definition.description(), definition.requiredMastery(), definition.cost(),
                    cooldown, cost, definition.prerequisites());
        }
        return definition;
    }

    private static SkillDefinition treeDefinition(SkillTreeDefinition tree, SkillTreeDefinition.Node node,
            int rankIndex) {
        SkillTreeDefinition.Rank rank = node.rank(rankIndex);
        // This switch never yields BUFF, UTILITY or MODIFIER; tree skills only take the four
        // loadout kinds.
        SkillKind kind = switch (node.loadout()) {
            case PASSIVE -> SkillKind.PASSIVE;
            case ACTIVE -> SkillKind.ACTIVE;
            case DODGE -> SkillKind.DODGE;
            case ULTIMATE -> SkillKind.ULTIMATE;
        };
        // The condition, when present, is appended to the effect after a space. The cooldown and
        // cost values are truncated to int.
        return new SkillDefinition(node.id(), tree.job(), kind, node.branch(), node.name(),
                rank.effect() + (node.condition().isBlank() ? "" : " " + node.condition()), rank.mastery(), rank.cost(),
                (int) rank.value("cooldownSeconds", 0.0), (int) rank.value("resourceCost", 0.0),
                node.prerequisites().stream().map(SkillTreeDefinition.Requirement::node).toList());
    }

    // Buys the next rank; rolls the progress back when the profile cannot be saved.
    private static boolean acquireMasteryRank(class_3222 player, RpProfile profile, SkillTreeDefinition tree, String id) {
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(tree.job());
        // Only version 2+ trees use ranked purchases; older progress is refused.
        if (progress.getMasteryTree().version() < 2) {
            return false;
        }
        SkillTreePolicy.Purchase purchase = SkillTreePolicy.preview(tree, id, progress.getMasteryTree().ranks(),
                progress.getMasteryLevel(), progress.getAvailablePoints());
        if (!purchase.allowed()) {
            player.method_7353(RpText.error(purchase.detail()), false);
            return false;
        }
        // The snapshot lets a failed save undo the rank and the spent points. Without it, the
        // player would keep a purchase that was never persisted.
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

    private static RpProfile.JobSkillProgress progressFor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        return profile.getJobSkillProgress(currentJob(profile));
    }

    private static float effectiveSkillDamage(class_3222 player, class_1309 target, float damage) {
        RpProfile.JobSkillProgress progress = progressFor(player);
        double multiplier = 1.0;
        // Bonuses add rather than multiply. The first-strike bonus (health at or above 90%) and
        // the weak-point bonus (at or below 40%) cannot both apply. This caps the total at 1.95
        // before aptitude.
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

    private static int effectiveDuration(class_3222 player, int duration) {
        RpProfile.JobSkillProgress progress = progressFor(player);
        double multiplier = 1.0;
        if (hasPassive(progress, "preparation-amelioree")) {
            multiplier += 0.25;
        }
        // Durations grow by 25% and are rounded, with a minimum of 1. For example, 100 becomes
        // 125.
        return Math.max(1, (int) Math.round(duration * multiplier));
    }

    private static double effectiveSupportRadius(class_3222 player, double radius) {
        return hasPassive(progressFor(player), "hospitalite") ? radius + 2.0 : radius;
    }

    private static float effectiveHealing(class_3222 player, float amount) {
        float adjusted = hasPassive(progressFor(player), "efficacite-remedes") ? amount * 1.3F : amount;
        return (float) (adjusted * aptitudeSupportMultiplier(player));
    }

    // Picks the visible hostile closest to the look direction within the job's reach.
    private static Optional<class_1309> findTarget(class_3218 world, class_3222 player, double range) {
        // The requested range is capped by the job's reach, so an archer asking for 40 gets 28.
        double effectiveRange = Math.min(range, maximumTargetRange(player));
        class_243 look = player.method_5828(1.0F).method_1029();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // The search box is the player's box swept along the look direction and widened by 3 on
        // every side, then filtered precisely below.
        class_238 box = player.method_5829().method_18804(look.method_1021(effectiveRange)).method_1014(3.0);
        for (class_1309 entity : world.method_8390(class_1309.class, box,
                candidate -> JobCombatSupport.validHostile(player, candidate))) {
            class_243 delta = entity.method_33571().method_1020(player.method_33571());
            double distance = delta.method_1033();
            // Targets beyond range, closer than 0.1, or out of line of sight are ignored.
            if (!(distance > effectiveRange) && !(distance < 0.1) && player.method_6057(entity)) {
                double alignment = look.method_1026(delta.method_1029());
                // Alignment is the cosine between the look direction and the target direction.
                // Anything below 0.55, roughly 57° off-axis, is skipped.
                if (alignment < 0.55) {
                    continue;
                }
                // Lower scores win, and distance dominates. A target at 5 blocks with alignment
                // 1.0 scores 3.0, while one at 4 blocks with alignment 0.6 scores 2.8 and is
                // chosen.
                double score = distance - alignment * 2.0;
                if (score < bestScore) {
                    best = entity;
                    bestScore = score;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Only ACTIVE, BUFF and UTILITY skills occupy numbered active slots.
     */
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
        return strikeTarget(world, player, range, damage, knockback, effect, duration, amplifier, false);
    }

    private static boolean physicalStrikeTarget(class_3218 world, class_3222 player, double range, float damage,
            double knockback, class_1291 effect, int duration, int amplifier) {
        return strikeTarget(world, player, range, damage, knockback, effect, duration, amplifier, true);
    }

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
        // The effect and knockback are applied only after the damage lands.
        if (effect != null && duration > 0) {
            target.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        }
        if (knockback > 0.0) {
            class_243 direction = target.method_19538().method_1020(player.method_19538()).method_1029()
                    .method_1021(knockback);
            // Vertical lift is a quarter of the knockback, capped at 0.45.
            target.method_5762(direction.field_1352, Math.min(0.45, knockback * 0.25), direction.field_1350);
            target.field_6037 = true;
        }
        lineParticles(world, player.method_33571(), target.method_33571(), class_2398.field_11205, 18);
        sound(world, target.method_19538(), class_3417.field_14706, 0.9F, 0.9F);
        return true;
    }

    private static boolean dashAndStrike(class_3218 world, class_3222 player, double distance, float damage,
            double knockback) {
        return dashAndStrike(world, player, distance, damage, knockback, "dash");
    }

    private static boolean dashAndStrike(class_3218 world, class_3222 player, double distance, float damage,
            double knockback, String skillId) {
        // The dash covers 55% of the requested distance, so 8 becomes 4.4. The area hit always
        // runs after the dash, and either one succeeding counts as success.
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

    private static boolean dash(class_3218 world, class_3222 player, double distance, class_2400 particle,
            class_3414 sound) {
        return dash(world, player, distance, particle, sound, "renrenix_rp:job_skill_dash");
    }
}
