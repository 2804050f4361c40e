/*
 * Exercises CampPolicy's rules with plain strings and millisecond numbers.
 */
package fr.renrenix.rp.camp;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CampPolicyTest {
    @Test
    void anOpenDoorStaysTheSameStructureButAFacingChangeDoesNot() {
        Map<String, String> closed = Map.of("facing", "north", "open", "false");
        assertTrue(CampPolicy.sameStructure("minecraft:oak_door", closed, "minecraft:oak_door",
                Map.of("facing", "north", "open", "true"), true));
        assertFalse(CampPolicy.sameStructure("minecraft:oak_door", closed, "minecraft:oak_door",
                Map.of("facing", "south", "open", "false"), true));
        // A false last argument rejects even identical states.
        assertFalse(CampPolicy.sameStructure("minecraft:oak_door", closed, "minecraft:oak_door", closed, false));
    }

    @Test
    void anEmptyCampExpiresAfterThirtyMinutesWithNothingInside() {
        // From 0, the first empty check at 1000 starts the count at 1000; a later empty check
        // keeps it, and a true argument resets it to 0.
        long since = CampPolicy.emptySince(0L, 1_000L, false);
        assertEquals(1_000L, CampPolicy.emptySince(since, 5_000L, false));
        assertEquals(0L, CampPolicy.emptySince(since, 5_000L, true));
        long late = since + CampPolicy.EMPTY_LIMIT_MILLIS;
        assertTrue(CampPolicy.expired(since, late, false, false));
        assertFalse(CampPolicy.expired(since, late, false, true));
        // Expiry begins exactly at since plus the limit, not one millisecond before, and a true
        // last argument holds it off.
        assertFalse(CampPolicy.expired(since, late - 1, false, false));
    }
}
