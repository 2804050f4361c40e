/*
 * Decides whether a refurbished_furniture cabinet state may be handled. It matches the block's
 * registry id and exact class name against a fixed table, and only when the installed
 * refurbished_furniture version on the client is exactly 1.0.20. supports runs the state checks
 * before calling accepts, and allowsChunkModel builds on supports.
 */
package fr.renrenix.rp.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_7923;

/** Exact-client whitelist for the cabinet rendered by Refurbished 1.0.20. */
public final class RefurbishedCabinetRenderCompat {
    private static final String MOD = "refurbished_furniture";
    private static final String TYPES = "com.mrcrayfish.furniture.refurbished.block.";
    /**
     * Built once at class initialisation, this table maps each accepted registry id to the one
     * class name its block must have.
     */
    private static final Map<String, String> INSPECTED_BLOCKS = inspectedBlocks();

    private RefurbishedCabinetRenderCompat() {}

    public static boolean supports(class_2680 state) {
        // A null state is rejected before the registry lookup, as is one that fails the
        // method_31709 check, the method_26217 check or any of the three class_2741 property
        // checks.
        if (state == null || !state.method_31709()
                || state.method_26217() != class_2464.field_11458
                || !state.method_28498(class_2741.field_12537)
                || !state.method_28498(class_2741.field_12481)
                || !state.method_28498(class_2741.field_12520)) return false;
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String type = state.method_26204().getClass().getName();
        // Reading Availability.VERSION here first loads the holder class, so the mod loader is
        // queried only after some state has passed the checks above.
        return accepts(Availability.VERSION, id, type);
    }

    /** States with a block entity keep their chunk model only when they are a supported cabinet. */
    public static boolean allowsChunkModel(class_2680 state) {
        // A null state yields false; otherwise supports is consulted only when method_31709 is
        // true.
        return state != null && (!state.method_31709() || supports(state));
    }

    static boolean accepts(String version, String id, String type) {
        // An id missing from the table makes get return null, which equals never matches, so
        // unknown blocks fail even when the version fits.
        return "1.0.20".equals(version)
                && type != null
                && type.equals(INSPECTED_BLOCKS.get(id));
    }

    private static Map<String, String> inspectedBlocks() {
        Map<String, String> result = new HashMap<>();
        // This produces 36 entries: two per wood across 10 woods, plus one kitchen cabinet for
        // each of the 16 colours.
        for (String wood : Set.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
                "mangrove", "cherry", "crimson", "warped")) {
            result.put(MOD + ":" + wood + "_storage_cabinet",
                    TYPES + "WoodenStorageCabinetBlock");
            result.put(MOD + ":" + wood + "_kitchen_storage_cabinet",
                    TYPES + "WoodenKitchenStorageCabinetBlock");
        }
        for (String colour : Set.of("white", "orange", "magenta", "light_blue", "yellow",
                "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown",
                "green", "red", "black")) {
            result.put(MOD + ":" + colour + "_kitchen_storage_cabinet",
                    TYPES + "ColouredKitchenStorageCabinetBlock");
        }
        return Map.copyOf(result);
    }

    private static final class Availability {
        private static final String VERSION = installedVersion();

        private static String installedVersion() {
            FabricLoader loader = FabricLoader.getInstance();
            // Outside the client, or when the mod is absent, the version is the empty string,
            // which accepts never matches.
            if (loader.getEnvironmentType() != EnvType.CLIENT) return "";
            return loader.getModContainer(MOD)
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                    .orElse("");
        }
    }
}
