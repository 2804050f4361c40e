/*
 * Pure helpers for the communion renderer: colour and name lookup by presence index, the anchor
 * below a presence centre, and the opacity and energy values for one presence at a given age.
 */
package fr.renrenix.rp.client.shaman;

import net.minecraft.class_243;

public final class ShamanCommunionVisuals {
    public record Projection(float opacity, float coreOpacity, float energy, float glow) {
    }

    /**
     * Palette and names share the presence index; out-of-range indices clamp to the first or last
     * entry.
     */
    private static final int[] COLORS = {
            0xFFB86A, 0xCBC5FF, 0xBCD895, 0x9BEAFF, 0xFFF2C7, 0xD9E0EC
    };
    private static final String[] NAMES = {"Feu", "Foudre", "Terre", "Eau", "Soin", "Éther"};
    /**
     * Vertical drop from a presence's heart to its model origin, subtracted by anchor.
     */
    public static final double CORE_HEIGHT = 0.20625000447034836;

    private ShamanCommunionVisuals() {
    }

    public static int color(int index) {
        return COLORS[Math.max(0, Math.min(COLORS.length - 1, index))];
    }

    public static String name(int index) {
        return NAMES[Math.max(0, Math.min(NAMES.length - 1, index))];
    }

    public static class_243 anchor(class_243 heart) {
        return heart.method_1031(0.0D, -CORE_HEIGHT, 0.0D);
    }

    /**
     * Non-finite or negative ages yield an all-zero projection. Otherwise body and core opacity
     * scale with a reveal eased from age 4 to 12. Example: age 8 gives fraction 0.5 and reveal
     * 0.5, so a selected presence has body 0.47. Glow grows with linkStage, clamped to 0–3.
     */
    public static Projection projection(double age, boolean selected, boolean available,
                                        boolean linked, int linkStage) {
        if (!Double.isFinite(age) || age < 0.0D) {
            return new Projection(0.0F, 0.0F, 0.0F, 0.0F);
        }
        // Smoothstep fade-in between ticks 4 and 12
        double fraction = Math.max(0.0D, Math.min(1.0D, (age - 4.0D) / 8.0D));
        float reveal = (float) (fraction * fraction * (3.0D - 2.0D * fraction));
        float body = selected ? 0.94F : available ? 0.82F : 0.70F;
        float core = selected ? 1.0F : available ? 0.92F : 0.84F;
        float energy = selected ? 0.62F : linked ? 0.42F : 0.28F;
        float glow = 0.90F + 0.025F * Math.max(0, Math.min(3, linkStage));
        return new Projection(body * reveal, core * reveal, energy, glow);
    }
}
