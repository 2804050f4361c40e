// Stand-in for the game (Yarn: particle.ParticleTypes), written from the mod's callers.
package net.minecraft;

/** The vanilla particle types that the mod names. Their game ids are not known here, so each is registered under
 * "minecraft:" + its intermediary field name (dust, which the mod builds as class_2390 effects, under "minecraft:dust"). */
public class class_2398 {
    public static final class_2396<class_2390> field_11212 = class_2378.method_10230(class_7923.field_41180, new class_2960("dust"), new class_2396<class_2390>(false) {}); // DUST
    public static final class_2400 field_11201 = register("field_11201");
    public static final class_2400 field_11202 = register("field_11202");
    public static final class_2400 field_11204 = register("field_11204");
    public static final class_2400 field_11205 = register("field_11205");
    public static final class_2400 field_11207 = register("field_11207");
    public static final class_2400 field_11209 = register("field_11209");
    public static final class_2400 field_11211 = register("field_11211");
    public static final class_2400 field_11215 = register("field_11215");
    public static final class_2400 field_11220 = register("field_11220");
    public static final class_2400 field_11225 = register("field_11225");
    public static final class_2400 field_11226 = register("field_11226");
    public static final class_2400 field_11227 = register("field_11227");
    public static final class_2400 field_11237 = register("field_11237");
    public static final class_2400 field_11240 = register("field_11240");
    public static final class_2400 field_11249 = register("field_11249");
    public static final class_2400 field_11251 = register("field_11251");
    public static final class_2400 field_17430 = register("field_17430");
    public static final class_2400 field_17741 = register("field_17741");
    public static final class_2400 field_17909 = register("field_17909");
    public static final class_2400 field_22246 = register("field_22246");
    public static final class_2400 field_23190 = register("field_23190");
    public static final class_2400 field_28013 = register("field_28013");
    public static final class_2400 field_28803 = register("field_28803");
    public static final class_2400 field_29644 = register("field_29644");

    private static class_2400 register(java.lang.String id) {
        return class_2378.method_10230(class_7923.field_41180, new class_2960(id), new class_2400(false));
    }
}
