/*
 * Maps a CSS font-family list and font-weight to a font provider identifier and native pixel size.
 * Aliases are normalised once, quotes stripped and lowercased, into a static table; resolve walks
 * the comma-separated list, takes the first known alias, snaps the weight to that family's nearest
 * face, and otherwise falls back to Renrenix Uniform. The four-argument resolve may then swap the
 * provider for CompactNativeText.BITMAP depending on on-screen glyph scale. Each family here maps
 * all four weights to one provider, so weight changes only the reported resolvedWeight.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2960;

/**
 * CSS font-family and font-weight resolution for Renrenix's bitmap font providers.
 *
 * <p>Unknown families fall back to Renrenix Uniform.
 */
public final class RenrenixFontRegistry {
    public static final int REGULAR = 400;
    public static final int MEDIUM = 500;
    public static final int SEMIBOLD = 600;
    public static final int BOLD = 700;

    /**
     * Native glyph height used by every family here and by the bitmap substitution.
     */
    public static final double MINECRAFT_NATIVE_PIXEL_SIZE = 9.0D;

    private static final Family RENRENIX_UNIFORM = uniformFamily(
            "Renrenix Uniform",
            UniformFontSelector.UNIFORM_WITH_ICONS
    );

    /**
     * Must stay below RENRENIX_UNIFORM. families() registers that constant, and if it were still
     * null here, Map.copyOf would throw during class initialisation.
     */
    private static final Map<String, Family> FAMILIES = families();

    private RenrenixFontRegistry() {
    }

    /**
     * Tries each comma-separated family in authored order, and the first registered alias wins. If
     * no alias matches, including for a null or blank family, the result is Renrenix Uniform with
     * fallback set to true.
     */
    public static ResolvedFont resolve(String rawFamily, String rawWeight) {
        // Bucketed first, so it is always one of the four declared weights.
        int requestedWeight = normalizeWeight(rawWeight);

        for (String candidate : candidates(rawFamily)) {
            Family family = FAMILIES.get(normalizeFamily(candidate));
            if (family != null) {
                int resolvedWeight = nearestWeight(family.faces(), requestedWeight);
                return new ResolvedFont(
                        family.name(),
                        requestedWeight,
                        resolvedWeight,
                        family.faces().get(resolvedWeight),
                        family.nativePixelSize(),
                        false
                );
            }
        }

        // Reached for null, blank or wholly unknown families; fallback is set so callers can tell.
        int resolvedWeight = nearestWeight(RENRENIX_UNIFORM.faces(), requestedWeight);
        return new ResolvedFont(
                RENRENIX_UNIFORM.name(),
                requestedWeight,
                resolvedWeight,
                RENRENIX_UNIFORM.faces().get(resolvedWeight),
                RENRENIX_UNIFORM.nativePixelSize(),
                true
        );
    }

    /**
     * Resolves a font and switches to the compact bitmap provider when the
     * physical glyph scale (font size relative to the native pixel size, times
     * the GUI scale) calls for it.
     */
    public static ResolvedFont resolve(
            String rawFamily,
            String rawWeight,
            double resolvedFontSize,
            ResponsiveContext context
    ) {
        ResolvedFont requested = resolve(rawFamily, rawWeight);
        // Example: font size 18 over native size 9 at GUI scale 2 gives 4; CompactNativeText
        // decides whether that scale takes the bitmap provider.
        double physicalScale =
                resolvedFontSize / requested.nativePixelSize() * context.guiScale();
        if (!CompactNativeText.usesBitmap(physicalScale)) {
            return requested;
        }

        // Family name, both weights and the fallback flag carry over; only the provider and native
        // size change.
        return new ResolvedFont(
                requested.family(),
                requested.requestedWeight(),
                requested.resolvedWeight(),
                CompactNativeText.BITMAP,
                MINECRAFT_NATIVE_PIXEL_SIZE,
                requested.fallback()
        );
    }

    /**
     * Collapses any weight into the four buckets; lighter and bolder are fixed, not relative to a
     * parent.
     */
    public static int normalizeWeight(String rawWeight) {
        String value = Objects.requireNonNullElse(rawWeight, "")
                .trim()
                .toLowerCase(Locale.ROOT);

        if (value.isEmpty() || "normal".equals(value) || "lighter".equals(value)) {
            return REGULAR;
        }

        if ("bold".equals(value) || "bolder".equals(value)) {
            return BOLD;
        }

        try {
            int numeric = Integer.parseInt(value);
            // Out-of-range numbers give regular, not the nearest bucket.
            if (numeric < 1 || numeric > 1_000) {
                return REGULAR;
            }

            // Example: 300 gives 400, 500 gives 500, 600 gives 600, 900 gives 700.
            if (numeric < 450) {
                return REGULAR;
            }
            if (numeric < 550) {
                return MEDIUM;
            }
            if (numeric < 650) {
                return SEMIBOLD;
            }
            return BOLD;
        } catch (NumberFormatException ignored) {
            return REGULAR;
        }
    }

