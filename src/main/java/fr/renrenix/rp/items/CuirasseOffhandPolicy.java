/*
 * Pure decision for the cuirasse job: given which hands hold an oversized shield and which hold a
 * weapon, it names the hand to empty, and any other job gets NONE.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.JobType;

/** Decides which offending hand must be emptied for Cuirasse. */
public final class CuirasseOffhandPolicy {
    public enum Removal { NONE, MAIN_HAND, OFF_HAND }

    private CuirasseOffhandPolicy() {}

    /**
     * Converts categories to weapon flags first; null, ALL and OTHER count as no weapon.
     */
    public static Removal forbiddenWeaponHand(String job,
            boolean mainHandOversizedShield, RoleEquipmentRules.WeaponCategory mainHandCategory,
            boolean offHandOversizedShield, RoleEquipmentRules.WeaponCategory offHandCategory) {
        return forbiddenWeaponHand(job, mainHandOversizedShield,
                isWeapon(mainHandCategory), offHandOversizedShield,
                isWeapon(offHandCategory));
    }

    public static Removal forbiddenWeaponHand(String job,
            boolean mainHandOversizedShield, boolean mainHandWeapon,
            boolean offHandOversizedShield, boolean offHandWeapon) {
        if (!"cuirasse".equals(JobType.normalize(job))) return Removal.NONE;
        // The main hand is tested first, so if each hand carries both a shield flag and a weapon
        // flag, MAIN_HAND wins.
        if (offHandOversizedShield && mainHandWeapon) return Removal.MAIN_HAND;
        if (mainHandOversizedShield && offHandWeapon) return Removal.OFF_HAND;
        return Removal.NONE;
    }

    private static boolean isWeapon(RoleEquipmentRules.WeaponCategory category) {
        return category != null && category != RoleEquipmentRules.WeaponCategory.ALL
                && category != RoleEquipmentRules.WeaponCategory.OTHER;
    }
}
