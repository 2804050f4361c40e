package fr.renrenix.rp.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Règle d'accès des portes doubles : deux battants ne peuvent être
 * synchronisés que s'ils ont exactement la même propriété et les mêmes
 * codes. L'ordre des codes est ignoré, seul l'ensemble des codes positifs
 * compte.
 */
public final class DoubleDoorAccessPolicy {
    private DoubleDoorAccessPolicy() {
    }

    /**
     * Both properties null counts as the same access, and exactly one null does not. A property of
     * zero or less never matches, even against itself.
     */
    public static boolean sameAccess(
            Integer firstProperty,
            Collection<Integer> firstCodes,
            Integer secondProperty,
            Collection<Integer> secondCodes) {
        if (firstProperty == null || secondProperty == null) {
            return firstProperty == null && secondProperty == null;
        }
        if (firstProperty <= 0 || !firstProperty.equals(secondProperty)) {
            return false;
        }
        return codes(firstCodes).equals(codes(secondCodes));
    }

    /**
     * A null collection gives an empty set. Null and non-positive codes are dropped and duplicates
     * collapse, so [3, 3, 0] equals [3].
     */
    private static Set<Integer> codes(Collection<Integer> source) {
        Set<Integer> normalized = new HashSet<>();
        if (source == null) return normalized;
        for (Integer code : source) {
            if (code != null && code > 0) normalized.add(code);
        }
        return normalized;
    }
}
