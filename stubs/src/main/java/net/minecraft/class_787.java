// Stand-in for the game (Yarn: client.render.model.json.ModelElementTexture), written from the mod's callers.
package net.minecraft;

public class class_787 {
    public float[] field_4235; // uvs
    public final int field_4234; // rotation

    public class_787(float[] uvs, int rotation) {
        this.field_4235 = uvs;
        this.field_4234 = rotation;
    }
}
