/*
 * Decides, using the server's RenrenixConfig, whether a spawning entity is refused. An entity is
 * refused at once when method_31481 is true. When NpcManager.protectKnownNpc returns true, the
 * provenance and zone checks are skipped.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.config.RenrenixConfig;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

/** Decides whether a spawning entity is rejected. */
public final class MobSpawnAdmission {
    private MobSpawnAdmission() {}

    public static boolean rejects(class_1297 entity, class_3218 world) {
        if (entity.method_31481()) return true;
        var config = RenrenixConfig.get(world.method_8503());
        if (config.npcsEnabled && NpcManager.protectKnownNpc(world.method_8503(), entity)) {
            return entity.method_31481();
        }
        return MobSpawnProvenance.shouldRejectNatural(entity)
            || config.mobZonesEnabled && MobZoneManager.shouldBlock(entity, world);
    }
}
