// Stand-in for the game (Yarn: client.texture.SpriteAtlasTexture), written from the mod's callers.
// No stitching: every sprite asked for is a 16x16 sprite covering the whole atlas.
package net.minecraft;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = new class_2960("minecraft", "textures/atlas/blocks.png"); // BLOCK_ATLAS_TEXTURE
    public static final class_2960 field_17898 = new class_2960("minecraft", "textures/atlas/particles.png"); // PARTICLE_ATLAS_TEXTURE
    private final class_2960 field_21749; // id
    private final java.util.Map<class_2960, class_1058> sprites = new java.util.HashMap<>();

    public class_1059(class_2960 id) {
        this.field_21749 = id;
    }

    public class_1058 method_4608(class_2960 id) { // getSprite
        return sprites.computeIfAbsent(id, sprite -> new class_1058(field_21749, new class_7764(sprite, null), 16, 16, 0, 0));
    }
}
