/*
 * Registers a built-in, always-enabled resource pack only when the installed mr_animated_doors mod
 * reports exactly version 1.0. In that case it also adds an end-of-world-tick handler that
 * discards tagged marker entities. register must run during initialization; if the mod is absent
 * or at another version, nothing is registered and no tick handler is added. supports is also used
 * by the pack-order and door-animation checks in this package, so all three agree on the same id
 * and version pair.
 */
package fr.renrenix.rp.compat;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1299;
import net.minecraft.class_1531;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public final class AnimatedDoorsCompatibilityPack {
    public static final class_2960 PACK_ID = new class_2960("renrenix_rp", "animated_doors_compat");

    private AnimatedDoorsCompatibilityPack() {
    }

    public static void register() {
        FabricLoader loader = FabricLoader.getInstance();
        var doors = loader.getModContainer("mr_animated_doors");
        if (doors.isEmpty() || !supports(
                doors.get().getMetadata().getId(),
                doors.get().getMetadata().getVersion().getFriendlyString()
        )) {
            return;
        }

        // The owning container is looked up only after the version check, so a missing renrenix_rp
        // container fails loudly only when the pack would actually be registered.
        ModContainer owner = loader.getModContainer("renrenix_rp").orElseThrow(() ->
                new IllegalStateException("Renrenix RP mod container is unavailable"));
        // A false result from the registration call becomes an exception rather than leaving the
        // pack silently absent.
        if (!ResourceManagerHelper.registerBuiltinResourcePack(
                PACK_ID,
                owner,
                class_2561.method_43470("Renrenix · Animated Doors 1.0"),
                ResourcePackActivationType.ALWAYS_ENABLED
        )) {
            throw new IllegalStateException("Animated Doors compatibility datapack could not be registered");
        }
        // The handler is added only on the supported path, so an unsupported version never scans
        // for markers.
        ServerTickEvents.END_WORLD_TICK.register(AnimatedDoorsCompatibilityPack::tickMarkers);
    }

    private static void tickMarkers(class_3218 world) {
        List<? extends class_1531> markers = world.method_18198(
                class_1299.field_6131,
                entity -> entity.method_5752().contains("_betdor_marker")
        );
        if (markers.isEmpty()) {
            return;
        }

        // Discard every armor stand tagged as an Animated Doors marker.
        for (class_1531 marker : markers) {
            marker.method_31472();
        }
    }

    /**
     * Both checks are exact string comparisons, so "1.0.0" is rejected like any other version. A
     * null id or version gives false because the literal is the receiver.
     */
    static boolean supports(String id, String version) {
        return "mr_animated_doors".equals(id) && "1.0".equals(version);
    }
}
