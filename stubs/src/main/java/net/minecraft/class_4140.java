// Stand-in for the game (Yarn: entity.ai.brain.MemoryModuleType), written from the mod's callers.
package net.minecraft;

/** A kind of brain memory (keys only; brains here start empty). The mod's code does not name the memories, so only their value types are known. */
public class class_4140<U> {
    public static final class_4140<class_1657> field_18444 = new class_4140<>("nearest_visible_player"); // a player memory
    public static final class_4140<Object> field_18445 = new class_4140<>("walk_target"); // a movement memory
    public static final class_4140<Object> field_18446 = new class_4140<>("look_target"); // a movement memory
    public static final class_4140<java.util.UUID> field_22333 = new class_4140<>("angry_at"); // ANGRY_AT
    public static final class_4140<class_1657> field_22342 = new class_4140<>("nearest_targetable_player"); // a player memory
    public static final class_4140<class_1657> field_22354 = new class_4140<>("nearest_visible_targetable_player"); // a player memory
    public static final class_4140<class_1309> field_22355 = new class_4140<>("attack_target"); // ATTACK_TARGET
    public static final class_4140<class_1309> field_30243 = new class_4140<>("nearest_attackable"); // an attack memory

    private final String id;

    private class_4140(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
