// Stand-in for the game (Yarn: text.MutableText), written from the mod's callers.
package net.minecraft;

/**
 * toString here gives the plain string, whereas the game's gives a debug form listing the content,
 * siblings and style.
 */
public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final java.util.List<class_2561> siblings;
    private class_2583 style;

    public class_5250(class_7417 content, java.util.List<class_2561> siblings, class_2583 style) {
        this.content = content;
        this.siblings = siblings;
        this.style = style;
    }

    public static class_5250 method_43477(class_7417 content) { return new class_5250(content, new java.util.ArrayList<>(), class_2583.field_24360); } // of

    @Override public class_7417 method_10851() { return content; } // getContent
    @Override public java.util.List<class_2561> method_10855() { return siblings; } // getSiblings
    @Override public class_2583 method_10866() { return style; } // getStyle

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; } // setStyle
    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; } // append
    public class_5250 method_27693(java.lang.String text) { return method_10852(class_2561.method_43470(text)); } // append
    public class_5250 method_27694(java.util.function.UnaryOperator<class_2583> op) { return method_10862(op.apply(style)); } // styled
    public class_5250 method_27696(class_2583 parent) { return method_10862(style.method_27702(parent)); } // fillStyle
    public class_5250 method_27692(class_124 f) { return method_10862(style.method_27706(f)); } // formatted
    public class_5250 method_27695(class_124... fs) { return method_10862(style.method_27705(fs)); } // formatted

    /**
     * Recomputes the ordered text on every call, whereas the game caches it for the current
     * language.
     */
    @Override
    public class_5481 method_30937() { return class_2477.method_10517().method_30934(this); } // asOrderedText

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof class_5250 t && t.content.equals(content) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(content, style, siblings); }

    /** The plain string (what a player would read). */
    @Override public java.lang.String toString() { return getString(); }
}
