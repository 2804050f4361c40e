/*
 * Keeps a per-thread stack of damage frames: open pushes one and closing the returned Scope pops
 * it. apply, isHeadshot and isCharged read only the top frame, and only when given the identical
 * source object that opened it. Any other source or an empty stack leaves damage unchanged and
 * reports false. Each open must be paired with closing its Scope, which try-with-resources
 * guarantees.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.ArrayDeque;

/** Thread-local stack of damage modifiers applied while a projectile hit is being processed. */
public final class ArcherProjectileDamageContext {
    private static final ThreadLocal<ArrayDeque<Frame>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private ArcherProjectileDamageContext() {}

    /**
     * Shorter overloads default to aptitude 1, no cap and no ammunition.
     */
    public static Scope open(Object source, double multiplier) {
        return open(source, multiplier, false, false, 1.0D);
    }

    public static Scope open(Object source, double multiplier, boolean headshot, boolean charged) {
        return open(source, multiplier, headshot, charged, 1.0D);
    }

    public static Scope open(Object source, double multiplier, boolean headshot, boolean charged,
                             double aptitudeDamageMultiplier) {
        return open(source, multiplier, headshot, charged, aptitudeDamageMultiplier, Float.MAX_VALUE);
    }

    public static Scope open(Object source, double multiplier, boolean headshot, boolean charged,
                             double aptitudeDamageMultiplier, double maximumDamage) {
        return open(source, multiplier, headshot, charged, aptitudeDamageMultiplier, maximumDamage,
                null, 0, false, false);
    }

    public static Scope open(Object source, double multiplier, boolean headshot, boolean charged,
                             double aptitudeDamageMultiplier, double maximumDamage,
                             ArcherArrowType ammunition, double armor, boolean undead, boolean player) {
        // Multiplier is clamped to 0.25–3 and aptitude to 1–1.05, with non-finite values becoming
        // 1. A non-finite cap becomes Float.MAX_VALUE and a finite one is at least 0.1.
        STACK.get().push(new Frame(source, sanitize(multiplier), sanitizeSkillMultiplier(aptitudeDamageMultiplier),
                headshot, charged, Double.isFinite(maximumDamage) ? Math.max(0.1D, maximumDamage) : Float.MAX_VALUE,
                ammunition, armor, undead, player));
        return new Scope();
    }

    /**
     * Example: damage 6, multiplier 1.5, aptitude 1.04 and ammunition base damage 8 (delta 2)
     * gives 6 × 1.5 × 1.04 + 2 = 11.36, then the cap applies. Non-finite or non-positive damage
     * passes through unchanged.
     */
    public static float apply(Object source, float originalDamage) {
        Frame frame = STACK.get().peek();
        if (frame == null || frame.source() != source || !Float.isFinite(originalDamage) || originalDamage <= 0.0F) {
            return originalDamage;
        }
        double ammunitionDelta = ArcherArrowEffectPolicy.baseDamage(frame.ammunition(), originalDamage,
                frame.armor(), frame.undead(), frame.player()) - originalDamage;
        return (float) Math.min(frame.maximumDamage(), originalDamage * frame.multiplier()
                * frame.skillMultiplier() + ammunitionDelta);
    }

    public static boolean isHeadshot(Object source) {
        Frame frame = STACK.get().peek();
        return frame != null && frame.source() == source && frame.headshot();
    }

    public static boolean isCharged(Object source) {
        Frame frame = STACK.get().peek();
        return frame != null && frame.source() == source && frame.charged();
    }

    static int depthForTests() { return STACK.get().size(); }

    private static double sanitize(double value) {
        if (!Double.isFinite(value)) return 1.0D;
        // Example: 5 becomes 3 and 0.1 becomes 0.25.
        return Math.max(0.25D, Math.min(3.0D, value));
    }

    private static double sanitizeSkillMultiplier(double value) {
        if (!Double.isFinite(value)) return 1.0D;
        return Math.max(1.0D, Math.min(1.05D, value));
    }

    private record Frame(Object source, double multiplier, double skillMultiplier, boolean headshot,
                         boolean charged, double maximumDamage, ArcherArrowType ammunition,
                         double armor, boolean undead, boolean player) {}

    public static final class Scope implements AutoCloseable {
        private boolean closed;
        private Scope() {}

        @Override
        public void close() {
            // The closed flag makes a second close a no-op, so it cannot pop a frame another scope
            // owns.
            if (closed) return;
            closed = true;
            ArrayDeque<Frame> stack = STACK.get();
            if (!stack.isEmpty()) stack.pop();
            // Removing the thread-local once empty drops the per-thread deque; the next get builds
            // a fresh one.
            if (stack.isEmpty()) STACK.remove();
        }
    }
}
