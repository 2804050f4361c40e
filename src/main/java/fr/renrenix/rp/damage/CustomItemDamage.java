package fr.renrenix.rp.damage;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

/**
 * NBT-backed custom damage of a weapon or tool: an ordinary damage range rolled at each impact, and
 * an optional critical damage with its own chance. Absent data keeps the normal calculation.
 */
public final class CustomItemDamage {
    /**
     * Values live inside the "RenrenixRP" compound. The damage key holds the range minimum (or the
     * single value of older items); the maximum key is written only for a true range.
     */
    public static final String ROOT_NBT_KEY = "RenrenixRP";
    public static final String DAMAGE_NBT_KEY = "CustomDamage";
    public static final String MAXIMUM_DAMAGE_NBT_KEY = "CustomDamageMaximum";
    public static final String DAMAGE_VERSION_NBT_KEY = "CustomDamageVersion";
    public static final String CRITICAL_DAMAGE_NBT_KEY = "CustomCriticalDamage";
    /** Stored as a fraction: 0.1 is 10 %. A critical damage without a chance uses native crits. */
    public static final String CRITICAL_CHANCE_NBT_KEY = "CustomCriticalChance";
    public static final String CRITICAL_VERSION_NBT_KEY = "CustomCriticalVersion";
    public static final int DATA_VERSION = 1;
    public static final double MIN_DAMAGE = 0.0D;
    public static final double MAX_DAMAGE = 2048.0D;

    private CustomItemDamage() {
    }

    /** Inclusive range; a single value is a range whose ends are equal. */
    public record DamageRange(double minimum, double maximum) {
        /** Maps a uniform value in [0, 1) onto the range. */
        public double roll(double uniform) {
            double clamped = Math.max(0.0D, Math.min(1.0D, uniform));
            return minimum + (maximum - minimum) * clamped;
        }
    }

    public static boolean isValid(double damage) {
        return Double.isFinite(damage) && damage >= MIN_DAMAGE && damage <= MAX_DAMAGE;
    }

    public static boolean isValidCriticalChance(double chance) {
        return Double.isFinite(chance) && chance >= 0.0D && chance <= 1.0D;
    }

    /**
     * A maximum that is missing, invalid or below the minimum is ignored, so the range collapses
     * to the minimum.
     */
    public static Optional<DamageRange> getRange(class_1799 stack) {
        class_2487 root = root(stack);
        OptionalDouble minimum = readNumber(root, DAMAGE_NBT_KEY, DAMAGE_VERSION_NBT_KEY, false);
        if (minimum.isEmpty()) return Optional.empty();
        OptionalDouble maximum = readNumber(root, MAXIMUM_DAMAGE_NBT_KEY, DAMAGE_VERSION_NBT_KEY, false);
        double low = minimum.getAsDouble();
        double high = maximum.isPresent() && maximum.getAsDouble() >= low ? maximum.getAsDouble() : low;
        return Optional.of(new DamageRange(low, high));
    }

    /** The stored base damage: the range minimum. */
    public static OptionalDouble get(class_1799 stack) {
        return readNumber(root(stack), DAMAGE_NBT_KEY, DAMAGE_VERSION_NBT_KEY, false);
    }

    public static OptionalDouble getCritical(class_1799 stack) {
        return readNumber(root(stack), CRITICAL_DAMAGE_NBT_KEY, CRITICAL_VERSION_NBT_KEY, false);
    }

    /** Empty when no critical damage is set, even if a chance is stored. */
    public static OptionalDouble getCriticalChance(class_1799 stack) {
        class_2487 root = root(stack);
        if (readNumber(root, CRITICAL_DAMAGE_NBT_KEY, CRITICAL_VERSION_NBT_KEY, false).isEmpty()) {
            return OptionalDouble.empty();
        }
        return readNumber(root, CRITICAL_CHANCE_NBT_KEY, CRITICAL_VERSION_NBT_KEY, true);
    }

    /**
     * A melee impact of the stack: a roll of its range, or its critical damage, in place of the
     * game's own.
     */
    public static double impact(class_1799 stack, double own) {
        Optional<DamageRange> range = getRange(stack);
        OptionalDouble rolled = range.isPresent()
                ? OptionalDouble.of(range.get().roll(ThreadLocalRandom.current().nextDouble()))
                : OptionalDouble.empty();
        return impact(rolled, getCritical(stack), getCriticalChance(stack), own);
    }

