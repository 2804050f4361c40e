/*
 * Converts script values to Java booleans, doubles and strings, and compares and adds them using
 * JavaScript rules for truthiness, number parsing, number printing and equality. Each public entry
 * point first turns a null Java reference into the undefined singleton, so the pattern-matching
 * switches that follow always see a real value. Converting an array to a string recurses through
 * its elements and charges the array's heap one unit of work per element. It throws a range error
 * when the output would pass the heap's character limit or when the nesting limit is reached. add
 * applies the same character limit, so a concatenation fails before the oversized string is built.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** JavaScript value coercion and comparison helpers. */
public final class JsValues {
  /**
   * Deepest array nesting that toJavaString converts before it throws a range error; each level
   * adds one recursive call, so this bounds the Java stack depth.
   */
  private static final int MAX_ARRAY_COERCION_DEPTH = 128;

  private JsValues() {}

  /**
   * NaN, zero of either sign, the empty string, false, null and undefined are falsy; every other
   * value reaches the default branch and is truthy.
   */
  public static boolean truthy(JsValue value) {
    JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    if (safe == JsUndefined.INSTANCE || safe == JsNull.INSTANCE) return false;
    return switch (safe) {
      case JsBoolean bool -> bool.value();
      case JsNumber number -> number.value() != 0D && !Double.isNaN(number.value());
      case JsString string -> !string.value().isEmpty();
      default -> true;
    };
  }

  /**
   * Any value outside the listed cases, such as an object, becomes NaN with no further conversion.
   */
  public static double toNumber(JsValue value) {
    JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    if (safe == JsUndefined.INSTANCE) return Double.NaN;
    if (safe == JsNull.INSTANCE) return 0D;
    return switch (safe) {
      case JsBoolean bool -> bool.value() ? 1D : 0D;
      case JsNumber number -> number.value();
      case JsString string -> parseNumber(string.value());
      default -> Double.NaN;
    };
  }

  public static String toJavaString(JsValue value) {
    JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    // The limit comes from the value's own heap when it is an object; otherwise the top level is
    // unbounded, and nested arrays tighten the limit later.
    int limit =
        (safe instanceof JsObject object
            ? object.heap.maxStringCharacters()
            : Integer.MAX_VALUE);
    // Identity set of the arrays on the current conversion path, created fresh for each top-level
    // call.
    Set<JsArray> activeArrays = Collections.newSetFromMap(new IdentityHashMap<>());
    return toJavaString(safe, activeArrays, 0, limit);
  }

  private static String toJavaString(
      JsValue value, Set<JsArray> activeArrays, int depth, int maximumCharacters) {
    JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    if (safe == JsUndefined.INSTANCE) return "undefined";
    if (safe == JsNull.INSTANCE) return "null";
    return switch (safe) {
      case JsBoolean bool -> Boolean.toString(bool.value());
      case JsNumber number -> numberToString(number.value());
      case JsString string -> requireBounded(string.value(), maximumCharacters);
      case JsFunction function -> requireBounded("function " + function.functionName() + "()", maximumCharacters);
      case JsArray array -> {
        if (depth >= MAX_ARRAY_COERCION_DEPTH) {
          throw JsRuntimeFault.rangeError("Array string coercion exceeds the nesting limit");
        }
        // An array that is already on the current path yields an empty string, so a
        // self-containing array a = [1, a] prints as "1," instead of recursing forever.
        if (!activeArrays.add(array)) yield "";
        // Uses the smaller of the caller's limit and this array's own heap limit.
        int localLimit = Math.min(maximumCharacters, array.heap.maxStringCharacters());
        StringBuilder result = new StringBuilder();
        try {
          for (int i = 0; i < array.length(); i++) {
            // One unit of work is charged per element, including elements later skipped as null or
            // undefined.
            array.heap.chargeWork(1L);
            if (i > 0) appendBounded(result, ",", localLimit);
            JsValue entry = array.getIndex(i);
            // The separator is appended before this skip, so [1, null, 2] prints as "1,,2".
            if (entry == JsUndefined.INSTANCE || entry == JsNull.INSTANCE) continue;
            appendBounded(
                result, toJavaString(entry, activeArrays, depth + 1, localLimit), localLimit);
          }
          yield result.toString();
        } finally {
          // Removal happens in finally, so an array that appears twice as siblings, as in [b, b],
          // prints both times rather than the second copy becoming empty.
          activeArrays.remove(array);
        }
      }
      default -> requireBounded("[object Object]", maximumCharacters);
    };
  }

  /**
   * NaN never equals anything, itself included, while +0 and -0 are equal through double ==;
   * strings compare by content, and all other types compare by reference identity.
   */
  public static boolean strictEquals(JsValue left, JsValue right) {
    JsValue first = Objects.requireNonNullElse(left, JsUndefined.INSTANCE);
    JsValue second = Objects.requireNonNullElse(right, JsUndefined.INSTANCE);
    if (first.type() != second.type()) return false;
    if (first instanceof JsNumber a && second instanceof JsNumber b) {
      return !Double.isNaN(a.value()) && !Double.isNaN(b.value()) && a.value() == b.value();
    }
    if (first instanceof JsString a && second instanceof JsString b) return a.value().equals(b.value());
    return first == second;
  }

