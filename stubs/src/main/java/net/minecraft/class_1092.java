// Stand-in for the game (Yarn: client.render.model.BakedModelManager), written from the mod's callers.
package net.minecraft;

public class class_1092 {
    private final java.util.Map<class_2960, class_1059> atlases = new java.util.HashMap<>();

    public class_1059 method_24153(class_2960 id) { return atlases.computeIfAbsent(id, class_1059::new); } // getAtlas

    public class_1087 method_4744() { return null; } // getMissingModel
}
