/*
 * Result codes for a profile picture change. Each is sent on the wire as its enum name and maps to
 * a translation key such as screen.renrenix_rp.profile_picture.result.invalid.
 */
package fr.renrenix.rp.profile;

import java.util.Locale;
import java.util.Optional;

public enum ProfilePictureResultCode {
    SUCCESS,
    UNCHANGED,
    INVALID,
    FAILED;

    public String wireValue() {
        return name();
    }

    public String translationKey() {
        return "screen.renrenix_rp.profile_picture.result." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns empty for null, for blank input, and for any string that is not an exact,
     * case-sensitive constant name, so "success" is empty.
     */
    public static Optional<ProfilePictureResultCode> fromWire(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
