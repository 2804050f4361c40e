// Stand-in for the game (Yarn: client.render.entity.EntityRendererFactory), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5617.class_5618 ctx);

    // client.render.entity.EntityRendererFactory$Context
    class class_5618 {
        private final class_898 field_27762; // renderDispatcher
        private final class_918 field_27763; // itemRenderer
        private final class_776 field_38888; // blockRenderManager
        private final class_759 field_38889; // heldItemRenderer
        private final class_3300 field_27764; // resourceManager
        private final class_327 field_27766; // textRenderer

        public class_5618(class_898 renderDispatcher, class_918 itemRenderer, class_776 blockRenderManager, class_759 heldItemRenderer, class_3300 resourceManager, class_327 textRenderer) {
            this.field_27762 = renderDispatcher;
            this.field_27763 = itemRenderer;
            this.field_38888 = blockRenderManager;
            this.field_38889 = heldItemRenderer;
            this.field_27764 = resourceManager;
            this.field_27766 = textRenderer;
        }

        public class_898 method_32166() { return field_27762; } // getRenderDispatcher

        public class_918 method_32168() { return field_27763; } // getItemRenderer

        public class_776 method_43337() { return field_38888; } // getBlockRenderManager

        public class_759 method_43338() { return field_38889; } // getHeldItemRenderer

        public class_3300 method_32169() { return field_27764; } // getResourceManager

        public class_327 method_32171() { return field_27766; } // getTextRenderer

        public class_1092 method_48481() { return class_310.method_1551().method_1554(); } // getModelManager

        /**
         * The player and player armor layers are built from their model data, as the game's model loader holds them;
         * for any other layer (stand-in: no model loader) a part whose children are made empty on demand.
         */
        public class_630 method_32167(class_5601 layer) { // getPart
            if (layer == class_5602.field_27577 || layer == class_5602.field_27581) {
                return class_591.method_32028(class_5605.field_27715, layer == class_5602.field_27581).method_32111().method_32112(64, 64);
            }
            if (layer == class_5602.field_27579 || layer == class_5602.field_27580) {
                return class_572.method_32011(new class_5605(layer == class_5602.field_27579 ? 0.5F : 1.0F), 0.0F).method_32111().method_32112(64, 32);
            }
            return new class_630(java.util.List.of(), java.util.Map.of());
        }
    }
}
