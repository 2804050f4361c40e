package fr.renrenix.rp.data;

import net.minecraft.class_3730;

/** Spawn reason attached to an entity. */
public interface MobSpawnOrigin {
    /**
     * Accessor pair for the stored spawn reason. The value may be null.
     */
    class_3730 renrenixRp$spawnReason();
    void renrenixRp$spawnReason(class_3730 reason);
}
