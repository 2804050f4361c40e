/*
 * Checks how ShamanCommunionPolicy maps a hold length and a flag to a gesture, builds presence
 * masks, orders and remembers spirits, and computes link stages.
 */
package fr.renrenix.rp.jobs.shaman;

import java.util.List;

import org.junit.jupiter.api.Test;

import static fr.renrenix.rp.jobs.shaman.ShamanCommunionPolicy.Gesture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ShamanCommunionPolicyTest {
    @Test
    void releaseTimingDecidesTheGesture() {
        // The thresholds lie between the values tested: 5 and 20 without the flag give different
        // gestures, 39 and 40 with it split RECALL from CONVERGENCE, and 201 cancels.
        assertEquals(COMPOSITION, ShamanCommunionPolicy.gesture(5, false));
        assertEquals(SELECT, ShamanCommunionPolicy.gesture(20, false));
        assertEquals(RECALL, ShamanCommunionPolicy.gesture(39, true));
        assertEquals(CONVERGENCE, ShamanCommunionPolicy.gesture(40, true));
        assertEquals(CANCEL, ShamanCommunionPolicy.gesture(201, false));
    }

    @Test
    void ordersMasksAndRememberedSpiritsFollowThePresenceIndexes() {
        // feu and ether account for bits 0 and 5, 0b100001 = 33, and the unknown name adds no bit.
        assertEquals(0b100001, ShamanCommunionPolicy.mask(List.of("feu", "ether", "inconnu")));
        // 0b11001 has bits 0, 3 and 4 set, and each comes back once in the order 4, 0, 3, not
        // ascending, so the list argument shapes the order.
        assertEquals(List.of(4, 0, 3), ShamanCommunionPolicy.presentationOrder(List.of("soin", "foudre"), 0b11001));
        // From three names the result keeps two, with feu once and last and terre dropped.
        assertEquals(List.of("eau", "feu"), ShamanCommunionPolicy.remember(List.of("feu", "terre", "eau"), "feu", 2));
        assertEquals(3, ShamanCommunionPolicy.linkStage(100, 100));
    }
}
