/*
 * Registers five entity types in the renrenix_rp namespace as static final fields, so all five are
 * registered when the class is first initialized. Calling register() reads these fields, which
 * forces that initialization before it attaches default attributes to three of the types. Each
 * field passes a constructor reference and size values to the builder, then hands the built type
 * to class_2378.method_10230 under an identifier. The path of that identifier is repeated as the
 * builder's final string argument.
 */
package fr.renrenix.rp.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ModEntities {
    /**
     * The registry path is the lookup key for this type. Any code that resolves it by identifier
     * must use exactly "bench_seat".
     */
    public static final class_1299<BenchSeatEntity> BENCH_SEAT = class_2378.method_10230(
        class_7923.field_41177,
        new class_2960("renrenix_rp", "bench_seat"),
        class_1299.class_1300.<BenchSeatEntity>method_5903(BenchSeatEntity::new, class_1311.field_17715)
            .method_17687(0.01f, 0.01f)
            .method_5904()
            .method_5901()
            .method_27299(32)
            .method_27300(20)
            .method_5905("bench_seat"));

    /**
     * Unlike the other four builders, this chain does not call method_5904 or method_5901.
     */
    public static final class_1299<RenrenixNpcEntity> RENRENIX_NPC = class_2378.method_10230(
        class_7923.field_41177,
        new class_2960("renrenix_rp", "renrenix_npc"),
        class_1299.class_1300.<RenrenixNpcEntity>method_5903(RenrenixNpcEntity::new, class_1311.field_17715)
            .method_17687(0.6f, 1.95f)
            .method_27299(64)
            .method_27300(3)
            .method_5905("renrenix_npc"));

    public static final class_1299<TrainingDummyEntity> TRAINING_DUMMY = class_2378.method_10230(
        class_7923.field_41177,
        new class_2960("renrenix_rp", "training_dummy"),
        class_1299.class_1300.<TrainingDummyEntity>method_5903(TrainingDummyEntity::new, class_1311.field_17715)
            .method_17687(0.6f, 1.95f)
            .method_5904()
            .method_5901()
            .method_27299(64)
            .method_27300(1)
            .method_5905("training_dummy"));

    /**
     * The registered path is "esprit_chaman", not the field name, and the builder's last argument
     * uses the same string. Identifier lookups must use that path.
     */
    public static final class_1299<ShamanSpiritEntity> SHAMAN_SPIRIT = class_2378.method_10230(
        class_7923.field_41177,
        new class_2960("renrenix_rp", "esprit_chaman"),
        class_1299.class_1300.<ShamanSpiritEntity>method_5903(ShamanSpiritEntity::new, class_1311.field_17715)
            .method_17687(0.7f, 2.05f)
            .method_5904()
            .method_5901()
            .method_27299(48)
            .method_27300(3)
            .method_5905("esprit_chaman"));

    /**
     * The first integer argument, 4, is the smallest of the five types.
     */
    public static final class_1299<AlchemyPreparationEntity> ALCHEMY_PREPARATION = class_2378.method_10230(
        class_7923.field_41177,
        new class_2960("renrenix_rp", "alchemy_preparation"),
        class_1299.class_1300.<AlchemyPreparationEntity>method_5903(AlchemyPreparationEntity::new, class_1311.field_17715)
            .method_17687(0.25f, 0.25f)
            .method_5904()
            .method_5901()
            .method_27299(4)
            .method_27300(1)
            .method_5905("alchemy_preparation"));

    private ModEntities() {
    }

    /**
     * BENCH_SEAT and ALCHEMY_PREPARATION receive no default attributes here.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(RENRENIX_NPC, RenrenixNpcEntity.createNpcAttributes());
        // TrainingDummyEntity extends RenrenixNpcEntity, so the dummy reuses the NPC attribute set
        // rather than defining its own.
        FabricDefaultAttributeRegistry.register(TRAINING_DUMMY, RenrenixNpcEntity.createNpcAttributes());
        FabricDefaultAttributeRegistry.register(SHAMAN_SPIRIT, ShamanSpiritEntity.createAttributes());
    }
}
