// Stand-in for the game (Yarn: entity.EntityData), written from the mod's callers.
package net.minecraft;

/** Data shared by mobs spawned together. */
public interface class_1315 {
}
