// Stand-in for the game (Yarn: client.render.block.entity.SignBlockEntityRenderer), written from the mod's callers.
package net.minecraft;

public class class_837 implements class_827<class_2586> {
    private final class_327 field_27755; // textRenderer

    public class_837(class_5614.class_5615 ctx) {
        this.field_27755 = ctx.method_32143();
    }

    @Override
    public void method_3569(class_2586 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {} // render
}
