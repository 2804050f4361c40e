// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

/** Where a positional capability may take the player: world id, position and tolerance. */
public record CapabilityDestination(String world, double x, double y, double z, double tolerance) {
}
