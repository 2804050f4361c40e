/*
 * firstAvailable scans forward from a start code and wraps from 9999 back to 1, so each code is
 * tried exactly once.
 */
package fr.renrenix.rp.data;

import java.util.Set;

/**
 * Centralise la contrainte des codes joueurs, compris entre 0001 et 9999.
 * Le code 0 reste accepté par requireAssignable.
 */
public final class PlayerCodePolicy {
    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 9999;

    private PlayerCodePolicy() {
    }

    public static boolean valid(int code) {
        return code >= MINIMUM && code <= MAXIMUM;
    }

    /**
     * Returns the code unchanged; negatives and values above 9999 throw.
     */
    public static int requireAssignable(int code) {
        if (code == 0 || valid(code)) {
            return code;
        }
        throw new IllegalArgumentException(
                "Un code joueur doit être compris entre 0001 et 9999.");
    }

    static int firstAvailable(Set<Integer> reserved, int start) {
        if (!valid(start)) {
            throw new IllegalArgumentException("Point de départ hors des codes joueurs.");
        }
        for (int offset = 0; offset < MAXIMUM; offset++) {
            // Maps offset to a code in 1..9999 with wraparound. With start=9998, offsets 0, 1, 2
            // give 9998, 9999 and then (9997+2)%9999+1 = 1.
            int candidate = (start - MINIMUM + offset) % MAXIMUM + MINIMUM;
            if (!reserved.contains(candidate)) {
                return candidate;
            }
        }
        // Reached only when all 9999 codes are in reserved.
        throw new IllegalStateException(
                "Plus aucun code disponible entre 0001 et 9999.");
    }
}
