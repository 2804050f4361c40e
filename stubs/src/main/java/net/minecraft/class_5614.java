// Stand-in for the game (Yarn: client.render.block.entity.BlockEntityRendererFactory), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5614.class_5615 ctx);

    // client.render.block.entity.BlockEntityRendererFactory$Context
    class class_5615 {
        private final class_776 field_27749; // renderManager
        private final class_918 field_38882; // itemRenderer
        private final class_898 field_38883; // entityRenderDispatcher
        private final class_327 field_27751; // textRenderer

        public class_5615(class_776 renderManager, class_918 itemRenderer, class_898 entityRenderDispatcher, class_327 textRenderer) {
            this.field_27749 = renderManager;
            this.field_38882 = itemRenderer;
            this.field_38883 = entityRenderDispatcher;
            this.field_27751 = textRenderer;
        }

        public class_776 method_32141() { return field_27749; } // getRenderManager

        public class_918 method_43335() { return field_38882; } // getItemRenderer

        public class_898 method_43334() { return field_38883; } // getEntityRenderDispatcher

        public class_327 method_32143() { return field_27751; } // getTextRenderer
    }
}
