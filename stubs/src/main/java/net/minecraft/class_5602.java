// Stand-in for the game (Yarn: client.render.entity.model.EntityModelLayers), written from the mod's callers.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601(new class_2960("minecraft", "player"), "main"); // PLAYER
    public static final class_5601 field_27579 = new class_5601(new class_2960("minecraft", "player"), "inner_armor"); // PLAYER_INNER_ARMOR
    public static final class_5601 field_27580 = new class_5601(new class_2960("minecraft", "player"), "outer_armor"); // PLAYER_OUTER_ARMOR
    public static final class_5601 field_27581 = new class_5601(new class_2960("minecraft", "player_slim"), "main"); // PLAYER_SLIM
}
