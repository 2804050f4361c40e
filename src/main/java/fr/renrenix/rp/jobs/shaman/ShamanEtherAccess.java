package fr.renrenix.rp.jobs.shaman;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Who holds the Premier Lien (the Ether spirit), and whether staff suspended it. One document per
 * world, shared through SafeJsonStorage's cache; changes go through mutateDurably.
 */
public final class ShamanEtherAccess {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STORAGE_LABEL = "shaman-ether-access.json";

    /** Keyed by the owner's UUID text. */
    private Map<String, StoredLink> links = new LinkedHashMap<>();

    public record Link(UUID owner, String name, boolean enabled, long grantedAt) {}

    private static final class StoredLink {
        private String name = "";
        private boolean enabled = true;
        private long grantedAt;
    }

    public static ShamanEtherAccess get(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, ShamanEtherAccess.class, ShamanEtherAccess::new,
                ShamanEtherAccess::normalize, STORAGE_LABEL);
    }

    /** Granted and not suspended. */
    public static boolean allowed(class_3222 player) {
        return player != null && player.method_5682() != null && get(player.method_5682()).enabled(player.method_5667());
    }

    public synchronized boolean granted(UUID owner) {
        return owner != null && links.containsKey(owner.toString());
    }

    public synchronized boolean enabled(UUID owner) {
        StoredLink link = owner == null ? null : links.get(owner.toString());
        return link != null && link.enabled;
    }

    public synchronized Optional<Link> find(UUID owner) {
        StoredLink link = owner == null ? null : links.get(owner.toString());
        return link == null ? Optional.empty() : Optional.of(view(owner.toString(), link));
    }

    /** Sorted by name, then by UUID. */
    public synchronized List<Link> list() {
        return links.entrySet().stream()
                .map(entry -> view(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(Link::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Link::owner))
                .toList();
    }

    /** False when the profile has no id or already holds the link. A new link starts enabled. */
    public synchronized boolean grant(GameProfile profile, long now) {
        if (profile == null || profile.getId() == null || granted(profile.getId())) return false;
        StoredLink link = new StoredLink();
        link.name = profile.getName() == null ? "" : profile.getName();
        link.grantedAt = now;
        links.put(profile.getId().toString(), link);
        return true;
    }

    public synchronized boolean revoke(UUID owner) {
        return owner != null && links.remove(owner.toString()) != null;
    }

    /** False when there is no link or it is already in that state. */
    public synchronized boolean setEnabled(UUID owner, boolean enabled) {
        StoredLink link = owner == null ? null : links.get(owner.toString());
        if (link == null || link.enabled == enabled) return false;
        link.enabled = enabled;
        return true;
    }

    /**
     * Runs the mutation; when it changed something, saves. A failed save puts every link back as
     * it was and returns false, as does a mutation that changed nothing.
     */
    public synchronized boolean mutateDurably(MinecraftServer server, BooleanSupplier mutation) {
        Map<String, StoredLink> before = copy(links);
        if (!mutation.getAsBoolean()) return false;
        Path file = file(server);
        if (SafeJsonStorage.save(file, GSON, this, STORAGE_LABEL)) return true;
        links = before;
        return false;
    }

    private static Link view(String owner, StoredLink link) {
        return new Link(UUID.fromString(owner), link.name, link.enabled, link.grantedAt);
    }

    private static Map<String, StoredLink> copy(Map<String, StoredLink> source) {
        Map<String, StoredLink> copy = new LinkedHashMap<>();
        source.forEach((owner, link) -> {
            StoredLink clone = new StoredLink();
            clone.name = link.name;
            clone.enabled = link.enabled;
            clone.grantedAt = link.grantedAt;
            copy.put(owner, clone);
        });
        return copy;
    }

    /** Drops entries whose key is not a UUID or whose value is missing. */
    private static void normalize(ShamanEtherAccess access) {
        if (access.links == null) access.links = new LinkedHashMap<>();
        access.links.entrySet().removeIf(entry -> entry.getValue() == null || !isUuid(entry.getKey()));
        access.links.values().forEach(link -> { if (link.name == null) link.name = ""; });
    }

    private static boolean isUuid(String value) {
        try {
            return value != null && UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve(STORAGE_LABEL);
    }
}
