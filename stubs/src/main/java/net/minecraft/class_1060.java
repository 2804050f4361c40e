// Stand-in for the game (Yarn: client.texture.TextureManager), written from the mod's callers. Keeps textures by id.
package net.minecraft;

public class class_1060 {
    private final java.util.Map<class_2960, class_1044> textures = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> dynamicIdCounters = new java.util.HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); } // registerTexture

    public class_2960 method_4617(String prefix, class_1043 texture) { // registerDynamicTexture
        int index = dynamicIdCounters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960("minecraft", String.format(java.util.Locale.ROOT, "dynamic/%s_%d", prefix, index));
        method_4616(id, texture);
        return id;
    }

    /** As the game, never null: a texture not registered yet is loaded and registered on first use (here an empty one). */
    public class_1044 method_4619(class_2960 id) { return textures.computeIfAbsent(id, key -> new class_1044() {}); } // getTexture

    public void method_4615(class_2960 id) { // destroyTexture
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
