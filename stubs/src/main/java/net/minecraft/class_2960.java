// Stand-in for the game (Yarn: util.Identifier), written from the mod's callers.
package net.minecraft;

/** A namespaced id "namespace:path" (namespace defaults to "minecraft"). */
public class class_2960 implements Comparable<class_2960> {
    private final java.lang.String namespace;
    private final java.lang.String path;

    public class_2960(java.lang.String namespace, java.lang.String path) {
        if (namespace == null || namespace.isEmpty()) namespace = "minecraft";
        if (!method_20209(namespace)) throw new class_151("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!method_20208(path)) throw new class_151("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public class_2960(java.lang.String id) { this(split(id)[0], split(id)[1]); }

    private static java.lang.String[] split(java.lang.String id) {
        int i = id.indexOf(':');
        return i >= 0 ? new java.lang.String[] {i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)} : new java.lang.String[] {"minecraft", id};
    }

    /** The id, or null when the text is no valid id. */
    public static class_2960 method_12829(java.lang.String id) { // tryParse
        if (id == null) return null;
        try {
            return new class_2960(id);
        } catch (class_151 e) {
            return null;
        }
    }

    /** The id, or null when the parts are no valid id. */
    public static class_2960 method_43902(java.lang.String namespace, java.lang.String path) { // of
        try {
            return new class_2960(namespace, path);
        } catch (class_151 e) {
            return null;
        }
    }

    /** Reads an id at the reader's cursor (the characters ids may hold). */
    public static class_2960 method_12835(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException { // fromCommandInput
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        java.lang.String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new class_2960(text);
        } catch (class_151 e) {
            reader.setCursor(start);
            // A plain literal message; the game's error text is the translatable key
            // argument.id.invalid.
            com.mojang.brigadier.LiteralMessage message = new com.mojang.brigadier.LiteralMessage("Invalid ID");
            throw new com.mojang.brigadier.exceptions.CommandSyntaxException(new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(message), message, reader.getString(), start);
        }
    }

    private static boolean isIdChar(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-'; }

    public static boolean method_20209(java.lang.String namespace) { // isNamespaceValid
        for (int i = 0; i < namespace.length(); i++) if (!method_29185(namespace.charAt(i))) return false;
        return true;
    }

    public static boolean method_20208(java.lang.String path) { // isPathValid
        for (int i = 0; i < path.length(); i++) if (!method_29184(path.charAt(i))) return false;
        return true;
    }

    public static boolean method_29185(char c) { return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.'; } // isNamespaceCharacterValid
    public static boolean method_29184(char c) { return method_29185(c) || c == '/'; } // isPathCharacterValid

    public java.lang.String method_12836() { return namespace; } // getNamespace
    public java.lang.String method_12832() { return path; } // getPath
    public class_2960 method_45136(java.lang.String path) { return new class_2960(namespace, path); } // withPath
    public class_2960 method_45138(java.lang.String prefix) { return new class_2960(namespace, prefix + path); } // withPrefixedPath
    public class_2960 method_48331(java.lang.String suffix) { return new class_2960(namespace, path + suffix); } // withSuffixedPath
    public java.lang.String method_42094() { return namespace + "." + path.replace('/', '.'); } // toTranslationKey
    public java.lang.String method_42093(java.lang.String prefix) { return prefix + "." + method_42094(); } // toTranslationKey

    @Override public java.lang.String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o == this || o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
