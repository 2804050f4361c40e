// Stand-in for the game (Yarn: client.render.model.UnbakedModel), written from the mod's callers.
package net.minecraft;

public interface class_1100 {
    java.util.Collection<class_2960> method_4755(); // getModelDependencies

    void method_45785(java.util.function.Function<class_2960, class_1100> modelLoader); // setParents

    class_1087 method_4753(class_7775 baker, java.util.function.Function<class_4730, class_1058> textureGetter, class_3665 rotationContainer, class_2960 modelId); // bake
}
