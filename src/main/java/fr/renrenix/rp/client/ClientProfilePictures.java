/*
 * Keeps an immutable map from player UUID to chosen profile-picture id and turns ids into texture
 * identifiers. replace swaps in a full set and update merges a partial one; both keep only ids
 * that ProfilePictureCatalog allows. Each builds a new map and publishes it with Map.copyOf, so
 * the previous map is never modified in place. An id of "none" yields no texture.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.profile.ProfilePictureCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;

public final class ClientProfilePictures {
    public static final int PREVIEW_SIZE = 32;
    public static final int TAB_SIZE = 8;
    private static Map<UUID, String> selected = Map.of();

    private ClientProfilePictures() {
    }

    public static void replace(Map<UUID, String> entries) {
        Map<UUID, String> clean = new LinkedHashMap<>();
        if (entries != null) {
            // Null UUIDs and disallowed ids are skipped individually instead of failing the whole
            // replace.
            entries.forEach((uuid, id) -> {
                if (uuid != null && ProfilePictureCatalog.isAllowed(id)) {
                    clean.put(uuid, id);
                }
            });
        }
        selected = Map.copyOf(clean);
    }

    public static void update(Map<UUID, String> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Map<UUID, String> updated = new LinkedHashMap<>(selected);
        entries.forEach((uuid, id) -> {
            if (uuid == null) {
                return;
            }
            // An empty-string id acts as a removal marker, while a null id goes through the
            // isAllowed check instead.
            if (id != null && id.isEmpty()) {
                updated.remove(uuid);
            } else if (ProfilePictureCatalog.isAllowed(id)) {
                updated.put(uuid, id);
            }
        });
        selected = Map.copyOf(updated);
    }

    public static String get(UUID uuid) {
        // Returns "" for null or unknown UUIDs, so usesNoIcon is true only for an explicit "none".
        return uuid == null ? "" : selected.getOrDefault(uuid, "");
    }

    public static boolean usesNoIcon(UUID uuid) {
        return "none".equals(get(uuid));
    }

    /**
     * Returns null for disallowed ids and for "none"; e.g. id "x" maps to
     * renrenix_rp:textures/gui/profile_pictures/x.png.
     */
    public static class_2960 texturePreview(String id) {
        if (!ProfilePictureCatalog.isAllowed(id) || "none".equals(id)) {
            return null;
        }
        return new class_2960("renrenix_rp",
                "textures/gui/profile_pictures/" + id + ".png");
    }

    /**
     * Same checks as texturePreview but under the tab/ folder; e.g. "x" maps to
     * renrenix_rp:textures/gui/profile_pictures/tab/x.png.
     */
    public static class_2960 textureTab(String id) {
        if (!ProfilePictureCatalog.isAllowed(id) || "none".equals(id)) {
            return null;
        }
        return new class_2960("renrenix_rp",
                "textures/gui/profile_pictures/tab/" + id + ".png");
    }

    public static void clear() {
        selected = Map.of();
    }
}
