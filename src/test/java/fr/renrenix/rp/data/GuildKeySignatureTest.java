/*
 * Checks that a signature verifies only for the exact text and secret it was made with.
 */
package fr.renrenix.rp.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GuildKeySignatureTest {
    @Test
    void aSignatureOnlyVerifiesItsOwnTextAndSecret() {
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        String signature = GuildKeySignature.sign(secret, "key|GUILD|1");
        assertTrue(GuildKeySignature.verify(secret, "key|GUILD|1", signature));
        // Changing only the last character of the signed text must fail verification.
        assertFalse(GuildKeySignature.verify(secret, "key|GUILD|2", signature));
        assertFalse(GuildKeySignature.verify("other".getBytes(), "key|GUILD|1", signature));
        // An empty signature returns false rather than throwing.
        assertFalse(GuildKeySignature.verify(secret, "key|GUILD|1", ""));
    }
}
