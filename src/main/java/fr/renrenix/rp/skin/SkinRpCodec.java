/*
 * Writes an appearance to a class_2540 buffer and reads one back, field by field in a fixed order
 * after a leading version number. write only emits valid appearances at the current version. read
 * accepts the current and the legacy version and rebuilds through SkinRpAppearance.validated, so
 * anything it returns has passed isValid. Both methods must keep exactly the same field order.
 */
package fr.renrenix.rp.skin;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2540;

public final class SkinRpCodec {
    /**
     * Bound passed with the gender string on both write and read. "female", the longest gender id,
     * has 6 characters.
     */
    private static final int MAX_GENDER_LENGTH = 8;

    private SkinRpCodec() {
    }

    public static void write(class_2540 buffer, SkinRpAppearance appearance) {
        // Invalid appearances are refused here rather than sent, so read never receives one from
        // this writer.
        if (buffer == null || appearance == null || !appearance.isValid()) {
            throw new IllegalArgumentException("Invalid Skin RP appearance");
        }
        buffer.method_10804(SkinRpCatalog.PROTOCOL_VERSION);
        buffer.method_10788(appearance.gender(), MAX_GENDER_LENGTH);
        buffer.method_10804(appearance.skinTone());
        buffer.method_10804(appearance.face());
        buffer.method_10804(appearance.earType());
        buffer.method_10804(appearance.eyeShape());
        buffer.method_10804(appearance.eyeColor());
        buffer.method_10804(appearance.eyebrowShape());
        buffer.method_10804(appearance.eyebrowColor());
        buffer.method_10804(appearance.hairStyle());
        buffer.method_10804(appearance.hairColor());
        buffer.method_10804(appearance.beardStyle());
        buffer.method_10804(appearance.beardColor());
        buffer.method_10804(appearance.details().size());
        for (String detail : appearance.details()) {
            buffer.method_10788(detail, SkinRpCatalog.MAX_DETAIL_ID_LENGTH);
        }
    }

    public static Optional<SkinRpAppearance> read(class_2540 buffer) {
        if (buffer == null) {
            return Optional.empty();
        }
        // Fields are read in the order write emits them. A failed check returns empty at once and
        // leaves the later fields unread.
        int version = buffer.method_10816();
        if (!SkinRpCatalog.isSupportedProtocolVersion(version)) {
            return Optional.empty();
        }
        String gender = buffer.method_10800(MAX_GENDER_LENGTH);
        int skinTone = buffer.method_10816();
        int face = buffer.method_10816();
        // A version 1 stream has no ear field, so the next value is the eye shape and the ear
        // defaults to 0, matching the legacy constructor.
        int earType = version >= SkinRpCatalog.PROTOCOL_VERSION ? buffer.method_10816() : 0;
        int eyeShape = buffer.method_10816();
        int eyeColor = buffer.method_10816();
        int eyebrowShape = buffer.method_10816();
        int eyebrowColor = buffer.method_10816();
        int hairStyle = buffer.method_10816();
        int hairColor = buffer.method_10816();
        int beardStyle = buffer.method_10816();
        int beardColor = buffer.method_10816();
        int detailCount = buffer.method_10816();
        // The count is checked before the loop, so a value such as 1000 is rejected without
        // reading any detail.
        if (detailCount < 0 || detailCount > SkinRpCatalog.MAX_DETAILS) {
            return Optional.empty();
        }
        Set<String> details = new LinkedHashSet<>();
        for (int index = 0; index < detailCount; index++) {
            String detail = buffer.method_10800(SkinRpCatalog.MAX_DETAIL_ID_LENGTH);
            // A repeated id rejects the whole appearance instead of being merged, since a set
            // passed to write never repeats one.
            if (!details.add(detail)) {
                return Optional.empty();
            }
        }
        return SkinRpAppearance.validated(gender, skinTone, face, earType, eyeShape, eyeColor,
                eyebrowShape, eyebrowColor, hairStyle, hairColor,
                beardStyle, beardColor, details);
    }
}
