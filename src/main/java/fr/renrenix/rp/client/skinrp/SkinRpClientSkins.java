/*
 * Keeps each player's synced skin profile and the local creator preview, and turns the appearance
 * shown for a player into a registered dynamic texture on demand. textureFor composes and
 * registers a texture the first time an appearance is needed on the client thread. It caches the
 * texture by appearance and remembers appearances that failed to compose. Every change to profiles
 * or the preview calls releaseUnusedTextures, which frees textures and forgets failures that are
 * no longer referenced. All state sits in static concurrent maps and volatile fields.
 */
package fr.renrenix.rp.client.skinrp;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpFeature;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

public final class SkinRpClientSkins {
    private static final Map<UUID, Profile> PROFILES = new ConcurrentHashMap<>();
    /**
     * Keyed by appearance value as defined by SkinRpAppearance equality, so players with identical
     * appearances share one texture.
     */
    private static final Map<SkinRpAppearance, CachedTexture> TEXTURES = new ConcurrentHashMap<>();
    // Une apparence qui ne peut pas etre composee n'a pas besoin d'etre reconstruite a chaque rendu.
    private static final Set<SkinRpAppearance> FAILED_COMPOSITIONS = ConcurrentHashMap.newKeySet();
    /**
     * The preview applies only to the UUID stored here, and the two fields are always reset
     * together.
     */
    private static volatile UUID previewOwner;
    private static volatile SkinRpAppearance localPreview;

    private SkinRpClientSkins() {
    }

