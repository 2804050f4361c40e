/*
 * Pure tick rules for six ether anomaly spell ids: when each one starts hurting, how many damage
 * pulses it has, which ages pulse, which element wave is active, how long control lasts and how
 * memory damage is shared out. Callers pass the id and the effect's age in ticks, and any id
 * outside the six falls to the default branches.
 */
package fr.renrenix.rp.magic;

import java.util.Set;

/** Side effects that are independent from Minecraft keep the exceptional spell auditable. */
public final class EtherAnomalyPolicy {
    public static final String ECHO = "ether_echo_du_cataclysme";
    public static final String REWRITE = "ether_reecriture_du_monde";
    public static final String ZERO = "ether_point_zero";
    public static final String HORIZON = "ether_horizon_brise";
    public static final String EXTINCTION = "ether_extinction_magique";
    public static final String MEMORY = "ether_memoire_du_monde";
    public static final Set<String> IDS = Set.of(ECHO, REWRITE, ZERO, HORIZON, EXTINCTION, MEMORY);
    public static final int MAX_TARGETS = 16;
    public static final int MAX_DISPELS = 12;
    public static final int DISPELS_PER_PULSE = 3;

    private EtherAnomalyPolicy() {}

    public static int opening(String id) {
        // Parsed as HORIZON ? 20 : (ECHO or MEMORY ? 60 : 40), so unknown or null ids open at 40.
        return HORIZON.equals(id) ? 20 : ECHO.equals(id) || MEMORY.equals(id) ? 60 : 40;
    }

    public static int damagePulses(String id, int duration) {
        // A switch on a String throws NullPointerException for a null id, unlike opening.
        return switch (id) {
            case ECHO -> 6;
            case REWRITE -> 5;
            case ZERO -> 3;
            case HORIZON -> 1;
            // Ceiling of the post-opening ticks over 20, at least one; duration 200 and opening 40
            // give 179 / 20 = 8, and duration 40 gives 0, raised to 1.
            default -> Math.max(1, (duration - opening(id) + 19) / 20);
        };
    }

    public static boolean damagePulse(String id, int age, int duration) {
        if (age < opening(id) || age >= duration) return false;
        return switch (id) {
            // Twenty-tick windows starting at 60, 120, ... 360 give exactly the six pulses counted
            // above.
            case ECHO -> age < 420 && (age - 60) % 60 < 20;
            case REWRITE -> (age - 40) % 60 < 20;
            case ZERO -> age >= duration - 60;
            // From age 20 every fourth tick pulses: 20, 24, 28.
            case HORIZON -> (age - opening(id)) % 4 == 0;
            default -> true;
        };
    }

    public static int elementWave(int age) {
        // Ages 60 to 419 map to waves 0 to 5, in step with the ECHO windows; age 185 gives 125 /
        // 60 = 2.
        return age >= 60 && age < 420 ? (age - 60) / 60 : -1;
    }

    /** Players keep an immediate reaction window; other targets stay controlled without a budget. */
    public static boolean controlAllowed(boolean player, long elapsed, int playerBudget) {
        // A budget of zero or less still leaves players the single tick elapsed 0.
        return elapsed >= 0 && (!player || elapsed < Math.max(1, playerBudget));
    }

    public static boolean suppressionActive(long now, long firstContact, long expires, int playerBudget) {
        return now < expires && controlAllowed(true, now - firstContact, playerBudget);
    }

    public static float memoryEchoShare(int count) {
        // Up to 12 echoes, the echo shares plus memoryFinalShare sum to 1; count 3 gives 0.25
        // each.
        return count <= 0 ? 0.0F : 0.75F / Math.min(MAX_DISPELS, count);
    }

    public static float memoryFinalShare() {
        return 0.25F;
    }
}
