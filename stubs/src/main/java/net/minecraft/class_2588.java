// Stand-in for the game (Yarn: text.TranslatableTextContent), written from the mod's callers.
package net.minecraft;

/** A translation key with arguments; resolved through class_2477 (the key itself when no translation is known). */
public class class_2588 implements class_7417 {
    private final java.lang.String key;
    private final java.lang.String fallback;
    private final Object[] args;

    public class_2588(java.lang.String key, java.lang.String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public java.lang.String method_11022() { return key; } // getKey
    public java.lang.String method_48323() { return fallback; } // getFallback
    public Object[] method_11023() { return args; } // getArgs

    private static java.lang.String argString(Object arg) {
        if (arg instanceof class_2561 t) return t.getString();
        return java.lang.String.valueOf(arg);
    }

    /** The parts of the resolved text: plain pieces and the arguments' texts (as Text when they are texts). */
    private java.util.List<Object> parts() {
        class_2477 language = class_2477.method_10517();
        java.util.List<Object> parts = new java.util.ArrayList<>();
        // With no translation and no fallback this stub gives "key (a, b)"; the game formats the
        // key itself and appends no arguments.
        if (!language.method_4678(key) && fallback == null) {
            parts.add(key);
            if (args.length > 0) {
                parts.add(" (");
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) parts.add(", ");
                    parts.add(args[i]);
                }
                parts.add(")");
            }
            return parts;
        }
        java.lang.String format = fallback != null ? language.method_4679(key, fallback) : language.method_48307(key);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])").matcher(format);
        int next = 0, last = 0;
        while (m.find()) {
            if (m.start() > last) parts.add(format.substring(last, m.start()));
            last = m.end();
            if ("%".equals(m.group(2))) {
                parts.add("%");
                continue;
            }
            // Any letter code here takes the next argument, and an index past the arguments gives
            // an empty piece; the game accepts only %s and %%, and any other code or an
            // out-of-range index makes it show the format string raw.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            parts.add(index >= 0 && index < args.length ? args[index] : "");
        }
        if (last < format.length()) parts.add(format.substring(last));
        return parts;
    }

    @Override
    public <T> java.util.Optional<T> method_27659(class_5348.class_5245<T> visitor) {
        for (Object part : parts()) {
            java.util.Optional<T> r = part instanceof class_2561 t ? t.method_27657(visitor) : visitor.accept(part instanceof java.lang.String s ? s : argString(part));
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    @Override
    public <T> java.util.Optional<T> method_27660(class_5348.class_5246<T> visitor, class_2583 style) {
        for (Object part : parts()) {
            java.util.Optional<T> r = part instanceof class_2561 t ? t.method_27658(visitor, style) : visitor.accept(style, part instanceof java.lang.String s ? s : argString(part));
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2588 t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && java.util.Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return java.util.Objects.hash(key, fallback, java.util.Arrays.hashCode(args)); }
    @Override public java.lang.String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
