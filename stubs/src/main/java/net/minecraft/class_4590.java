// Stand-in for the game (Yarn: util.math.AffineTransformation), written from the mod's callers.
package net.minecraft;

public class class_4590 {
    private final org.joml.Matrix4f matrix;

    public class_4590(org.joml.Matrix4f matrix) { this.matrix = matrix == null ? new org.joml.Matrix4f() : new org.joml.Matrix4f(matrix); }

    public org.joml.Matrix4f method_22936() { return new org.joml.Matrix4f(matrix); } // getMatrix
}
