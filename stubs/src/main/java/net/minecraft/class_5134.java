// Stand-in for the game (Yarn: entity.attribute.EntityAttributes), written from the mod's callers.
package net.minecraft;

/**
 * These attributes are only constructed here and never registered, whereas the game registers each
 * one under an id in the attribute registry.
 */
public class class_5134 {
    public static final class_1320 field_23716 = new class_1320("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D); // GENERIC_MAX_HEALTH
    public static final class_1320 field_23717 = new class_1320("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D); // GENERIC_FOLLOW_RANGE
    public static final class_1320 field_23718 = new class_1320("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D); // GENERIC_KNOCKBACK_RESISTANCE
    public static final class_1320 field_23719 = new class_1320("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D); // GENERIC_MOVEMENT_SPEED
    public static final class_1320 field_23720 = new class_1320("attribute.name.generic.flying_speed", 0.4D, 0.0D, 1024.0D); // GENERIC_FLYING_SPEED
    public static final class_1320 field_23721 = new class_1320("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D); // GENERIC_ATTACK_DAMAGE
    public static final class_1320 field_23722 = new class_1320("attribute.name.generic.attack_knockback", 0.0D, 0.0D, 5.0D); // GENERIC_ATTACK_KNOCKBACK
    public static final class_1320 field_23723 = new class_1320("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D); // GENERIC_ATTACK_SPEED
    public static final class_1320 field_23724 = new class_1320("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D); // GENERIC_ARMOR
    public static final class_1320 field_23725 = new class_1320("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D); // GENERIC_ARMOR_TOUGHNESS
    public static final class_1320 field_23726 = new class_1320("attribute.name.generic.luck", 0.0D, -1024.0D, 1024.0D); // GENERIC_LUCK
}
