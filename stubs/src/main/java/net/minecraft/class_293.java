// Stand-in for the game (Yarn: client.render.VertexFormat), written from the mod's callers.
package net.minecraft;

public class class_293 {
    private final com.google.common.collect.ImmutableMap<String, class_296> elementMap;
    private final int vertexSizeByte;

    public class_293(com.google.common.collect.ImmutableMap<String, class_296> elementMap) {
        this.elementMap = elementMap;
        int size = 0;
        for (class_296 element : elementMap.values()) size += element.method_1387();
        this.vertexSizeByte = size;
    }

    public int method_1362() { return vertexSizeByte; } // getVertexSizeByte


    // client.render.VertexFormat$DrawMode
    public enum class_5596 {
        /**
         * The game's draw-mode enum also has strip, fan and debug-line modes, not only these
         * three.
         */
        field_27377(2), // LINES
        field_27379(3), // TRIANGLES
        field_27382(4); // QUADS

        public final int field_27384; // firstVertexCount

        class_5596(int firstVertexCount) { this.field_27384 = firstVertexCount; }
    }
}
