// Stand-in for the game (Yarn: particle.ParticleType), written from the mod's callers.
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
    private final boolean alwaysShow;

    protected class_2396(boolean alwaysShow) { this.alwaysShow = alwaysShow; }

    public boolean method_10299() { return alwaysShow; } // shouldAlwaysSpawn
}
