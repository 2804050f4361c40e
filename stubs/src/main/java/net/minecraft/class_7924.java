// Stand-in for the game (Yarn: registry.RegistryKeys), written from the mod's callers.
package net.minecraft;

/** The keys of the registries. */
public class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(new class_2960("item")); // ITEM
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.method_29180(new class_2960("block")); // BLOCK
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.method_29180(new class_2960("entity_type")); // ENTITY_TYPE
    public static final class_5321<class_2378<class_8110>> field_42534 = class_5321.method_29180(new class_2960("damage_type")); // DAMAGE_TYPE
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(new class_2960("dimension")); // WORLD
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.method_29180(new class_2960("worldgen/biome")); // BIOME
    public static final class_5321<class_2378<class_1291>> field_41208 = class_5321.method_29180(new class_2960("mob_effect")); // STATUS_EFFECT
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.method_29180(new class_2960("creative_mode_tab")); // ITEM_GROUP
    public static final class_5321<class_2378<class_3917<?>>> field_41207 = class_5321.method_29180(new class_2960("menu")); // SCREEN_HANDLER
}
