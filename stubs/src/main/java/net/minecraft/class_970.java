// Stand-in for the game (Yarn: client.render.entity.feature.ArmorFeatureRenderer), written from the mod's callers.
package net.minecraft;

public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> extends class_3887<T, M> {
    private final A field_4830; // innerModel
    private final A field_4831; // outerModel

    public class_970(class_3883<T, M> context, A innerModel, A outerModel, class_1092 bakery) {
        super(context);
        this.field_4830 = innerModel;
        this.field_4831 = outerModel;
    }

    /**
     * This stub draws nothing, unlike the game, which renders the worn armor pieces.
     */
    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {} // render
}
