// Stand-in for the game (Yarn: client.render.VertexFormatElement), written from the mod's callers.
package net.minecraft;

public class class_296 {
    private final class_296.class_297 componentType;
    private final class_296.class_298 type;
    private final int uvIndex;
    private final int componentCount;

    public class_296(int uvIndex, class_296.class_297 componentType, class_296.class_298 type, int componentCount) {
        this.uvIndex = uvIndex;
        this.componentType = componentType;
        this.type = type;
        this.componentCount = componentCount;
    }

    public int method_1387() { return componentType.byteLength * componentCount; } // getByteLength

    // client.render.VertexFormatElement$ComponentType
    public enum class_297 {
        /**
         * Only these two here; the game's enum also has byte, short and int component types.
         */
        field_1623(4), // FLOAT
        field_1624(1); // UBYTE

        private final int byteLength;

        class_297(int byteLength) { this.byteLength = byteLength; }
    }

    // client.render.VertexFormatElement$Type
    public enum class_298 {
        field_1633, // POSITION
        field_1632, // COLOR
        field_1636, // UV
        field_1635, // NORMAL
        field_20782; // GENERIC
    }
}
