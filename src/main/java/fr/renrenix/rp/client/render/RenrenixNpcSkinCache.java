/*
 * Resolves a skin texture for each NPC from a free-form skin string, which can be a player UUID, a
 * username, a NameMC or texture-server link, or any web page or PNG URL. A player in the client's
 * online list is used directly. Otherwise a texture registered by an earlier download is reused,
 * or a background download is started while the UUID-based fallback texture is returned. Downloads
 * try a list of candidate URLs and scrape PNG links from pages that are not images themselves.
 * Results are registered on the client thread and kept in bounded access-ordered maps shared under
 * CACHE_LOCK, with failed keys blocked from retrying for a minute.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.entity.RenrenixNpcEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;

public final class RenrenixNpcSkinCache {
    /**
     * Captures the 8 to 64 hex-digit skin id from a NameMC skin link, anywhere in the text and in
     * any letter case.
     */
    private static final Pattern NAMEMC_SKIN_PATTERN = Pattern.compile("(?i)namemc\\.com/skin/([a-f0-9]{8,64})");
    /**
     * Captures the 32 to 128 hex-digit hash from a texture-server link.
     */
    private static final Pattern MINECRAFT_TEXTURE_PATTERN = Pattern.compile("(?i)textures\\.minecraft\\.net/texture/([a-f0-9]{32,128})");
    /**
     * Captures a quoted src, href, data-src or content attribute value ending in .png, with an
     * optional query string.
     */
    private static final Pattern PNG_LINK_PATTERN = Pattern.compile("(?i)(?:src|href|data-src|content)=[\"']([^\"']+?\\.png(?:\\?[^\"']*)?)[\"']");
    /**
     * Accepts either a bare 32-hex-digit UUID or the dashed 8-4-4-4-12 form, in any letter case.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("(?i)^[a-f0-9]{32}$|^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$");
    /**
     * Matches usernames of 3 to 16 letters, digits or underscores.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private static final int MAX_CACHED_TEXTURES = 128;
    private static final int MAX_FAILED_KEYS = 256;
    private static final int MAX_CONCURRENT_LOADS = 4;
    private static final int MAX_SKIN_DOWNLOAD_BYTES = 2 * 1024 * 1024;
    private static final int MAX_SKIN_DIMENSION = 256;
    /**
     * Time a failed key stays blocked before reserveLoad lets it be tried again.
     */
    private static final long FAILURE_RETRY_DELAY_MS = 60_000L;
    private static final Object CACHE_LOCK = new Object();
    /**
     * Access-ordered, so each get or put moves a key to the end and the first key in iteration is
     * the least recently used one.
     */
    private static final Map<String, class_2960> TEXTURES = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Holds the time after which a failed key may be tried again; also access-ordered, so trimming
     * drops the least recently touched failure.
     */
    private static final Map<String, Long> RETRY_AFTER = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Keys with a download in flight; its size is the count checked against MAX_CONCURRENT_LOADS.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    private RenrenixNpcSkinCache() {}

    public static class_2960 textureFor(RenrenixNpcEntity entity) {
        String skin = entity.getNpcSkin();
        if (skin == null || skin.isBlank()) {
            // A blank or missing skin string gets the fallback texture derived from the entity's
            // UUID.
            return class_1068.method_4648(entity.method_5667());
        }

        String key = skin.trim();
        // A live player's skin is checked before the cache, so it takes precedence over any
        // earlier download for the same key.
        class_2960 onlineTexture = onlinePlayerSkin(key);
        if (onlineTexture != null) {
            return onlineTexture;
        }

        class_2960 texture = cachedTexture(key);
        if (texture != null) return texture;

        // This runs on every call that misses the cache, but reserveLoad drops repeats while a
        // load is in flight or the key is blocked, so the fallback is simply returned until the
        // texture is registered.
        loadAsync(key, entity.method_5667());
        return class_1068.method_4648(entity.method_5667());
    }

    public static boolean usesSlimModel(RenrenixNpcEntity entity) {
        class_640 entry = playerListEntry(entity.getNpcSkin());
        if (entry != null) {
            // For a key naming a listed player, the model comes from the player entry rather than
            // the NPC's own flag.
            return "slim".equalsIgnoreCase(entry.method_2977());
        }
        return entity.usesSlimModel();
    }

    private static class_2960 onlinePlayerSkin(String skin) {
        class_640 entry = playerListEntry(skin);
        return entry == null ? null : entry.method_2968();
    }

    private static class_640 playerListEntry(String skin) {
        UUID uuid = parseUuid(skin);
        class_310 client = class_310.method_1551();
        // Yields null when the key is not a UUID or when method_1562 returns null on the client,
        // so callers fall back to cached or downloaded skins.
        if (uuid == null || client.method_1562() == null) return null;
        return client.method_1562().method_2871(uuid);
    }

    private static UUID parseUuid(String value) {
        if (value == null || !UUID_PATTERN.matcher(value.trim()).matches()) return null;

        String clean = value.trim();
        try {
            // Inserts dashes so UUID.fromString can parse it: 32 hex digits are split at 8, 12, 16
            // and 20 into 8-4-4-4-12 groups.
            if (clean.length() == 32) {
                clean = clean.substring(0, 8) + "-" + clean.substring(8, 12) + "-"
                        + clean.substring(12, 16) + "-" + clean.substring(16, 20) + "-" + clean.substring(20);
            }
            return UUID.fromString(clean);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void loadAsync(String skin, UUID uuid) {
        // Returns without work when the key is blocked, already loading, or four loads are
        // running.
        if (!reserveLoad(skin, System.currentTimeMillis())) return;

        CompletableFuture
                .supplyAsync(() -> downloadFirst(skin))
                .thenAccept(image -> {
                    // A null image means every candidate URL failed, so the key is blocked and
                    // released from LOADING.
                    if (image == null) {
                        markFailure(skin, System.currentTimeMillis());
                        LOADING.remove(skin);
                        return;
                    }

                    class_310 client = class_310.method_1551();
                    // Texture registration and cache updates are handed to the client's own
                    // executor rather than done on the download thread.
                    client.execute(() -> {
                        try {
                            // The name combines the hex hash of the skin key with the dashless
                            // UUID of the entity that started the load.
                            String textureName = "renrenix_npc/" + Integer.toHexString(skin.hashCode()) + "_" + uuid.toString().replace("-", "");
                            class_2960 id = client.method_1531().method_4617(textureName, new class_1043(image));
                            // Ids evicted or replaced in the cache are passed to method_4615 so
                            // their textures do not stay registered.
                            for (class_2960 evicted : cacheTexture(skin, id)) {
                                client.method_1531().method_4615(evicted);
                            }
                            clearFailure(skin);
                        } catch (Exception exception) {
                            // Registration failed, so the decoded image is closed here instead of
                            // being kept.
                            image.close();
                            markFailure(skin, System.currentTimeMillis());
                            RenrenixRpMod.LOGGER.warn("Impossible d'enregistrer la skin PNJ {}", skin, exception);
                        } finally {
                            // Runs on success and failure alike, so the key never stays stuck in
                            // LOADING and the concurrency slot is freed.
                            LOADING.remove(skin);
                        }
                    });
                })
                .exceptionally(exception -> {
                    // Reached when the download stage throws; it blocks the key and frees the slot
                    // like a null result.
                    markFailure(skin, System.currentTimeMillis());
                    LOADING.remove(skin);
                    RenrenixRpMod.LOGGER.warn("Impossible de charger la skin PNJ {}", skin, exception);
                    return null;
                });
    }

    private static class_2960 cachedTexture(String skin) {
        // The get also refreshes the key's recency in the access-ordered map, keeping frequently
        // drawn skins from eviction.
        synchronized (CACHE_LOCK) {
            return TEXTURES.get(skin);
        }
    }

    private static boolean reserveLoad(String skin, long now) {
        synchronized (CACHE_LOCK) {
            Long retryAt = RETRY_AFTER.get(skin);
            if (retryAt != null) {
                // Still inside the one-minute window after a failure, e.g. failed at t, reasked at
                // t plus 30 seconds, so the load is refused.
                if (retryAt > now) return false;
                RETRY_AFTER.remove(skin);
            }

            if (LOADING.size() >= MAX_CONCURRENT_LOADS) return false;
            // add returns false when the key is already loading, so a second request for the same
            // skin does not start a duplicate download.
            return LOADING.add(skin);
        }
    }

    private static List<class_2960> cacheTexture(String skin, class_2960 texture) {
        List<class_2960> retired = new ArrayList<>(2);
        synchronized (CACHE_LOCK) {
            class_2960 previous = TEXTURES.put(skin, texture);
            // Re-caching a key with a different id retires the old one; an equal id is not retired
            // because it is still in use.
            if (previous != null && !previous.equals(texture)) {
                retired.add(previous);
            }

            // Evicts least recently used entries until at most 128 remain, never retiring the id
            // just stored even if it was the eldest.
            while (TEXTURES.size() > MAX_CACHED_TEXTURES) {
                Map.Entry<String, class_2960> eldest = TEXTURES.entrySet().iterator().next();
                TEXTURES.remove(eldest.getKey());
                if (!eldest.getValue().equals(texture)) {
                    retired.add(eldest.getValue());
                }
            }
        }
        return retired;
    }

    private static void markFailure(String skin, long now) {
        synchronized (CACHE_LOCK) {
            RETRY_AFTER.put(skin, now + FAILURE_RETRY_DELAY_MS);
            // Trims the oldest-touched failures so at most 256 keys are remembered.
            while (RETRY_AFTER.size() > MAX_FAILED_KEYS) {
                RETRY_AFTER.remove(RETRY_AFTER.keySet().iterator().next());
            }
        }
    }

    private static void clearFailure(String skin) {
        synchronized (CACHE_LOCK) {
            RETRY_AFTER.remove(skin);
        }
    }

    private static class_1011 downloadFirst(String skin) {
        // Tries each candidate as an image first; only when that fails is it fetched again as a
        // page and its linked PNGs tried in order.
        for (String candidate : candidates(skin)) {
            class_1011 image = download(candidate);
            if (image != null) return image;
            for (String linked : linkedImageCandidates(candidate)) {
                image = download(linked);
                if (image != null) return image;
            }
        }
        return null;
    }

    private static List<String> candidates(String skin) {
        List<String> candidates = new ArrayList<>();

        Matcher nameMc = NAMEMC_SKIN_PATTERN.matcher(skin);
        if (nameMc.find()) {
            // Order of the list sets download priority: NameMC id, texture hash, the raw URL, then
            // UUID or username services.
            candidates.add("https://s.namemc.com/i/" + nameMc.group(1) + ".png");
        }

        Matcher minecraftTexture = MINECRAFT_TEXTURE_PATTERN.matcher(skin);
        if (minecraftTexture.find()) {
            candidates.add("https://textures.minecraft.net/texture/" + minecraftTexture.group(1));
        }

        // A NameMC or texture link that is itself an http(s) URL is also added as-is, after its
        // rewritten form.
        if (skin.startsWith("http://") || skin.startsWith("https://")) {
            candidates.add(skin);
        }

        if (UUID_PATTERN.matcher(skin).matches()) {
            // Dashes are stripped so both UUID forms produce the same service URLs.
            String uuid = skin.replace("-", "");
            candidates.add("https://crafatar.com/skins/" + uuid);
            candidates.add("https://minotar.net/skin/" + uuid);
        } else if (USERNAME_PATTERN.matcher(skin).matches()) {
            candidates.add("https://minotar.net/skin/" + skin);
        }

        return candidates;
    }

    private static List<String> linkedImageCandidates(String url) {
        // Non-http candidates such as service URLs built elsewhere still pass; this guard only
        // skips strings that cannot be fetched as pages.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return List.of();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 RenrenixRP/1.20.1");
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return List.of();

            try (InputStream input = connection.getInputStream()) {
                // Reads at most 256 KiB of the page; longer pages are scanned only up to that
                // point.
                byte[] bytes = input.readNBytes(256 * 1024);
                // Unescaping backslash-slash lets links embedded in JSON or script text match the
                // URL patterns.
                String html = new String(bytes, StandardCharsets.UTF_8).replace("\\/", "/");
                LinkedHashSet<String> links = new LinkedHashSet<>();

                Matcher png = Pattern.compile("https?://[^\\s\"'<>]+?\\.png(?:\\?[^\\s\"'<>]*)?", Pattern.CASE_INSENSITIVE).matcher(html);
                // Bare absolute PNG URLs are collected first, up to 8 links.
                while (png.find() && links.size() < 8) {
                    links.add(png.group());
                }

                Matcher pngAttributes = PNG_LINK_PATTERN.matcher(html);
                // Attribute values may fill the set up to 12; relative ones are resolved against
                // the page URL and HTML-escaped ampersands are restored.
                while (pngAttributes.find() && links.size() < 12) {
                    String resolved = resolveUrl(url, pngAttributes.group(1).replace("&amp;", "&"));
                    if (!resolved.isBlank()) links.add(resolved);
                }

                Matcher nameMc = NAMEMC_SKIN_PATTERN.matcher(html);
                // Stops once 8 links are present, so NameMC ids add nothing after the earlier
                // loops reached that count.
                while (nameMc.find() && links.size() < 8) {
                    links.add("https://s.namemc.com/i/" + nameMc.group(1) + ".png");
                }

                Matcher minecraftTexture = MINECRAFT_TEXTURE_PATTERN.matcher(html);
                while (minecraftTexture.find() && links.size() < 12) {
                    links.add("https://textures.minecraft.net/texture/" + minecraftTexture.group(1));
                }

                // The LinkedHashSet drops duplicates while keeping discovery order, which is the
                // order downloadFirst tries them.
                return new ArrayList<>(links);
            }
        } catch (Exception ignored) {
            return List.of();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static class_1011 download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 RenrenixRP/1.20.1");
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return null;
            }

            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the limit makes an oversized body show up as too long and
                // get rejected rather than silently truncated.
                byte[] encoded = input.readNBytes(MAX_SKIN_DOWNLOAD_BYTES + 1);
                if (!isPngWithinBudget(encoded)) {
                    return null;
                }
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(encoded));
                // Checks the decoded size again, since the header check only reads the declared
                // IHDR values.
                if (image.method_4307() > MAX_SKIN_DIMENSION || image.method_4323() > MAX_SKIN_DIMENSION) {
                    image.close();
                    return null;
                }
                return image;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static boolean isPngWithinBudget(byte[] encoded) {
        // Fewer than 24 bytes cannot hold the signature plus the width and height read at offsets
        // 16 and 20.
        if (encoded == null || encoded.length < 24 || encoded.length > MAX_SKIN_DOWNLOAD_BYTES) {
            return false;
        }
        byte[] signature = new byte[] { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };
        for (int index = 0; index < signature.length; index++) {
            if (encoded[index] != signature[index]) {
                return false;
            }
        }
        // Width and height come from the IHDR chunk that directly follows the PNG signature.
        long width = unsignedInt(encoded, 16);
        long height = unsignedInt(encoded, 20);
        // A 64 by 64 skin passes, while 512 by 32 fails on width alone even though its area would
        // fit.
        return width > 0
                && height > 0
                && width <= MAX_SKIN_DIMENSION
                && height <= MAX_SKIN_DIMENSION
                && width * height <= (long) MAX_SKIN_DIMENSION * MAX_SKIN_DIMENSION;
    }

    private static long unsignedInt(byte[] bytes, int offset) {
        // Reads four bytes as a big-endian unsigned value; masking with 0xff stops sign extension,
        // so 00 00 01 00 gives 256.
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | ((long) (bytes[offset + 3] & 0xff));
    }

    private static String resolveUrl(String base, String value) {
        if (value == null || value.isBlank()) return "";
        String clean = value.trim();
        try {
            // Protocol-relative values starting with // are given https.
            if (clean.startsWith("//")) return "https:" + clean;
            if (clean.startsWith("http://") || clean.startsWith("https://")) return clean;
            // Other values are resolved relative to the page URL, so img/s.png on a page in some
            // directory becomes that directory plus img/s.png; malformed input yields an empty
            // string, which callers skip.
            return new URL(new URL(base), clean).toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
