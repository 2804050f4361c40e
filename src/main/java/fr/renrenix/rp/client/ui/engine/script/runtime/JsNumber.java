/*
 * Wraps a double as a script number value reporting the NUMBER type, with shared instances for
 * NaN, both infinities and zero that callers can reuse instead of allocating.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

/** IEEE-754 double number value. */
public record JsNumber(double value) implements JsValue {
    public static final JsNumber NAN = new JsNumber(Double.NaN);
    public static final JsNumber POSITIVE_INFINITY = new JsNumber(Double.POSITIVE_INFINITY);
    public static final JsNumber NEGATIVE_INFINITY = new JsNumber(Double.NEGATIVE_INFINITY);
    /**
     * Positive zero only; a negative zero needs its own instance.
     */
    public static final JsNumber ZERO = new JsNumber(0.0D);

    @Override
    public JsType type() {
        return JsType.NUMBER;
    }
}
