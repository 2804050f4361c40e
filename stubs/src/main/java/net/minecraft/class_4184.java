// Stand-in for the game (Yarn: client.render.Camera), written from the mod's callers.
package net.minecraft;

public class class_4184 {
    private class_243 field_18712 = class_243.field_1353; // pos
    private float field_18717; // pitch
    private float field_18718; // yaw
    private final org.joml.Quaternionf field_21518 = new org.joml.Quaternionf(); // rotation

    public class_243 method_19326() { return field_18712; } // getPos

    public float method_19329() { return field_18717; } // getPitch

    public float method_19330() { return field_18718; } // getYaw

    public org.joml.Quaternionf method_23767() { return field_21518; } // getRotation

    protected void method_19325(float yaw, float pitch) { // setRotation
        this.field_18717 = pitch;
        this.field_18718 = yaw;
        field_21518.rotationYXZ(-yaw * ((float) Math.PI / 180.0F), pitch * ((float) Math.PI / 180.0F), 0.0F);
    }

    protected void method_19327(double x, double y, double z) { this.field_18712 = new class_243(x, y, z); } // setPos
}