    /**
     * Swaps the whole store and silently drops entries with a null key, a null profile or an
     * invalid profile; a null map empties it. With runtime application off, it wipes everything,
     * including textures and the preview.
     */
    public static void replace(Map<UUID, Profile> profiles) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            clear();
            return;
        }
        PROFILES.clear();
        if (profiles != null) {
            profiles.forEach((uuid, profile) -> {
                if (uuid != null && profile != null && profile.isValid()) {
                    PROFILES.put(uuid, profile);
                }
            });
        }
        releaseUnusedTextures();
    }

    public static boolean update(UUID uuid, Profile profile) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled() || uuid == null || profile == null || !profile.isValid()) {
            return false;
        }
        Profile previous = PROFILES.get(uuid);
        // Une synchronisation tardive ne doit jamais effacer une mise a jour plus recente.
        if (previous != null && profile.revision() < previous.revision()) {
            return false;
        }
        PROFILES.put(uuid, profile);
        releaseUnusedTextures();
        return true;
    }

    public static void remove(UUID uuid) {
        if (uuid == null) {
            return;
        }
        PROFILES.remove(uuid);
        // Removing the preview owner also drops their creator preview.
        if (uuid.equals(previewOwner)) {
            previewOwner = null;
            localPreview = null;
        }
        releaseUnusedTextures();
    }

    public static Optional<Profile> profile(UUID uuid) {
        return SkinRpFeature.isRuntimeApplicationEnabled()
                ? Optional.ofNullable(PROFILES.get(uuid))
                : Optional.empty();
    }

    public static int profileCount() {
        return SkinRpFeature.isRuntimeApplicationEnabled() ? PROFILES.size() : 0;
    }

    public static void setLocalPreview(SkinRpAppearance appearance) {
        if (!SkinRpFeature.isCreatorGuiEnabled()) {
            clearLocalPreview();
            return;
        }
        class_310 client = class_310.method_1551();
        if (appearance == null || !appearance.isValid() || client.field_1724 == null) {
            clearLocalPreview();
            return;
        }
        // La preview n'est appliquee qu'au joueur local.
        previewOwner = client.field_1724.method_5667();
        localPreview = appearance;
        releaseUnusedTextures();
    }

    public static void clearLocalPreview() {
        previewOwner = null;
        localPreview = null;
        releaseUnusedTextures();
    }

    /**
     * Resolves in this order: effective appearance, known failure, cache hit, then composition,
     * which runs only on the client thread. Off that thread it returns null without marking a
     * failure, so a later client-thread call can still compose.
     */
    @Nullable
    public static class_2960 textureFor(UUID uuid) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return null;
        }
        SkinRpAppearance appearance = effectiveAppearance(uuid);
        if (appearance == null || FAILED_COMPOSITIONS.contains(appearance)) {
            return null;
        }

        CachedTexture cached = TEXTURES.get(appearance);
        if (cached != null) {
            return cached.id();
        }

        class_310 client = class_310.method_1551();
        if (client == null || !client.method_18854()) {
            // Hors du thread client, le joueur garde son skin vanilla.
            return null;
        }

        Optional<class_1011> composed = SkinRpTextureComposer.compose(client.method_1478(), appearance);
        if (composed.isEmpty()) {
            FAILED_COMPOSITIONS.add(appearance);
            return null;
        }

        // En cas d'exception de Minecraft, libere la texture temporaire et marque l'apparence en echec.
        class_1043 texture = new class_1043(composed.get());
        try {
            class_2960 id = client.method_1531().method_4617(
                    "renrenix_skin_rp_" + Integer.toUnsignedString(appearance.hashCode(), 16),
                    texture
            );
            TEXTURES.put(appearance, new CachedTexture(id));
            return id;
        } catch (RuntimeException exception) {
            texture.close();
            FAILED_COMPOSITIONS.add(appearance);
            RenrenixRpMod.LOGGER.warn("Texture Skin RP dynamique indisponible", exception);
            return null;
        }
    }

    /**
     * Goes through textureFor, so this check can itself compose and register the texture.
     */
    public static boolean usesClassicModel(UUID uuid) {
        // Meme condition que le rendu final : aucun joueur ne perd son modele sans texture valide.
        return SkinRpFeature.isRuntimeApplicationEnabled()
                && effectiveAppearance(uuid) != null
                && textureFor(uuid) != null;
    }

    @Nullable
    public static SkinRpAppearance appearanceForRendering(UUID uuid) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return null;
        }
        SkinRpAppearance appearance = effectiveAppearance(uuid);
        return appearance != null && textureFor(uuid) != null ? appearance : null;
    }

    /**
     * Unlike clear, this keeps profiles and the preview, so textures are rebuilt lazily by the
     * next textureFor call.
     */
    public static void invalidateTextures() {
        destroyAllTextures();
        FAILED_COMPOSITIONS.clear();
    }

    public static void clear() {
        destroyAllTextures();
        FAILED_COMPOSITIONS.clear();
        PROFILES.clear();
        previewOwner = null;
        localPreview = null;
    }

    @Nullable
    private static SkinRpAppearance effectiveAppearance(UUID uuid) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled() || uuid == null) {
            return null;
        }
        if (localPreview != null && uuid.equals(previewOwner)) {
            return localPreview;
        }
        Profile profile = PROFILES.get(uuid);
        return profile != null && profile.enabled() ? profile.appearance() : null;
    }

    /**
     * Counts enabled profile appearances and the preview, whoever owns it, as used. Cached
     * textures outside that set are released and removed. Failure marks outside it are forgotten,
     * so an appearance that comes back is tried again.
     */
    private static void releaseUnusedTextures() {
        Set<SkinRpAppearance> used = new HashSet<>();
        for (Profile profile : PROFILES.values()) {
            if (profile.enabled() && profile.appearance() != null) {
                used.add(profile.appearance());
            }
        }
        if (localPreview != null) {
            used.add(localPreview);
        }

        class_310 client = class_310.method_1551();
        TEXTURES.entrySet().removeIf(entry -> {
            if (used.contains(entry.getKey())) {
                return false;
            }
            // Libere les textures qui ne correspondent plus a aucune apparence utilisee.
            client.method_1531().method_4615(entry.getValue().id());
            return true;
        });
        FAILED_COMPOSITIONS.retainAll(used);
    }

    private static void destroyAllTextures() {
        class_310 client = class_310.method_1551();
        for (CachedTexture texture : TEXTURES.values()) {
            client.method_1531().method_4615(texture.id());
        }
        TEXTURES.clear();
    }

    /**
     * A profile is valid when its revision is non-negative and its appearance is absent or valid.
     * A disabled or appearance-less profile gives no effective appearance.
     */
    public record Profile(boolean enabled, @Nullable SkinRpAppearance appearance, long revision) {
        public boolean isValid() {
            return revision >= 0 && (appearance == null || appearance.isValid());
        }

        @Nullable
        @Override
        public SkinRpAppearance appearance() {
            return appearance;
        }
    }

    private record CachedTexture(class_2960 id) {
    }
}
