// Stand-in for the game (Yarn: registry.tag.EntityTypeTags), written from the mod's callers.
package net.minecraft;

/** Tag keys of the vanilla tags that the mod names (membership comes from the data's tags/entity_types files, loaded by the server).
 * Where the game id was not known here the id is "minecraft:" + the intermediary field name. */
public final class class_3483 {
    public static final class_6862<class_1299<?>> field_21508 = class_6862.method_40092(class_7924.field_41266, new class_2960("arrows")); // ARROWS
}
