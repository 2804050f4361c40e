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

        private final class_846.class_849 data = new class_846.class_849();

        public class_2338 method_3670() { return origin; } // getOrigin

        public class_846.class_849 method_3677() { return data; } // getData
    }
}
