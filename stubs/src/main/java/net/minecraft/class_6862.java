// Stand-in for the game (Yarn: registry.tag.TagKey), written from the mod's callers.
package net.minecraft;

/** A named tag of one registry. */
public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) { // registry, id
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) { return new class_6862<>(registry, id); } // of

    public boolean method_41007(class_5321<? extends class_2378<?>> registry) { return comp_326 == registry; } // isOf

    @Override public java.lang.String toString() { return "TagKey[" + comp_326.method_29177() + " / " + comp_327 + "]"; }
}
