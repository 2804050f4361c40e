// Stand-in for the game (Yarn: client.gl.GlUniform), written from the mod's callers. Keeps the last values set.
package net.minecraft;

public class class_284 extends class_278 implements AutoCloseable {
    private final String name;
    private final float[] floats = new float[16];
    private final int[] ints = new int[4];

    public class_284(String name, int dataType, int count, class_3679 program) {
        this.name = name;
    }

    public String method_1298() { return name; } // getName

    @Override
    public void method_1251(float value) { floats[0] = value; } // set

    @Override
    public void method_1255(float value1, float value2) { floats[0] = value1; floats[1] = value2; } // set

    @Override
    public void method_1255(int value1, int value2) { ints[0] = value1; ints[1] = value2; } // set

    @Override
    public void method_35657(float value1, float value2, float value3, float value4) { // set
        floats[0] = value1;
        floats[1] = value2;
        floats[2] = value3;
        floats[3] = value4;
    }

    @Override
    public void method_1250(org.joml.Matrix4f values) { values.get(floats); } // set

    @Override
    public void close() {}
}
