// Stand-in for the game (Yarn: entity.ai.TargetPredicate), written from the mod's callers.
package net.minecraft;

/** Whether a mob may target an entity: alive, attackable, in range and (unless told otherwise) visible. */
public class class_4051 {
    public static final class_4051 field_18092 = method_36625(); // DEFAULT
    private final boolean attackable;
    private double baseMaxDistance = -1.0D;
    private boolean respectsVisibility = true;
    private boolean useDistanceScalingFactor = true;
    private java.util.function.Predicate<class_1309> predicate;

    private class_4051(boolean attackable) { this.attackable = attackable; }

    public static class_4051 method_36625() { return new class_4051(true); } // createAttackable

    public static class_4051 method_36626() { return new class_4051(false); } // createNonAttackable

    public class_4051 method_18418(double baseMaxDistance) { this.baseMaxDistance = baseMaxDistance; return this; } // setBaseMaxDistance

    public class_4051 method_36627() { this.respectsVisibility = false; return this; } // ignoreVisibility

    public class_4051 method_18424() { this.useDistanceScalingFactor = false; return this; } // ignoreDistanceScalingFactor

    public class_4051 method_18420(java.util.function.Predicate<class_1309> predicate) { this.predicate = predicate; return this; } // setPredicate

    public boolean method_18419(class_1309 tester, class_1309 target) { // test
        if (tester == target || target.method_7325() || !target.method_5805()) return false;
        if (predicate != null && !predicate.test(target)) return false;
        // With no tester, the game also rejects attackable targets on peaceful difficulty, and
        // this stub skips that check.
        if (tester == null) return !attackable || target.method_5732();
        if (attackable && (!target.method_5732() || tester.method_5722(target))) return false;
        if (baseMaxDistance > 0.0D) {
            // Range scales by a fixed 0.07 here; the game works out the factor from the target,
            // such as sneaking and worn armour.
            double max = Math.max(baseMaxDistance * (useDistanceScalingFactor && target.method_5767() ? 0.07D : 1.0D), 2.0D);
            if (tester.method_5649(target.method_23317(), target.method_23318(), target.method_23321()) > max * max) return false;
        }
        return !respectsVisibility || !(tester instanceof class_1308) || tester.method_6057(target);
    }
}
