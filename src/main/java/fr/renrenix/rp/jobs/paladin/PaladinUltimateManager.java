/*
 * Runs the paladin's two sacred ultimates, one active cast per player, from validation and payment
 * through per-tick effects to teardown. cast() checks unlock, magic state, sword, capacity,
 * cooldown and mana, saves the cooldown and then the mana with rollback on failure, then stores a
 * Cast in ACTIVE and starts its visuals. tick() must be called regularly: it ends casts whose
 * owner is gone or no longer qualifies, and otherwise drives either judgement(), an expanding
 * front that hits each hostile once, or cathedral(), periodic beams limited by damage budgets.
 * clear() and clearRuntime() drop casts and stop their visuals.
 */
package fr.renrenix.rp.jobs.paladin;

import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillPhysicalDamageContext;
import fr.renrenix.rp.jobs.combat.CombatBossClassifier;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritCombat;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.magic.MagicRuntime;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.magic.visual.paladin.PaladinUltimateVisualPolicy;
import fr.renrenix.rp.magic.visual.paladin.PaladinUltimateVisuals;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1510;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

public final class PaladinUltimateManager {
    /**
     * Read-only view of a running cast returned by debug(); age and duration are in world ticks.
     */
    public record Snapshot(UUID castId, String spellId, class_243 center, class_243 origin,
                           int age, int duration) { }

    /**
     * Mutable state of one cast, owned by ACTIVE under the caster's UUID and touched only from the
     * static methods below.
     */
    private static final class Cast {
        final UUID id = UUID.randomUUID();
        final String spell;
        final class_3218 world;
        final class_243 origin;
        final class_243 center;
        final class_243 look;
        final long started;
        final int duration;
        /**
         * Targets already hit by the judgement; each target is hit at most once per cast.
         */
        final Set<UUID> judged = new HashSet<>();
        /**
         * Cathedral only: world time of each target's latest beam, used to favour targets not hit
         * recently.
         */
        final Map<UUID, Long> struck = new HashMap<>();
        /**
         * Cathedral only: damage actually removed from each target, checked against the per-target
         * budget.
         */
        final Map<UUID, Float> damageSpent = new HashMap<>();
        float totalDamageSpent;
        /**
         * Judgement queue of target UUIDs, nearest first; the judgement cast stays active until it
         * is empty after the duration.
         */
        final ArrayDeque<UUID> finalWave = new ArrayDeque<>();
        boolean populationCollected;
        /**
         * Set once the population has been rescanned at or after the duration; from then on
         * nothing is re-queued and the front uses the full radius.
         */
        boolean sealed;

        Cast(class_3222 caster, String spell) {
            this.spell = spell;
            this.world = caster.method_51469();
            this.origin = caster.method_19538();
            class_243 direction = caster.method_5828(1F);
            // Zeroes the middle component of the facing vector; if the result's method_1027 value
            // is under .1 the look falls back to (0, 0, 1), so look is never left degenerate.
            class_243 horizontal = new class_243(direction.field_1352, 0D, direction.field_1350).method_1029();
            this.look = horizontal.method_1027() < .1D ? new class_243(0D, 0D, 1D)
                : horizontal;
            // The cathedral is centred 10 blocks along the negated look vector from the caster;
            // the judgement is centred on the caster.
            this.center = PaladinUltimatePolicy.CATHEDRAL.equals(spell) ? origin.method_1020(look.method_1021(10D)) : origin;
            this.started = world.method_8510();
            // Durations in world ticks: 600 for the cathedral, 100 for the judgement.
            this.duration = PaladinUltimatePolicy.CATHEDRAL.equals(spell) ? 600 : 100;
        }

