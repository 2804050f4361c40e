// Stand-in for the game (Yarn: registry.Registries), written from the mod's callers.
package net.minecraft;

/** The static registries. Vanilla entries are the constants of class_1802 (items), class_3417 (sounds) etc.,
 * which register themselves when their class loads; the end of this class loads them, after registering the fluids. */
public class class_7923 {
    public static final class_2370<class_3414> field_41172 = new class_2370<>(class_5321.method_29180(new class_2960("sound_event"))); // SOUND_EVENT
    public static final class_2348<class_3611> field_41173 = new class_2348<>("empty", class_5321.method_29180(new class_2960("fluid"))); // FLUID
    public static final class_2370<class_1291> field_41174 = new class_2370<>(class_7924.field_41208); // STATUS_EFFECT
    public static final class_2348<class_2248> field_41175 = new class_2348<>("air", class_7924.field_41254); // BLOCK
    public static final class_2348<class_1299<?>> field_41177 = new class_2348<>("pig", class_7924.field_41266); // ENTITY_TYPE
    public static final class_2348<class_1792> field_41178 = new class_2348<>("air", class_7924.field_41197); // ITEM
    public static final class_2370<class_2396<?>> field_41180 = new class_2370<>(class_5321.method_29180(new class_2960("particle_type"))); // PARTICLE_TYPE
    public static final class_2370<class_2591<?>> field_41181 = new class_2370<>(class_5321.method_29180(new class_2960("block_entity_type"))); // BLOCK_ENTITY_TYPE
    public static final class_2370<class_3917<?>> field_41187 = new class_2370<>(class_7924.field_41207); // SCREEN_HANDLER
    public static final class_2370<class_1761> field_44687 = new class_2370<>(class_7924.field_44688); // ITEM_GROUP

    static {
        for (class_3611 fluid : new class_3611[] {class_3611.EMPTY, class_3611.FLOWING_WATER, class_3611.WATER, class_3611.FLOWING_LAVA, class_3611.LAVA}) {
            class_2378.method_10230(field_41173, new class_2960(fluid.name()), fluid);
        }
        bootstrap("net.minecraft.class_1802"); // Items
        bootstrap("net.minecraft.class_3417"); // SoundEvents
        bootstrap("net.minecraft.class_2398"); // ParticleTypes
        bootstrap("net.minecraft.class_1299"); // EntityType
        bootstrap("net.minecraft.class_1294"); // StatusEffects
    }

    private static void bootstrap(java.lang.String name) {
        try {
            Class.forName(name, true, class_7923.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
