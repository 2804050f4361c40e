/*
 * Keeps per-stack lockpick state in NBT: a random UUID identity created the first time it is asked
 * for, and a count of successful openings kept within 0..MAX_SUCCESSFUL_OPENINGS. `identity` and
 * `hasIdentity` let callers recognise the same stack again. `recordSuccessfulOpening` advances the
 * count and reports when an opening uses up the pick. The count is mirrored into `method_7974` so
 * the damage bar follows it, and the tooltip shows the openings left.
 */
package fr.renrenix.rp.items;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

public final class LockpickItem extends class_1792 {
    public static final int MAX_SUCCESSFUL_OPENINGS = 3;

    private static final String ID_TAG = "RenrenixLockpickId";
    private static final String SUCCESS_TAG = "RenrenixLockpickSuccessfulOpenings";

    public LockpickItem(final class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * The first call on a fresh stack writes a new random UUID into its NBT, and later calls
     * return that stored value.
     */
    public static UUID identity(final class_1799 stack) {
        final class_2487 tag = stack.method_7948();
        if (!tag.method_25928(ID_TAG)) {
            tag.method_25927(ID_TAG, UUID.randomUUID());
        }
        return tag.method_25926(ID_TAG);
    }

    /**
     * Unlike `identity`, this never creates a tag, so a stack that was never given an identity
     * does not match.
     */
    public static boolean hasIdentity(final class_1799 stack, final UUID expected) {
        if (stack == null || stack.method_7960() || expected == null) return false;
        final class_2487 tag = stack.method_7969();
        return tag != null
                && tag.method_10573(ID_TAG, 11)
                && expected.equals(tag.method_25926(ID_TAG));
    }

    public static int successfulOpenings(final class_1799 stack) {
        // Null or empty stacks count as fully used. A stored count is clamped to 0..3, so a stored
        // 7 reads as 3 and a negative value reads as 0.
        if (stack == null || stack.method_7960()) return MAX_SUCCESSFUL_OPENINGS;
        final class_2487 tag = stack.method_7969();
        final int raw = tag == null ? 0 : tag.method_10550(SUCCESS_TAG);
        return Math.max(0, Math.min(MAX_SUCCESSFUL_OPENINGS, raw));
    }

    /** Returns true when this successful opening consumes the lockpick. */
    public static boolean recordSuccessfulOpening(final class_1799 stack) {
        // With the cap at 3, counts 0 and 1 become 1 and 2, are stored and return false. At count
        // 2 the next value is 3, which returns true without writing, so the stored count never
        // reaches 3.
        final int next = successfulOpenings(stack) + 1;
        if (next >= MAX_SUCCESSFUL_OPENINGS) return true;
        stack.method_7948().method_10569(SUCCESS_TAG, next);
        // Damage is set to the same count, so the bar shows the openings already used.
        stack.method_7974(next);
        return false;
    }

    /**
     * Reapplies the clamped stored count as damage, so the bar agrees with the tag.
     */
    public static void synchronizeDamageBar(final class_1799 stack) {
        if (stack == null || stack.method_7960()) return;
        stack.method_7974(successfulOpenings(stack));
    }

    @Override
    public boolean method_7878(final class_1799 stack, final class_1799 ingredient) {
        return false;
    }

    @Override
    public void method_7851(
            final class_1799 stack,
            final class_1937 world,
            final List<class_2561> tooltip,
            final class_1836 context
    ) {
        // Remaining is 3 minus the clamped count: 2 after one success, and 0 for an empty stack.
        final int remaining = Math.max(0, MAX_SUCCESSFUL_OPENINGS - successfulOpenings(stack));
        tooltip.add(class_2561.method_43469("item.renrenix_rp.crocheteur.tooltip", remaining)
                .method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("item.renrenix_rp.crocheteur.warning")
                .method_27692(class_124.field_1079));
    }
}
