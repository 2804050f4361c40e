/*
 * Computes procedural aura mote positions, sizes and opacities, plus a heartbeat scale, from an
 * element type string and a time value. It uses no lookup tables or stored state, so the same
 * inputs always give the same sample.
 */
package fr.renrenix.rp.client.render.shaman;

/** Deterministic, table-free aura samples for the spirit forms. */
public final class ShamanSpiritAura {
    private ShamanSpiritAura() {}

    public record Mote(double x, double y, double z, double width, double height, float alpha, int sprite) {}

    /** Returns one cheap particle-like sample. */
    public static Mote idle(String type, float age, int spiritId, int index) {
        // spiritId shifts the time base so that spirits of the same type do not move in step.
        double t = (Float.isFinite(age) ? age : 0) + spiritId * 13.7;
        double rate = switch (type) {
            case "feu" -> 0.019;
            case "eau" -> 0.013;
            case "terre" -> 0.009;
            case "foudre" -> 0.043;
            case "ether" -> 0.027;
            default -> 0.007;
        };
        // The index term staggers each mote along its cycle; cycle wraps in [0, 1) and drives the
        // rise or fall.
        double cycle = fract(t * rate + index * 0.6180339887);
        double angle = t * 0.025 + index * 2.39996;
        // The envelope is 0 at cycle 0 and 1 and peaks at 1 midway, so each mote fades in and out
        // over its path.
        double envelope = Math.pow(Math.sin(Math.PI * cycle), 0.75);
        double radius = 0.38 + 0.10 * Math.sin(index * 1.7);
        return switch (type) {
            // Example for feu: y climbs from -0.65 at cycle 0 to 0.80 at cycle 1, and radius stays
            // between 0.28 and 0.48 around the centre.
            case "feu" -> new Mote(Math.cos(angle) * radius, -0.65 + cycle * 1.45, Math.sin(angle) * radius,
                0.07 + 0.03 * cycle, 0.14 + 0.08 * cycle, (float) (envelope * 0.52), 2);
            case "eau" -> new Mote(Math.cos(angle + cycle) * radius, 0.72 - cycle * 1.55, Math.sin(angle + cycle) * radius,
                0.08, 0.13, (float) (envelope * 0.43), 9);
            case "terre" -> new Mote(Math.cos(angle * 0.55) * radius, -0.55 + Math.sin(angle * 0.8) * 0.44,
                Math.sin(angle * 0.55) * radius, 0.10, 0.085, (float) (envelope * 0.42), 12);
            case "foudre" -> new Mote(Math.cos(angle * 1.8) * radius, -0.65 + cycle * 1.35, Math.sin(angle * 1.8) * radius,
                0.10, 0.15, (float) (envelope * (0.34 + 0.18 * Math.sin(t * 0.65 + index))), 10);
            case "ether" -> new Mote(Math.cos(angle * 0.72 + Math.sin(t * 0.04) * 0.19) * radius, 0.65 - cycle * 1.35,
                Math.sin(angle * 0.72) * radius, 0.085, 0.17, (float) (envelope * 0.51), 11);
            default -> new Mote(Math.cos(angle * 0.6) * radius, -0.72 + cycle * 1.45, Math.sin(angle * 0.6) * radius,
                0.075, 0.075, (float) (envelope * 0.52), 0);
        };
    }

    /** A soft elemental heartbeat scale. */
    public static float heartPulse(String type, float age, float energy) {
        double t = Float.isFinite(age) ? age : 0;
        double rate = switch (type) {
            case "feu" -> 0.130;
            case "eau" -> 0.070;
            case "terre" -> 0.045;
            case "foudre" -> 0.200;
            case "ether" -> 0.161;
            default -> 0.055;
        };
        double amplitude = "foudre".equals(type) ? 0.045 : 0.025;
        // Energy at or below 0.20 adds nothing, while energy 1 adds 0.096, so a feu pulse peaks at
        // 1.121.
        return (float) (1.0 + amplitude * Math.sin(t * rate) + 0.12 * Math.max(0, Math.min(1, energy) - 0.20));
    }

    private static double fract(double value) { return value - Math.floor(value); }
}
