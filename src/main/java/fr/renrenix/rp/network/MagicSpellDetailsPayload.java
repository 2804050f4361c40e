/*
 * Carries one spell's learned flag, two descriptions, effects text, range and power through a
 * class_2540 buffer. The compact constructor runs validate on every instance, so a payload built
 * locally and one built by read must both meet the same bounds.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_2540;

/** Full magical description of a spell, sent as one detail state. */
public record MagicSpellDetailsPayload(boolean learned, String rpDescription, String gameplayDescription,
                                       String effects, int range, float power) {
    public static final int VERSION_MARKER = 0x4D475631;
    public static final int MAX_EFFECTS_LENGTH = 256;
    public MagicSpellDetailsPayload {
        validate(rpDescription, gameplayDescription, effects, range, power);
    }

    /**
     * Rejects null text, descriptions over 768 characters, effects over MAX_EFFECTS_LENGTH, range
     * outside 0..48, and power that is NaN, infinite or outside 0..40. For example, range 49 or
     * power 40.5 throws.
     */
    public static void validate(String rpDescription, String gameplayDescription, String effects, int range,
                                float power) {
        if (rpDescription == null || gameplayDescription == null || effects == null
                || rpDescription.length() > 768
                || gameplayDescription.length() > 768
                || effects.length() > MAX_EFFECTS_LENGTH || range < 0 || range > 48
                || !Float.isFinite(power) || power < 0.0F || power > 40.0F) {
            throw new IllegalArgumentException("Magic detail bounds");
        }
    }

    public void write(class_2540 buffer) {
        buffer.writeBoolean(learned);
        buffer.method_10788(rpDescription, 768);
        buffer.method_10788(gameplayDescription, 768);
        buffer.method_10788(effects, MAX_EFFECTS_LENGTH);
        buffer.method_10804(range);
        buffer.writeFloat(power);
    }

    public static MagicSpellDetailsPayload read(class_2540 buffer) {
        // Fields are read in the same order write emits them, with the same string caps, and any
        // out-of-bounds value fails in the constructor.
        return new MagicSpellDetailsPayload(buffer.readBoolean(),
                buffer.method_10800(768),
                buffer.method_10800(768),
                buffer.method_10800(MAX_EFFECTS_LENGTH), buffer.method_10816(), buffer.readFloat());
    }
}
