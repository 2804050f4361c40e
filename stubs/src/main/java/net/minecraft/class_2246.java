// Stand-in for the game (Yarn: block.Blocks), written from the mod's callers.
package net.minecraft;

/** The game's blocks the mod reads, registered in the block registry under their ids. */
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new AirBlock(class_4970.class_2251.method_9637().method_9634().method_42327().method_26250().method_51371())); // AIR
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_9629(1.5F, 6.0F))); // STONE
    public static final class_2248 field_10219 = register("grass_block", new GrassBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15999).method_9632(0.6F))); // GRASS_BLOCK
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16000).method_9632(0.5F))); // DIRT
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_15996).method_9629(2.0F, 3.0F))); // OAK_PLANKS
    public static final class_2248 field_10075 = register("dark_oak_planks", new class_2248(class_4970.class_2251.method_9637().method_9629(2.0F, 3.0F))); // DARK_OAK_PLANKS
    /**
     * Water and lava have no level property here, so each such block gives its fluid's default
     * state. The game's fluid block keeps a level from 0 to 15 and maps it to a fluid state.
     */
    public static final class_2248 field_10382 = register("water", new FluidBlock(class_3611.WATER, class_4970.class_2251.method_9637().method_31710(class_3620.field_16019).method_9634().method_9632(100.0F).method_42327().method_51371())); // WATER
    public static final class_2248 field_10164 = register("lava", new FluidBlock(class_3611.LAVA, class_4970.class_2251.method_9637().method_9634().method_9632(100.0F).method_9631(state -> 15).method_42327().method_51371())); // LAVA
    public static final class_2248 field_10442 = register("diamond_ore", new class_2248(class_4970.class_2251.method_9637().method_9629(3.0F, 3.0F))); // DIAMOND_ORE
    public static final class_2248 field_10056 = register("stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_9629(1.5F, 6.0F))); // STONE_BRICKS
    /**
     * Fire and soul fire are plain blocks that only give light; the game gives each its own fire
     * block type, which hurts entities inside it.
     */
    public static final class_2248 field_10036 = register("fire", new class_2248(class_4970.class_2251.method_9637().method_9634().method_9631(state -> 15).method_51371())); // FIRE
    public static final class_2248 field_22089 = register("soul_fire", new class_2248(class_4970.class_2251.method_9637().method_9634().method_9631(state -> 10).method_51371())); // SOUL_FIRE
    public static final class_2248 field_10034 = register("chest", new class_2281(class_4970.class_2251.method_9637().method_9632(2.5F))); // CHEST
    public static final class_2248 field_10380 = register("trapped_chest", new class_2281(class_4970.class_2251.method_9637().method_9632(2.5F))); // TRAPPED_CHEST
    /**
     * A plain block here; the game's enchanting table opens an enchanting screen when used.
     */
    public static final class_2248 field_10485 = register("enchanting_table", new class_2248(class_4970.class_2251.method_9637().method_9629(5.0F, 1200.0F).method_9631(state -> 7))); // ENCHANTING_TABLE
    public static final class_2248 field_10105 = register("chipped_anvil", new class_2199(class_4970.class_2251.method_9637().method_9629(5.0F, 1200.0F).method_50012(class_3619.field_15972))); // CHIPPED_ANVIL
    /**
     * A plain block here; the game's magma block hurts entities standing on it.
     */
    public static final class_2248 field_10092 = register("magma_block", new class_2248(class_4970.class_2251.method_9637().method_9632(0.5F).method_9631(state -> 3))); // MAGMA_BLOCK
    public static final class_2248 field_10499 = register("barrier", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.8F).method_42327().method_22488())); // BARRIER
    public static final class_2248 field_16328 = register("barrel", new class_2248(class_4970.class_2251.method_9637().method_9632(2.5F))); // BARREL
    /**
     * Light is 15 in every state here, even unlit; the game's campfire gives 15 only while lit.
     */
    public static final class_2248 field_17350 = register("campfire", new class_3922(true, 1, class_4970.class_2251.method_9637().method_9632(2.0F).method_9631(state -> 15).method_22488())); // CAMPFIRE
    public static final class_2248 field_10069 = register("red_bed", new class_2244(class_4970.class_2251.method_9637().method_9632(0.2F).method_22488())); // RED_BED
    public static final class_2248 field_10149 = register("oak_door", new class_2323(class_4970.class_2251.method_9637().method_31710(class_3620.field_15996).method_9632(3.0F).method_22488())); // OAK_DOOR
    // Copy sources of the mod's own blocks; the mod's code does not say which game blocks these are, so their ids here are placeholders.
    public static final class_2248 field_10002 = register("field_10002", new class_2248(class_4970.class_2251.method_9637().method_9632(1.5F)));
    public static final class_2248 field_27119 = register("field_27119", new class_2248(class_4970.class_2251.method_9637().method_9629(3.0F, 6.0F)));
    public static final class_2248 field_28900 = register("field_28900", new class_2248(class_4970.class_2251.method_9637().method_9629(3.5F, 6.0F)));

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960(id), block);
    }

    /** Air: nothing to hit, so its outline is empty. */
    private static final class AirBlock extends class_2248 {
        AirBlock(class_4970.class_2251 settings) { super(settings); }

        @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); } // getOutlineShape
    }

    /** A block whose state holds a fluid (water, lava). */
    private static final class FluidBlock extends class_2248 {
        private final class_3611 fluid;

        FluidBlock(class_3611 fluid, class_4970.class_2251 settings) { super(settings); this.fluid = fluid; }

        @Override public class_3610 method_9545(class_2680 state) { return fluid.method_15785(); } // getFluidState

        @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); }
    }

    /** Grass: bone meal grows nothing here (plants and world generation are not simulated). */
    private static final class GrassBlock extends class_2248 implements class_2256 {
        GrassBlock(class_4970.class_2251 settings) { super(settings); }

        @Override public boolean method_9651(class_4538 world, class_2338 pos, class_2680 state, boolean isClient) { return world.method_8320(pos.method_10084()).method_26215(); }

        @Override public boolean method_9650(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) { return true; }

        @Override public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {}
    }
}
