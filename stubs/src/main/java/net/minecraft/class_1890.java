// Stand-in for the game (Yarn: enchantment.EnchantmentHelper), written from the mod's callers.
package net.minecraft;

/** Enchantment levels (no enchantments are modelled here, so every level is 0). */
public class class_1890 {
    public static int method_8226(class_1309 entity) { return 0; } // getLooting
}
