// Stand-in for the game (Yarn: registry.tag.FluidTags), written from the mod's callers.
package net.minecraft;

/** Tag keys of the vanilla tags that the mod names (membership comes from data packs, which the stand-in does not load).
 * Where the game id was not known here the id is "minecraft:" + the intermediary field name. */
public final class class_3486 {
    public static final class_6862<class_3611> field_15517 = class_6862.method_40092(class_7923.field_41173.method_30517(), new class_2960("water")); // WATER
    public static final class_6862<class_3611> field_15518 = class_6862.method_40092(class_7923.field_41173.method_30517(), new class_2960("lava")); // LAVA
}
