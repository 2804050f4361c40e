package fr.renrenix.rp.client.ui.engine.layout;

import java.util.Locale;
import java.util.OptionalDouble;

/**
 * Évaluateur CSS pour les expressions de longueur.
 *
 * <p><b>Unités supportées.</b> {@code px}, {@code %} (via la base fournie),
 * {@code rem}/{@code em} (via {@code ResponsiveContext.baseFontSize}), {@code vw}/{@code vh}
 * (via les dimensions de viewport dans le contexte). Un nombre nu est traité comme des {@code px}.</p>
 *
 * <p><b>Calculs.</b> Implémente {@code calc()}, {@code min()}, {@code max()} et {@code clamp()},
 * avec un évaluateur récursif-descendant (priorité des opérateurs, parenthèses).</p>
 *
 * <p><b>Auto.</b> Les valeurs CSS {@code auto}, {@code none}, {@code initial}, {@code inherit} renvoient
 * {@code OptionalDouble.empty}, permettant au contexte d'appliquer les règles de défaut.</p>
 */
public final class LengthResolver {

    public enum Axis { HORIZONTAL, VERTICAL }

    private LengthResolver() {
    }

    // ─────────────────────────────────────────────────────────────────────────────────────
    // Entrée principale
    // ─────────────────────────────────────────────────────────────────────────────────────

    /**
     * Résout une expression CSS de longueur.
     *
     * @param source         la valeur brute (ex.: {@code "calc(100% - 20px)"}, {@code "2rem"}, {@code "50%"}).
     * @param axis           l'axe concerné, repris dans les messages d'erreur.
     * @param percentageBase la base de résolution des {@code %}.
     * @param context        le contexte responsive fournissant les dimensions viewport et la taille de police de base.
     * @return la longueur résolue, ou {@code empty} si la valeur est {@code auto} ou invalide.
     */
    public static OptionalDouble resolve(String source, Axis axis, double percentageBase, ResponsiveContext context) {
        // A non-finite percentage base rejects every expression, including ones without a
        // percentage.
        if (source == null || context == null || !Double.isFinite(percentageBase)) {
            return OptionalDouble.empty();
        }
        // Lowercasing makes "10PX" and "CALC(...)" equivalent to their lowercase forms.
        String clean = source.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty() || "auto".equals(clean) || "none".equals(clean)
                || "initial".equals(clean) || "inherit".equals(clean)) {
            return OptionalDouble.empty();
        }
        Parser parser = new Parser(clean, axis, percentageBase, context);
        try {
            double value = parser.parseExpression();
            parser.skipWhitespace();
            // Trailing input such as "10px foo" makes the whole value empty instead of a partial
            // result.
            if (!parser.atEnd() || !Double.isFinite(value)) {
                return OptionalDouble.empty();
            }
            return OptionalDouble.of(value);
        } catch (IllegalArgumentException exception) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Résout une longueur avec repli sur une valeur par défaut quand la valeur est {@code auto} ou invalide.
     */
    public static double resolveOr(String source, Axis axis, double percentageBase,
            ResponsiveContext context, double fallback) {
        return resolve(source, axis, percentageBase, context).orElse(fallback);
    }

    /**
     * Indique si la valeur brute est {@code null}, vide ou représente {@code auto}.
     */
    public static boolean isAuto(String source) {
        // Unlike resolve, "none", "initial" and "inherit" are not treated as auto here.
        return source == null || source.isBlank() || "auto".equalsIgnoreCase(source.trim());
    }

    // ─────────────────────────────────────────────────────────────────────────────────────
    // Évaluateur récursif-descendant (priorité opérateurs, parenthèses, clamp)
    // ─────────────────────────────────────────────────────────────────────────────────────

    private static final class Parser {
        private final String source;
        private final Axis axis;
        private final double percentageBase;
        private final ResponsiveContext context;
        private int cursor;

        private Parser(String source, Axis axis, double percentageBase, ResponsiveContext context) {
            this.source = source;
            this.axis = axis;
            this.percentageBase = percentageBase;
            this.context = context;
        }

        // ── Grammaire : expression = term (('+' | '-') term)* ──────────────────────────────

        private double parseExpression() {
            double value = parseTerm();
            while (true) {
                skipWhitespace();
                if (take('+')) {
                    value += parseTerm();
                } else if (take('-')) {
                    value -= parseTerm();
                } else {
                    return value;
                }
            }
        }

        // ── term = factor (('*' | '/') factor)* ────────────────────────────────────────────

