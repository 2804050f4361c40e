// Stand-in for the game (Yarn: client.util.math.MatrixStack), written from the mod's callers. Real JOML matrices.
package net.minecraft;

public class class_4587 {
    private final java.util.Deque<class_4587.class_4665> field_20898 = new java.util.ArrayDeque<>(); // stack

    public class_4587() {
        field_20898.add(new class_4587.class_4665(new org.joml.Matrix4f(), new org.joml.Matrix3f()));
    }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); } // translate

    public void method_46416(float x, float y, float z) { field_20898.getLast().field_21327.translate(x, y, z); } // translate

    public void method_22905(float x, float y, float z) { // scale
        class_4587.class_4665 entry = field_20898.getLast();
        entry.field_21327.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) entry.field_21328.scale(-1.0F);
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        entry.field_21328.scale(cube * ix, cube * iy, cube * iz);
    }

    public void method_22907(org.joml.Quaternionf quaternion) { // multiply
        class_4587.class_4665 entry = field_20898.getLast();
        entry.field_21327.rotate(quaternion);
        entry.field_21328.rotate(quaternion);
    }

    public void method_49278(org.joml.Quaternionf quaternion, float originX, float originY, float originZ) { // multiply
        class_4587.class_4665 entry = field_20898.getLast();
        entry.field_21327.rotateAround(quaternion, originX, originY, originZ);
        entry.field_21328.rotate(quaternion);
    }

    public void method_22903() { // push
        class_4587.class_4665 entry = field_20898.getLast();
        field_20898.addLast(new class_4587.class_4665(new org.joml.Matrix4f(entry.field_21327), new org.joml.Matrix3f(entry.field_21328)));
    }

    public void method_22909() { field_20898.removeLast(); } // pop

    public class_4587.class_4665 method_23760() { return field_20898.getLast(); } // peek

    public boolean method_22911() { return field_20898.size() == 1; } // isEmpty

    public void method_34426() { // loadIdentity
        class_4587.class_4665 entry = field_20898.getLast();
        entry.field_21327.identity();
        entry.field_21328.identity();
    }

    public void method_34425(org.joml.Matrix4f matrix) { field_20898.getLast().field_21327.mul(matrix); } // multiplyPositionMatrix

    // client.util.math.MatrixStack$Entry
    public static final class class_4665 {
        final org.joml.Matrix4f field_21327; // positionMatrix
        final org.joml.Matrix3f field_21328; // normalMatrix

        class_4665(org.joml.Matrix4f positionMatrix, org.joml.Matrix3f normalMatrix) {
            this.field_21327 = positionMatrix;
            this.field_21328 = normalMatrix;
        }

        public org.joml.Matrix4f method_23761() { return field_21327; } // getPositionMatrix

        public org.joml.Matrix3f method_23762() { return field_21328; } // getNormalMatrix
    }
}
