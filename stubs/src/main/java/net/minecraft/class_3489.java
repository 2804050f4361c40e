// Stand-in for the game (Yarn: registry.tag.ItemTags), written from the mod's callers.
package net.minecraft;

/** Tag keys of the vanilla tags that the mod names (membership comes from data packs, which the stand-in does not load).
 * Where the game id was not known here the id is "minecraft:" + the intermediary field name. */
public final class class_3489 {
    public static final class_6862<class_1792> field_42611 = class_6862.method_40092(class_7924.field_41197, new class_2960("swords")); // SWORDS
    public static final class_6862<class_1792> field_42612 = class_6862.method_40092(class_7924.field_41197, new class_2960("axes")); // AXES
    public static final class_6862<class_1792> field_42613 = class_6862.method_40092(class_7924.field_41197, new class_2960("pickaxes")); // PICKAXES
    public static final class_6862<class_1792> field_42614 = class_6862.method_40092(class_7924.field_41197, new class_2960("shovels")); // SHOVELS
    public static final class_6862<class_1792> field_42615 = class_6862.method_40092(class_7924.field_41197, new class_2960("hoes")); // HOES
}
