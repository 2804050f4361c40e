/*
 * Reorders a server's selected data pack ids so that each active built-in compatibility pack sits
 * just after "fabric" instead of before it. normalizeServerSelection works out which packs are
 * active from the installed mod versions, using the same supports checks as the pack
 * registrations, and then delegates to aboveFabric. When nothing moves, the caller's own
 * collection is returned; otherwise a new immutable list is returned and the change is logged.
 */
package fr.renrenix.rp.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

public final class CompatibilityDataPackOrder {
    public static final String ARCHERS = "renrenix_rp:archers_arsenal_balance";
    public static final String ANIMATED_DOORS = "renrenix_rp:animated_doors_compat";

    private CompatibilityDataPackOrder() {
    }

    public static Collection<String> normalizeServerSelection(Collection<String> selected) {
        FabricLoader loader = FabricLoader.getInstance();
        String archers = loader.getModContainer("archers")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        String engine = loader.getModContainer("spell_engine")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        String animatedDoors = loader.getModContainer("mr_animated_doors")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        Set<String> active = new HashSet<>();
        if (ArchersArsenalCompatibilityPack.supports(archers, engine)) active.add(ARCHERS);
        // The id is passed as the expected literal because only the version needs checking here.
        if (AnimatedDoorsCompatibilityPack.supports("mr_animated_doors", animatedDoors)) active.add(ANIMATED_DOORS);

        // List.copyOf rejects null entries, so a selection that contains null throws here.
        List<String> before = List.copyOf(selected);
        List<String> after = aboveFabric(before, active);
        if (!before.equals(after)) {
            LoggerFactory.getLogger("Renrenix/CompatibilityDataPacks")
                    .info("Restored built-in override priority above fabric: {} -> {}", before, after);
        }
        // The original instance is returned when the order is already correct, so no copy is
        // handed back in that case.
        return before.equals(after) ? selected : after;
    }

    /**
     * Example: [a, renrenix_rp:animated_doors_compat, fabric, b] with the doors pack active gives
     * [a, fabric, renrenix_rp:animated_doors_compat, b]. Only active compatibility ids found
     * before "fabric" move; ids already after it stay put, and moved ids keep their relative
     * order.
     */
    static List<String> aboveFabric(Collection<String> selected, Set<String> active) {
        List<String> original = List.copyOf(selected);
        int fabric = original.indexOf("fabric");
        // With no "fabric" entry or no active pack, the input is returned as an immutable copy in
        // its original order.
        if (fabric < 0 || active.isEmpty()) return original;

        List<String> move = new ArrayList<>();
        for (int i = 0; i < fabric; i++) {
            String id = original.get(i);
            if ((ARCHERS.equals(id) || ANIMATED_DOORS.equals(id)) && active.contains(id)) move.add(id);
        }
        if (move.isEmpty()) return original;

        List<String> repositioned = new ArrayList<>(original);
        repositioned.removeIf(move::contains);
        // The index of "fabric" is looked up again because removing earlier entries shifted it
        // left.
        repositioned.addAll(repositioned.indexOf("fabric") + 1, move);
        return List.copyOf(repositioned);
    }
}
