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

    /**
     * Places the camera at the focused entity's eyes, looking where it looks; in third person 4 blocks behind it
     * (in front of it, turned back, when inverseView).
     */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) { // update
        method_19325(focusedEntity.method_36454() + (inverseView ? 180.0F : 0.0F), inverseView ? -focusedEntity.method_36455() : focusedEntity.method_36455());
        method_19327(focusedEntity.method_23317(), focusedEntity.method_23320(), focusedEntity.method_23321());
        if (thirdPerson) {
            class_243 back = focusedEntity.method_5631(field_18717, field_18718).method_1021(-4.0D);
            method_19327(field_18712.field_1352 + back.field_1352, field_18712.field_1351 + back.field_1351, field_18712.field_1350 + back.field_1350);
        }
    }
}
