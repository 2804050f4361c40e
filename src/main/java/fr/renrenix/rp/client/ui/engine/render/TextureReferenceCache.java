/*
 * Turns a CSS texture reference into an identifier in the renrenix_rp namespace, under textures/
 * and ending in .png, or into empty. resolve first unwraps url(...) and quotes, then caches
 * parseLocal's result keyed by the unwrapped text. Rejected values are cached too, so repeated
 * lookups skip parsing until clear.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2960;

/**
 * Parses CSS local texture references once and rejects every form that can escape the intended
 * resource-pack asset namespace before it reaches Minecraft's resolver.
 */
public final class TextureReferenceCache {
    private static final String NAMESPACE = "renrenix_rp";
    private final Map<String, Optional<class_2960>> references = new HashMap<>();

    public synchronized Optional<class_2960> resolve(String cssReference) {
        String clean = unwrap(cssReference);
        return references.computeIfAbsent(clean, TextureReferenceCache::parseLocal);
    }

    public synchronized void clear() {
        references.clear();
    }

    public synchronized int size() {
        return references.size();
    }

    private static Optional<class_2960> parseLocal(String value) {
        // Checked on the whole text before splitting, so a backslash, "..", query or fragment is
        // rejected wherever it appears.
        if (value.isBlank()
                || value.contains("\\")
                || value.contains("..")
                || value.startsWith("/")
                || value.contains("?")
                || value.contains("#")) {
            return Optional.empty();
        }
        int colon = value.indexOf(':');
        // Requires exactly one colon with at least one character before it; "textures/a.png" and
        // "a:b:c" both give empty.
        if (colon <= 0 || colon != value.lastIndexOf(':')) {
            return Optional.empty();
        }
        // Both parts are lowercased, so "RenRenix_RP:Textures/A.PNG" resolves to the same
        // identifier as the lowercase form, though it is cached under its own key.
        String namespace = value.substring(0, colon).toLowerCase(Locale.ROOT);
        String path = value.substring(colon + 1).toLowerCase(Locale.ROOT);
        if (!NAMESPACE.equals(namespace) || !path.startsWith("textures/") || !path.endsWith(".png")) {
            return Optional.empty();
        }
        try {
            // The identifier constructor may still reject characters, and that failure becomes
            // empty.
            return Optional.of(new class_2960(namespace, path));
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Removes a case-insensitive url(...) wrapper, then one pair of matching quotes. For example,
     * url('renrenix_rp:textures/a.png') gives renrenix_rp:textures/a.png.
     */
    private static String unwrap(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.regionMatches(true, 0, "url(", 0, 4) && value.endsWith(")")) {
            value = value.substring(4, value.length() - 1).trim();
        }
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'")))) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
