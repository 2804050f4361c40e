// Stand-in for the game (Yarn: util.Formatting), written from the mod's callers.
package net.minecraft;

/** The chat formatting codes: 16 colours, the modifiers and reset. */
public enum class_124 {
    field_1074("BLACK", '0', 0x000000), // BLACK
    field_1058("DARK_BLUE", '1', 0x0000AA), // DARK_BLUE
    field_1077("DARK_GREEN", '2', 0x00AA00), // DARK_GREEN
    field_1062("DARK_AQUA", '3', 0x00AAAA), // DARK_AQUA
    field_1079("DARK_RED", '4', 0xAA0000), // DARK_RED
    field_1064("DARK_PURPLE", '5', 0xAA00AA), // DARK_PURPLE
    field_1065("GOLD", '6', 0xFFAA00), // GOLD
    field_1080("GRAY", '7', 0xAAAAAA), // GRAY
    field_1063("DARK_GRAY", '8', 0x555555), // DARK_GRAY
    field_1078("BLUE", '9', 0x5555FF), // BLUE
    field_1060("GREEN", 'a', 0x55FF55), // GREEN
    field_1075("AQUA", 'b', 0x55FFFF), // AQUA
    field_1061("RED", 'c', 0xFF5555), // RED
    field_1076("LIGHT_PURPLE", 'd', 0xFF55FF), // LIGHT_PURPLE
    field_1054("YELLOW", 'e', 0xFFFF55), // YELLOW
    field_1068("WHITE", 'f', 0xFFFFFF), // WHITE
    field_1051("OBFUSCATED", 'k', true), // OBFUSCATED
    field_1067("BOLD", 'l', true), // BOLD
    field_1055("STRIKETHROUGH", 'm', true), // STRIKETHROUGH
    field_1073("UNDERLINE", 'n', true), // UNDERLINE
    field_1056("ITALIC", 'o', true), // ITALIC
    field_1070("RESET", 'r', false); // RESET

    private final java.lang.String name;
    private final char code;
    private final boolean modifier;
    private final Integer colorValue;

    class_124(java.lang.String name, char code, int color) {
        this.name = name.toLowerCase(java.util.Locale.ROOT);
        this.code = code;
        this.modifier = false;
        this.colorValue = color;
    }

    class_124(java.lang.String name, char code, boolean modifier) {
        this.name = name.toLowerCase(java.util.Locale.ROOT);
        this.code = code;
        this.modifier = modifier;
        this.colorValue = null;
    }

    public java.lang.String method_537() { return name; } // getName
    public char method_36145() { return code; } // getCode
    public boolean method_543() { return !modifier && this != field_1070; } // isColor
    public boolean method_542() { return modifier; } // isModifier
    public Integer method_532() { return colorValue; } // getColorValue
    public int method_536() { return method_543() ? ordinal() : -1; } // getColorIndex

    public static class_124 method_533(java.lang.String name) { // byName
        if (name == null) return null;
        java.lang.String wanted = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]", "");
        for (class_124 f : values()) if (f.name.replace("_", "").equals(wanted)) return f;
        return null;
    }

    public static class_124 method_544(char code) { // byCode
        char c = Character.toLowerCase(code);
        for (class_124 f : values()) if (f.code == c) return f;
        return null;
    }

    /** The text without its section-sign codes. */
    public static java.lang.String method_539(java.lang.String text) { // strip
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    @Override public java.lang.String toString() { return "\u00a7" + code; }
}
