// Stand-in for the game (Yarn: registry.tag.BlockTags), written from the mod's callers.
package net.minecraft;

/** Tag keys of the vanilla tags that the mod names (membership comes from data packs, which the stand-in does not load).
 * Where the game id was not known here the id is "minecraft:" + the intermediary field name. */
public final class class_3481 {
    public static final class_6862<class_2248> field_15495 = class_6862.method_40092(class_7924.field_41254, new class_2960("doors")); // DOORS
    public static final class_6862<class_2248> field_15487 = class_6862.method_40092(class_7924.field_41254, new class_2960("trapdoors")); // TRAPDOORS
    public static final class_6862<class_2248> field_16584 = class_6862.method_40092(class_7924.field_41254, new class_2960("fences")); // FENCES
    public static final class_6862<class_2248> field_25147 = class_6862.method_40092(class_7924.field_41254, new class_2960("fence_gates")); // FENCE_GATES
    public static final class_6862<class_2248> field_17619 = class_6862.method_40092(class_7924.field_41254, new class_2960("field_17619")); // (not known)
}
