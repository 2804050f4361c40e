// Stand-in for the game (Yarn: nbt.StringNbtReader), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads the text form of tags (as written by asString) back into tags. */
public class class_2522 {
    private static final java.util.regex.Pattern BYTE = java.util.regex.Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern SHORT = java.util.regex.Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern INT = java.util.regex.Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final java.util.regex.Pattern LONG = java.util.regex.Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern FLOAT = java.util.regex.Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern DOUBLE = java.util.regex.Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern DOUBLE_PLAIN = java.util.regex.Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern SIMPLE_KEY = java.util.regex.Pattern.compile("[A-Za-z0-9._+-]+");

    private final java.lang.String text;
    private int pos;

    private class_2522(java.lang.String text) { this.text = text; }

    /** Parses a compound written in the text form; fails on anything else or on trailing data. */
    public static class_2487 method_10718(java.lang.String text) throws CommandSyntaxException { // parse
        class_2522 reader = new class_2522(text);
        reader.skip();
        class_2487 result = reader.compound();
        reader.skip();
        if (reader.pos < text.length()) throw reader.error("Unexpected trailing data");
        return result;
    }

    /** The text form of any tag (strings quoted). */
    static java.lang.String write(class_2520 element) {
        return element instanceof class_2519 s ? class_2519.method_10706(s.method_10714()) : element.method_10714();
    }

    static java.lang.String key(java.lang.String key) {
        return SIMPLE_KEY.matcher(key).matches() ? key : class_2519.method_10706(key);
    }

    private CommandSyntaxException error(java.lang.String message) {
        return new CommandSyntaxException(new SimpleCommandExceptionType(new LiteralMessage(message)), new LiteralMessage(message), text, pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() { return pos < text.length() ? text.charAt(pos) : '\0'; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private class_2487 compound() throws CommandSyntaxException {
        expect('{');
        class_2487 result = new class_2487();
        skip();
        while (peek() != '}') {
            java.lang.String key = string();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            result.method_10566(key, value());
            skip();
            if (peek() != ',') break;
            pos++;
            skip();
        }
        expect('}');
        return result;
    }

    private class_2520 value() throws CommandSyntaxException {
        skip();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return listOrArray();
        if (c == '"' || c == '\'') return class_2519.method_23256(quoted());
        java.lang.String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private class_2520 typed(java.lang.String t) {
        try {
            if (FLOAT.matcher(t).matches()) return class_2494.method_23244(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (BYTE.matcher(t).matches()) return class_2481.method_23233(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (LONG.matcher(t).matches()) return class_2503.method_23251(Long.parseLong(t.substring(0, t.length() - 1)));
            if (SHORT.matcher(t).matches()) return class_2516.method_23254(Short.parseShort(t.substring(0, t.length() - 1)));
            if (INT.matcher(t).matches()) return class_2497.method_23247(Integer.parseInt(t));
            if (DOUBLE.matcher(t).matches()) return class_2489.method_23241(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (DOUBLE_PLAIN.matcher(t).matches()) return class_2489.method_23241(Double.parseDouble(t));
            if (t.equalsIgnoreCase("true")) return class_2481.method_23233((byte) 1);
            if (t.equalsIgnoreCase("false")) return class_2481.method_23233((byte) 0);
        } catch (NumberFormatException ignored) {
        }
        return class_2519.method_23256(t);
    }

    private class_2520 listOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            java.util.List<class_2514> items = new java.util.ArrayList<>();
            skip();
            while (peek() != ']') {
                // Any numeric tag is accepted and narrowed, so "[B;300]" gives the byte 44 and
                // "[L;1]" gives a long 1, while the game rejects an element whose tag type differs
                // from the array's own type (1b for B, 1 for I, 1L for L) as a mixed array.
                if (!(value() instanceof class_2514 n)) throw error("Invalid array element");
                items.add(n);
                skip();
                if (peek() != ',') break;
                pos++;
                skip();
            }
            expect(']');
            if (kind == 'B') { byte[] a = new byte[items.size()]; for (int i = 0; i < a.length; i++) a[i] = items.get(i).method_10698(); return new class_2479(a); }
            if (kind == 'I') { int[] a = new int[items.size()]; for (int i = 0; i < a.length; i++) a[i] = items.get(i).method_10701(); return new class_2495(a); }
            long[] a = new long[items.size()];
            for (int i = 0; i < a.length; i++) a[i] = items.get(i).method_10699();
            return new class_2501(a);
        }
        class_2499 list = new class_2499();
        skip();
        while (peek() != ']') {
            try {
                list.add(value());
            } catch (UnsupportedOperationException e) {
                throw error("Can't insert a tag of another type into a list");
            }
            skip();
            if (peek() != ',') break;
            pos++;
            skip();
        }
        expect(']');
        return list;
    }

    private java.lang.String string() throws CommandSyntaxException {
        skip();
        char c = peek();
        return c == '"' || c == '\'' ? quoted() : unquoted();
    }

    private java.lang.String unquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private java.lang.String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                char next = text.charAt(pos++);
                if (next != '\\' && next != quote) throw error("Invalid escape sequence '\\" + next + "' in quoted string");
                out.append(next);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }
}
