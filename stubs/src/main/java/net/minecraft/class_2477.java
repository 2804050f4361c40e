// Stand-in for the game (Yarn: util.Language), written from the mod's callers.
package net.minecraft;

/**
 * The active translations. The default one is en_us as the game loads it with Fabric API, which adds every mod's
 * assets/NAMESPACE/lang/en_us.json; on the stand-in that is every namespace's en_us.json on the classpath. A key
 * without translation reads as itself.
 */
public abstract class class_2477 {
    private static volatile class_2477 instance;

    public static class_2477 method_10517() { // getInstance
        if (instance == null) instance = class_1078.method_4675(new class_310.ClasspathResourceManager(), java.util.List.of("en_us"), false);
        return instance;
    }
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
