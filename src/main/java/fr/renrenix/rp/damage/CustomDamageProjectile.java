package fr.renrenix.rp.damage;

import java.util.OptionalDouble;

/**
 * Custom damage values captured by a projectile when it is fired, and kept in its NBT. Getters
 * report only values that pass CustomItemDamage's checks.
 */
public interface CustomDamageProjectile {
    OptionalDouble renrenixRp$getCustomDamage();

    OptionalDouble renrenixRp$getCustomCriticalDamage();

    /** Chance as a fraction from 0 to 1. */
    OptionalDouble renrenixRp$getCustomCriticalChance();

    void renrenixRp$setCustomDamage(double damage);

    void renrenixRp$setCustomCriticalDamage(double criticalDamage);

    void renrenixRp$setCustomCriticalChance(double criticalChance);

    void renrenixRp$clearCustomDamage();

    void renrenixRp$clearCustomCriticalDamage();

    void renrenixRp$clearCustomCriticalChance();
}
