// Stand-in for the game (Yarn: client.render.VertexConsumerProvider), written from the mod's callers.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    static class_4597.class_4598 method_22991(class_287 buffer) { return new class_4597.class_4598(buffer, com.google.common.collect.ImmutableMap.of()); } // immediate

    // client.render.VertexConsumerProvider$Immediate
    class class_4598 implements class_4597 {
        protected final class_287 field_20952; // fallbackBuffer
        protected final java.util.Map<class_1921, class_287> field_20953; // layerBuffers

        protected class_4598(class_287 fallbackBuffer, java.util.Map<class_1921, class_287> layerBuffers) {
            this.field_20952 = fallbackBuffer;
            this.field_20953 = layerBuffers;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Layers without their own buffer share the fallback. In this stub, switching layers
            // never draws what the fallback already holds, whereas the game's Immediate draws the
            // previous layer before a different one takes the shared buffer.
            class_287 buffer = field_20953.getOrDefault(layer, field_20952);
            if (!buffer.method_22893()) buffer.method_1328(layer.method_23033(), layer.method_23031());
            return buffer;
        }

        public void method_22993() { // draw
            for (class_287 buffer : field_20953.values()) buffer.method_1343();
            field_20952.method_1343();
        }

        public void method_22994(class_1921 layer) { field_20953.getOrDefault(layer, field_20952).method_1343(); } // draw
    }
}
