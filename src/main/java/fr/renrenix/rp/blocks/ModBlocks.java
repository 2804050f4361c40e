/*
 * Registers nine blocks and seven block items under the "renrenix_rp" namespace through static
 * fields, so everything is registered when the class first initialises. Calling the empty
 * register() triggers that initialisation. Field order is registration order: all blocks come
 * first, then the items that wrap them under the same ids. The justice crystal and the alembic
 * collision guard get no item here.
 */
package fr.renrenix.rp.blocks;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2742;
import net.minecraft.class_2960;
import net.minecraft.class_3619;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public final class ModBlocks {
    /**
     * Each settings chain starts by copying the settings of a class_2246 block, then overrides
     * some values; later calls in the chain replace copied ones.
     */
    public static final class_2248 BANC_RENRENIX = registerBlock(
            "banc_renrenix",
            new BenchBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10161)
                            .method_22488()
                            .method_50012(class_3619.field_15972)
            )
    );

    public static final class_2248 TABLE_MAGIQUE = registerBlock(
            "table_magique",
            new MagicTableBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10485)
                            .method_22488()
            )
    );

    public static final class_2248 BOITE_AUX_LETTRES = registerBlock(
            "boite_aux_lettres",
            new MailboxBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10075)
                            .method_9632(2.5f)
                            .method_22488()
            )
    );

    /**
     * The function passed to method_9631 yields 13 while ForgeStationBlock.LIT is true and 0
     * otherwise; Boolean.TRUE.equals also yields 0 if the property reads null instead of unboxing
     * it.
     */
    public static final class_2248 FORGE_RENRENIX = registerBlock(
            "forge_renrenix",
            new ForgeStationBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10056)
                            .method_9629(3.5f, 1200.0f)
                            .method_42327()
                            .method_22488()
                            .method_9631(state -> Boolean.TRUE.equals(state.method_11654(ForgeStationBlock.LIT)) ? 13 : 0)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * The guard's three state predicates all return false whatever the state, world or position.
     */
    public static final class_2248 ALAMBIC_COLLISION_GUARD = registerBlock(
            "alambic_collision_guard",
            new AlchemyStationGuardBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10499)
                            .method_42327()
                            .method_22488()
                            .method_26236((state, world, pos) -> false)
                            .method_26243((state, world, pos) -> false)
                            .method_26245((state, world, pos) -> false)
                            .method_45477()
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * Yields 8 only when LIT is true and PART is field_12557. For example, a lit field_12557 half
     * gets 8, while its lit partner half gets 0.
     */
    public static final class_2248 ALAMBIC_RENRENIX = registerBlock(
            "alambic_renrenix",
            new AlchemyStationBlock(
                    class_4970.class_2251.method_9630(class_2246.field_27119)
                            .method_9629(3.0f, 1200.0f)
                            .method_42327()
                            .method_22488()
                            .method_9631(state -> Boolean.TRUE.equals(state.method_11654(AlchemyStationBlock.LIT))
                                    && state.method_11654(AlchemyStationBlock.PART) == class_2742.field_12557 ? 8 : 0)
                            .method_50012(class_3619.field_15972)
            )
    );

    public static final class_2248 TABLEAU_QUETES = registerBlock(
            "tableau_quetes",
            new QuestBoardBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10075)
                            .method_9632(2.2f)
                            .method_22488()
                            .method_50012(class_3619.field_15972)
            )
    );

    public static final class_2248 COFFRE_FORT_GUILDE = registerBlock(
            "coffre_fort_guilde",
            new GuildVaultBlock(
                    class_4970.class_2251.method_9630(class_2246.field_28900)
                            .method_9629(5.0f, 1200.0f)
                            .method_22488()
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * A constant 9 for every state, unlike the forge and the alembic, which depend on LIT.
     */
    public static final class_2248 CRISTAL_JUSTICE = registerBlock(
            "cristal_justice",
            new JusticeCrystalBlock(
                    class_4970.class_2251.method_9630(class_2246.field_10002)
                            .method_9629(3.5f, 1200.0f)
                            .method_22488()
                            .method_9631(state -> 9)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * Items go into field_41178 under the same id as their block, so this item and its block share
     * "renrenix_rp:banc_renrenix".
     */
    public static final class_1792 BANC_RENRENIX_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "banc_renrenix"),
            new class_1747(BANC_RENRENIX, new class_1792.class_1793())
    );

    public static final class_1792 TABLE_MAGIQUE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "table_magique"),
            new class_1747(TABLE_MAGIQUE, new class_1792.class_1793())
    );

    public static final class_1792 BOITE_AUX_LETTRES_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "boite_aux_lettres"),
            new class_1747(BOITE_AUX_LETTRES, new class_1792.class_1793())
    );

    public static final class_1792 FORGE_RENRENIX_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "forge_renrenix"),
            new class_1747(FORGE_RENRENIX, new class_1792.class_1793())
    );

    public static final class_1792 ALAMBIC_RENRENIX_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "alambic_renrenix"),
            new class_1747(ALAMBIC_RENRENIX, new class_1792.class_1793())
    );

    /**
     * method_7889(16) caps stacks of this item at 16, as for COFFRE_FORT_GUILDE_ITEM; the other
     * items keep the class_1793 default.
     */
    public static final class_1792 TABLEAU_QUETES_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "tableau_quetes"),
            new class_1747(TABLEAU_QUETES, new class_1792.class_1793().method_7889(16))
    );

    public static final class_1792 COFFRE_FORT_GUILDE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("renrenix_rp", "coffre_fort_guilde"),
            new class_1747(COFFRE_FORT_GUILDE, new class_1792.class_1793().method_7889(16))
    );

    private ModBlocks() {
    }

    /**
     * Has no body; calling it forces class initialisation, so every field above is registered in
     * declaration order.
     */
    public static void register() {
    }

    /**
     * Every block id is registered under the "renrenix_rp" namespace.
     */
    private static class_2248 registerBlock(String id, class_2248 block) {
        // Returns the block it was given, so each field holds the same instance that sits in the
        // registry.
        return class_2378.method_10230(
                class_7923.field_41175,
                new class_2960("renrenix_rp", id),
                block
        );
    }
}
