// Stand-in for the game (Yarn: registry.tag.DamageTypeTags), written from the mod's callers.
package net.minecraft;

/** Tag keys of the vanilla tags that the mod names (membership comes from data packs, which the stand-in does not load).
 * Where the game id was not known here the id is "minecraft:" + the intermediary field name. */
public final class class_8103 {
    public static final class_6862<class_8110> field_42242 = class_6862.method_40092(class_7924.field_42534, new class_2960("field_42242")); // (not known)
    public static final class_6862<class_8110> field_43116 = class_6862.method_40092(class_7924.field_42534, new class_2960("field_43116")); // (not known)
}