        int age() {
            // Elapsed world time since the start, clamped to 0..Integer.MAX_VALUE so a rewound
            // clock or a huge gap cannot yield a negative or overflowed age.
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, world.method_8510() - started));
        }
    }

    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();
    private static final class_5321<class_8110> JUDGEMENT_DAMAGE = class_5321.method_29179(
        class_7924.field_42534, new class_2960("renrenix_rp", "divine_judgement"));

    private PaladinUltimateManager() { }

    /**
     * Requires sacred-magic authorization, then grants access either by mastery alone
     * (contentUnlocked) or by mastery plus the skill being held or archived in the mastery tree.
     */
    public static boolean unlocked(class_3222 player, String spell) {
        if (!PaladinSacredMagic.authorized(player)) return false;
        RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress("paladin");
        boolean purchased = progress.hasSkill(PaladinUltimatePolicy.skillId(spell))
            || progress.getMasteryTree().archivedSkills().contains(PaladinUltimatePolicy.skillId(spell));
        return PaladinUltimatePolicy.contentUnlocked(spell, progress.getMasteryLevel())
            || PaladinUltimatePolicy.unlocked(spell, purchased, progress.getMasteryLevel());
    }

    public static boolean active(UUID player) { return ACTIVE.containsKey(player); }

    /**
     * Returns null when the player has no active cast.
     */
    public static Snapshot debug(class_3222 player) {
        Cast cast = ACTIVE.get(player.method_5667());
        return cast == null ? null : new Snapshot(cast.id, cast.spell, cast.center, cast.origin,
            cast.age(), cast.duration);
    }

    /**
     * Checks run from cheapest to costliest and the first failure sends its message and returns
     * false; nothing is paid until every check has passed.
     */
    public static boolean cast(class_3222 player, String spell) {
        if (player == null || !PaladinUltimatePolicy.handles(spell)) return false;
        if (!unlocked(player, spell)) return deny(player, "Cette manifestation appartient au répertoire sacré à la maîtrise "
            + PaladinUltimatePolicy.mastery(spell) + ".");
        if (MagicRuntime.magicSuppressed(player)) return deny(player, "Votre magie est étouffée par Extinction magique.");
        if (MagicManager.runtimeDebug(player, spell).remainingCastTicks() > 0L)
            return deny(player, "Une incantation est déjà en cours.");
        class_1799 sword = PaladinSacredMagic.heldSword(player);
        if (!player.method_5805() || player.method_7325() || DeathManager.isDowned(player)
            || player.method_5765() || sword.method_7960()
            || RoleEquipmentRules.isForbidden(player, sword, RoleEquipmentRules.UseContext.USE_ITEM)
            || StaminaManager.denyCombatItemUse(player, sword))
            return deny(player, "Gardez une épée autorisée en main pour invoquer cette manifestation.");
        if (ACTIVE.containsKey(player.method_5667()))
            return deny(player, "Votre manifestation sacrée est déjà présente.");
        if (!PaladinUltimateVisuals.hasCapacity(player.method_51469()))
            return deny(player, "Trop de manifestations sacrées sont déjà présentes. Réessayez dans quelques instants.");

        RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress("paladin");
        String skill = PaladinUltimatePolicy.skillId(spell);
        long now = System.currentTimeMillis();
        long until = progress.getCooldowns().getOrDefault(skill, 0L);
        // Remaining time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 =
        // 2 s.
        if (until > now) return deny(player, "Récupération : " + ((until - now + 999L) / 1000L) + " s.");
        int reserve = PaladinSacredMagic.mana(player);
        int cost = PaladinUltimatePolicy.mana(spell);
        if (reserve < cost) return deny(player, "Mana sacré insuffisant : " + cost + " requis.");

        // The cooldown is written and saved before mana is spent, keeping the previous value so it
        // can be restored exactly, or removed if there was none.
        Long previous = progress.getCooldowns().put(skill, now + PaladinUltimatePolicy.cooldownSeconds(spell) * 1_000L);
        if (!RpDataManager.save(player)) {
            if (previous == null) progress.getCooldowns().remove(skill);
            else progress.getCooldowns().put(skill, previous);
            return deny(player, "La récupération n'a pas pu être enregistrée. Réessayez.");
        }
        MagicProfile magic = MagicManager.get(player);
        magic.sacredMana = reserve - cost;
        // If the mana save fails, both mana and cooldown are rolled back and the profile is saved
        // again so the player loses nothing.
        if (!MagicManager.saveChecked(player)) {
            magic.sacredMana = reserve;
            if (previous == null) progress.getCooldowns().remove(skill);
            else progress.getCooldowns().put(skill, previous);
            RpDataManager.save(player);
            return deny(player, "La réserve sacrée n'a pas pu être enregistrée. Réessayez.");
        }
        PaladinSacredMagic.sync(player, false);

        // The Cast captures position and facing at this moment; later caster movement does not
        // move the effect.
        Cast cast = new Cast(player, spell);
        ACTIVE.put(player.method_5667(), cast);
        PaladinUltimateVisuals.start(player, spell, cast.id, cast.center, cast.look, cast.duration);
        return true;
    }

    private static boolean deny(class_3222 player, String text) {
        player.method_7353(RpText.error(text), true);
        return false;
    }

    /**
     * Iterates over a copy because clear() and remove() change ACTIVE during the loop.
     */
    public static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Cast> entry : new ArrayList<>(ACTIVE.entrySet())) {
            Cast cast = entry.getValue();
            class_3222 owner = server.method_3760().method_14602(entry.getKey());
            // During the first 40 ticks the sacred magic must stay active and unsuppressed.
            if (owner == null || !owner.method_5805() || owner.method_7325()
                || DeathManager.isDowned(owner) || owner.method_51469() != cast.world
                || !unlocked(owner, cast.spell)
                || (cast.age() < 40 && (!PaladinSacredMagic.active(owner)
                    || MagicRuntime.magicSuppressed(owner)))) {
                // clear() also stops the visuals, unlike the normal end of a cast below, which
                // only removes the entry.
                clear(entry.getKey());
                continue;
            }
            int age = cast.age();
            if (PaladinUltimatePolicy.JUDGEMENT.equals(cast.spell)) {
                judgement(owner, cast, age);
                // A judgement outlives its duration until every queued target has been resolved.
                if (age >= cast.duration && cast.finalWave.isEmpty()) ACTIVE.remove(entry.getKey());
            } else {
                if (age >= cast.duration) ACTIVE.remove(entry.getKey());
                else if (age >= 40 && age % 40 == 0) cathedral(owner, cast);
            }
        }
    }

    /**
     * Shared target filter: a valid hostile, method_5655 false, method_22340 true for its block
     * position, within the spell's radius (capped by the given one) of the cast origin, and
     * visible from one block above the origin.
     */
    private static boolean target(class_3222 owner, Cast cast, class_1308 target, double radius) {
        return JobCombatSupport.validHostile(owner, target)
            && !target.method_5655()
            && cast.world.method_22340(target.method_24515())
            && PaladinUltimatePolicy.inRange(cast.spell, radius, target.method_5707(cast.origin))
            && ShamanSpiritCombat.visible(owner, cast.origin.method_1031(0D, 1D, 0D), target);
    }

    private static List<class_1308> targets(class_3222 owner, Cast cast, double radius) {
        // The box around the origin is only a coarse pre-filter; target() applies the spherical
        // range and every other condition.
        return cast.world.method_8390(class_1308.class,
            new class_238(cast.origin, cast.origin).method_1014(radius),
            target -> target(owner, cast, target, radius));
    }

    private static void judgement(class_3222 owner, Cast cast, int age) {
        // Nothing happens during the first 40 ticks, matching the window in which tick() requires
        // sacred magic to stay active.
        if (age <= 40) return;
        // The population is collected on the first active tick and once more when the duration is
        // reached, so late arrivals are still judged; targets already judged are excluded both
        // times.
        if (!cast.populationCollected || (age >= cast.duration && !cast.sealed)) {
            cast.finalWave.clear();
            targets(owner, cast, PaladinUltimatePolicy.JUDGEMENT_RADIUS).stream()
                .filter(target -> !cast.judged.contains(target.method_5667()))
                .sorted(Comparator.comparingDouble(target -> target.method_5707(cast.origin)))
                .forEach(target -> cast.finalWave.add(target.method_5667()));
            cast.populationCollected = true;
            cast.sealed = age >= cast.duration;
        }
        List<class_1308> reached = new ArrayList<>();
        // At most JUDGEMENT_BATCH_SIZE (64) queue entries are processed per tick, which spreads
        // large crowds over several ticks.
        int attempts = Math.min(PaladinUltimatePolicy.JUDGEMENT_BATCH_SIZE, cast.finalWave.size());
        // Before sealing, the front follows the visual radius for this age; once sealed it covers
        // the full 50 blocks so the queue drains.
        double front = cast.sealed ? PaladinUltimatePolicy.JUDGEMENT_RADIUS
            : PaladinUltimateVisualPolicy.radiusAt(age);
        for (int i = 0; i < attempts; i++) {
            class_1297 resolved = cast.world.method_14190(cast.finalWave.removeFirst());
            // Entries that no longer resolve to a mob, or that were already judged, are dropped.
            if (!(resolved instanceof class_1308 target) || cast.judged.contains(target.method_5667())) continue;
            if (target(owner, cast, target, front)) reached.add(target);
            else if (!cast.sealed && target(owner, cast, target,
                PaladinUltimatePolicy.JUDGEMENT_RADIUS)) cast.finalWave.addLast(target.method_5667());
        }
        class_2378<class_8110> registry = cast.world.method_30349()
            .method_30530(class_7924.field_42534);
        // The damage source is built from the registered divine_judgement damage type, with the
        // owner as both attacker and direct source.
        class_1282 source = new class_1282(registry.method_40290(JUDGEMENT_DAMAGE), owner, owner);
        for (class_1308 target : reached) {
            // Set.add returns false for a repeat, which prevents a second hit on the same target.
            if (!cast.judged.add(target.method_5667())) continue;
            boolean ordinary = PaladinUltimatePolicy.ordinaryJudgementTarget(
                CombatBossClassifier.explicitBoss(target), TrainingDummyManager.isDummy(target),
                target.method_6063());
            // Example at mastery 20 on a target with 300 max health that is not ordinary: min(40,
            // 60) = 40 before equipment reduction.
            float amount = CustomMagicProtection.reduceEquipped(target,
                PaladinUltimatePolicy.judgementDamage(RpDataManager.get(owner)
                    .getJobSkillProgress("paladin").getMasteryLevel(), ordinary,
                    target.method_6063(), target.method_6067()));
            // The scope is held only around the damage call and is closed even if that call
            // throws.
            try (JobSkillPhysicalDamageContext.Scope ignored =
                     JobSkillPhysicalDamageContext.open(source)) {
                // Dragons are damaged through method_6816 on their field_7017 part rather than
                // through method_5643.
                if (target instanceof class_1510 dragon) {
                    dragon.method_6816(dragon.field_7017, source, amount);
                } else {
                    target.method_5643(source, amount);
                }
            }
        }
    }

    /**
     * Fires up to four beams per pulse, each capped by cathedralPulse using what the cast has
     * actually removed so far.
     */
    private static void cathedral(class_3222 owner, Cast cast) {
        int mastery = RpDataManager.get(owner).getJobSkillProgress("paladin").getMasteryLevel();
        // Horizontal vector perpendicular to look, used to spread beam origins sideways.
        class_243 side = new class_243(cast.look.field_1350, 0D, -cast.look.field_1352);
        List<class_1308> targets = targets(owner, cast, PaladinUltimatePolicy.CATHEDRAL_RADIUS);
        // Targets never struck sort first (Long.MIN_VALUE), then the least recently struck, with
        // nearer targets first among equals.
        targets.sort(Comparator.comparingLong((class_1308 target) ->
            cast.struck.getOrDefault(target.method_5667(), Long.MIN_VALUE))
            .thenComparingDouble(target -> target.method_5707(cast.origin)));
        int beams = 0;
        for (class_1308 target : targets) {
            float allowance = PaladinUltimatePolicy.cathedralPulse(mastery,
                cast.damageSpent.getOrDefault(target.method_5667(), 0F), cast.totalDamageSpent);
            // A target whose own budget is used up, or any target once the cast budget is used up,
            // gets no beam.
            if (allowance <= 0F) continue;
            // Beam origins cycle through sideways offsets of -5, 0 and +5 blocks and heights of 13
            // or 16 above the centre; the counter only advances on a fired beam, so skipped
            // targets do not use a slot.
            class_243 from = cast.center
                .method_1019(side.method_1021((beams % 3 - 1) * 5D))
                .method_1031(0D, 13 + (beams % 2) * 3D, 0D);
            if (!ShamanSpiritCombat.visible(owner, from, target)) continue;
            PaladinUltimateVisuals.beam(cast.world, cast.id, from, target.method_33571());
            class_1282 source = owner.method_48923().method_48815(owner, owner);
            float amount = CustomMagicProtection.reduceEquipped(target, allowance);
            // Health plus absorption is read before the hit so the damage really taken can be
            // measured.
            float available = target.method_6032() + target.method_6067();
            try (JobSkillPhysicalDamageContext.Scope ignored =
                     JobSkillPhysicalDamageContext.open(source)) {
                target.method_5643(source, amount);
            }
            // Only the measured loss counts against the budgets, clamped to 0..allowance, so
            // resisted or absorbed damage leaves budget for later beams.
            float spent = Math.max(0F, Math.min(allowance,
                available - target.method_6032() - target.method_6067()));
            cast.damageSpent.merge(target.method_5667(), spent, Float::sum);
            cast.totalDamageSpent += spent;
            cast.struck.put(target.method_5667(), cast.world.method_8510());
            if (++beams == 4) break;
        }
    }

    public static void clear(UUID player) {
        Cast removed = ACTIVE.remove(player);
        if (removed != null) PaladinUltimateVisuals.stop(removed.world, removed.id);
    }

    /**
     * Ends every cast and stops all visuals; the key set is copied because clear() removes
     * entries.
     */
    public static void clearRuntime() {
        for (UUID player : new ArrayList<>(ACTIVE.keySet())) clear(player);
    }
}
