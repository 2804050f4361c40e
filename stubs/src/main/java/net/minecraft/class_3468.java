// Stand-in for the game (Yarn: stat.Stats), written from the mod's callers.
package net.minecraft;

public class class_3468 {
    public static final class_3448<class_1792> field_15372 = new class_3448<>("used"); // USED
    public static final class_3448<class_2960> field_15419 = new class_3448<>("custom"); // CUSTOM
}
