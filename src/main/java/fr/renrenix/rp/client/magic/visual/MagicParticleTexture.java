/*
 * Computes a UV rectangle for every sprite at class load and returns it by ordinal. Most sprites
 * take a 64 px cell in a 4x4 grid on a 256 px atlas. Four named sprites use fixed rectangles
 * instead.
 */
package fr.renrenix.rp.client.magic.visual;

/**
 * Atlas regions for the particle sprites.
 */
public final class MagicParticleTexture {
    public record Region(float u0, float v0, float u1, float v1) {}

    private static final Region[] REGIONS = create();

    private MagicParticleTexture() {
    }

    public static Region region(MagicParticleField.Sprite sprite) {
        // The array index is the ordinal because create fills slot ordinal for every constant.
        return REGIONS[sprite.ordinal()];
    }

    /** Builds one region per sprite: a 4x4 grid of 64 px cells on a 256 px atlas, with fixed spark regions. */
    private static Region[] create() {
        MagicParticleField.Sprite[] values = MagicParticleField.Sprite.values();
        Region[] regions = new Region[values.length];
        for (MagicParticleField.Sprite sprite : values) {
            int cell = sprite.ordinal();
            // Example: ordinal 5 gives column 1 and row 1, so u runs from 64.5/256 to 127.5/256.
            // The half-pixel insets keep sampling inside the cell.
            int col = cell % 4;
            int row = cell / 4;
            Region region = switch (sprite) {
                // These four ignore their grid cell, and their rectangles stay the same whatever
                // their ordinal.
                case VOID_CORE -> new Region(
                        30.5f / 256f, 30.5f / 256f, 34.5f / 256f, 34.5f / 256f);
                case MOTE_BASE -> new Region(
                        15.5f / 256f, 31.5f / 256f, 47.5f / 256f, 48.5f / 256f);
                case MOTE_BODY -> new Region(
                        15.5f / 256f, 30.5f / 256f, 47.5f / 256f, 32.5f / 256f);
                case MOTE_TIP -> new Region(
                        15.5f / 256f, 14.5f / 256f, 47.5f / 256f, 31.5f / 256f);
                default -> new Region(
                        (col * 64 + 0.5f) / 256f, (row * 64 + 0.5f) / 256f,
                        (col * 64 + 63.5f) / 256f, (row * 64 + 63.5f) / 256f);
            };
            regions[cell] = region;
        }
        return regions;
    }
}
