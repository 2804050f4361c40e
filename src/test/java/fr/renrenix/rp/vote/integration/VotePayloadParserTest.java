/*
 * Checks that the vote payload parser reads each site's JSON shape and returns empty or rejected
 * results for bad input rather than throwing, and that VoteTokenCodec event ids are stable and
 * refuse unsafe input.
 */
package fr.renrenix.rp.vote.integration;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VotePayloadParserTest {
    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void readsSitePayloadsAndRejectsUnsafeTokens() {
        // The OTP is read from inside the data object.
        assertEquals("abcd1234", VotePayloadParser.serveurPriveGeneratedOtp(json("{\"data\":{\"otp\":\"abcd1234\"}}")).orElseThrow());
        // A value containing a space gives no OTP.
        assertTrue(VotePayloadParser.serveurPriveGeneratedOtp(json("{\"otp\":\"a b\"}")).isEmpty());
        assertEquals(VotePayloadParser.ServeurPriveOtpResponseState.REJECTED,
                VotePayloadParser.serveurPriveOtpResponseState(json("{\"success\":false}")));
        assertTrue(VotePayloadParser.serveurPriveConfirmation(json("{\"voted\":false}")).isEmpty());
        assertTrue(VotePayloadParser.validTopGgWebhookTest(json("{\"type\":\"test\"}")));
        // The token is taken from the renrenix_token parameter of the query string.
        var vote = VotePayloadParser.topGgConfirmation(json(
                "{\"type\":\"upvote\",\"user\":\"7\",\"guild\":\"9\",\"query\":\"?renrenix_token=tok_1234567890abcdef\"}")).orElseThrow();
        assertEquals("tok_1234567890abcdef", vote.token());
        var batch = VotePayloadParser.topGgRelayEvents(json(
                "{\"events\":[{\"id\":\"e1\",\"token\":\"tok_1234567890abcdef\",\"confirmed_at\":1},{\"token\":\"x\"},{\"id\":\"e2\"}]}")).orElseThrow();
        // Of three entries, two are kept: the first, complete one is valid, and the next kept one
        // is not.
        assertEquals(2, batch.events().size());
        assertTrue(batch.events().get(0).valid());
        assertFalse(batch.events().get(1).valid());
        // A top-level array rather than an object gives an empty result.
        assertTrue(VotePayloadParser.topGgRelayEvents(json("[]")).isEmpty());
    }

    @Test
    void eventIdsAreStableDigestsAndBadIdsThrow() {
        // Equal inputs give equal ids and different ones give different ids, so an id can be
        // recomputed to find a duplicate event.
        assertEquals(VoteTokenCodec.eventId("topgg", "a"), VoteTokenCodec.eventId("topgg", "a"));
        assertNotEquals(VoteTokenCodec.eventId("topgg", "a"), VoteTokenCodec.eventId("topgg", "b"));
        // A newline inside the id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VoteTokenCodec.eventId("topgg", "a\nb"));
        // Freshly made tokens must pass the same safety check applied to received ones.
        assertTrue(VoteTokenCodec.isSafeOpaqueToken(VoteTokenCodec.newToken()));
    }
}
