/*
 * Stores a per-item magic protection value between 0 and 100, plus a version number, inside the
 * stack's "RenrenixRP" compound, and reads it back only when that version matches. It sums the
 * values across an entity's armour items, caps the sum at 400, and turns that sum into a damage
 * divisor. The public stack methods check the stack, then hand the compound to package-private
 * read, write and remove, which hold the NBT rules. reduceEquipped feeds totalEquipped into
 * reduce.
 */
package fr.renrenix.rp.damage;

import java.math.BigDecimal;
import java.util.OptionalDouble;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

/** NBT-backed magical protection data for armour pieces. */
public final class CustomMagicProtection {
    /**
     * Each armour piece stores its value under this key inside the "RenrenixRP" compound, never
     * at the stack's top level.
     */
    public static final String MAGIC_PROTECTION_NBT_KEY = "MagicProtection";
    /**
     * read also accepts a compound with no version tag at all, so only a present but mismatched or
     * non-numeric version hides the value.
     */
    public static final String VERSION_NBT_KEY = "MagicProtectionVersion";
    public static final int DATA_VERSION = 1;
    public static final double MIN_PROTECTION = 0.0D;
    public static final double MAX_PROTECTION = 100.0D;
    /**
     * This equals four items at MAX_PROTECTION; both total and reduce clamp to it.
     */
    public static final double MAX_EQUIPPED_PROTECTION = 400.0D;
    /**
     * With protection 100 the divisor is 200, so 10 damage becomes 10 * 100 / 200 = 5.
     */
    private static final double REDUCTION_SCALE = 100.0D;

    private CustomMagicProtection() {
    }

    public static OptionalDouble get(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return OptionalDouble.empty();
        }

        return read(stack.method_7941("RenrenixRP"));
    }

    static OptionalDouble read(class_2487 root) {
        // 99 matches any numeric NBT tag type.
        if (root == null || !root.method_10573(MAGIC_PROTECTION_NBT_KEY, 99)) {
            return OptionalDouble.empty();
        }

        // A present version tag must be numeric and match the current data version.
        if (root.method_10545(VERSION_NBT_KEY)
                && (!root.method_10573(VERSION_NBT_KEY, 99)
                        || root.method_10550(VERSION_NBT_KEY) != DATA_VERSION)) {
            return OptionalDouble.empty();
        }

        // A stored value that is NaN, negative or above 100 is dropped rather than clamped, so a
        // bad tag counts as no protection.
        double protection = root.method_10574(MAGIC_PROTECTION_NBT_KEY);
        return isValid(protection) ? OptionalDouble.of(protection) : OptionalDouble.empty();
    }

    public static void set(class_1799 stack, double protection) {
        // Validation runs before the compound is touched, so a rejected call leaves the stack
        // unchanged.
        validate(stack, protection);
        write(stack.method_7911("RenrenixRP"), protection);
    }

    static void write(class_2487 root, double protection) {
        if (root == null) {
            throw new IllegalArgumentException("Un conteneur NBT est requis.");
        }
        if (!isValid(protection)) {
            throw new IllegalArgumentException("La protection magique est hors limites.");
        }

        // The current version is written with every value, so anything set here passes read's
        // version check.
        root.method_10569(VERSION_NBT_KEY, DATA_VERSION);
        root.method_10549(MAGIC_PROTECTION_NBT_KEY, protection);
    }

    public static boolean reset(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        class_2487 root = stack.method_7941("RenrenixRP");
        if (!remove(root)) {
            return false;
        }

        // Drop the custom tag once it holds nothing else.
        if (root.method_33133()) {
            stack.method_7983("RenrenixRP");
        }
        return true;
    }

    static boolean remove(class_2487 root) {
        // Only the protection key gates removal; a compound holding just a version tag returns
        // false and is left as is.
        if (root == null || !root.method_10545(MAGIC_PROTECTION_NBT_KEY)) {
            return false;
        }

        root.method_10551(MAGIC_PROTECTION_NBT_KEY);
        root.method_10551(VERSION_NBT_KEY);
        return true;
    }

    public static boolean isValid(double protection) {
        // Both bounds are inclusive, so 0 and 100 are valid, while infinities and NaN are
        // rejected.
        return Double.isFinite(protection)
                && protection >= MIN_PROTECTION
                && protection <= MAX_PROTECTION;
    }

    public static double totalEquipped(class_1309 entity) {
        if (entity == null) {
            return 0.0D;
        }
        return total(entity.method_5661());
    }

    static double total(Iterable<class_1799> armorItems) {
        if (armorItems == null) {
            return 0.0D;
        }

        double total = 0.0D;
        // Pieces with missing, invalid or mismatched data add nothing; for example 100 + 100 + 100
        // + 60 = 360 is kept, while a sum of 440 is cut to 400.
        for (class_1799 stack : armorItems) {
            OptionalDouble protection = get(stack);
            if (protection.isPresent()) {
                total += protection.getAsDouble();
            }
        }

        return Math.min(MAX_EQUIPPED_PROTECTION, total);
    }

    /** Applies the formula: damage * 100 / (100 + protection), capped at the received damage. */
    public static float reduce(float incomingDamage, double equippedProtection) {
        // Damage that is zero, negative or not finite, and protection that is absent or not
        // positive, pass the damage through unchanged.
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F
                || !Double.isFinite(equippedProtection) || equippedProtection <= 0.0D) {
            return incomingDamage;
        }

        // The cap is applied again because callers may pass an unclamped total; 20 damage with 400
        // protection gives 20 * 100 / 500 = 4.
        double protection = Math.min(MAX_EQUIPPED_PROTECTION, equippedProtection);
        double reduced = incomingDamage * REDUCTION_SCALE / (REDUCTION_SCALE + protection);
        // For positive protection the result already falls below the incoming damage; the bounds
        // keep it inside 0 to incomingDamage before narrowing to float.
        return (float) Math.max(0.0D, Math.min(incomingDamage, reduced));
    }

    public static float reduceEquipped(class_1309 entity, float incomingDamage) {
        return reduce(incomingDamage, totalEquipped(entity));
    }

    public static String format(double value) {
        if (!Double.isFinite(value)) {
            return "?";
        }
        // stripTrailingZeros turns 100.0 into 1E+2, so toPlainString is needed to print "100";
        // likewise 12.50 prints as "12.5".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static void validate(class_1799 stack, double protection) {
        if (stack == null || stack.method_7960()) {
            throw new IllegalArgumentException("Une pièce d'armure non vide est requise.");
        }
        if (!isValid(protection)) {
            throw new IllegalArgumentException("La protection magique est hors limites.");
        }
    }
}
