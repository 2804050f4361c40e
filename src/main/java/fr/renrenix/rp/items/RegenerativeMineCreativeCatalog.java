/*
 * Fills a creative tab's entries with mine-related items in a fixed order. First come each
 * RegenerativeMineDefaults entry's block and primary drop, then every block in the conventional or
 * extra ore tag, then resource items, each group sorted by id. An insertion-ordered map keyed by
 * item id keeps each item's first position and drops repeats. Ore block paths are turned into
 * material keys, and a conventional resource is included only when its own key is among them.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.RegenerativeMineDefaults;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.tag.convention.v1.ConventionalBlockTags;
import net.fabricmc.fabric.api.tag.convention.v1.ConventionalItemTags;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class RegenerativeMineCreativeCatalog {
    /**
     * Tested beside ConventionalBlockTags.ORES, so blocks in renrenix_rp:regenerative_mine_ores
     * count as ores too.
     */
    public static final class_6862<class_2248> EXTRA_ORES = class_6862.method_40092(class_7924.field_41254,
            new class_2960("renrenix_rp", "regenerative_mine_ores"));
    public static final class_6862<class_1792> EXTRA_RESOURCES = class_6862.method_40092(class_7924.field_41197,
            new class_2960("renrenix_rp", "regenerative_mine_resources"));

    private RegenerativeMineCreativeCatalog() {}

    public static void populate(class_1761.class_7704 entries) {
        LinkedHashMap<class_2960, class_1792> ordered = new LinkedHashMap<>();
        Set<String> oreMaterials = new LinkedHashSet<>();
        for (RegenerativeMineDefaults.Entry entry : RegenerativeMineDefaults.entries()) {
            addBlockItem(ordered, identifier(entry.blockId()));
            addRegisteredItem(ordered, identifier(entry.primaryDropItemId()));
            // The ore side passes true and the resource filter below passes false; a conventional
            // resource is listed only when its key equals one collected here.
            oreMaterials.add(RegenerativeMineDefaults.materialKey(
                    identifier(entry.blockId()).method_12832(), true));
        }

        // Sorting by registry id gives the same tab order whatever order the registry is iterated
        // in.
        List<class_2248> taggedOres = class_7923.field_41175.method_10220()
                .filter(block -> block.method_40142().method_40220(ConventionalBlockTags.ORES)
                        || block.method_40142().method_40220(EXTRA_ORES))
                .sorted(Comparator.comparing(class_7923.field_41175::method_10221))
                .toList();
        for (class_2248 block : taggedOres) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            // A block adds its material key only when addItem accepts its item. addItem returns
            // true even if the id was already in the map.
            if (addItem(ordered, block.method_8389())) {
                oreMaterials.add(RegenerativeMineDefaults.materialKey(id.method_12832(), true));
            }
        }

        // Explicit resources always; conventional resources only when they match a known ore material.
        class_7923.field_41178.method_10220()
                .filter(item -> isExplicitResource(item) || isConventionalResource(item)
                        && oreMaterials.contains(RegenerativeMineDefaults.materialKey(
                                class_7923.field_41178.method_10221(item).method_12832(), false)))
                .sorted(Comparator.comparing(class_7923.field_41178::method_10221))
                .forEach(item -> addItem(ordered, item));

        // Entries are added in map insertion order, so the defaults stay first even when an ore
        // tag also lists them.
        ordered.values().forEach(entries::method_45421);
    }

    private static boolean isExplicitResource(class_1792 item) {
        return item.method_40131().method_40220(EXTRA_RESOURCES);
    }

    private static boolean isConventionalResource(class_1792 item) {
        return item.method_40131().method_40220(ConventionalItemTags.RAW_ORES)
                || item.method_40131().method_40220(ConventionalItemTags.GEMS)
                || item.method_40131().method_40220(ConventionalItemTags.DUSTS)
                || item.method_40131().method_40220(ConventionalItemTags.INGOTS)
                || item.method_40131().method_40220(ConventionalItemTags.COAL)
                || item.method_40131().method_40220(ConventionalItemTags.LAPIS)
                || item.method_40131().method_40220(ConventionalItemTags.DIAMONDS)
                || item.method_40131().method_40220(ConventionalItemTags.EMERALDS)
                || item.method_40131().method_40220(ConventionalItemTags.QUARTZ)
                || item.method_40131().method_40220(ConventionalItemTags.REDSTONE_DUSTS);
    }

    private static void addBlockItem(LinkedHashMap<class_2960, class_1792> ordered, class_2960 blockId) {
        class_7923.field_41175.method_17966(blockId).map(class_2248::method_8389).ifPresent(item -> addItem(ordered, item));
    }

    private static void addRegisteredItem(LinkedHashMap<class_2960, class_1792> ordered, class_2960 itemId) {
        class_7923.field_41178.method_17966(itemId).ifPresent(item -> addItem(ordered, item));
    }

    private static boolean addItem(LinkedHashMap<class_2960, class_1792> ordered, class_1792 item) {
        // null and class_1802.field_8162 are refused; putIfAbsent keeps an item's first position,
        // so later sources cannot move it.
        if (item == null || item == class_1802.field_8162) return false;
        ordered.putIfAbsent(class_7923.field_41178.method_10221(item), item);
        return true;
    }

    private static class_2960 identifier(String raw) {
        // A malformed id in the shared defaults throws IllegalStateException instead of being
        // skipped silently.
        class_2960 id = class_2960.method_12829(raw);
        if (id == null) {
            throw new IllegalStateException("Invalid shared regenerative-mine id: " + raw);
        }
        return id;
    }
}
