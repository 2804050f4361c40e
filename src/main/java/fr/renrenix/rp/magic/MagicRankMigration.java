package fr.renrenix.rp.magic;

import net.minecraft.class_2487;

/**
 * Migrates the version 1 rank order, where APPRENTI and ADEPTE were swapped,
 * without reinterpreting data already written with the final order.
 */
public final class MagicRankMigration {
    public static final String VERSION_KEY="MagicRankOrderVersion";
    public static final int VERSION=2;
    private MagicRankMigration(){}

    public static MagicTier read(class_2487 nbt){
        if(nbt==null)return MagicTier.NOVICE;
        MagicTier stored=MagicTier.byId(nbt.method_10558("Tier"));
        // Only data marked version 1 is swapped. Any other version is read as stored.
        if(nbt.method_10550(VERSION_KEY)!=1)return stored;
        return switch(stored){
            case APPRENTI -> MagicTier.ADEPTE;
            case ADEPTE -> MagicTier.APPRENTI;
            default -> stored;
        };
    }

    public static MagicTier apply(class_2487 nbt){
        MagicTier migrated=read(nbt);
        // Data from a newer version is never rewritten or downgraded.
        if(nbt.method_10550(VERSION_KEY)>VERSION)return migrated;
        // Marking the data as VERSION prevents a second swap on the next read.
        nbt.method_10582("Tier",migrated.id());nbt.method_10569(VERSION_KEY,VERSION);
        return migrated;
    }
}
