/*
 * Checks the rules for character names: a leading letter, only some punctuation, no digits and a
 * length cap.
 */
package fr.renrenix.rp.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpValidationTest {
    @Test
    void namesStartWithALetterAndStayWithinTheLimit() {
        // Surrounding spaces, an inner hyphen and an apostrophe are all accepted.
        assertTrue(RpValidation.isValidName("  Jean-Luc d'Arc "));
        // E followed by a combining acute accent counts as letters.
        assertTrue(RpValidation.isValidName("E\u0301loi"));
        assertFalse(RpValidation.isValidName("-Jean"));
        assertFalse(RpValidation.isValidName("Jean2"));
        // One character over MAX_NAME_LENGTH is rejected.
        assertFalse(RpValidation.isValidName("A".repeat(RpValidation.MAX_NAME_LENGTH + 1)));
    }
}
