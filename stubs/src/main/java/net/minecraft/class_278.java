// Stand-in for the game (Yarn: client.gl.Uniform), written from the mod's callers. Setting a uniform keeps nothing.
package net.minecraft;

public class class_278 {
    public void method_1251(float value) {} // set

    public void method_1255(float value1, float value2) {} // set

    public void method_1255(int value1, int value2) {} // set

    public void method_35657(float value1, float value2, float value3, float value4) {} // set

    public void method_1250(org.joml.Matrix4f values) {} // set
}
