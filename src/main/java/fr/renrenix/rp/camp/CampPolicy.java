package fr.renrenix.rp.camp;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Pure rules of a camp: what counts as its own block, and when an empty camp disappears. */
public final class CampPolicy {
    /** An ACTIVE camp with nobody inside for this long is taken down. */
    public static final long EMPTY_LIMIT_MILLIS = 30L * 60L * 1000L;
    /**
     * Properties players change by using a block (doors, lights, levers, beds, lecterns). They are
     * not part of the structure, so a camp door may stand open.
     */
    static final Set<String> USE_PROPERTIES = Set.of(
            "open", "lit", "powered", "occupied", "triggered", "has_book", "has_record", "enabled", "signal_fire");

    private CampPolicy() {
    }

    /**
     * Same block id and same structural properties, and the block idle (no items, no work).
     * Missing property maps count as empty.
     */
    public static boolean sameStructure(String expectedBlock, Map<String, String> expectedProperties,
                                        String actualBlock, Map<String, String> actualProperties, boolean idle) {
        if (!idle || expectedBlock == null || !expectedBlock.equals(actualBlock)) return false;
        Map<String, String> expected = expectedProperties == null ? Map.of() : expectedProperties;
        Map<String, String> actual = actualProperties == null ? Map.of() : actualProperties;
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            if (!USE_PROPERTIES.contains(entry.getKey()) && !Objects.equals(entry.getValue(), actual.get(entry.getKey()))) {
                return false;
            }
        }
        for (String key : actual.keySet()) {
            if (!USE_PROPERTIES.contains(key) && !expected.containsKey(key)) return false;
        }
        return true;
    }

    /** A cell goes back to its original state only if it still holds the camp's block, emptied. */
    public static boolean restore(boolean matchesOwned, boolean hasItems) {
        return matchesOwned && !hasItems;
    }

    /** 0 while occupied; otherwise the first moment seen empty, kept until someone returns. */
    public static long emptySince(long previous, long now, boolean occupied) {
        if (occupied) return 0L;
        return previous > 0L ? previous : now;
    }

    /** Empty for 30 consecutive minutes with nothing left in it. */
    public static boolean expired(long emptySince, long now, boolean occupied, boolean containsItems) {
        return !occupied && !containsItems && emptySince > 0L && now - emptySince >= EMPTY_LIMIT_MILLIS;
    }
}
