// Stand-in for the game (Yarn: client.render.chunk.ChunkBuilder), written from the mod's callers.
package net.minecraft;

// Stand-in: no chunk meshes are built.
public class class_846 {
    // client.render.chunk.ChunkBuilder$ChunkData
    public static class class_849 {
        public boolean method_3641(class_1921 layer) { return true; } // isEmpty
    }

    // client.render.chunk.ChunkBuilder$BuiltChunk
    public class class_851 {
        private final class_2338 origin = class_2338.field_10980;

        private class_846.class_849 data = new class_846.class_849();

        public class_2338 method_3670() { return origin; } // getOrigin

        public class_846.class_849 method_3677() { return data; } // getData

        // client.render.chunk.ChunkBuilder$BuiltChunk$RebuildTask
        public class class_4578 {
            private final class_846.class_851 field_20839 = class_851.this; // the chunk it rebuilds

            /** Compiles the chunk: each non-air block of its 16x16x16 section in the client world goes to the block renderer. */
            class_846.class_851.class_4578.class_7435 method_22785(float cameraX, float cameraY, float cameraZ, class_750 buffers) { // render
                class_846.class_851.class_4578.class_7435 renderData = new class_846.class_851.class_4578.class_7435();
                class_310 client = class_310.method_1551();
                if (client.field_1687 == null) return renderData;
                class_4587 matrices = new class_4587();
                class_5819 random = class_5819.method_43047();
                class_2338 origin = field_20839.method_3670();
                for (class_2338 pos : class_2338.method_10097(origin, origin.method_10069(15, 15, 15))) {
                    class_2680 state = client.field_1687.method_8320(pos);
                    if (state.method_26215()) continue;
                    client.method_1541().method_3355(state, pos, client.field_1687, matrices, buffers.method_3154(class_4696.method_23679(state)), true, random);
                }
                return renderData;
            }

            /** Rebuilds the chunk (seen from its origin) and, once its buffers are uploaded, hands it the new data. */
            public java.util.concurrent.CompletableFuture<class_846.class_4690> method_22783(class_750 buffers) { // run
                class_2338 origin = field_20839.method_3670();
                method_22785(origin.method_10263(), origin.method_10264(), origin.method_10260(), buffers);
                class_846.class_849 chunkData = new class_846.class_849();
                return java.util.concurrent.CompletableFuture.completedFuture(java.util.List.of())
                        .handle((uploads, failure) -> method_23619(chunkData, uploads, failure));
            }

            /** After the uploads: the chunk takes the new data, unless they failed. */
            private class_846.class_4690 method_23619(class_846.class_849 chunkData, java.util.List<?> uploads, Throwable failure) {
                if (failure != null) return class_846.class_4690.CANCELLED;
                field_20839.data = chunkData;
                return class_846.class_4690.SUCCESSFUL;
            }

            // client.render.chunk.ChunkBuilder$BuiltChunk$RebuildTask$RenderData: what a rebuild compiled (nothing here)
            static final class class_7435 {
            }
        }
    }

    // client.render.chunk.ChunkBuilder$Result
    public enum class_4690 {
        SUCCESSFUL,
        CANCELLED
    }
}
