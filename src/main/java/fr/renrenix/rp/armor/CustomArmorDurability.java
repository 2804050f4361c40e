/*
 * Keeps an optional custom maximum in the ROOT_NBT_KEY compound shared with CustomArmorProtection,
 * and rescales the stack's damage whenever that maximum changes. configured returns 0 when the
 * value is missing, carries another version, or is not a whole number from 1 to MAXIMUM. set and
 * reset read method_7936 and method_7919 before touching the tag. They then store rescaleDamage's
 * result through method_7974.
 */
package fr.renrenix.rp.armor;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

public final class CustomArmorDurability {
    public static final String KEY = "CustomArmorDurability";
    public static final String VERSION = "CustomArmorDurabilityVersion";
    public static final int MAXIMUM = 1_000_000;

    private CustomArmorDurability() {
    }

    public static int configured(class_1799 stack) {
        return stack == null || stack.method_7960() ? 0 : read(stack.method_7941(CustomArmorProtection.ROOT_NBT_KEY));
    }

    static int read(class_2487 root) {
        // 99 matches any numeric NBT tag type
        if (root == null
            || !root.method_10573(KEY, 99)
            || !root.method_10573(VERSION, 99)
            || root.method_10550(VERSION) != CustomArmorProtection.DATA_VERSION) {
            return 0;
        }

        // Read as a double so fractional or oversized stored values are rejected instead of
        // truncated; for example, 2.5 fails the rint check.
        double value = root.method_10574(KEY);
        if (value < 1 || value > MAXIMUM || value != Math.rint(value)) {
            return 0;
        }
        return (int) value;
    }

    public static void set(class_1799 stack, int maximum) {
        if (stack == null || stack.method_7960() || maximum < 1 || maximum > MAXIMUM) {
            throw new IllegalArgumentException("Durabilité hors limites.");
        }

        int oldMaximum = stack.method_7936();
        int oldDamage = stack.method_7919();
        class_2487 root = stack.method_7911(CustomArmorProtection.ROOT_NBT_KEY);
        root.method_10569(KEY, maximum);
        root.method_10569(VERSION, CustomArmorProtection.DATA_VERSION);
        stack.method_7974(rescaleDamage(oldDamage, oldMaximum, maximum));
    }

    public static boolean reset(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        class_2487 root = stack.method_7941(CustomArmorProtection.ROOT_NBT_KEY);
        if (root == null || !root.method_10545(KEY)) {
            return false;
        }

        int oldMaximum = stack.method_7936();
        int oldDamage = stack.method_7919();
        root.method_10551(KEY);
        root.method_10551(VERSION);
        // The shared compound is dropped only when nothing else, such as the protection keys, is
        // left in it.
        if (root.method_33133()) {
            stack.method_7983(CustomArmorProtection.ROOT_NBT_KEY);
        }
        // The new maximum is read after the key is removed, so it is what method_7936 reports
        // without the custom value.
        stack.method_7974(rescaleDamage(oldDamage, oldMaximum, stack.method_7936()));
        return true;
    }

    /**
     * Example: damage 3 of 10 moved to maximum 4 gives (12 + 9) / 10 = 2. The long product keeps
     * damage times a maximum near MAXIMUM from overflowing int.
     */
    static int rescaleDamage(int damage, int oldMaximum, int newMaximum) {
        if (newMaximum <= 0 || damage <= 0) {
            return 0;
        }
        if (oldMaximum <= 0) {
            return Math.min(damage, newMaximum);
        }

        // Keep the same damage ratio, rounding up, capped at the new maximum
        return (int) Math.min(newMaximum, ((long) damage * newMaximum + oldMaximum - 1L) / oldMaximum);
    }
}
