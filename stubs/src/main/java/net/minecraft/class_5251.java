// Stand-in for the game (Yarn: text.TextColor), written from the mod's callers.
package net.minecraft;

public final class class_5251 {
    private final int rgb;
    private final java.lang.String name;

    private class_5251(int rgb, java.lang.String name) {
        this.rgb = rgb & 0xFFFFFF;
        this.name = name;
    }

    public static class_5251 method_27717(int rgb) { // fromRgb
        // Gives a named colour when the value matches a formatting colour, whereas the game's
        // fromRgb always makes an unnamed colour whose name is its hex code.
        for (class_124 f : class_124.values()) if (f.method_543() && f.method_532() == (rgb & 0xFFFFFF)) return method_27718(f);
        return new class_5251(rgb, null);
    }

    public static class_5251 method_27718(class_124 formatting) { // fromFormatting
        return formatting.method_543() ? new class_5251(formatting.method_532(), formatting.method_537()) : null;
    }

    /** "#RRGGBB" or a colour name. */
    public static class_5251 method_27719(java.lang.String text) { // parse
        if (text == null) return null;
        if (text.startsWith("#")) {
            try {
                return method_27717(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        class_124 f = class_124.method_533(text);
        return f == null ? null : method_27718(f);
    }

    public int method_27716() { return rgb; } // getRgb
    public java.lang.String method_27723() { return java.lang.String.format(java.util.Locale.ROOT, "#%06X", rgb); } // getHexCode
    public java.lang.String method_27721() { return name != null ? name : method_27723(); } // getName

    @Override public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public java.lang.String toString() { return method_27721(); }
}
