// Stand-in for the game (Yarn: entity.effect.StatusEffects), written from the mod's callers.
package net.minecraft;

/** The game's status effects the mod reads, registered under their ids. */
public class class_1294 {
    public static final class_1291 field_5904 = register("speed", true, 3402751); // SPEED
    public static final class_1291 field_5909 = register("slowness", false, 9154528); // SLOWNESS
    public static final class_1291 field_5917 = register("haste", true, 14270531); // HASTE
    public static final class_1291 field_5910 = register("strength", true, 16762624); // STRENGTH
    public static final class_1291 field_5916 = register("nausea", false, 5578058); // NAUSEA
    public static final class_1291 field_5924 = register("regeneration", true, 13458603); // REGENERATION
    public static final class_1291 field_5907 = register("resistance", true, 9520880); // RESISTANCE
    public static final class_1291 field_5918 = register("fire_resistance", true, 16750848); // FIRE_RESISTANCE
    public static final class_1291 field_5905 = register("invisibility", true, 16185078); // INVISIBILITY
    public static final class_1291 field_5919 = register("blindness", false, 2039587); // BLINDNESS
    public static final class_1291 field_5925 = register("night_vision", true, 12779366); // NIGHT_VISION
    public static final class_1291 field_5911 = register("weakness", false, 4738376); // WEAKNESS
    public static final class_1291 field_5899 = register("poison", false, 8889187); // POISON
    public static final class_1291 field_5920 = register("wither", false, 7561558); // WITHER
    public static final class_1291 field_5898 = register("absorption", true, 2445989); // ABSORPTION
    public static final class_1291 field_5912 = register("glowing", true, 9740385); // GLOWING
    public static final class_1291 field_5902 = register("levitation", false, 13565951); // LEVITATION
    public static final class_1291 field_38092 = register("darkness", false, 2696993); // DARKNESS

    private static class_1291 register(String id, boolean beneficial, int color) {
        return class_2378.method_10230(class_7923.field_41174, new class_2960(id), new class_1291(beneficial, color));
    }
}
