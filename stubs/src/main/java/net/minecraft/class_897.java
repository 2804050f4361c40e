// Stand-in for the game (Yarn: client.render.entity.EntityRenderer), written from the mod's callers. Draws nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected final class_898 field_4676; // dispatcher
    private final class_327 field_27761; // textRenderer
    protected float field_4673; // shadowRadius
    protected float field_4672 = 1.0F; // shadowOpacity

    protected class_897(class_5617.class_5618 context) {
        this.field_4676 = context.method_32166();
        this.field_27761 = context.method_32171();
    }

    /**
     * This stub returns true for every entity, unlike the game, which skips entities outside the
     * view frustum.
     */
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) { return true; } // shouldRender

    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
        if (method_3921(entity)) method_3926(entity, entity.method_5476(), matrices, vertexConsumers, light);
    }

    protected boolean method_3921(T entity) { return false; } // hasLabel

    public abstract class_2960 method_3931(T entity); // getTexture

    public class_327 method_3932() { return field_27761; } // getTextRenderer

    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {} // renderLabelIfPresent
}
