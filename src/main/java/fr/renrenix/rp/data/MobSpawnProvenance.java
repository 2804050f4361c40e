/*
 * Attaches a class_3730 spawn reason to entities implementing MobSpawnOrigin and persists it by
 * name in a class_2487 under a single key. shouldRejectNatural passes the stored reason to
 * rejectsNatural. That method refuses only mob entities from one fixed namespace whose reason is
 * field_16459 or field_16472. An entity counts as managed, and so is exempt, when method_5752
 * contains "renrenix_dungeon" or yields a mob zone id of zero or more.
 */
package fr.renrenix.rp.data;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_3730;

public final class MobSpawnProvenance {
    private static final String NBT_KEY = "RenrenixSpawnReason";

    private MobSpawnProvenance() {}

    /** Stores the spawn reason on entities that can carry one. */
    public static void record(class_1297 entity, class_3730 reason) {
        if (entity instanceof MobSpawnOrigin origin) origin.renrenixRp$spawnReason(reason);
    }

    public static class_1297 recordCommandTree(class_1297 entity) {
        // Records field_16462 on every entity returned by method_24204, then returns the same
        // entity so the call can be chained.
        entity.method_24204().forEach(mob -> record(mob, class_3730.field_16462));
        return entity;
    }

    public static boolean shouldRejectNatural(class_1297 entity) {
        if (!(entity instanceof class_1308) || !(entity instanceof MobSpawnOrigin origin)) return false;
        boolean managed = entity.method_5752().contains("renrenix_dungeon")
            || MobZoneManager.sourceZoneId(entity.method_5752()) >= 0;
        return rejectsNatural(class_1299.method_5890(entity.method_5864()).method_12836(),
            origin.renrenixRp$spawnReason(), managed);
    }

    public static boolean rejectsNatural(String namespace, class_3730 reason, boolean managed) {
        return !managed && "mutantmonsters".equals(namespace)
            && (reason == class_3730.field_16459 || reason == class_3730.field_16472);
    }

    public static void write(class_2487 nbt, class_3730 reason) {
        if (reason == null) {
            // A null reason removes the key, so an earlier value does not survive a save.
            nbt.method_10551(NBT_KEY);
        } else {
            nbt.method_10582(NBT_KEY, reason.name());
        }
    }

    public static class_3730 read(class_2487 nbt) {
        // A key failing method_10573 with type 8, a value over 32 characters, or an unknown
        // constant name all read back as null, the same as no recorded reason.
        if (!nbt.method_10573(NBT_KEY, 8)) return null;
        String value = nbt.method_10558(NBT_KEY);
        if (value.length() > 32) return null;
        try {
            return class_3730.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
