/*
 * Registers a built-in, always-enabled balance pack only when the archers and spell_engine mods
 * are both installed at the exact pinned versions. A missing mod yields an empty version string,
 * which never matches, so the absence of either dependency skips registration. supports is also
 * called by the pack-order normalizer, so both places agree on when the pack is active.
 */
package fr.renrenix.rp.compat;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class ArchersArsenalCompatibilityPack {
    public static final class_2960 PACK_ID = new class_2960("renrenix_rp", "archers_arsenal_balance");
    public static final String ARCHERS_VERSION = "1.3.0+1.20.1";
    public static final String ENGINE_VERSION = "0.15.12+1.20.1";

    private ArchersArsenalCompatibilityPack() {
    }

    /**
     * Both strings must be exactly equal, so a build such as 1.3.1+1.20.1 is rejected just like a
     * missing mod.
     */
    public static boolean supports(String archersVersion, String engineVersion) {
        return ARCHERS_VERSION.equals(archersVersion) && ENGINE_VERSION.equals(engineVersion);
    }

    public static void register() {
        FabricLoader loader = FabricLoader.getInstance();
        // An absent mod gives an empty string, which can never equal the pinned version.
        String archers = loader.getModContainer("archers")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        String engine = loader.getModContainer("spell_engine")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!supports(archers, engine)) {
            return;
        }

        ModContainer owner = loader.getModContainer("renrenix_rp").orElseThrow(() ->
                new IllegalStateException("Renrenix RP mod container is unavailable"));
        // If registration reports failure, an exception is thrown so the pack is not skipped
        // quietly.
        if (!ResourceManagerHelper.registerBuiltinResourcePack(
                PACK_ID,
                owner,
                class_2561.method_43470("Renrenix · Arsenal Archers"),
                ResourcePackActivationType.ALWAYS_ENABLED
        )) {
            throw new IllegalStateException("Archers arsenal compatibility datapack could not be registered");
        }
    }
}
