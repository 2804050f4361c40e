/*
 * Builds and registers, once, a creative tab whose entries are one reference book per spell id.
 * Entries are ordered by the school's position in a fixed list, then by the tier's progression
 * rank, then by display name. The entries callback calls spellIds each time the tab is filled, so
 * it reflects whatever MagicSpells.all() returns at that moment.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Onglet créatif listant un grimoire de référence par sort, trié par école, rang puis nom. */
public final class MagicCreativeGroup {
    private static boolean registered;

    private MagicCreativeGroup() {}

    public static List<String> spellIds() {
        // A school missing from this list gets indexOf -1, so its spells sort before FEU.
        List<String> schools = List.of("FEU", "EAU", "TERRE", "AIR", "LUMIERE", "TENEBRES", "ETHER");
        return MagicSpells.all().stream()
                .sorted(Comparator.comparingInt((MagicSpell s) ->
                        schools.indexOf(s.definition().school().name()))
                        .thenComparingInt(s -> s.tier().progressionRank())
                        .thenComparing(s -> s.displayName()))
                .map(s -> s.id()).toList();
    }

    public static void register() {
        // Later calls return early. The flag is set only after the registry call returns, so if
        // that call throws, the flag stays false.
        if (registered) return;
        class_2378.method_10230(class_7923.field_44687, new class_2960("renrenix_rp", "magie"),
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43470("Renrenix — Magie"))
                        .method_47320(() -> new class_1799(ModItems.GRIMOIRE_SORT))
                        .method_47317((context, entries) -> spellIds().forEach(id ->
                                entries.method_45420(SpellReferenceBook.create(id))))
                        .method_47324());
        registered = true;
    }
}
