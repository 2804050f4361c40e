/*
 * Decides whether a living entity counts as a boss, with no state and one static check.
 */
package fr.renrenix.rp.jobs.combat;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class CombatBossClassifier {
    /**
     * Four entity-type tags, built once, from the c, forge and renrenix_rp namespaces; membership
     * in any of them is enough.
     */
    private static final List<class_6862<class_1299<?>>> TAGS = List.of(
            class_6862.method_40092(class_7924.field_41266, new class_2960("c", "bosses")),
            class_6862.method_40092(class_7924.field_41266, new class_2960("forge", "bosses")),
            class_6862.method_40092(class_7924.field_41266, new class_2960("renrenix_rp", "bosses")),
            class_6862.method_40092(class_7924.field_41266, new class_2960("renrenix_rp", "spirit_ether_bosses"))
    );

    private CombatBossClassifier() {
    }

    /**
     * Null yields false; otherwise it is true for either of two entity classes, a method_5752()
     * collection containing renrenix_dungeon_boss, or a type in any listed tag, checked in that
     * order with short-circuiting.
     */
    public static boolean explicitBoss(class_1309 target) {
        return target != null && (target instanceof class_1528
                || target instanceof class_1510
                || target.method_5752().contains("renrenix_dungeon_boss")
                || TAGS.stream().anyMatch(tag -> target.method_5864().method_20210(tag)));
    }
}
