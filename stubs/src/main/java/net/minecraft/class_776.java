// Stand-in for the game (Yarn: client.render.block.BlockRenderManager), written from the mod's callers.
package net.minecraft;

// Stand-in: no baked models are loaded, so a state has no model.
public class class_776 {
    public class_1087 method_3349(class_2680 state) { return null; } // getModel

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {} // renderBlockAsEntity

    /** Draws a block of the world into a chunk's buffer (it has no model here, so nothing is drawn). */
    public void method_3355(class_2680 state, class_2338 pos, class_1920 world, class_4587 matrices, class_4588 vertexConsumer, boolean cull, class_5819 random) {} // renderBlock
}
