// Stand-in for the game (Yarn: client.render.block.BlockRenderManager), written from the mod's callers.
package net.minecraft;

// Stand-in: no baked models are loaded, so a state has no model.
public class class_776 {
    public class_1087 method_3349(class_2680 state) { return null; } // getModel

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {} // renderBlockAsEntity
}
