// Stand-in for the game (Yarn: entity.damage.DamageTypes), written from the mod's callers.
package net.minecraft;

/** Keys of the game's damage types the mod uses. */
public interface class_8111 {
    class_5321<class_8110> field_42320 = of("player_attack"); // PLAYER_ATTACK
    class_5321<class_8110> field_42321 = of("arrow"); // ARROW
    class_5321<class_8110> field_42360 = of("mob_attack"); // MOB_ATTACK
    class_5321<class_8110> field_42349 = of("magic"); // MAGIC
    class_5321<class_8110> field_42329 = of("indirect_magic"); // INDIRECT_MAGIC
    class_5321<class_8110> field_42347 = of("out_of_world"); // OUT_OF_WORLD
    class_5321<class_8110> field_42348 = of("generic"); // GENERIC
    class_5321<class_8110> field_44869 = of("generic_kill"); // GENERIC_KILL

    private static class_5321<class_8110> of(String id) { return class_5321.method_29179(class_7924.field_42534, new class_2960(id)); }
}
