/*
 * Keeps a per-thread stack of weapon values taken when a weapon use begins, so code further down
 * the same call can read the damage range, critical damage, critical chance and stamina cost of
 * the innermost active use. Each begin must be paired with an end, which pops the top entry and
 * drops the thread-local once the stack is empty. Missing values are stored as NaN, and the
 * current getters hand back only values that pass the damage or stamina validity checks. A nested
 * begin hides the outer entry until its own end.
 */
package fr.renrenix.rp.damage;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.class_1799;

/** Thread-local stack of weapon damage values captured during a weapon use. */
public final class DamageWeaponUseContext {
    /**
     * withInitial creates an empty deque on first access, including the first access after end has
     * called remove.
     */
    private static final ThreadLocal<ArrayDeque<DamageValues>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private DamageWeaponUseContext() {}

    public static void begin(class_1799 itemStack) {
        // Every value is read from the item once, at begin, so later changes to the stack's data
        // do not affect this use.
        begin(
                CustomItemDamage.getRange(itemStack),
                CustomItemDamage.getCritical(itemStack),
                CustomItemDamage.getCriticalChance(itemStack),
                CustomWeaponProfile.staminaCost(itemStack));
    }

    /**
     * A single damage value becomes a range whose minimum and maximum are equal; for example 7
     * becomes [7, 7], with no critical chance or stamina cost.
     */
    static void begin(OptionalDouble damage, OptionalDouble criticalDamage) {
        var range = damage == null || damage.isEmpty()
                ? Optional.<CustomItemDamage.DamageRange>empty()
                : Optional.of(new CustomItemDamage.DamageRange(damage.getAsDouble(), damage.getAsDouble()));
        begin(range, criticalDamage, OptionalDouble.empty(), OptionalDouble.empty());
    }

    static void begin(
            Optional<CustomItemDamage.DamageRange> damage,
            OptionalDouble criticalDamage,
            OptionalDouble criticalChance,
            OptionalDouble staminaCost) {
        // A null Optional is handled like an empty one, and both ends of the range become NaN.
        CustomItemDamage.DamageRange range = damage == null ? null : damage.orElse(null);
        STACK.get().push(new DamageValues(
                range == null ? Double.NaN : range.minimum(),
                range == null ? Double.NaN : range.maximum(),
                valueOrNaN(criticalDamage),
                valueOrNaN(criticalChance),
                valueOrNaN(staminaCost)));
    }

    /**
     * An end with nothing pushed does not throw; it only clears the thread-local, so extra ends
     * are tolerated.
     */
    public static void end() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    public static boolean isCapturing() {
        return !STACK.get().isEmpty();
    }

    public static OptionalDouble currentDamage() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        // This returns the range minimum, not a rolled value.
        double value = stack.peek().damage();
        return CustomItemDamage.isValid(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    public static Optional<CustomItemDamage.DamageRange> currentDamageRange() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        DamageValues values = stack.peek();
        // The range is returned only if both ends pass isValid and are in order; for example
        // stored values of 8 and 5 give empty.
        if (!CustomItemDamage.isValid(values.damage())
                || !CustomItemDamage.isValid(values.maximumDamage())
                || values.maximumDamage() < values.damage()) {
            return Optional.empty();
        }
        return Optional.of(new CustomItemDamage.DamageRange(values.damage(), values.maximumDamage()));
    }

    public static OptionalDouble currentCriticalDamage() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        double value = stack.peek().criticalDamage();
        return CustomItemDamage.isValid(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    public static OptionalDouble currentCriticalChance() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        double value = stack.peek().criticalChance();
        // Chance uses its own validity rule, separate from the one for damage amounts.
        return CustomItemDamage.isValidCriticalChance(value)
                ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    /**
     * The flag is set before the cost is checked, so stamina is reported at most once per begin,
     * and an invalid cost still uses up that one chance.
     */
    public static OptionalDouble consumeStaminaCost() {
        ArrayDeque<DamageValues> stack = STACK.get();
        if (stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        DamageValues values = stack.peek();
        if (values.staminaConsumed) {
            return OptionalDouble.empty();
        }
        values.staminaConsumed = true;
        return CustomWeaponProfile.isValidStaminaCost(values.staminaCost())
                ? OptionalDouble.of(values.staminaCost()) : OptionalDouble.empty();
    }

    /**
     * NaN marks a missing value so the record can hold plain doubles.
     */
    private static double valueOrNaN(OptionalDouble value) {
        return value != null && value.isPresent() ? value.getAsDouble() : Double.NaN;
    }

    /**
     * Entries are only ever read from the top of the stack, and popping an entry discards it.
     */
    private static final class DamageValues {
        private final double damage;
        private final double maximumDamage;
        private final double criticalDamage;
        private final double criticalChance;
        private final double staminaCost;
        /**
         * This is the only mutable field; consumeStaminaCost flips it so repeated calls within the
         * same begin return empty.
         */
        private boolean staminaConsumed;

        private DamageValues(
                double damage,
                double maximumDamage,
                double criticalDamage,
                double criticalChance,
                double staminaCost) {
            this.damage = damage;
            this.maximumDamage = maximumDamage;
            this.criticalDamage = criticalDamage;
            this.criticalChance = criticalChance;
            this.staminaCost = staminaCost;
        }

        private double damage() {
            return damage;
        }

        private double maximumDamage() {
            return maximumDamage;
        }

        private double criticalDamage() {
            return criticalDamage;
        }

        private double criticalChance() {
            return criticalChance;
        }

        private double staminaCost() {
            return staminaCost;
        }
    }
}
