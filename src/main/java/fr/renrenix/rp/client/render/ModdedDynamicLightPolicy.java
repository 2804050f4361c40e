/*
 * Picks a light level for blocks outside the minecraft namespace from the block's namespace, path,
 * existing luminance and a tag flag. A positive existing luminance wins, capped at 15. Otherwise
 * the path is lowercased with '-', '.' and '/' turned into underscores, then checked by substring
 * for the torch and lantern words and by whole underscore-separated token for a wider word list.
 * shouldProvideFallback asks the same question with zero luminance and no tag.
 */
package fr.renrenix.rp.client.render;

import java.util.List;
import java.util.Locale;

/**
 * Conservative fallback luminance for modded light emitters.
 *
 * <p>Blocks in the {@code minecraft} namespace are never given a fallback; modded blocks keep their own
 * luminance when they have one, otherwise torch- and lantern-like names get torch luminance.
 */
public final class ModdedDynamicLightPolicy {
    public static final int TORCH_LUMINANCE = 14;

    private static final List<String> LIGHT_TOKENS = List.of(
            "torch", "lantern", "torche", "lanterne", "lamp", "candle", "candles",
            "candlestick", "brazier", "campfire", "chandelier", "sconce"
    );

    private ModdedDynamicLightPolicy() {}

    public static boolean shouldProvideFallback(String namespace, String path) {
        return fallbackLuminance(namespace, path, 0, false) > 0;
    }

    public static int fallbackLuminance(String namespace, String path, int blockLuminance, boolean taggedLight) {
        // Null inputs and the minecraft namespace return 0 before the tag or the name is looked
        // at.
        if (namespace == null || path == null || namespace.equals("minecraft")) {
            return 0;
        }
        if (blockLuminance > 0) {
            // A luminance of 20 becomes 15; 7 stays 7.
            return Math.min(15, blockLuminance);
        }
        String normalized = path.toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace('.', '_')
                .replace('/', '_');
        // These checks match anywhere in the path, so "redstone_torch_wall" matches, and a tagged
        // block gets 14 whatever its name.
        if (taggedLight || containsCompound(normalized, "torch") || containsCompound(normalized, "lantern")
                || containsCompound(normalized, "torche") || containsCompound(normalized, "lanterne")) {
            return TORCH_LUMINANCE;
        }
        // The match needs underscore boundaries: "stone_lamp" matches "lamp", but "lampshade" does
        // not.
        return LIGHT_TOKENS.stream().anyMatch(token -> containsToken(normalized, token)) ? TORCH_LUMINANCE : 0;
    }

    /**
     * Any path holding either torchflower spelling fails this substring check, whatever the token.
     */
    private static boolean containsCompound(String path, String token) {
        return path.contains(token)
                && !path.contains("torchflower")
                && !path.contains("torch_flower");
    }

    private static boolean containsToken(String path, String token) {
        return path.equals(token)
                || path.startsWith(token + "_")
                || path.endsWith("_" + token)
                || path.contains("_" + token + "_");
    }
}
