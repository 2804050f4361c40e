// Stand-in for the game (Yarn: client.input.Input), written from the mod's callers.
package net.minecraft;

public class class_744 {
    public float field_3907; // movementSideways
    public float field_3905; // movementForward
    public boolean field_3904; // jumping
    public boolean field_3903; // sneaking
}