  /**
   * A boolean is turned into a number and compared again, so true == "1" becomes 1 == "1", and
   * then both sides parse to 1 and match; any other mixed pair, such as an object against a
   * primitive, is false.
   */
  public static boolean looseEquals(JsValue left, JsValue right) {
    JsValue first = Objects.requireNonNullElse(left, JsUndefined.INSTANCE);
    JsValue second = Objects.requireNonNullElse(right, JsUndefined.INSTANCE);
    if (first.type() == second.type()) return strictEquals(first, second);
    if ((first == JsNull.INSTANCE && second == JsUndefined.INSTANCE)
        || (first == JsUndefined.INSTANCE && second == JsNull.INSTANCE)) {
      return true;
    }
    if (first instanceof JsBoolean) return looseEquals(new JsNumber(toNumber(first)), second);
    if (second instanceof JsBoolean) return looseEquals(first, new JsNumber(toNumber(second)));
    if ((first instanceof JsString && second instanceof JsNumber)
        || (first instanceof JsNumber && second instanceof JsString)) {
      double a = toNumber(first);
      double b = toNumber(second);
      return !Double.isNaN(a) && !Double.isNaN(b) && a == b;
    }
    return false;
  }

  /**
   * Concatenates when either side is a string or an object, otherwise adds numerically: 2 + "3"
   * gives "23", while true + 1 gives 2. The lengths are summed as long so that two very long
   * strings cannot overflow past the check.
   */
  public static JsValue add(JsHeap heap, JsValue left, JsValue right) {
    Objects.requireNonNull(heap, "heap");
    if (left instanceof JsString || right instanceof JsString
        || left instanceof JsObject || right instanceof JsObject) {
      String first = toJavaString(left);
      String second = toJavaString(right);
      if ((long) first.length() + second.length() > heap.maxStringCharacters()) {
        throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
      }
      return heap.string(first + second);
    }
    return new JsNumber(toNumber(left) + toNumber(right));
  }

  /**
   * null reports "object"; the switch has no default because it covers every type constant.
   */
  public static String typeOf(JsValue value) {
    JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    return switch (safe.type()) {
      case UNDEFINED -> "undefined";
      case NULL, OBJECT -> "object";
      case BOOLEAN -> "boolean";
      case NUMBER -> "number";
      case STRING -> "string";
      case FUNCTION -> "function";
    };
  }

  private static double parseNumber(String raw) {
    String value = raw.trim();
    // Input that is empty after trimming gives 0, and this early return also keeps the charAt call
    // below in range.
    if (value.isEmpty()) return 0D;
    if ("Infinity".equals(value) || "+Infinity".equals(value)) return Double.POSITIVE_INFINITY;
    if ("-Infinity".equals(value)) return Double.NEGATIVE_INFINITY;
    if (value.startsWith("0x") || value.startsWith("0X")) {
      String digits = value.substring(2);
      // At least one hex digit is required, so "0x" alone gives NaN; BigInteger lets long digit
      // strings round to a double instead of overflowing.
      return digits.matches("[0-9a-fA-F]+") ? new BigInteger(digits, 16).doubleValue() : Double.NaN;
    }
    // Double.parseDouble accepts Java type suffixes such as "1.5f" or "2d", so any trailing f or d
    // is forced to NaN here.
    if ("fFdD".indexOf(value.charAt(value.length() - 1)) >= 0) return Double.NaN;
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException ignored) {
      return Double.NaN;
    }
  }

  /**
   * Integral values within long range print without a fraction (42.0 gives "42"), and -0.0 passes
   * the zero test and prints "0". Other values from 1e-6 up to 1e21 print in plain notation
   * through BigDecimal (1.25E-4 gives "0.000125"). The remaining values keep Java's exponent form,
   * lowercased, with "e+" shortened to "e".
   */
  private static String numberToString(double value) {
    if (Double.isNaN(value)) return "NaN";
    if (value == Double.POSITIVE_INFINITY) return "Infinity";
    if (value == Double.NEGATIVE_INFINITY) return "-Infinity";
    if (value == 0D) return "0";
    if (value == Math.rint(value) && Math.abs(value) <= (double) Long.MAX_VALUE) {
      return Long.toString((long) value);
    }
    if (Math.abs(value) >= 1e-6 && Math.abs(value) < 1e21) {
      return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }
    return Double.toString(value).toLowerCase(Locale.ROOT).replace("e+", "e");
  }

  private static String requireBounded(String value, int maximumCharacters) {
    if (value.length() > maximumCharacters) {
      throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
    }
    return value;
  }

  private static void appendBounded(StringBuilder target, String value, int maximumCharacters) {
    // The sum is taken as long to avoid int overflow, and the check runs before appending, so the
    // builder never passes the limit.
    if ((long) target.length() + value.length() > maximumCharacters) {
      throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
    }
    target.append(value);
  }
}
