package fr.renrenix.rp.magic;

import java.util.ArrayDeque;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Small per-thread bridge between one cast tick and Minecraft damage mixins. */
public final class RenrenixMagicDamageContext {
    /**
     * Each thread keeps a stack of frames so a nested cast gets its own limits and outcome. The
     * stack is removed once emptied, so no state outlives the outermost cast.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> STACK = new ThreadLocal<>();

    private RenrenixMagicDamageContext() {
    }

    /** Starts a physical magic hit. Reaching Minecraft's hurt code is not proof of success. */
    public static void begin() {
        // This frame has a null caster, so caster() returns null while it is on top.
        begin(null);
    }

    /** Starts one cast frame for pipeline limits and delayed self feedback. */
    public static void begin(class_3222 caster) {
        ArrayDeque<Frame> stack = STACK.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            STACK.set(stack);
        }

        stack.push(new Frame(caster));
    }

    public static void end() {
        // Discards the outcome. Every begin must be matched by exactly one end call, or the frames
        // pile up on this thread.
        endAndTakeOutcome();
    }

    public static boolean isActive() {
        ArrayDeque<Frame> stack = STACK.get();

        return stack != null && !stack.isEmpty();
    }

    public static class_3222 caster() {
        Frame frame = current();

        return frame == null ? null : frame.caster;
    }

    /** Clamps per action: repeated impacts from one pipeline tick cannot reuse the whole cap. */
    public static float limitDamage(float amount) {
        Frame frame = current();

        // With no active frame, amounts pass through unchanged.
        return frame == null ? amount : MagicCombatPolicy.boundedAmount(amount, frame.damageLimit);
    }

    public static float limitHealing(float amount) {
        Frame frame = current();

        return frame == null ? amount : MagicCombatPolicy.boundedAmount(amount, frame.healingLimit);
    }

    /**
     * Only the top frame is changed. The returned handle restores the values captured here, so
     * handles must be closed in reverse order of opening. With no frame, the handle does nothing.
     */
    public static Limits limits(float damage, float healing) {
        Frame frame = current();
        if (frame == null) {
            return () -> {};
        }

        float previousDamage = frame.damageLimit;
        float previousHealing = frame.healingLimit;
        frame.damageLimit = MagicCombatPolicy.boundedAmount(damage, Float.MAX_VALUE);
        frame.healingLimit = MagicCombatPolicy.boundedAmount(healing, Float.MAX_VALUE);

        return () -> {
            frame.damageLimit = previousDamage;
            frame.healingLimit = previousHealing;
        };
    }

    /** A self HUD waits until the immediate pipeline no longer needs to replace its context. */
    public static boolean deferActionBar(class_3222 recipient, class_2561 message) {
        Frame frame = current();
        if (frame == null || frame.caster != recipient || message == null) {
            return false;
        }

        // Only the last deferred message of a frame survives; a later call replaces an earlier
        // one.
        frame.feedback = new ActionBarFeedback(recipient, message);

        return true;
    }

    /** Distinguishes contact with a real target from contact with a training dummy. */
    public static void recordDamageTarget(boolean trainingDummy) {
        Frame frame = current();
        if (frame == null) {
            return;
        }

        if (trainingDummy) {
            frame.trainingDummyTouched = true;
        } else {
            frame.realTargetTouched = true;
        }
    }

    /** An already saturated debuff proves the correct target, but must not feed practice progression. */
    public static void recordStatusEffectTarget(boolean trainingDummy, boolean accepted,
            int previousAmplifier, int requestedAmplifier) {
        // Counts as a change only for a new effect or a stronger one. For example, previous 1 and
        // requested 2 counts; previous 1 and requested 1 does not.
        recordNonDamageTarget(trainingDummy, accepted
                && (previousAmplifier < 0 || requestedAmplifier > previousAmplifier));
    }

    /** A capped heal is a valid target, not productive new healing practice. */
    public static void recordHealingTarget(boolean trainingDummy, float healthBefore, float healthAfter) {
        recordNonDamageTarget(trainingDummy, healthAfter > healthBefore);
    }

    private static void recordNonDamageTarget(boolean trainingDummy, boolean changed) {
        Frame frame = current();
        if (frame == null) {
            return;
        }

        // This is set even when nothing changed, so an unproductive heal or debuff on a real
        // target blocks progression.
        frame.nonDamageObserved = true;
        if (trainingDummy) {
            frame.trainingDummyTouched = true;
        } else if (changed) {
            frame.realTargetTouched = true;
        }
    }

    public static ActionBarFeedback endAndTakeFeedback() {
        return endAndTakeOutcome().feedback();
    }

    public static CastOutcome endAndTakeOutcome() {
        ArrayDeque<Frame> stack = STACK.get();
        if (stack == null || stack.isEmpty()) {
            // Calling this with no frame is harmless and yields an outcome with null feedback.
            return CastOutcome.EMPTY;
        }

        Frame frame = stack.pop();
        if (stack.isEmpty()) {
            STACK.remove();
        }

        return new CastOutcome(frame.feedback, frame.trainingDummyTouched,
                frame.realTargetTouched, frame.nonDamageObserved);
    }

    private static Frame current() {
        ArrayDeque<Frame> stack = STACK.get();

        return stack == null ? null : stack.peek();
    }

    public interface Limits extends AutoCloseable {
        @Override
        void close();
    }

    private static final class Frame {
        private final class_3222 caster;
        private ActionBarFeedback feedback;
        private boolean trainingDummyTouched;
        private boolean realTargetTouched;
        private boolean nonDamageObserved;
        private float damageLimit = Float.MAX_VALUE;
        private float healingLimit = Float.MAX_VALUE;

        private Frame(class_3222 caster) {
            this.caster = caster;
        }
    }

    public record CastOutcome(ActionBarFeedback feedback,
            boolean trainingDummyTouched, boolean realTargetTouched, boolean nonDamageObserved) {
        private static final CastOutcome EMPTY = new CastOutcome(null, false, false, false);

        /** A real player remains progressable when he is another valid victim in the same area. */
        public boolean progressionAllowed() {
            // Progression is refused when only unchanged non-damage effects were seen, or when
            // only a dummy was touched. A cast that touched nothing stays allowed.
            if (nonDamageObserved && !realTargetTouched) {
                return false;
            }

            return !trainingDummyTouched || realTargetTouched;
        }
    }

    public record ActionBarFeedback(class_3222 recipient, class_2561 message) {
        public ActionBarFeedback {
            Objects.requireNonNull(recipient, "recipient");
            Objects.requireNonNull(message, "message");
        }

        public void send() {
            recipient.method_7353(message, true);
        }
    }
}
