/*
 * Maps linear timeline progress to eased progress using one of five named cubic Bezier curves.
 * Each curve runs from (0,0) to (1,1) with control points (x1,y1) and (x2,y2). apply() solves x(t)
 * = progress for t and then returns y(t), clamped to [0, 1]. parse() and isNamed() accept the same
 * five keywords, ignoring case and surrounding whitespace.
 */
package fr.renrenix.rp.client.ui.engine.animation;

import java.util.Locale;

/** Кубические Безье-кривые для пяти именованных CSS timing-функций. */
enum TimingFunction {
    LINEAR(0D, 0D, 1D, 1D),
    EASE(0.25D, 0.1D, 0.25D, 1D),
    EASE_IN(0.42D, 0D, 1D, 1D),
    EASE_OUT(0D, 0D, 0.58D, 1D),
    EASE_IN_OUT(0.42D, 0D, 0.58D, 1D);

    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    TimingFunction(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /** Отображает линейный прогресс таймлайна в выходное значение easing. */
    double apply(double progress) {
        final double x = clamp(progress);
        // The endpoints and LINEAR need no solving; out-of-range progress is clamped first, so
        // apply(-1) gives 0.
        if (this == LINEAR || x <= 0D || x >= 1D) {
            return x;
        }

        // Сначала несколько шагов Ньютона; если они не сошлись,
        // параметр ищется бисекцией.
        double parameter = x;
        // Newton's method, up to 8 steps, starting from t = x. It stops early when the derivative
        // is nearly flat or t leaves [0, 1], since either makes further steps unreliable.
        for (int iteration = 0; iteration < 8; iteration++) {
            final double error = cubic(parameter, x1, x2) - x;
            if (Math.abs(error) < 1E-7D) {
                return clamp(cubic(parameter, y1, y2));
            }
            final double derivative = cubicDerivative(parameter, x1, x2);
            if (Math.abs(derivative) < 1E-7D) {
                break;
            }
            parameter -= error / derivative;
            if (parameter < 0D || parameter > 1D) {
                break;
            }
        }

        // Fallback bisection on [0, 1]. The first probe is at x instead of the midpoint, and each
        // of the 18 steps halves the bracket, leaving a width of about 2^-18.
        double low = 0D;
        double high = 1D;
        parameter = x;
        for (int iteration = 0; iteration < 18; iteration++) {
            final double estimate = cubic(parameter, x1, x2);
            if (estimate < x) {
                low = parameter;
            } else {
                high = parameter;
            }
            parameter = (low + high) * 0.5D;
        }
        return clamp(cubic(parameter, y1, y2));
    }

    /**
     * Unknown or null input returns fallback unchanged, which may itself be null.
     */
    static TimingFunction parse(String value, TimingFunction fallback) {
        final String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "linear" -> LINEAR;
            case "ease" -> EASE;
            case "ease-in" -> EASE_IN;
            case "ease-out" -> EASE_OUT;
            case "ease-in-out" -> EASE_IN_OUT;
            default -> fallback;
        };
    }

    static boolean isNamed(String value) {
        final String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.equals("linear")
                || clean.equals("ease")
                || clean.equals("ease-in")
                || clean.equals("ease-out")
                || clean.equals("ease-in-out");
    }

    /**
     * One coordinate of the Bezier curve with fixed endpoints 0 and 1: 3(1-t)^2 t c1 + 3(1-t) t^2
     * c2 + t^3.
     */
    private static double cubic(double t, double control1, double control2) {
        final double inverse = 1D - t;
        return 3D * inverse * inverse * t * control1
                + 3D * inverse * t * t * control2
                + t * t * t;
    }

    /**
     * Derivative of cubic with respect to t, used as the Newton step's slope.
     */
    private static double cubicDerivative(double t, double control1, double control2) {
        final double inverse = 1D - t;
        return 3D * inverse * inverse * control1
                + 6D * inverse * t * (control2 - control1)
                + 3D * t * t * (1D - control2);
    }

    private static double clamp(double value) {
        return Math.max(0D, Math.min(1D, value));
    }
}
