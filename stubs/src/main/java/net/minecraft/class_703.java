// Stand-in for the game (Yarn: client.particle.Particle), written from the mod's callers.
package net.minecraft;

public abstract class class_703 {
    protected int field_3847; // maxAge
    protected float field_3861 = 1.0F; // red
    protected float field_3842 = 1.0F; // green
    protected float field_3859 = 1.0F; // blue
    protected double field_3852; // velocityX
    protected double field_3869; // velocityY
    protected double field_3850; // velocityZ

    public void method_3077(int maxAge) { this.field_3847 = maxAge; } // setMaxAge

    public void method_3084(float red, float green, float blue) { // setColor
        this.field_3861 = red;
        this.field_3842 = green;
        this.field_3859 = blue;
    }

    public class_703 method_3087(float scale) { return this; } // scale

    public void method_34753(double x, double y, double z) { // setVelocity
        this.field_3852 = x;
        this.field_3869 = y;
        this.field_3850 = z;
    }
}
