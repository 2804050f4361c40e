// Stand-in for the game (Yarn: client.render.model.BakedQuadFactory), written from the mod's callers.
// Bakes the face of a box into 4 vertices of 8 ints (position, colour, UV, light, normal), without
// element rotation, model rotation or UV lock.
package net.minecraft;

public class class_796 {
    public class_777 method_3468(org.joml.Vector3f from, org.joml.Vector3f to, class_783 face, class_1058 texture, class_2350 side, class_3665 settings, class_789 rotation, boolean shade, class_2960 modelId) { // bake
        float x0 = from.x() / 16.0F, y0 = from.y() / 16.0F, z0 = from.z() / 16.0F;
        float x1 = to.x() / 16.0F, y1 = to.y() / 16.0F, z1 = to.z() / 16.0F;
        float[][] corners = switch (side) {
            case field_11033 -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case field_11036 -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case field_11043 -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case field_11035 -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case field_11039 -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case field_11034 -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        // The face's texture rotation (field_4234) is ignored here, so the UVs are never turned,
        // unlike the game, which turns them by that rotation.
        float[] uvs = face.field_4227.field_4235;
        float[][] uv = uvs == null || uvs.length < 4
                ? new float[][] {{0, 0}, {0, 16}, {16, 16}, {16, 0}}
                : new float[][] {{uvs[0], uvs[1]}, {uvs[0], uvs[3]}, {uvs[2], uvs[3]}, {uvs[2], uvs[1]}};
        int normal = (side.method_10148() * 127 & 0xFF) | (side.method_10164() * 127 & 0xFF) << 8 | (side.method_10165() * 127 & 0xFF) << 16;
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int j = i * 8;
            data[j] = Float.floatToRawIntBits(corners[i][0]);
            data[j + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[j + 2] = Float.floatToRawIntBits(corners[i][2]);
            data[j + 3] = -1;
            data[j + 4] = Float.floatToRawIntBits(texture.method_4580(uv[i][0]));
            data[j + 5] = Float.floatToRawIntBits(texture.method_4570(uv[i][1]));
            data[j + 7] = normal;
        }
        return new class_777(data, face.field_4226, side, texture, shade);
    }

    public static class_2350 method_3467(int[] vertexData) { // decodeDirection
        org.joml.Vector3f a = new org.joml.Vector3f(Float.intBitsToFloat(vertexData[0]), Float.intBitsToFloat(vertexData[1]), Float.intBitsToFloat(vertexData[2]));
        org.joml.Vector3f b = new org.joml.Vector3f(Float.intBitsToFloat(vertexData[8]), Float.intBitsToFloat(vertexData[9]), Float.intBitsToFloat(vertexData[10]));
        org.joml.Vector3f c = new org.joml.Vector3f(Float.intBitsToFloat(vertexData[16]), Float.intBitsToFloat(vertexData[17]), Float.intBitsToFloat(vertexData[18]));
        org.joml.Vector3f n = new org.joml.Vector3f(a).sub(b).cross(new org.joml.Vector3f(c).sub(b)).normalize();
        if (!n.isFinite()) return class_2350.field_11036;
        return class_2350.method_10147(n.x(), n.y(), n.z());
    }
}
