/*
 * Checks that InspectionSanitizer strips § formatting codes and line breaks from text, lower-cases
 * identifiers and keeps only their allowed characters, masks secret metadata and shortens long
 * values.
 */
package fr.renrenix.rp.commands;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InspectionSanitizerTest {
    @Test
    void stripsFormattingAndMasksSecrets() {
        // The §c code is removed, and the newline and the spaces after it collapse into one space.
        assertEquals("Jean Luc", InspectionSanitizer.text("\u00a7cJean\n  Luc"));
        assertEquals("renrenix:reach", InspectionSanitizer.identifier("Renrenix:Reach !"));
        assertEquals("?", InspectionSanitizer.identifier(null));
        assertEquals("[masqué]", InspectionSanitizer.metadataValue("relay.token", "abc"));
        // The 16-character value keeps its first 12 characters plus an ellipsis.
        assertEquals("0123456789ab…", InspectionSanitizer.metadataValue("weapon.data", "0123456789abcdef"));
    }
}
