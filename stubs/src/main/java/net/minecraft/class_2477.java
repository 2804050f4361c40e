// Stand-in for the game (Yarn: util.Language), written from the mod's callers.
package net.minecraft;

/** The active translations; the default one knows none, so a key reads as itself. */
public abstract class class_2477 {
    private static volatile class_2477 instance = new class_2477() {
        @Override public java.lang.String method_4679(java.lang.String key, java.lang.String fallback) { return fallback; }
        @Override public boolean method_4678(java.lang.String key) { return false; }
    };

    public static class_2477 method_10517() { return instance; } // getInstance
    public static void method_29427(class_2477 language) { instance = language; } // setInstance

    public abstract java.lang.String method_4679(java.lang.String key, java.lang.String fallback); // get

    public abstract boolean method_4678(java.lang.String key); // hasTranslation

    public java.lang.String method_48307(java.lang.String key) { return method_4679(key, key); } // get

    public boolean method_29428() { return false; } // isRightToLeft

    /** The text as styled code points, left to right. */
    public class_5481 method_30934(class_5348 text) { // reorder
        return visitor -> text.method_27658((style, s) -> class_5481.method_30747(s, style).accept(visitor) ? java.util.Optional.empty() : java.util.Optional.of(Boolean.FALSE), class_2583.field_24360).isEmpty();
    }

    public java.util.List<class_5481> method_30933(java.util.List<class_5348> texts) { // reorder
        java.util.List<class_5481> out = new java.util.ArrayList<>();
        for (class_5348 t : texts) out.add(method_30934(t));
        return out;
    }
}
