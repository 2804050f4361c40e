/*
 * Pure functions that map a spirit's element type, action name and progress values to colors,
 * scales, opacities and pose angles for renderers. Action and type are compared as plain strings,
 * and any unknown type falls through to a default branch. Progress inputs pass through clamp,
 * which maps non-finite values to 0, and smooth, a cubic ease on [0, 1].
 */
package fr.renrenix.rp.client.render.shaman;

/** Pure visual state rules shared by renderers. */
public final class ShamanSpiritDesign {
    public static final float MODEL_SCALE = 1.10F;

    private ShamanSpiritDesign() {}

    public static int bodyColor(String type) {
        return switch (type) {
            case "feu" -> 0xFFAA37;
            case "eau" -> 0x459EDC;
            case "terre" -> 0x75A84C;
            case "foudre" -> 0xA7C9FF;
            case "ether" -> 0x758396;
            default -> 0xF6DC9C;
        };
    }

    public static int coreColor(String type) {
        return switch (type) {
            case "feu" -> 0xFF9B3D;
            case "eau" -> 0x83E4FF;
            case "terre" -> 0xC2DE7A;
            case "foudre" -> 0xBBDAFF;
            case "ether" -> 0xD9E0EC;
            default -> 0xFFF0C2;
        };
    }

    public static int eyeColor(String type) {
        int core = coreColor(type);
        // Each channel moves two thirds of the way to 255, so the feu core 0xFF9B3D gives
        // 0xFFDDBE.
        int red = (((core >>> 16) & 0xFF) + 0xFF * 2) / 3;
        int green = (((core >>> 8) & 0xFF) + 0xFF * 2) / 3;
        int blue = ((core & 0xFF) + 0xFF * 2) / 3;
        return (red << 16) | (green << 8) | blue;
    }

    /* The form scale is fixed at the model scale; masteryScale is ignored. */
    public static float formScale(float masteryScale) { return MODEL_SCALE; }

    /** The form scale is fixed at the model scale for every type. */
    public static float formScale(String type, float masteryScale) { return MODEL_SCALE; }

    public static float idleOpacity(float age) { return 0.98F + 0.02F * (float) Math.sin(age * 0.065F); }

    /* While returning, the hover offset eases out during the second half of the action. */
    public static float hoverOffset(String action, float progress) { return 0.04F * ("RETURNING".equals(action) ? 1.0F - smooth((clamp(progress) - 0.55F) / 0.35F) : 1.0F); }

    /* Glow strength for link stages 0 to 3. */
    public static float linkGlow(int stage) { return switch (Math.max(0, Math.min(3, stage))) { case 3 -> 1.0F; case 2 -> 0.95F; case 1 -> 0.89F; default -> 0.84F; }; }

    /* Short pulse at the start of each 100-unit cycle, offset per seed. */
    public static float ambientPulse(float age, int seed) { float phase = ((age + seed * 23) % 100.0F) / 100.0F; return phase < 0.24F ? (float) Math.pow(Math.sin(phase / 0.24F * Math.PI), 2.0) : 0.0F; }

    public record Presence(float scale, float opacity, float coreOpacity, float energy, int motes) {}

    public record Pose(float headYaw, float headPitch, float headRoll, float armPitch, float leftArmRoll, float rightArmRoll, float bodyPitch, float tailSway) {}

    /**
     * The defaults describe IDLE. APPEARING grows in, RETURNING shrinks out, and any other action
     * only raises energy and mote count.
     */
    public static Presence presence(String action, float progress) {
        float p = clamp(progress);
        float scale = 1.0F;
        float opacity = 0.62F;
        float core = 1.0F;
        float energy = 0.20F;
        int motes = 5;
        if ("APPEARING".equals(action)) {
            // At p = 1, appearing ends at scale 1, core 1, opacity 0.62 and energy 0.5, which
            // matches idle except for energy.
            scale = 0.62F + 0.38F * smooth(p / 0.80F);
            core = smooth((p - 0.08F) / 0.22F);
            opacity = 0.62F * smooth((p - 0.30F) / 0.60F);
            energy = 1.0F - 0.50F * p;
            motes = 12;
        } else if ("RETURNING".equals(action)) {
            // The fade is staggered: opacity falls between p 0.18 and 0.73, then over the last
            // stretch scale shrinks to 0.35 and the core goes out.
            scale = 1.0F - 0.65F * smooth((p - 0.72F) / 0.28F);
            opacity = 0.62F * (1.0F - smooth((p - 0.18F) / 0.55F));
            core = 1.0F - smooth((p - 0.76F) / 0.24F);
            energy = 0.85F;
            motes = 14;
        } else if (!"IDLE".equals(action)) {
            // Energy peaks at 1.0 midway through the action and is 0.45 at its start and end.
            energy = 0.45F + 0.55F * (float) Math.sin(p * Math.PI);
            motes = 8;
        }
        return new Presence(scale, opacity, core, energy, motes);
    }

    public static Pose pose(float age, float attackProgress, float speed, String action, float progress, String type) {
        float s = clamp(speed);
        float attack = clamp(attackProgress);
        /* Per-element animation rate. */
        float intensity = switch (type) { case "foudre" -> 1.30F; case "feu" -> 1.07F; case "eau" -> 0.78F; case "ether" -> 0.89F; case "terre" -> 0.52F; default -> 0.65F; };
        // arc is 1 when an attack, heal or protect action starts and eases to 0 by progress 0.30,
        // bending the head, arms and body.
        float arc = ("ATTACKING".equals(action) || "HEALING".equals(action) || "PROTECTING".equals(action)) ? 1.0F - smooth(clamp(progress) / 0.30F) : 0.0F;
        float heal = "soin".equals(type) ? 0.11F : 0.18F;
        // Head look sway stops during those actions.
        float look = ("ATTACKING".equals(action) || "HEALING".equals(action) || "PROTECTING".equals(action)) ? 0.0F : (float) Math.sin(age * 0.032F * intensity) * heal;
        float pace = (float) Math.sin(age * 0.095F * intensity);
        // terre limbs swing at 0.65 times the normal amount and foudre limbs at 1.12 times.
        float heavyLimb = "terre".equals(type) ? 0.65F : "foudre".equals(type) ? 1.12F : 1.0F;
        return new Pose(
            look, -0.06F * attack - 0.19F * arc,
            (float) Math.sin(age * 0.027F * intensity) * 0.055F,
            -0.08F - 0.19F * attack - 0.17F * s - 0.18F * arc,
            -0.13F - pace * 0.065F * heavyLimb - s * 0.11F,
            0.13F - pace * 0.065F * heavyLimb + s * 0.11F,
            -0.17F * s + 0.07F * arc,
            (float) Math.sin(age * 0.078F * intensity) * (0.13F + 0.12F * s) * heavyLimb);
    }

    private static float clamp(float value) { return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F; }
    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float value) { value = clamp(value); return value * value * (3.0F - 2.0F * value); }
}
