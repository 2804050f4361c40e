/*
 * Checks that damage ranges roll between their two ends, print compactly and are bounded by
 * validity checks.
 */
package fr.renrenix.rp.damage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CustomItemDamageTest {
    @Test
    void rangesRollBetweenTheirEndsAndFormatWithoutLocale() {
        CustomItemDamage.DamageRange range = new CustomItemDamage.DamageRange(8.0D, 10.5D);
        assertEquals(8.0D, range.roll(0.0D));
        // 8.0 + 0.5 × (10.5 − 8.0) = 9.25, so roll interpolates linearly between the ends.
        assertEquals(9.25D, range.roll(0.5D));
        // Whole numbers print without ".0", and a range whose ends are equal prints as a single
        // number.
        assertEquals("8-10.5", CustomItemDamage.format(range));
        assertEquals("8", CustomItemDamage.format(new CustomItemDamage.DamageRange(8.0D, 8.0D)));
        assertFalse(CustomItemDamage.isValid(2048.5D));
        assertFalse(CustomItemDamage.isValidCriticalChance(1.01D));
    }
}
