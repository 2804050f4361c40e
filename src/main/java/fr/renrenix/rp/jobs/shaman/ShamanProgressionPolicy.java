/*
 * Pure rules for shaman progression. They pick the default spirit when no selectable value is
 * saved, and set up a fallback only while no mastery tree exists for the job. They also scale the
 * summon cost, ability cooldowns and healing by mastery.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.tree.MasteryTrees;

/** Pure rules for shaman progression. */
public final class ShamanProgressionPolicy {
    public static final String INNATE_CALL = "esprit-offensif";
    public static final ShamanSpiritType STARTER = ShamanSpiritType.FIRE;

    private ShamanProgressionPolicy() {
    }

    public static ShamanSpiritType selectedOrStarter(String persistedSelection) {
        return ShamanSpiritType.parseSelectable(persistedSelection).orElse(STARTER);
    }

    /** Creates the minimum coherent progression only before authored trees exist. */
    public static boolean initializeBasics(RpProfile.JobSkillProgress progress) {
        if (MasteryTrees.forJob("chaman").isPresent()) return false;
        if (progress == null || !progress.unlockSkillAdmin(INNATE_CALL)) return false;
        // allMatch is also true for an empty list, so slot 1 gets the innate call unless some slot
        // already holds a non-blank skill.
        if (progress.getEquippedActiveSkills().stream().allMatch(String::isBlank)) {
            progress.equipActive(INNATE_CALL, 1);
        }
        return true;
    }

    public static int summonBaseCost(int configuredCost, boolean affinityEquipped) {
        // Affinity removes up to 4 but always leaves at least 1: a cost of 10 becomes 6, and a
        // cost of 3 becomes 1.
        return Math.max(1, configuredCost - (affinityEquipped ? Math.min(4, Math.max(0, configuredCost - 1)) : 0));
    }

    public static int abilityCooldownTicks(int baseTicks, int mastery) {
        int level = ShamanSpiritPolicy.clampMastery(mastery);
        // Level 1 keeps the base, and each further level cuts one nineteenth of 20%. At level 20,
        // a base of 240 becomes 192. Bases under 20 count as 20.
        return (int) Math.max(20, Math.ceil(Math.max(20L, baseTicks) * (1D - 0.20D * (level - 1) / 19D)));
    }

    public static float healingPower(float base, int mastery) {
        return Float.isFinite(base)
                ? Math.max(0F, Math.min(4F, base + 0.06F * (ShamanSpiritPolicy.clampMastery(mastery) - 1)))
                : 0F;
    }
}
