/*
 * Parses CSS motion values into the forms the animation engine uses: an opacity number, a mutable
 * 2D transform, per-property transition timings, and a single animation configuration. transform()
 * adds each recognised function into a MotionTransform. transition() spreads comma-separated
 * shorthand items over five properties and then lets the transition-* longhands override all five.
 * animation() reads only the first entry of the animation shorthand and then applies the
 * animation-* longhands piece by piece. All times are nanoseconds, with INVALID_TIME marking "no
 * time given". MotionTiming.progress later turns a timing into eased progress, scaled by
 * UiEffectsLevel.
 */
package fr.renrenix.rp.client.ui.engine.animation;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбирает CSS-значения {@code opacity}, 2D-функции {@code transform},
 * а также {@code transition} и {@code animation}.
 */
final class CssMotionParser {
    /**
     * Sentinel from parseTimeNanos for a token that is not a time; callers compare against it to
     * tell "absent or invalid" from a real value such as 0.
     */
    private static final long INVALID_TIME = Long.MIN_VALUE;
    /**
     * Matches one call of the form name(args) whose arguments hold no parentheses, so repeated
     * find() walks a chain such as "translate(10px, 5px) rotate(45deg)" one function at a time.
     */
    private static final Pattern TRANSFORM_FUNCTION =
            Pattern.compile("(?i)([a-z][a-z0-9-]*)\\s*\\(([^()]*)\\)");
    /**
     * Shorthand keywords for direction, fill mode, play state and "none"; parseAnimationItem never
     * takes these as the animation name.
     */
    private static final Set<String> NON_NAME_ANIMATION_KEYWORDS = Set.of(
            "none", "normal", "reverse", "alternate", "alternate-reverse",
            "forwards", "backwards", "both", "running", "paused");

    /**
     * Result for an empty or "none" animation shorthand: the name "none" makes active() false,
     * with one iteration and EASE timing.
     */
    private static final AnimationConfig NO_ANIMATION =
            new AnimationConfig("none", 0L, 0L, 1D, TimingFunction.EASE);

    private CssMotionParser() {
    }

    /**
     * Clamps the parsed number to [0, 1]; null, blank, non-numeric, NaN or infinite input gives
     * fully opaque 1. Example: "1.5" gives 1, "-0.2" gives 0.
     */
    static double opacity(String value) {
        try {
            final double parsed = Double.parseDouble(value == null ? "" : value.trim());
            return Double.isFinite(parsed) ? Math.max(0D, Math.min(1D, parsed)) : 1D;
        } catch (NumberFormatException exception) {
            return 1D;
        }
    }

    /** Возвращает {@code true} для пустого значения или {@code none}, либо если
     * распознана хотя бы одна функция; нераспознанные функции пропускаются. */
    static boolean transform(String value, MotionTransform output) {
        // Resets before anything else so no values from an earlier parse survive, including on the
        // early return for empty or "none".
        output.identity();
        final String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || clean.equalsIgnoreCase("none")) {
            return true;
        }

