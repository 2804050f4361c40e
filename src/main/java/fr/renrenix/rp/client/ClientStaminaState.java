/*
 * Holds the latest stamina value and exhausted flag, written by update and read by
 * ClientCombatExhaustionGuard.
 */
package fr.renrenix.rp.client;

public final class ClientStaminaState {
    private static int stamina = 100;
    private static boolean exhausted = false;

    private ClientStaminaState() {
    }

    public static void update(int value, boolean isExhausted) {
        // Clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0; exhausted is taken as given,
        // not derived from the value.
        stamina = Math.max(0, Math.min(100, value));
        exhausted = isExhausted;
    }

    public static void clear() {
        stamina = 100;
        exhausted = false;
    }

    public static int stamina() {
        return stamina;
    }

    public static boolean exhausted() {
        return exhausted;
    }
}
