// Stand-in for the game (Yarn: client.particle.ParticleManager), written from the mod's callers.
package net.minecraft;

// Stand-in: no particles are made.
public class class_702 {
    public class_703 method_3056(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) { return null; } // addParticle
}
