// Stand-in for the game (Yarn: util.math.MathHelper), written from the mod's callers.
package net.minecraft;

public class class_3532 {
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float method_15355(float v) { return (float) Math.sqrt(v); } // sqrt
    public static float method_15374(float v) { return (float) Math.sin(v); } // sin
    public static float method_15362(float v) { return (float) Math.cos(v); } // cos
    public static int method_15357(double v) { return (int) Math.floor(v); } // floor
    public static int method_15375(float v) { return (int) Math.floor(v); } // floor
    public static int method_15386(float v) { return (int) Math.ceil(v); } // ceil
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); } // lerp
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); } // lerp

    /** The smallest n with 2^n >= v. */
    public static int method_15342(int v) { return v <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(v - 1); } // ceilLog2

    /** An angle brought into [-180, 180). */
    public static float method_15393(float degrees) { // wrapDegrees
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** Moves the angle towards the target by at most the step, along the shorter way. */
    public static float method_15388(float from, float to, float step) { // stepUnwrappedAngleTowards
        float diff = method_15393(to - from);
        return from + method_15363(diff, -step, step);
    }

    /** Hue, saturation, value in [0, 1] to a packed 0xRRGGBB colour. */
    public static int method_15369(float hue, float saturation, float value) { // hsvToRgb
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (int) (hue * 6.0F);
        float p = value * (1.0F - saturation), q = value * (1.0F - f * saturation), t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return method_15340((int) (r * 255.0F), 0, 255) << 16 | method_15340((int) (g * 255.0F), 0, 255) << 8 | method_15340((int) (b * 255.0F), 0, 255);
    }
}
