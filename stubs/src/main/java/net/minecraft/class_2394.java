// Stand-in for the game (Yarn: particle.ParticleEffect), written from the mod's callers.
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295(); // getType
    void method_10294(class_2540 buf); // write
    java.lang.String method_10293(); // asString
}
