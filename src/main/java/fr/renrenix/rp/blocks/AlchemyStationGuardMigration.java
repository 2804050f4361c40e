/*
 * On each server chunk load, scans the chunk for ModBlocks.ALAMBIC_RENRENIX blocks in the
 * canonical part and schedules a block tick for each one, one tick later. This lets the station's
 * own tick handling run on stations that already existed in the world. register hooks this into
 * the Fabric chunk-load event and is the only public entry point.
 */
package fr.renrenix.rp.blocks;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2742;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

/**
 * Migration légère des alambics existants : à chaque chargement de chunk,
 * un tick de bloc est planifié pour la partie basse de chaque alambic trouvé.
 */
public final class AlchemyStationGuardMigration {
    private AlchemyStationGuardMigration() {}

    public static void register() {
        ServerChunkEvents.CHUNK_LOAD.register(AlchemyStationGuardMigration::onChunkLoad);
    }

    private static void onChunkLoad(class_3218 world, class_2818 loadedChunk) {
        scheduleStationsInLoadedChunk(world, loadedChunk);
    }

    private static void scheduleStationsInLoadedChunk(class_3218 world, class_2818 chunk) {
        List<class_2338> canonicalStations = new ArrayList<>();
        // The position handed to the consumer may be a reused mutable instance, so method_10062
        // stores an immutable copy before it is kept in the list.
        chunk.method_51525(
                state -> state.method_27852(ModBlocks.ALAMBIC_RENRENIX)
                        && state.method_11654(AlchemyStationBlock.PART) == class_2742.field_12557,
                (pos, state) -> canonicalStations.add(pos.method_10062()));
        // Ticks are scheduled only after the scan has finished, each with a delay of one tick on
        // the station block itself.
        for (class_2338 stationPos : canonicalStations) {
            world.method_39279(stationPos, ModBlocks.ALAMBIC_RENRENIX, 1);
        }
    }
}
