// Stand-in for the game (Yarn: text.Style), written from the mod's callers.
package net.minecraft;

/** Immutable text style; null members are inherited from the parent. */
public class class_2583 {
    public static final class_2960 field_24359 = new class_2960("minecraft", "default"); // DEFAULT_FONT_ID
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null, null); // EMPTY

    final class_5251 color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;
    final java.lang.String insertion;
    final class_2960 font;

    class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
               class_2558 clickEvent, class_2568 hoverEvent, java.lang.String insertion, class_2960 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public class_5251 method_10973() { return color; } // getColor
    public boolean method_10984() { return bold == Boolean.TRUE; } // isBold
    public boolean method_10966() { return italic == Boolean.TRUE; } // isItalic
    public boolean method_10986() { return strikethrough == Boolean.TRUE; } // isStrikethrough
    public boolean method_10965() { return underlined == Boolean.TRUE; } // isUnderlined
    public boolean method_10987() { return obfuscated == Boolean.TRUE; } // isObfuscated
    public class_2558 method_10970() { return clickEvent; } // getClickEvent
    public class_2568 method_10969() { return hoverEvent; } // getHoverEvent
    public java.lang.String method_10955() { return insertion; } // getInsertion
    public class_2960 method_27708() { return font != null ? font : field_24359; } // getFont
    /**
     * Here any style whose members are all null counts as empty, because equals compares members;
     * the game's isEmpty is true only for the EMPTY instance itself.
     */
    public boolean method_10967() { return this.equals(field_24360); } // isEmpty

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); } // withColor
    public class_2583 method_10977(class_124 f) { return method_27703(f == null ? null : class_5251.method_27718(f)); } // withColor
    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); } // withColor
    public class_2583 method_10982(Boolean v) { return new class_2583(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); } // withBold
    public class_2583 method_10978(Boolean v) { return new class_2583(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); } // withItalic
    public class_2583 method_30938(Boolean v) { return new class_2583(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); } // withUnderline
    public class_2583 method_36140(Boolean v) { return new class_2583(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font); } // withStrikethrough
    public class_2583 method_36141(Boolean v) { return new class_2583(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font); } // withObfuscated
    public class_2583 method_10958(class_2558 e) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font); } // withClickEvent
    public class_2583 method_10949(class_2568 e) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font); } // withHoverEvent
    public class_2583 method_10975(java.lang.String s) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s, font); } // withInsertion
    public class_2583 method_27704(class_2960 f) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, f); } // withFont

    /** Applies a formatting code: a colour replaces the colour, a modifier turns it on, reset clears all. */
    public class_2583 method_27706(class_124 f) { // withFormatting
        return switch (f) {
            case field_1051 -> method_36141(true);
            case field_1067 -> method_10982(true);
            case field_1055 -> method_36140(true);
            case field_1073 -> method_30938(true);
            case field_1056 -> method_10978(true);
            case field_1070 -> field_24360;
            default -> method_10977(f);
        };
    }

    public class_2583 method_27705(class_124... fs) { // withFormatting
        class_2583 s = this;
        // A reset in the list sets the style to EMPTY and the codes after it still apply, so
        // (reset, bold) gives a bold style; the game's varargs method returns EMPTY at the first
        // reset and drops the later codes.
        for (class_124 f : fs) s = s.method_27706(f);
        return s;
    }

    /** This style, with each unset member taken from the parent. */
    public class_2583 method_27702(class_2583 parent) { // withParent
        if (this == field_24360) return parent;
        if (parent == field_24360) return this;
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
            hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof class_2583 s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
            && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
            && java.util.Objects.equals(s.strikethrough, strikethrough) && java.util.Objects.equals(s.obfuscated, obfuscated)
            && java.util.Objects.equals(s.clickEvent, clickEvent) && java.util.Objects.equals(s.hoverEvent, hoverEvent)
            && java.util.Objects.equals(s.insertion, insertion) && java.util.Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    @Override
    public java.lang.String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
            + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
