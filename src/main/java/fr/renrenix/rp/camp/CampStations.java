package fr.renrenix.rp.camp;

import fr.renrenix.rp.blocks.AlchemyStationBlock;
import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyWorkManager;
import fr.renrenix.rp.jobs.forge.ForgeRecipeManager;
import fr.renrenix.rp.jobs.forge.ForgeStationManager;
import fr.renrenix.rp.jobs.forge.ForgeWorkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Forges and alambics that are part of a camp model. They are captured with the model, together
 * with the recipes of the registered station they were copied from, and exist as stations only
 * while their camp is ACTIVE; they are never written to the station registries.
 */
public final class CampStations {
    public static final String FORGE = "forge";
    public static final String ALAMBIC = "alambic";

    private CampStations() {
    }

    /** A station inside a model, at an offset from the model's minimum corner. */
    public record Spec(String kind, int x, int y, int z, List<String> recipeIds) {
        public Spec {
            recipeIds = recipeIds == null ? List.of() : List.copyOf(recipeIds);
        }

        public class_2338 at(class_2338 anchor) {
            return anchor.method_10069(x, y, z);
        }
    }

    /**
     * One Spec per station anchor found among the captured blocks, in block order. Throws
     * IllegalArgumentException, with the message for the staff, when a station is broken or
     * reaches outside the selection.
     */
    public static List<Spec> capture(class_3218 world, class_2338 min, List<CampBlock> blocks) {
        Set<Long> captured = new HashSet<>();
        for (CampBlock block : blocks) captured.add(min.method_10069(block.x, block.y, block.z).method_10063());
        MinecraftServer server = world.method_8503();
        List<Spec> specs = new ArrayList<>();
        Set<Long> anchors = new HashSet<>();
        for (CampBlock block : blocks) {
            class_2338 position = min.method_10069(block.x, block.y, block.z);
            class_2248 type = world.method_8320(position).method_26204();
            if (type instanceof ForgeStationBlock) {
                class_2338 anchor = ForgeStationBlock.canonicalPosition(world, position).orElseThrow(() ->
                        new IllegalArgumentException("Forge incomplète dans la structure : " + position.method_23854()));
                for (int dx = 0; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++) for (int dz = 0; dz <= 1; dz++) {
                    if (!captured.contains(anchor.method_10069(dx, dy, dz).method_10063())) {
                        throw new IllegalArgumentException("La forge en " + anchor.method_23854() + " dépasse la sélection.");
                    }
                }
                if (anchors.add(anchor.method_10063())) {
                    ForgeStationManager.Furnace registered = ForgeStationManager.at(server, world, anchor);
                    specs.add(spec(FORGE, anchor, min, registered == null ? List.of() : registered.recipeIds()));
                }
            } else if (type instanceof AlchemyStationBlock) {
                Optional<AlchemyStationBlock.StationParts> parts = AlchemyStationBlock.resolveStation(world, position);
                if (parts.isEmpty()) {
                    throw new IllegalArgumentException("Alambic incomplet dans la structure : " + position.method_23854());
                }
                class_2338 anchor = parts.get().canonicalPos();
                if (!captured.contains(anchor.method_10063()) || !captured.contains(parts.get().secondaryPos().method_10063())) {
                    throw new IllegalArgumentException("L'alambic en " + anchor.method_23854() + " dépasse la sélection.");
                }
                if (anchors.add(anchor.method_10063())) {
                    AlchemyStationManager.Station registered = AlchemyStationManager.at(server, world, anchor);
                    specs.add(spec(ALAMBIC, anchor, min, registered == null ? List.of() : registered.recipeIds()));
                }
            }
        }
        return List.copyOf(specs);
    }

    private static Spec spec(String kind, class_2338 anchor, class_2338 min, List<String> recipeIds) {
        return new Spec(kind, anchor.method_10263() - min.method_10263(), anchor.method_10264() - min.method_10264(),
                anchor.method_10260() - min.method_10260(), recipeIds);
    }

    /** Empty when every recipe of the model's stations still exists; otherwise why not. */
    public static String availability(MinecraftServer server, List<Spec> specs) {
        for (Spec spec : specs == null ? List.<Spec>of() : specs) {
            for (String recipeId : spec.recipeIds()) {
                boolean known = FORGE.equals(spec.kind())
                        ? ForgeRecipeManager.byId(server, recipeId) != null
                        : AlchemyRecipeManager.byId(server, recipeId) != null;
                if (!known) {
                    return "Atelier du camp indisponible : la recette " + recipeId + " n'existe plus.";
                }
            }
        }
        return "";
    }

    /** True while a forge or alambic of this camp has a work session open. */
    static boolean busy(MinecraftServer server, CampManager.Instance instance) {
        class_2338 anchor = class_2338.method_10092(instance.anchor);
        for (int index = 0; index < instance.stations.size(); index++) {
            Spec spec = instance.stations.get(index);
            boolean working = FORGE.equals(spec.kind())
                    ? ForgeWorkManager.hasSessionAt(server, instance.dimension, spec.at(anchor))
                    : AlchemyWorkManager.hasSession(server, id(instance, index, spec));
            if (working) return true;
        }
        return false;
    }

    /** Forges of the ACTIVE camps, as common forges (no property). */
    public static List<ForgeStationManager.Furnace> forges(MinecraftServer server) {
        return stations(server, FORGE, (id, instance, at, spec) ->
                new ForgeStationManager.Furnace(id, instance.dimension, at, spec.recipeIds(), 0));
    }

    public static List<AlchemyStationManager.Station> alambics(MinecraftServer server) {
        return stations(server, ALAMBIC, (id, instance, at, spec) ->
                new AlchemyStationManager.Station(id, instance.dimension, at, spec.recipeIds()));
    }

    private interface StationFactory<T> {
        T create(String id, CampManager.Instance instance, class_2338 at, Spec spec);
    }

    /** The stations of one kind in the ACTIVE camps, each made by the factory at its world position. */
    private static <T> List<T> stations(MinecraftServer server, String kind, StationFactory<T> factory) {
        List<T> result = new ArrayList<>();
        for (CampManager.Instance instance : CampManager.stationInstances(server)) {
            class_2338 anchor = class_2338.method_10092(instance.anchor);
            for (int index = 0; index < instance.stations.size(); index++) {
                Spec spec = instance.stations.get(index);
                if (kind.equals(spec.kind())) {
                    result.add(factory.create(id(instance, index, spec), instance, spec.at(anchor), spec));
                }
            }
        }
        return List.copyOf(result);
    }

    /** Stable for the life of the camp: zone number, kind and position in the model's list. */
    private static String id(CampManager.Instance instance, int index, Spec spec) {
        return "camp_" + instance.zone + "_" + spec.kind() + "_" + (index + 1);
    }
}
