package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.CombatBossClassifier;
import fr.renrenix.rp.network.ShamanEtherImpactPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Game side of the Ether spirit's magic: applies ShamanEtherCombatPolicy to live entities, then
 * runs a cast as a short rift that strikes when it closes.
 */
public final class ShamanEtherCombat {
    /** Rift length in ticks; the Sentence rift grows over 22 ticks, the others over 10. */
    private static final int SENTENCE_TICKS = 22;
    private static final int RIFT_TICKS = 10;
    private static final int BINDINGS_SLOW_TICKS = 60;

    private ShamanEtherCombat() {}

    /**
     * Every ShamanEtherCombatPolicy.eligible condition on live state: a supported, harmable target
     * in sight of the spirit and within 24 blocks of its owner, whose Premier Lien is active.
     */
    public static boolean canTarget(class_3222 owner, ShamanSpiritEntity spirit, class_1309 target) {
        if (owner == null || spirit == null || target == null) return false;
        boolean supported = ShamanEtherCombatPolicy.supportedTarget(
                target instanceof class_1308 || target instanceof class_1657,
                CombatBossClassifier.explicitBoss(target), target instanceof class_1531);
        boolean ownerValid = owner.method_5805() && !owner.method_31481() && ShamanSpiritManager.isShaman(owner);
        boolean state = spirit.method_5805() && spirit.getSpiritType() == ShamanSpiritType.ETHER && !spirit.isReturning();
        return ShamanEtherCombatPolicy.eligible(supported, ownerValid, state, ShamanEtherAccess.allowed(owner), false,
                ShamanSpiritCombat.canHarm(owner, target),
                ShamanSpiritCombat.visible(owner, spirit.method_33571(), target),
                target.method_5858(owner));
    }

    /** Whether the spirit spends this Ether ability on the target now. */
    public static boolean shouldUse(class_3222 owner, ShamanSpiritEntity spirit, ShamanSpiritAbility ability,
                                    class_1309 target, boolean commanded) {
        if (ability == null || !ability.isEther() || !canTarget(owner, spirit, target)) return false;
        int enemies = ShamanSpiritCombat.nearbyThreats(owner, target.method_19538(), ShamanEtherCombatPolicy.GROUP_RADIUS).size();
        return ShamanEtherCombatPolicy.use(ability, true, boss(owner, target), Math.max(1, enemies), commanded);
    }

    /** Null when the target is no longer a valid Ether target. */
    public static Cast begin(class_3222 owner, ShamanSpiritEntity spirit, ShamanSpiritAbility ability, class_1309 target) {
        if (ability == null || !ability.isEther() || !canTarget(owner, spirit, target)) return null;
        RenrenixConfig.ShamanSpiritSettings settings = ShamanSpiritManager.settings(owner);
        float budget = ShamanEtherCombatPolicy.budget(ability, ShamanSpiritManager.mastery(owner),
                JobSkillManager.aptitudeDamageMultiplier(owner), target instanceof class_3222, boss(owner, target),
                target.method_6063(), settings.etherBossCastHealthFraction, settings.etherBossDamageCap);
        if (budget <= 0.0F) return null;
        return new Cast(ability, target.method_5667(), budget,
                ability == ShamanSpiritAbility.ETHER_SENTENCE ? SENTENCE_TICKS : RIFT_TICKS);
    }

    private static boolean boss(class_3222 owner, class_1309 target) {
        return ShamanEtherCombatPolicy.boss(false, CombatBossClassifier.explicitBoss(target), target.method_6063(),
                ShamanSpiritManager.settings(owner).etherBossHealthThreshold);
    }

    /** One rift in progress; the damage budget is fixed when the cast begins. */
    public static final class Cast {
        private final ShamanSpiritAbility ability;
        private final UUID target;
        private final float budget;
        private final int duration;
        private int tick;

        private Cast(ShamanSpiritAbility ability, UUID target, float budget, int duration) {
            this.ability = ability;
            this.target = target;
            this.budget = budget;
            this.duration = duration;
        }

        public int duration() {
            return duration;
        }

        /**
         * Draws the rift and strikes once it closes. False ends the cast: the target became
         * invalid, or the strike has landed.
         */
        public boolean tick(class_3218 server, class_3222 owner, ShamanSpiritEntity spirit) {
            class_1297 entity = server.method_14190(target);
            if (!(entity instanceof class_1309 living) || !canTarget(owner, spirit, living)) return false;
            ShamanEtherEffects.rift(server, living, ability, tick, tick == 0);
            if (++tick < duration) return true;
            strike(owner, spirit, living);
            return false;
        }

        /**
         * Rend hits its target, Bindings also slows it, and the Sentence hits up to three threats
         * around it.
         */
        private void strike(class_3222 owner, ShamanSpiritEntity spirit, class_1309 living) {
            List<class_1309> struck = new ArrayList<>();
            struck.add(living);
            if (ability == ShamanSpiritAbility.ETHER_SENTENCE) {
                for (class_1309 other : ShamanSpiritCombat.nearbyThreats(owner, living.method_19538(), ShamanEtherCombatPolicy.GROUP_RADIUS)) {
                    if (struck.size() >= ShamanEtherCombatPolicy.MAX_TARGETS) break;
                    if (!struck.contains(other) && canTarget(owner, spirit, other)) struck.add(other);
                }
            }
            for (class_1309 hit : struck) {
                if (ShamanSpiritCombat.etherHit(owner, spirit, hit, budget) && ability == ShamanSpiritAbility.ETHER_BINDINGS) {
                    hit.method_6092(new class_1293(class_1294.field_5909, BINDINGS_SLOW_TICKS, 2));
                }
            }
            ShamanEtherImpactPackets.emit(owner, living.method_19538(), ability == ShamanSpiritAbility.ETHER_SENTENCE);
        }
    }
}
