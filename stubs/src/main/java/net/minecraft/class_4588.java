// Stand-in for the game (Yarn: client.render.VertexConsumer), written from the mod's callers.
package net.minecraft;

public interface class_4588 {
    class_4588 method_22912(double x, double y, double z); // vertex

    class_4588 method_1336(int red, int green, int blue, int alpha); // color

    class_4588 method_22913(float u, float v); // texture

    class_4588 method_22917(int u, int v); // overlay

    class_4588 method_22921(int u, int v); // light

    class_4588 method_22914(float x, float y, float z); // normal

    void method_1344(); // next

    /**
     * fixedColor and unfixColor are no-ops in this stub, unlike the game, where the buffer keeps
     * the fixed colour for later vertices.
     */
    default void method_22901(int red, int green, int blue, int alpha) {} // fixedColor

    default void method_35666() {} // unfixColor

    default class_4588 method_22915(float red, float green, float blue, float alpha) { // color
        return method_1336((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default class_4588 method_39415(int argb) { return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24); } // color

    default class_4588 method_22916(int uv) { return method_22921(uv & 0xFFFF, uv >> 16 & 0xFFFF); } // light

    default class_4588 method_22922(int uv) { return method_22917(uv & 0xFFFF, uv >> 16 & 0xFFFF); } // overlay

    default class_4588 method_22918(org.joml.Matrix4f matrix, float x, float y, float z) { // vertex
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(x, y, z, 1.0F));
        return method_22912(v.x(), v.y(), v.z());
    }

    default class_4588 method_23763(org.joml.Matrix3f matrix, float x, float y, float z) { // normal
        org.joml.Vector3f v = matrix.transform(new org.joml.Vector3f(x, y, z));
        return method_22914(v.x(), v.y(), v.z());
    }

    /**
     * Both quad methods write nothing in this stub; the game emits the quad's four vertices.
     */
    default void method_22919(class_4587.class_4665 entry, class_777 quad, float red, float green, float blue, int light, int overlay) {} // quad

    default void method_22920(class_4587.class_4665 entry, class_777 quad, float[] brightnesses, float red, float green, float blue, int[] lights, int overlay, boolean useQuadColorData) {} // quad
}
