// Stand-in for the game (Yarn: client.render.entity.LivingEntityRenderer), written from the mod's callers.
// Render runs the model's angles and the features in order; render(Entity...) then renders the model into the layer of
// the entity's texture (the mixin refmap's render target); nothing is drawn.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected M field_4737; // model
    protected final java.util.List<class_3887<T, M>> field_4738 = new java.util.ArrayList<>(); // features

    public class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    protected final boolean method_4046(class_3887<T, M> feature) { return field_4738.add(feature); } // addFeature

    @Override
    public M method_4038() { return field_4737; } // getModel

    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
        matrices.method_22903();
        method_4058(entity, matrices, tickDelta, yaw, tickDelta);
        field_4737.method_2816(entity, 0.0F, 0.0F, tickDelta);
        field_4737.method_2819(entity, 0.0F, 0.0F, tickDelta, 0.0F, 0.0F);
        field_4737.method_2828(matrices, vertexConsumers.getBuffer(field_4737.method_23500(method_3931(entity))), light, class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);
        for (class_3887<T, M> feature : field_4738) feature.method_4199(matrices, vertexConsumers, light, entity, 0.0F, 0.0F, tickDelta, tickDelta, 0.0F, 0.0F);
        matrices.method_22909();
        if (method_4055(entity)) method_3926(entity, entity.method_5476(), matrices, vertexConsumers, light);
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
        method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    protected void method_4058(T entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta) {} // setupTransforms

    protected boolean method_4055(T entity) { return false; } // hasLabel

    @Override
    protected boolean method_3921(T entity) { return method_4055(entity); } // hasLabel
}
