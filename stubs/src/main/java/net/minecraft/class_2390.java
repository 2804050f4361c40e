// Stand-in for the game (Yarn: particle.DustParticleEffect), written from the mod's callers.
package net.minecraft;

/** A coloured dust particle: RGB in [0, 1] and a scale in [0.01, 4]. */
public class class_2390 implements class_2394 {
    private final org.joml.Vector3f color;
    private final float scale;

    public class_2390(org.joml.Vector3f color, float scale) {
        this.color = new org.joml.Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }


    @Override public class_2396<class_2390> method_10295() { return class_2398.field_11212; } // getType

    @Override
    public void method_10294(class_2540 buf) { // write
        buf.writeFloat(color.x());
        buf.writeFloat(color.y());
        buf.writeFloat(color.z());
        buf.writeFloat(scale);
    }

    @Override
    public java.lang.String method_10293() { // asString
        return java.lang.String.format(java.util.Locale.ROOT, "minecraft:dust %.2f %.2f %.2f %.2f", color.x(), color.y(), color.z(), scale);
    }
}
