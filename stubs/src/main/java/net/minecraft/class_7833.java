// Stand-in for the game (Yarn: util.math.RotationAxis), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = rad -> new org.joml.Quaternionf().rotationX(-rad); // NEGATIVE_X
    class_7833 field_40714 = rad -> new org.joml.Quaternionf().rotationX(rad); // POSITIVE_X
    class_7833 field_40715 = rad -> new org.joml.Quaternionf().rotationY(-rad); // NEGATIVE_Y
    class_7833 field_40716 = rad -> new org.joml.Quaternionf().rotationY(rad); // POSITIVE_Y
    class_7833 field_40717 = rad -> new org.joml.Quaternionf().rotationZ(-rad); // NEGATIVE_Z
    class_7833 field_40718 = rad -> new org.joml.Quaternionf().rotationZ(rad); // POSITIVE_Z

    org.joml.Quaternionf rotation(float rad);

    default org.joml.Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
