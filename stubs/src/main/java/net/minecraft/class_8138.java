// Stand-in for the game (Yarn: client.render.entity.DisplayEntityRenderer), written from the mod's callers.
package net.minecraft;

public abstract class class_8138<T extends class_8113, S> extends class_897<T> {
    protected class_8138(class_5617.class_5618 context) {
        super(context);
    }

    // client.render.entity.DisplayEntityRenderer$BlockDisplayEntityRenderer
    public static class class_8139 extends class_8138<class_8113.class_8115, class_8113.class_8115.class_8225> {
        private final class_776 blockRenderManager;

        public class_8139(class_5617.class_5618 context) {
            super(context);
            this.blockRenderManager = context.method_43337();
        }

        /** Draws the display's block state as a block entity would be drawn. */
        public void method_49052(class_8113.class_8115 entity, class_8113.class_8115.class_8225 data, class_4587 matrices, class_4597 vertexConsumers, int brightness, float tickDelta) { // render
            blockRenderManager.method_3353(data.comp_1319(), matrices, vertexConsumers, brightness, class_4608.field_21444);
        }

        @Override
        public class_2960 method_3931(class_8113.class_8115 entity) { return class_1059.field_5275; } // getTexture
    }
}
