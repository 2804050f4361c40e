// Stand-in for the game (Yarn: client.gl.VertexBuffer), written from the mod's callers. Uploads and draws nothing.
package net.minecraft;

public class class_291 implements AutoCloseable {
    private final class_291.class_8555 usage;

    public class_291(class_291.class_8555 usage) {
        this.usage = usage;
    }

    public void method_1352(class_287.class_7433 buffer) { if (buffer != null) buffer.method_43585(); } // upload

    public void method_1353() {} // bind

    public static void method_1354() {} // unbind

    public void method_34427(org.joml.Matrix4f viewMatrix, org.joml.Matrix4f projectionMatrix, class_5944 program) {} // draw

    @Override
    public void close() {}

    // client.gl.VertexBuffer$Usage
    public enum class_8555 {
        field_44793, // STATIC
        field_44794; // DYNAMIC
    }
}