    /**
     * One impact: the critical damage when its chance comes up, else the damage set, else the
     * game's own.
     */
    public static double impact(OptionalDouble damage, OptionalDouble critical,
            OptionalDouble criticalChance, double own) {
        if (critical.isPresent() && criticalChance.isPresent()
                && ThreadLocalRandom.current().nextDouble() < criticalChance.getAsDouble()) {
            return critical.getAsDouble();
        }
        return damage.orElse(own);
    }

    /** Validation runs before the tag is fetched, so invalid input leaves the stack untouched. */
    public static void setRange(class_1799 stack, double minimum, double maximum) {
        validateStack(stack);
        if (!isValid(minimum) || !isValid(maximum) || maximum < minimum) {
            throw new IllegalArgumentException("Fourchette de dégâts invalide.");
        }
        class_2487 root = stack.method_7911(ROOT_NBT_KEY);
        root.method_10569(DAMAGE_VERSION_NBT_KEY, DATA_VERSION);
        root.method_10549(DAMAGE_NBT_KEY, minimum);
        if (maximum > minimum) {
            root.method_10549(MAXIMUM_DAMAGE_NBT_KEY, maximum);
        } else {
            root.method_10551(MAXIMUM_DAMAGE_NBT_KEY);
        }
    }

    public static void setCritical(class_1799 stack, double damage, double chance) {
        validateStack(stack);
        if (!isValid(damage) || !isValidCriticalChance(chance)) {
            throw new IllegalArgumentException("Réglage critique invalide.");
        }
        class_2487 root = stack.method_7911(ROOT_NBT_KEY);
        root.method_10569(CRITICAL_VERSION_NBT_KEY, DATA_VERSION);
        root.method_10549(CRITICAL_DAMAGE_NBT_KEY, damage);
        root.method_10549(CRITICAL_CHANCE_NBT_KEY, chance);
    }

    /** Removes the ordinary damage only; a critical setting stays. */
    public static boolean reset(class_1799 stack) {
        return remove(stack, DAMAGE_NBT_KEY, MAXIMUM_DAMAGE_NBT_KEY, DAMAGE_VERSION_NBT_KEY);
    }

    /** Removes the critical damage and its chance only. */
    public static boolean resetCritical(class_1799 stack) {
        return remove(stack, CRITICAL_DAMAGE_NBT_KEY, CRITICAL_CHANCE_NBT_KEY, CRITICAL_VERSION_NBT_KEY);
    }

    /** Locale-independent: 100.0 gives "100", 2.50 gives "2.5"; non-finite values give "?". */
    public static String format(double value) {
        if (!Double.isFinite(value)) {
            return "?";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** A single value shows as "8", a range as "8-10". */
    public static String format(DamageRange range) {
        if (range == null) return "?";
        return range.minimum() == range.maximum()
                ? format(range.minimum())
                : format(range.minimum()) + "-" + format(range.maximum());
    }

    private static OptionalDouble readNumber(class_2487 root, String valueKey, String versionKey, boolean chance) {
        // 99 matches any numeric tag. A present version must be numeric and current.
        if (root == null || !root.method_10573(valueKey, 99)) return OptionalDouble.empty();
        if (root.method_10545(versionKey)
                && (!root.method_10573(versionKey, 99) || root.method_10550(versionKey) != DATA_VERSION)) {
            return OptionalDouble.empty();
        }
        double value = root.method_10574(valueKey);
        boolean valid = chance ? isValidCriticalChance(value) : isValid(value);
        return valid ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    private static boolean remove(class_1799 stack, String valueKey, String secondKey, String versionKey) {
        if (stack == null || stack.method_7960()) return false;
        class_2487 root = stack.method_7941(ROOT_NBT_KEY);
        if (root == null || !root.method_10545(valueKey)) return false;
        root.method_10551(valueKey);
        root.method_10551(secondKey);
        root.method_10551(versionKey);
        // The custom compound is dropped once it holds nothing else.
        if (root.method_33133()) {
            stack.method_7983(ROOT_NBT_KEY);
        }
        return true;
    }

    private static class_2487 root(class_1799 stack) {
        return stack == null || stack.method_7960() ? null : stack.method_7941(ROOT_NBT_KEY);
    }

    private static void validateStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            throw new IllegalArgumentException("Une arme ou un outil non vide est requis.");
        }
    }
}