        private double parseTerm() {
            double value = parseFactor();
            while (true) {
                skipWhitespace();
                if (take('*')) {
                    value *= parseFactor();
                } else if (take('/')) {
                    double divisor = parseFactor();
                    // Near-zero divisors are rejected so calc() cannot produce infinities. resolve
                    // turns this into empty.
                    if (Math.abs(divisor) < 1.0e-12) {
                        throw invalid();
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        // ── factor = '-' factor | '+' factor | '(' expression ')' | calc() | min() | max() | clamp() | number unit ──

        private double parseFactor() {
            skipWhitespace();
            if (take('+')) {
                return parseFactor();
            }
            if (take('-')) {
                // Unary signs recurse, so "--5" evaluates to 5.
                return -parseFactor();
            }
            if (take('(')) {
                double value = parseExpression();
                require(')');
                return value;
            }
            // A leading letter starts a function name. A bare unit like "px" therefore fails
            // because no "(" follows.
            if (cursor < source.length() && (Character.isLetter(source.charAt(cursor))
                    || source.charAt(cursor) == '-')) {
                return parseFunction();
            }
            return parseNumberWithUnit();
        }

        private double parseFunction() {
            int start = cursor;
            while (cursor < source.length()) {
                char current = source.charAt(cursor);
                if (!Character.isLetterOrDigit(current) && current != '-') {
                    break;
                }
                cursor++;
            }
            String name = source.substring(start, cursor);
            skipWhitespace();
            require('(');
            if ("calc".equals(name)) {
                double value = parseExpression();
                require(')');
                return value;
            }
            // min() and max() accept any number of comma-separated full expressions. calc() is not
            // needed inside them.
            if ("min".equals(name) || "max".equals(name)) {
                double result = parseExpression();
                int arguments = 1;
                while (true) {
                    skipWhitespace();
                    if (take(',')) {
                        double next = parseExpression();
                        result = "min".equals(name) ? Math.min(result, next) : Math.max(result, next);
                        arguments++;
                    } else {
                        break;
                    }
                }
                require(')');
                if (arguments < 1) {
                    throw invalid();
                }
                return result;
            }
            if ("clamp".equals(name)) {
                double minimum = parseExpression();
                require(',');
                double preferred = parseExpression();
                require(',');
                double maximum = parseExpression();
                require(')');
                // Swapping the bounds means clamp(50px, 10px, 20px) returns 20 rather than
                // failing.
                double low = Math.min(minimum, maximum);
                double high = Math.max(minimum, maximum);
                return Math.max(low, Math.min(high, preferred));
            }
            throw invalid();
        }

        // ── number unit ──────────────────────────────────────────────────────────────────

        private double parseNumberWithUnit() {
            skipWhitespace();
            int start = cursor;
            boolean digit = false;
            while (cursor < source.length() && (Character.isDigit(source.charAt(cursor)))) {
                cursor++;
                digit = true;
            }
            if (cursor < source.length() && source.charAt(cursor) == '.') {
                cursor++;
                while (cursor < source.length() && Character.isDigit(source.charAt(cursor))) {
                    cursor++;
                    digit = true;
                }
            }
            if (!digit) {
                throw invalid();
            }
            // Exposant optionnel (scientific notation: 1e3, 2.5e-1)
            if (cursor < source.length() && source.charAt(cursor) == 'e') {
                int exponent = cursor++;
                if (cursor < source.length() && (source.charAt(cursor) == '+' || source.charAt(cursor) == '-')) {
                    cursor++;
                }
                int exponentDigits = cursor;
                while (cursor < source.length() && Character.isDigit(source.charAt(cursor))) {
                    cursor++;
                }
                if (cursor == exponentDigits) {
                    cursor = exponent; // pas d'exposant valide, reculer
                }
            }
            double number;
            try {
                number = Double.parseDouble(source.substring(start, cursor));
            } catch (NumberFormatException exception) {
                throw invalid();
            }
            int unitStart = cursor;
            if (cursor < source.length() && source.charAt(cursor) == '%') {
                cursor++;
            } else {
                while (cursor < source.length() && Character.isLetter(source.charAt(cursor))) {
                    cursor++;
                }
            }
            String unit = source.substring(unitStart, cursor);
            return switch (unit) {
                // Pixels and bare numbers scale by cssPixelScale. Percentages and viewport units
                // below are not scaled.
                case "", "px" -> number * context.cssPixelScale();
                // em uses the context base font size, not the element's own font size, so it
                // behaves like rem.
                case "rem", "em" -> number * context.baseFontSize() * context.cssPixelScale();
                case "%" -> percentageBase * number / 100.0;
                case "vw" -> context.viewportWidth() * number / 100.0;
                case "vh" -> context.viewportHeight() * number / 100.0;
                default -> throw invalid();
            };
        }

        // ── utilitaires parser ───────────────────────────────────────────────────────────

        private void require(char expected) {
            skipWhitespace();
            if (!take(expected)) {
                throw invalid();
            }
        }

        private boolean take(char expected) {
            if (cursor < source.length() && source.charAt(cursor) == expected) {
                cursor++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
        }

        private boolean atEnd() {
            return cursor >= source.length();
        }

        private IllegalArgumentException invalid() {
            // The cursor position and axis appear only in this message and do not affect the
            // result.
            return new IllegalArgumentException("Invalid CSS length at " + cursor + " for " + axis);
        }
    }
}
