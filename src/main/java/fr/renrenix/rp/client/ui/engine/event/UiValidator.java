/*
 * Validates a field value against the element's attributes in fixed order: disabled, required,
 * minlength, maxlength, number with min and max, pattern, then allowed-chars. The first failure
 * returns its French message and later checks are skipped. Every outcome goes through apply, so
 * the element's invalid flag mirrors the last validate call; a null value counts as empty.
 */
package fr.renrenix.rp.client.ui.engine.event;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Declarative validation of a field value against its element's attributes. */
public final class UiValidator {
    /**
     * Longer patterns are not compiled, so the value passes that check.
     */
    private static final int MAX_PATTERN_LENGTH = 256;

    private UiValidator() {
    }

    public static Result validate(UiElement element, String rawValue) {
        String value = Objects.requireNonNullElse(rawValue, "");
        // A disabled element always passes and has its invalid flag cleared.
        if (element.disabled()) return apply(element, Result.success());
        if (element.hasAttribute("required") && value.trim().isEmpty()) {
            return apply(element, Result.invalid("Ce champ est obligatoire."));
        }

        Integer minimumLength = integerAttribute(element, "minlength");
        // An empty value skips minlength, so an optional field may stay empty; only required
        // rejects emptiness. Lengths count UTF-16 chars.
        if (minimumLength != null && !value.isEmpty() && value.length() < minimumLength) {
            return apply(element, Result.invalid("Ce champ doit contenir au moins "
                    + minimumLength + " caractère(s)."));
        }
        Integer maximumLength = integerAttribute(element, "maxlength");
        if (maximumLength != null && value.length() > maximumLength) {
            return apply(element, Result.invalid("Ce champ est limité à "
                    + maximumLength + " caractère(s)."));
        }

        // Only type number is parsed; "NaN" parses but is rejected below, while infinities go on
        // to the min and max checks.
        if ("number".equalsIgnoreCase(element.attribute("type")) && !value.isBlank()) {
            final double number;
            try {
                number = Double.parseDouble(value.trim());
            } catch (NumberFormatException exception) {
                return apply(element, Result.invalid("Saisissez un nombre valide."));
            }
            if (Double.isNaN(number)) {
                return apply(element, Result.invalid("Saisissez un nombre valide."));
            }
            Double minimum = doubleAttribute(element, "min");
            Double maximum = doubleAttribute(element, "max");
            if (minimum != null && number < minimum) {
                return apply(element, Result.invalid("La valeur minimale est " + format(minimum) + "."));
            }
            if (maximum != null && number > maximum) {
                return apply(element, Result.invalid("La valeur maximale est " + format(maximum) + "."));
            }
        }

        String pattern = element.attribute("pattern");
        if (!pattern.isBlank() && pattern.length() <= MAX_PATTERN_LENGTH && !value.isBlank()) {
            try {
                // matches requires the whole value to fit the pattern, which is recompiled on
                // every call.
                if (!Pattern.compile(pattern).matcher(value).matches()) {
                    return apply(element, Result.invalid("Le format saisi n'est pas valide."));
                }
            } catch (PatternSyntaxException ignored) {
                // An invalid pattern is ignored and the value passes this check.
            }
        }

        String allowed = element.attribute("allowed-chars");
        if (!allowed.isBlank() && !value.isBlank()) {
            try {
                // The attribute is placed inside a character class, so "a-z0-9" accepts only
                // values made entirely of those characters.
                if (!Pattern.compile("[" + allowed + "]*").matcher(value).matches()) {
                    return apply(element, Result.invalid("La saisie contient un caractère interdit."));
                }
            } catch (PatternSyntaxException ignored) {
                // An invalid character set is ignored and the value passes this check.
            }
        }
        return apply(element, Result.success());
    }

    private static Result apply(UiElement element, Result result) {
        element.setInvalid(!result.valid());
        return result;
    }

    private static Integer integerAttribute(UiElement element, String name) {
        try {
            String value = element.attribute(name);
            // Negative limits become 0 and unparsable attributes count as absent.
            return value.isBlank() ? null : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static Double doubleAttribute(UiElement element, String name) {
        try {
            String value = element.attribute(name);
            return value.isBlank() ? null : Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static String format(double value) {
        // Whole numbers print without a fraction, e.g. 5.0 as "5", while 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
    }

    public record Result(boolean valid, String message) {
        public Result {
            // A null message is stored as an empty string, so message() never returns null.
            message = Objects.requireNonNullElse(message, "");
        }

        public static Result success() {
            return new Result(true, "");
        }

        public static Result invalid(String message) {
            return new Result(false, message);
        }
    }
}
