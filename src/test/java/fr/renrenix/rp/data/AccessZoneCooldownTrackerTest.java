/*
 * Checks that the cooldown tracker allows a key once per cooldown and forgets the oldest key when
 * its capacity of two is exceeded.
 */
package fr.renrenix.rp.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AccessZoneCooldownTrackerTest {
    @Test
    void allowsOncePerCooldownAndDropsTheOldestWhenFull() {
        AccessZoneCooldownTracker<String> tracker = new AccessZoneCooldownTracker<>(2);
        assertTrue(tracker.allow("a", 0L, 100L));
        assertFalse(tracker.allow("a", 99L, 100L));
        // 100 − 0 equals the cooldown, so a key is allowed again once exactly the cooldown has
        // elapsed; at 99 it was still refused.
        assertTrue(tracker.allow("a", 100L, 100L));
        assertTrue(tracker.allow("b", 100L, 100L));
        // c is a third key, so a, the oldest recorded, is forgotten.
        assertTrue(tracker.allow("c", 100L, 100L));
        assertTrue(tracker.allow("a", 101L, 100L), "a was the oldest and was dropped");
        tracker.pruneOlderThan(101L);
        // Pruning at 101 removes c, which was recorded at 100, so it is allowed again after only 2
        // ms.
        assertTrue(tracker.allow("c", 102L, 100L));
    }
}
