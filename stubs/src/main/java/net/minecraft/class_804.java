// Stand-in for the game (Yarn: client.render.model.json.Transformation), written from the mod's callers.
package net.minecraft;

public class class_804 {
    public static final class_804 field_4284 = new class_804(new org.joml.Vector3f(), new org.joml.Vector3f(), new org.joml.Vector3f(1.0F, 1.0F, 1.0F)); // IDENTITY
    public final org.joml.Vector3f field_4287; // rotation
    public final org.joml.Vector3f field_4286; // translation
    public final org.joml.Vector3f field_4285; // scale

    public class_804(org.joml.Vector3f rotation, org.joml.Vector3f translation, org.joml.Vector3f scale) {
        this.field_4287 = new org.joml.Vector3f(rotation);
        this.field_4286 = new org.joml.Vector3f(translation);
        this.field_4285 = new org.joml.Vector3f(scale);
    }
}