    /**
     * Each alias maps to one family; registering the same alias again would replace the earlier
     * family.
     */
    private static Map<String, Family> families() {
        Map<String, Family> result = new LinkedHashMap<>();

        register(
                result,
                RENRENIX_UNIFORM,
                "renrenix uniform",
                "renrenix sans",
                "renrenix",
                "inter",
                "system-ui",
                "segoe ui",
                "arial",
                "sans-serif",
                "renrenix_rp:renrenix_sans",
                "renrenix_rp:renrenix_sans_bold"
        );

        Family legacy = uniformFamily(
                "Renrenix Legacy",
                UniformFontSelector.UNIFORM_WITH_ICONS
        );
        register(result, legacy, "renrenix legacy", "renrenix_rp:uniform_with_icons");

        Family uniform = uniformFamily(
                "Minecraft Uniform",
                UniformFontSelector.VANILLA_UNIFORM
        );
        register(result, uniform, "minecraft uniform", "uniform", "monospace", "minecraft:uniform");

        Family vanilla = uniformFamily(
                "Minecraft Default",
                UniformFontSelector.DEFAULT_FONT
        );
        register(result, vanilla, "minecraft default", "default", "serif", "minecraft:default");

        return Map.copyOf(result);
    }

    private static Family uniformFamily(String name, net.minecraft.class_2960 provider) {
        return new Family(
                name,
                MINECRAFT_NATIVE_PIXEL_SIZE,
                Map.of(
                        REGULAR, provider,
                        MEDIUM, provider,
                        SEMIBOLD, provider,
                        BOLD, provider
                )
        );
    }

    private static void register(
            Map<String, Family> registry,
            Family family,
            String... aliases
    ) {
        for (String alias : aliases) {
            // Aliases are normalised like lookups, so "Arial" and "'arial'" find the same family.
            registry.put(normalizeFamily(alias), family);
        }
    }

    private static int nearestWeight(
            Map<Integer, net.minecraft.class_2960> faces,
            int requested
    ) {
        // An empty face map returns REGULAR.
        int best = REGULAR;
        int distance = Integer.MAX_VALUE;

        for (int candidate : faces.keySet()) {
            int candidateDistance = Math.abs(candidate - requested);

            // Prefers the nearest declared weight; equal-distance ties go to
            // the heavier face.
            if (candidateDistance < distance
                    || candidateDistance == distance && candidate > best) {
                best = candidate;
                distance = candidateDistance;
            }
        }

        return best;
    }

    /**
     * Splits on commas outside quotes, keeping the quote characters in each entry for
     * normalizeFamily to strip, e.g. "Segoe UI", sans-serif gives two entries.
     */
    private static List<String> candidates(String raw) {
        String value = Objects.requireNonNullElse(raw, "");
        List<String> result = new ArrayList<>();
        int start = 0;
        char quote = 0;

        for (int index = 0; index <= value.length(); index++) {
            // A virtual comma past the end flushes the last entry.
            char character = index < value.length() ? value.charAt(index) : ',';

            if (character == '\'' || character == '"') {
                // Only the matching quote closes a quoted run; the other quote character inside it
                // is ignored.
                quote = quote == 0 ? character : quote == character ? 0 : quote;
                continue;
            }

            if (character == ',' && quote == 0) {
                String candidate = value.substring(start, index).trim();
                // Empty entries such as in "a,,b" are skipped.
                if (!candidate.isBlank()) {
                    result.add(candidate);
                }
                start = index + 1;
            }
        }

        return result;
    }

    private static String normalizeFamily(String value) {
        String clean = Objects.requireNonNullElse(value, "").trim();

        // Strips one pair of matching outer quotes, so "\"Inter\"" becomes inter.
        if (clean.length() >= 2
                && (clean.startsWith("\"") && clean.endsWith("\"")
                || clean.startsWith("'") && clean.endsWith("'"))) {
            clean = clean.substring(1, clean.length() - 1).trim();
        }

        return clean.toLowerCase(Locale.ROOT);
    }

    private record Family(
            String name,
            double nativePixelSize,
            Map<Integer, net.minecraft.class_2960> faces
    ) {
    }

    /**
     * requestedWeight is the bucketed weight, resolvedWeight the face picked, and fallback is true
     * only when no alias matched.
     */
    public record ResolvedFont(
            String family,
            int requestedWeight,
            int resolvedWeight,
            net.minecraft.class_2960 provider,
            double nativePixelSize,
            boolean fallback
    ) {
        public ResolvedFont {
            Objects.requireNonNull(family, "family");
            Objects.requireNonNull(provider, "provider");

            if (!Double.isFinite(nativePixelSize) || nativePixelSize <= 0.0D) {
                throw new IllegalArgumentException("nativePixelSize must be finite and positive");
            }
        }
    }
}
