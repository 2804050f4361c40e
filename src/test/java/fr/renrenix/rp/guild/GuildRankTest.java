/*
 * Checks the rank order from G to S+, parsing and normalising of rank text, and the promotion and
 * demotion tests.
 */
package fr.renrenix.rp.guild;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GuildRankTest {
    @Test
    void ranksRiseFromGToSPlusAndNormalizeToG() {
        assertEquals("G,F,E,D,C,B,A,S,S+", String.join(",", GuildRank.IDS));
        // Parsing trims spaces and ignores case.
        assertEquals(GuildRank.S_PLUS, GuildRank.fromString(" s+ "));
        assertNull(GuildRank.fromString("Z"));
        assertEquals("G", GuildRank.normalize("inconnu"));
        assertTrue(GuildRank.isPromotion("G", "C"));
        assertFalse(GuildRank.isPromotion("C", "C"));
        assertTrue(GuildRank.isDemotion("S", "a"));
        // Unlike normalize, isDemotion does not fall back to G for unknown text; if it did, S to G
        // would count as a demotion.
        assertFalse(GuildRank.isDemotion("S", "?"));
    }
}
