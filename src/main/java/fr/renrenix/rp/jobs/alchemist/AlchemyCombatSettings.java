/*
 * Holds the tunable limits for alchemy combat: zone caps, cooldowns, ranges, durations and damage
 * values. The fields start at defaults and are public, so anything can overwrite them;
 * `normalize()` then clamps every field back into a fixed range before use.
 */
package fr.renrenix.rp.jobs.alchemist;

public final class AlchemyCombatSettings {
    public boolean enabled = true;
    public int maximumZonesPerPlayer = 3;
    public int maximumZonesPerWorld = 48;
    public int maximumTargets = 12;
    public int throwCooldownMillis = 2_000;
    public int typeCooldownMillis = 4_000;
    public double throwRange = 24.0;
    public double zoneRadius = 3.0;
    public int zoneSeconds = 12;
    public float incendiaryDamage = 12.0F;
    public float toxicDamage = 10.0F;
    public float corrosiveDamage = 4.0F;
    public float cryogenicDamage = 2.0F;
    public float reactionBonus = 4.0F;
    public float maximumDamagePerZone = 24.0F;
    public float maximumUltimateDamage = 24.0F;
    public double ultimateRadius = 8.0;
    public int stimulantSeconds = 30;

    /**
     * Order matters because later bounds read fields already clamped above them. Zones per world
     * cannot go below zones per player, and the type cooldown cannot go below the throw cooldown.
     * Each type's damage is capped by `maximumDamagePerZone`, which is normalized first. For
     * example, a throw cooldown of 500 becomes 1000, so a type cooldown of 800 is raised to 1000.
     */
    public void normalize() {
        maximumZonesPerPlayer = bound(maximumZonesPerPlayer, 1, 4);
        maximumZonesPerWorld = bound(maximumZonesPerWorld, maximumZonesPerPlayer, 64);
        maximumTargets = bound(maximumTargets, 1, 16);
        throwCooldownMillis = bound(throwCooldownMillis, 1_000, 30_000);
        typeCooldownMillis = bound(typeCooldownMillis, throwCooldownMillis, 60_000);
        throwRange = finite(throwRange, 24.0, 6.0, 24.0);
        zoneRadius = finite(zoneRadius, 3.0, 1.0, 4.0);
        zoneSeconds = bound(zoneSeconds, 4, 20);
        maximumDamagePerZone = (float) finite(maximumDamagePerZone, 24.0, 1.0, 32.0);
        incendiaryDamage = (float) finite(incendiaryDamage, 12.0, 0.0, maximumDamagePerZone);
        toxicDamage = (float) finite(toxicDamage, 10.0, 0.0, maximumDamagePerZone);
        corrosiveDamage = (float) finite(corrosiveDamage, 4.0, 0.0, maximumDamagePerZone);
        cryogenicDamage = (float) finite(cryogenicDamage, 2.0, 0.0, maximumDamagePerZone);
        reactionBonus = (float) finite(reactionBonus, 4.0, 0.0, 8.0);
        maximumUltimateDamage = (float) finite(maximumUltimateDamage, 24.0, 1.0, 32.0);
        ultimateRadius = finite(ultimateRadius, 8.0, 3.0, 10.0);
        stimulantSeconds = bound(stimulantSeconds, 10, 60);
    }

    private static int bound(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * A NaN or infinite value returns the fallback as is, without passing it through the min/max
     * clamp.
     */
    private static double finite(double value, double fallback, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
