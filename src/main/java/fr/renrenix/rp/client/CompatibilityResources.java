package fr.renrenix.rp.client;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Enregistre le pack de compatibilité intégré au mod comme ressource
 * built-in toujours active.
 */
public final class CompatibilityResources {
    private static final class_2960 PACK_ID =
            new class_2960("renrenix_rp", "compatibility");

    private CompatibilityResources() {
    }

    /**
     * Throws IllegalStateException if the renrenix_rp mod container is missing or the built-in
     * pack cannot be registered, so startup fails instead of running without the pack.
     * ALWAYS_ENABLED means the pack cannot be switched off.
     */
    public static void register() {
        ModContainer container = FabricLoader.getInstance()
                .getModContainer("renrenix_rp")
                .orElseThrow(() -> new IllegalStateException(
                        "Renrenix RP mod container is unavailable"));
        if (!ResourceManagerHelper.registerBuiltinResourcePack(
                PACK_ID, container,
                class_2561.method_43470("Compatibilité Renrenix"),
                ResourcePackActivationType.ALWAYS_ENABLED)) {
            throw new IllegalStateException(
                    "Renrenix compatibility resource pack could not be registered");
        }
    }
}
