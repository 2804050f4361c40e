// Stand-in for the game (Yarn: item.Items), written from the mod's callers.
package net.minecraft;

/** The vanilla items that the mod names, each registered in class_7923.field_41178 under its game id. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793())); // AIR
    /**
     * Brown mushroom is a plain item in this stub, while the game's is a block item that places
     * the brown mushroom block.
     */
    public static final class_1792 field_17516 = register("brown_mushroom", new class_1792(new class_1792.class_1793())); // BROWN_MUSHROOM
    public static final class_1792 field_8077 = register("barrier", new class_1792(new class_1792.class_1793())); // BARRIER
    public static final class_1792 field_8713 = register("coal", new class_1792(new class_1792.class_1793())); // COAL
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793())); // IRON_INGOT
    public static final class_1792 field_8397 = register("gold_nugget", new class_1792(new class_1792.class_1793())); // GOLD_NUGGET
    public static final class_1792 field_8759 = register("lapis_lazuli", new class_1792(new class_1792.class_1793())); // LAPIS_LAZULI
    public static final class_1792 field_27063 = register("amethyst_shard", new class_1792(new class_1792.class_1793())); // AMETHYST_SHARD
    public static final class_1792 field_8371 = register("iron_sword", new class_1829(5.0F, -2.4F, new class_1792.class_1793().method_7895(250))); // IRON_SWORD
    public static final class_1792 field_8403 = register("iron_pickaxe", new class_1810(new class_1792.class_1793().method_7895(250))); // IRON_PICKAXE
    public static final class_1792 field_8691 = register("oak_door", new class_1747(class_2246.field_10149, new class_1792.class_1793())); // OAK_DOOR (a TallBlockItem in the game)
    public static final class_1792 field_8789 = register("red_bed", new class_1747(class_2246.field_10069, new class_1792.class_1793().method_7889(1))); // RED_BED (a BedItem in the game)
    public static final class_1792 field_8303 = register("golden_hoe", new class_1794(new class_1792.class_1793().method_7895(32))); // GOLDEN_HOE
    public static final class_1792 field_8276 = register("string", new class_1792(new class_1792.class_1793())); // STRING
    public static final class_1792 field_8054 = register("gunpowder", new class_1792(new class_1792.class_1793())); // GUNPOWDER
    public static final class_1792 field_8743 = register("iron_helmet", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41934, new class_1792.class_1793())); // IRON_HELMET
    public static final class_1792 field_8550 = register("bucket", new class_1755(class_3611.EMPTY, new class_1792.class_1793().method_7889(16))); // BUCKET
    public static final class_1792 field_8705 = register("water_bucket", new class_1755(class_3611.WATER, new class_1792.class_1793().method_7896(field_8550).method_7889(1))); // WATER_BUCKET
    public static final class_1792 field_8187 = register("lava_bucket", new class_1755(class_3611.LAVA, new class_1792.class_1793().method_7896(field_8550).method_7889(1))); // LAVA_BUCKET
    /**
     * Snowball is a plain item here with only its stack size of 16, while the game's snowball item
     * throws a snowball when used.
     */
    public static final class_1792 field_8543 = register("snowball", new class_1792(new class_1792.class_1793().method_7889(16))); // SNOWBALL
    public static final class_1792 field_8407 = register("paper", new class_1792(new class_1792.class_1793())); // PAPER
    public static final class_1792 field_8777 = register("slime_ball", new class_1792(new class_1792.class_1793())); // SLIME_BALL
    public static final class_1792 field_8606 = register("bone", new class_1792(new class_1792.class_1793())); // BONE
    public static final class_1792 field_8479 = register("sugar", new class_1792(new class_1792.class_1793())); // SUGAR
    /**
     * Written book is a plain item here, while the game's written book item opens the book and
     * handles its page NBT.
     */
    public static final class_1792 field_8360 = register("written_book", new class_1792(new class_1792.class_1793().method_7889(16))); // WRITTEN_BOOK
    /**
     * Rotten flesh and spider eye get no food settings here, so they cannot be eaten as they can
     * in the game.
     */
    public static final class_1792 field_8511 = register("rotten_flesh", new class_1792(new class_1792.class_1793())); // ROTTEN_FLESH
    public static final class_1792 field_8183 = register("blaze_powder", new class_1792(new class_1792.class_1793())); // BLAZE_POWDER
    public static final class_1792 field_8469 = register("glass_bottle", new class_1792(new class_1792.class_1793())); // GLASS_BOTTLE
    public static final class_1792 field_8574 = register("potion", new class_1812(new class_1792.class_1793().method_7889(1))); // POTION
    public static final class_1792 field_8680 = register("spider_eye", new class_1792(new class_1792.class_1793())); // SPIDER_EYE
    public static final class_1792 field_8711 = register("fermented_spider_eye", new class_1792(new class_1792.class_1793())); // FERMENTED_SPIDER_EYE
    public static final class_1792 field_8601 = register("glowstone_dust", new class_1792(new class_1792.class_1793())); // GLOWSTONE_DUST
    public static final class_1792 field_8725 = register("redstone", new class_1792(new class_1792.class_1793())); // REDSTONE
    /**
     * Fire charge, lead and firework rocket are plain items here, with none of their own use
     * behaviour from the game.
     */
    public static final class_1792 field_8814 = register("fire_charge", new class_1792(new class_1792.class_1793())); // FIRE_CHARGE
    public static final class_1792 field_8884 = register("flint_and_steel", new class_1786(new class_1792.class_1793().method_7895(64))); // FLINT_AND_STEEL
    public static final class_1792 field_8719 = register("lead", new class_1792(new class_1792.class_1793())); // LEAD
    public static final class_1792 field_8107 = register("arrow", new class_1744(new class_1792.class_1793())); // ARROW
    public static final class_1792 field_8102 = register("bow", new class_1753(new class_1792.class_1793().method_7895(384))); // BOW
    public static final class_1792 field_8255 = register("shield", new class_1819(new class_1792.class_1793().method_7895(336))); // SHIELD
    public static final class_1792 field_8639 = register("firework_rocket", new class_1792(new class_1792.class_1793())); // FIREWORK_ROCKET
    /**
     * Honey bottle keeps only the bottle remainder and the stack size of 16 here; in the game it
     * is a drinkable honey bottle item.
     */
    public static final class_1792 field_20417 = register("honey_bottle", new class_1792(new class_1792.class_1793().method_7896(field_8469).method_7889(16))); // HONEY_BOTTLE

    private static class_1792 register(java.lang.String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
    }
}