        boolean parsedAny = false;
        final Matcher matcher = TRANSFORM_FUNCTION.matcher(clean);
        // Functions are applied in source order, but translations and rotation are summed and
        // scales multiplied per axis, so the order between different kinds is not kept.
        while (matcher.find()) {
            final String function = matcher.group(1).toLowerCase(Locale.ROOT);
            final String[] arguments = arguments(matcher.group(2));
            switch (function) {
                case "translate" -> {
                    // A missing second argument means y = 0. If either argument is a relative unit
                    // or not a number, length() returns null and the whole function is skipped.
                    final Double x = arguments.length > 0 ? length(arguments[0]) : null;
                    final Double y = arguments.length > 1 ? length(arguments[1]) : Double.valueOf(0D);
                    if (x != null && y != null) {
                        // Translations add up, so "translate(10px) translateX(5px)" gives
                        // translateX 15.
                        output.translateX += x;
                        output.translateY += y;
                        parsedAny = true;
                    }
                }
                case "translatex" -> {
                    final Double x = arguments.length > 0 ? length(arguments[0]) : null;
                    if (x != null) {
                        output.translateX += x;
                        parsedAny = true;
                    }
                }
                case "translatey" -> {
                    final Double y = arguments.length > 0 ? length(arguments[0]) : null;
                    if (y != null) {
                        output.translateY += y;
                        parsedAny = true;
                    }
                }
                case "scale" -> {
                    final Double x = arguments.length > 0 ? number(arguments[0]) : null;
                    // With one argument the scale is uniform: "scale(2)" gives 2 on both axes, and
                    // "scale(2) scaleX(3)" then gives scaleX 6.
                    final Double y = arguments.length > 1 ? number(arguments[1]) : x;
                    if (x != null && y != null) {
                        output.scaleX *= x;
                        output.scaleY *= y;
                        parsedAny = true;
                    }
                }
                case "scalex" -> {
                    final Double x = arguments.length > 0 ? number(arguments[0]) : null;
                    if (x != null) {
                        output.scaleX *= x;
                        parsedAny = true;
                    }
                }
                case "scaley" -> {
                    final Double y = arguments.length > 0 ? number(arguments[0]) : null;
                    if (y != null) {
                        output.scaleY *= y;
                        parsedAny = true;
                    }
                }
                case "rotate" -> {
                    final Double rotation = arguments.length > 0 ? angleDegrees(arguments[0]) : null;
                    if (rotation != null) {
                        // Rotation is summed in degrees after angleDegrees converts deg, rad or
                        // turn.
                        output.rotation += rotation;
                        parsedAny = true;
                    }
                }
                default -> {
                    // Неподдерживаемые функции пропускаются.
                }
            }
        }
        // If no function was recognised, the output is left as identity and false is returned.
        if (!parsedAny) {
            output.identity();
        }
        return parsedAny;
    }

    static TransitionConfig transition(ComputedStyle style) {
        // style.value must return a non-null string here, because trim is called on it directly.
        final String shorthand = style.value("transition").trim();
        // A property whose timing stays null has no transition, unless a longhand below fills it
        // with DEFAULT.
        MotionTiming opacity = null;
        MotionTiming transform = null;
        MotionTiming backgroundColor = null;
        MotionTiming color = null;
        MotionTiming borderColor = null;
        if (!shorthand.isEmpty() && !shorthand.equalsIgnoreCase("none")) {
            // Items are applied in order, so a later item wins for the same property. "opacity 1s,
            // all 2s" gives 2s everywhere, while "all 2s, opacity 1s" gives opacity 1s and 2s for
            // the rest. Property names other than the five listed match nothing and are dropped.
            for (String item : CssParser.splitTopLevel(shorthand, ',')) {
                final ParsedTransition parsed = parseTransitionItem(item);
                if (parsed == null) {
                    continue;
                }
                if (parsed.property.equals("all") || parsed.property.equals("opacity")) {
                    opacity = parsed.timing;
                }
                if (parsed.property.equals("all") || parsed.property.equals("transform")) {
                    transform = parsed.timing;
                }
                if (parsed.property.equals("all") || parsed.property.equals("background-color")) {
                    backgroundColor = parsed.timing;
                }
                if (parsed.property.equals("all") || parsed.property.equals("color")) {
                    color = parsed.timing;
                }
                if (parsed.property.equals("all") || parsed.property.equals("border-color")) {
                    borderColor = parsed.timing;
                }
            }
        }

        // Отдельные transition-* переопределяют тайминги всех свойств;
        // свойства, не объявленные в shorthand, берут тайминг по умолчанию.
        final String durationValue = firstListValue(style.value("transition-duration"));
        final String delayValue = firstListValue(style.value("transition-delay"));
        final String timingValue = firstListValue(style.value("transition-timing-function"));
        final boolean hasLonghand = !durationValue.isEmpty() || !delayValue.isEmpty()
                || !timingValue.isEmpty();
        // When any longhand is present, properties the shorthand did not set start from DEFAULT
        // (0, 0, ease). So "transition-duration: 300ms" alone transitions all five properties over
        // 300ms.
        if (hasLonghand) {
            if (opacity == null) {
                opacity = MotionTiming.DEFAULT;
            }
            if (transform == null) {
                transform = MotionTiming.DEFAULT;
            }
            if (backgroundColor == null) {
                backgroundColor = MotionTiming.DEFAULT;
            }
            if (color == null) {
                color = MotionTiming.DEFAULT;
            }
            if (borderColor == null) {
                borderColor = MotionTiming.DEFAULT;
            }
            // overrideTiming replaces only the parts the longhands supply. With "opacity 1s 200ms"
            // and "transition-delay: 0s", opacity ends as 1s with no delay.
            opacity = overrideTiming(opacity, durationValue, delayValue, timingValue);
            transform = overrideTiming(transform, durationValue, delayValue, timingValue);
            backgroundColor = overrideTiming(backgroundColor, durationValue, delayValue, timingValue);
            color = overrideTiming(color, durationValue, delayValue, timingValue);
            borderColor = overrideTiming(borderColor, durationValue, delayValue, timingValue);
        }
        return new TransitionConfig(opacity, transform, backgroundColor, color, borderColor);
    }

    static AnimationConfig animation(ComputedStyle style) {
        // Only the first comma-separated animation is used; any others are ignored.
        final String shorthand = firstListValue(style.value("animation"));
        AnimationConfig parsed = !shorthand.isEmpty() && !shorthand.equalsIgnoreCase("none")
                ? parseAnimationItem(shorthand)
                : NO_ANIMATION;
        final String name = firstListValue(style.value("animation-name"));
        final String duration = firstListValue(style.value("animation-duration"));
        final String delay = firstListValue(style.value("animation-delay"));
        final String iterations = firstListValue(style.value("animation-iteration-count"));
        final String timing = firstListValue(style.value("animation-timing-function"));
        // Each longhand overrides only its own field. "animation: fade 1s" plus
        // "animation-duration: 2s" gives fade over 2s.
        if (!name.isEmpty()) {
            parsed = parsed.withName(unquote(name));
        }
        final long parsedDuration = parseTimeNanos(duration);
        if (parsedDuration != INVALID_TIME) {
            // A negative duration becomes 0. A negative delay below is kept, which makes
            // progress() start part way through.
            parsed = parsed.withDuration(Math.max(0L, parsedDuration));
        }
        final long parsedDelay = parseTimeNanos(delay);
        if (parsedDelay != INVALID_TIME) {
            parsed = parsed.withDelay(parsedDelay);
        }
        if (!iterations.isEmpty()) {
            // An unparseable iteration count keeps the value already in parsed.
            parsed = parsed.withIterations(parseIterations(iterations, parsed.iterations));
        }
        if (!timing.isEmpty()) {
            // An unknown timing keyword keeps the current timing, because TimingFunction.parse
            // returns its fallback.
            parsed = parsed.withTiming(TimingFunction.parse(timing, parsed.timing));
        }
        return parsed;
    }

    /**
     * Accepts "<number>ms", "<number>s" or a unitless zero, in any letter case. "250ms" gives
     * 250_000_000, "1.5s" gives 1_500_000_000, and "5" or "" gives INVALID_TIME.
     */
    static long parseTimeNanos(String value) {
        final String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) {
            return INVALID_TIME;
        }
        final double multiplier;
        final String number;
        // "ms" must be tested before "s", since every "ms" value also ends with "s".
        if (clean.endsWith("ms")) {
            multiplier = 1_000_000D;
            number = clean.substring(0, clean.length() - 2).trim();
        } else if (clean.endsWith("s")) {
            multiplier = 1_000_000_000D;
            number = clean.substring(0, clean.length() - 1).trim();
        } else if (clean.equals("0") || clean.equals("+0") || clean.equals("-0")) {
            return 0L;
        } else {
            return INVALID_TIME;
        }
        try {
            final double nanos = Double.parseDouble(number) * multiplier;
            if (!Double.isFinite(nanos)) {
                return INVALID_TIME;
            }
            // Values beyond the long range are clamped instead of wrapping; "1e20s" gives
            // Long.MAX_VALUE.
            if (nanos >= (double) Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            if (nanos <= (double) Long.MIN_VALUE) {
                return Long.MIN_VALUE;
            }
            return Math.round(nanos);
        } catch (NumberFormatException exception) {
            return INVALID_TIME;
        }
    }

    /**
     * Sorts tokens by kind. The first time is the duration and any later time is the delay, with
     * the last one winning. Named timings set the easing, and any other token sets the property,
     * again with the last one winning. "opacity 300ms ease-in 100ms" gives opacity, 300ms, a 100ms
     * delay and EASE_IN. With no property token the item applies to "all".
     */
    private static ParsedTransition parseTransitionItem(String item) {
        String property = "all";
        long duration = 0L;
        long delay = 0L;
        int times = 0;
        TimingFunction timing = TimingFunction.EASE;
        for (String token : tokens(item)) {
            final long time = parseTimeNanos(token);
            if (time != INVALID_TIME) {
                if (times++ == 0) {
                    duration = Math.max(0L, time);
                } else {
                    delay = time;
                }
            } else if (TimingFunction.isNamed(token)) {
                timing = TimingFunction.parse(token, timing);
            } else {
                property = token.toLowerCase(Locale.ROOT);
            }
        }
        return new ParsedTransition(property, new MotionTiming(duration, delay, timing));
    }

    /**
     * A longhand that is empty or invalid leaves the matching part of timing unchanged; a parsed
     * duration is floored at 0.
     */
    private static MotionTiming overrideTiming(
            MotionTiming timing,
            String duration,
            String delay,
            String function) {
        final long parsedDuration = parseTimeNanos(duration);
        final long parsedDelay = parseTimeNanos(delay);
        return new MotionTiming(
                parsedDuration == INVALID_TIME ? timing.durationNanos : Math.max(0L, parsedDuration),
                parsedDelay == INVALID_TIME ? timing.delayNanos : parsedDelay,
                function.isEmpty() ? timing.timing : TimingFunction.parse(function, timing.timing));
    }

    /**
     * Uses the same time and timing rules as parseTransitionItem. A bare number or "infinite" sets
     * the iteration count, and the first remaining token that is not a keyword becomes the name;
     * later candidates are ignored. "spin 2s linear infinite" gives spin, 2s, LINEAR and infinite.
     * Times are tested first, so "0" is read as a zero duration and never as an iteration count.
     */
    private static AnimationConfig parseAnimationItem(String value) {
        String name = "none";
        long duration = 0L;
        long delay = 0L;
        int times = 0;
        double iterations = 1D;
        TimingFunction timing = TimingFunction.EASE;
        for (String token : tokens(value)) {
            final long time = parseTimeNanos(token);
            if (time != INVALID_TIME) {
                if (times++ == 0) {
                    duration = Math.max(0L, time);
                } else {
                    delay = time;
                }
            } else if (TimingFunction.isNamed(token)) {
                timing = TimingFunction.parse(token, timing);
            } else if (token.equalsIgnoreCase("infinite") || isNumber(token)) {
                iterations = parseIterations(token, iterations);
            } else if (!NON_NAME_ANIMATION_KEYWORDS.contains(token.toLowerCase(Locale.ROOT))
                    && name.equals("none")) {
                name = unquote(token);
            }
        }
        return new AnimationConfig(name, duration, delay, iterations, timing);
    }

    /**
     * "infinite" gives positive infinity and negatives clamp to 0. NaN, infinite or unparseable
     * text returns fallback: "-2" gives 0, "abc" gives fallback.
     */
    private static double parseIterations(String value, double fallback) {
        if (value.equalsIgnoreCase("infinite")) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            final double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? Math.max(0D, parsed) : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Follows Double.parseDouble's grammar, so forms like "1e3" count as numbers.
     */
    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Commas become spaces, so "10px, 5px" and "10px 5px" both yield two arguments; blank input
     * yields none.
     */
    private static String[] arguments(String value) {
        final String clean = value == null ? "" : value.trim().replace(',', ' ');
        return clean.isEmpty() ? new String[0] : clean.split("\\s+");
    }

    /**
     * Splits on whitespace outside parentheses, so "cubic-bezier(0.1, 0.2, 0.3, 0.4) 1s" stays two
     * tokens. Runs of whitespace produce no empty tokens.
     */
    private static List<String> tokens(String value) {
        final List<String> result = new ArrayList<>();
        final String clean = value == null ? "" : value.trim();
        int start = 0;
        int depth = 0;
        for (int index = 0; index <= clean.length(); index++) {
            // A virtual space past the end flushes the last token without a separate step after
            // the loop.
            final char character = index == clean.length() ? ' ' : clean.charAt(index);
            if (character == '(') {
                depth++;
            } else if (character == ')') {
                // An extra ')' cannot push depth below zero, so later whitespace still splits.
                depth = Math.max(0, depth - 1);
            }
            if (Character.isWhitespace(character) && depth == 0) {
                if (index > start) {
                    result.add(clean.substring(start, index));
                }
                start = index + 1;
            }
        }
        return result;
    }

    /**
     * Accepts px or a bare number and returns pixels. %, vw and vh give null, and any other suffix
     * such as "em" fails number() and also gives null.
     */
    private static Double length(String value) {
        String clean = value.trim().toLowerCase(Locale.ROOT);
        if (clean.endsWith("px")) {
            clean = clean.substring(0, clean.length() - 2).trim();
        } else if (clean.endsWith("%") || clean.endsWith("vw") || clean.endsWith("vh")) {
            // Относительные единицы не поддерживаются: пропускаем их,
            // а не подменяем px.
            return null;
        }
        return number(clean);
    }

    /**
     * Returns degrees. "deg" or a bare number is taken as is, "rad" is multiplied by degrees per
     * radian, and "turn" by 360, so "0.5turn" gives 180.
     */
    private static Double angleDegrees(String value) {
        String clean = value.trim().toLowerCase(Locale.ROOT);
        double multiplier = 1D;
        if (clean.endsWith("deg")) {
            clean = clean.substring(0, clean.length() - 3).trim();
        } else if (clean.endsWith("rad")) {
            clean = clean.substring(0, clean.length() - 3).trim();
            multiplier = 57.29577951308232D;
        } else if (clean.endsWith("turn")) {
            clean = clean.substring(0, clean.length() - 4).trim();
            multiplier = 360D;
        }
        final Double parsed = number(clean);
        return parsed == null ? null : parsed * multiplier;
    }

    /**
     * Returns a finite double or null; value must not be null.
     */
    private static Double number(String value) {
        try {
            final double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Returns the trimmed first top-level comma entry, or "" for null or blank input; commas
     * inside parentheses do not split.
     */
    private static String firstListValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        final List<String> values = CssParser.splitTopLevel(value, ',');
        return values.isEmpty() ? "" : values.get(0).trim();
    }

    /**
     * Strips one matching pair of outer single or double quotes: "'fade'" gives fade, while a
     * mismatched "'fade\"" is returned as is.
     */
    private static String unquote(String value) {
        final String clean = value == null ? "" : value.trim();
        if (clean.length() >= 2
                && ((clean.charAt(0) == '"' && clean.charAt(clean.length() - 1) == '"')
                || (clean.charAt(0) == '\'' && clean.charAt(clean.length() - 1) == '\''))) {
            return clean.substring(1, clean.length() - 1);
        }
        return clean;
    }

    /**
     * Immutable timing for one transitioned property, in nanoseconds.
     */
    record MotionTiming(long durationNanos, long delayNanos, TimingFunction timing) {
        private static final MotionTiming DEFAULT = new MotionTiming(0L, 0L, TimingFunction.EASE);

        /** Прогресс в [0, 1]: 0 до окончания delay, 1 после duration,
         * при нулевой duration или при {@link UiEffectsLevel#OFF}. */
        double progress(long now, long startedAt, UiEffectsLevel effectsLevel) {
            // OFF jumps straight to the end state, whatever the timeline.
            if (effectsLevel == UiEffectsLevel.OFF) {
                return 1D;
            }
            // Both values are scaled by the effects level. With FULL, a 1s duration, no delay and
            // now - startedAt = 500ms, the result is timing.apply(0.5).
            final long duration = Math.max(0L, effectsLevel.scaleNanos(durationNanos));
            final long delay = effectsLevel.scaleNanos(delayNanos);
            // The difference is taken in double to avoid long overflow; a negative delay raises
            // elapsed, so motion begins already under way.
            final double elapsed = Math.max(0D, (double) now - startedAt) - delay;
            if (elapsed <= 0D) {
                return 0D;
            }
            if (duration == 0L || elapsed >= duration) {
                return 1D;
            }
            return timing.apply(elapsed / duration);
        }

        /**
         * A zero duration with a non-zero delay still counts as a timeline, since the value
         * changes only once the delay has passed.
         */
        boolean hasTimeline() {
            return durationNanos > 0L || delayNanos != 0L;
        }
    }

    /**
     * One timing per animated property. A null field means that property does not transition; this
     * happens only when no transition-* longhand was present.
     */
    record TransitionConfig(
            MotionTiming opacity,
            MotionTiming transform,
            MotionTiming backgroundColor,
            MotionTiming color,
            MotionTiming borderColor) {
    }

    /**
     * Immutable animation settings; each with* method returns a copy with one field replaced,
     * which lets animation() apply longhands one at a time.
     */
    record AnimationConfig(
            String name,
            long durationNanos,
            long delayNanos,
            double iterations,
            TimingFunction timing) {
        AnimationConfig withName(String value) {
            return new AnimationConfig(value, durationNanos, delayNanos, iterations, timing);
        }

        AnimationConfig withDuration(long value) {
            return new AnimationConfig(name, value, delayNanos, iterations, timing);
        }

        AnimationConfig withDelay(long value) {
            return new AnimationConfig(name, durationNanos, value, iterations, timing);
        }

        AnimationConfig withIterations(double value) {
            return new AnimationConfig(name, durationNanos, delayNanos, value, timing);
        }

        AnimationConfig withTiming(TimingFunction value) {
            return new AnimationConfig(name, durationNanos, delayNanos, iterations, value);
        }

        /**
         * An animation runs only with a non-blank name other than "none", in any letter case.
         */
        boolean active() {
            return name != null && !name.isBlank() && !name.equalsIgnoreCase("none");
        }
    }

    /**
     * One parsed transition item: a lowercase property name and its timing.
     */
    private record ParsedTransition(String property, MotionTiming timing) {
    }
}
