/*
 * Reserves unique player codes in registry.json and frees them again. Before picking a code, it
 * merges the codes recorded in the registry with those found in every stored profile. Reservation
 * and release are static synchronized methods sharing the class lock, so they run one at a time
 * within this process. A reserved code is returned only after it has been saved.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class RegistryManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Random RANDOM = new Random();

    private RegistryManager() {
    }

    /**
     * Refuses to pick a code when the full profile list is unavailable. The random start is
     * 1..9999, since nextInt(9999) gives 0..9998.
     */
    public static int generateUniqueCode(final MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Serveur absent pour réserver un code joueur.");
        }

        final List<RpDataManager.StoredProfile> profiles = RpDataManager.listProfilesForReset(server)
            .orElseThrow(() -> new IllegalStateException("Impossible de vérifier tous les codes joueurs existants."));
        final List<Integer> persistedCodes = profiles.stream()
            .map(stored -> stored.profile().getPlayerCode())
            .toList();
        return reserveUniqueCode(getRegistryFile(server), persistedCodes, RANDOM.nextInt(9999) + 1);
    }

    /**
     * Builds a fresh set from the registry plus every valid persisted code, with null or invalid
     * ones skipped. If the write fails it invalidates the file and throws, so callers never hold
     * an unsaved code.
     */
    static synchronized int reserveUniqueCode(
        final Path file,
        final Collection<Integer> persistedCodes,
        final int start
    ) {
        // Le registre peut être incomplet : les codes déjà présents dans les
        // profils sont toujours ajoutés aux codes réservés.
        final RegistryData previous = load(file);
        final RegistryData reserved = new RegistryData();
        reserved.usedCodes.addAll(previous.usedCodes);
        for (final Integer code : persistedCodes) {
            if (code != null && PlayerCodePolicy.valid(code)) {
                reserved.usedCodes.add(code);
            }
        }

        final int code = PlayerCodePolicy.firstAvailable(reserved.usedCodes, start);
        reserved.usedCodes.add(code);
        if (!save(file, reserved)) {
            SafeJsonStorage.invalidate(file);
            throw new IllegalStateException("Impossible de réserver un code joueur.");
        }
        return code;
    }

    public static boolean releaseCode(final MinecraftServer server, final int code) {
        if (server == null) {
            return false;
        }

        return releaseCode(getRegistryFile(server), code);
    }

    /**
     * A code of zero or less counts as nothing to release and returns true, as does a code that is
     * not in the registry, and neither case writes. If the save fails, the code is put back into
     * the loaded set, the file is invalidated, and an error is logged.
     */
    static synchronized boolean releaseCode(final Path file, final int code) {
        if (code <= 0) {
            return true;
        }
        if (file == null) {
            return false;
        }

        final RegistryData data = load(file);
        if (!data.usedCodes.remove(code)) {
            return true;
        }

        if (save(file, data)) {
            return true;
        }

        data.usedCodes.add(code);
        SafeJsonStorage.invalidate(file);
        RenrenixRpMod.LOGGER.error("Impossible de liberer le code joueur {} dans registry.json.", code);
        return false;
    }

    private static RegistryData load(final MinecraftServer server) {
        return load(getRegistryFile(server));
    }

    static RegistryData load(final Path file) {
        // The post-load hook replaces a null set, as an explicit null in the JSON would produce.
        return SafeJsonStorage.load(file, GSON, RegistryData.class, RegistryData::new, data -> {
            if (data.usedCodes == null) {
                data.usedCodes = new HashSet<>();
            }
        }, "registry.json");
    }

    private static boolean save(final MinecraftServer server, final RegistryData data) {
        return save(getRegistryFile(server), data);
    }

    static boolean save(final Path file, final RegistryData data) {
        return SafeJsonStorage.save(file, GSON, data, "registry.json");
    }

    private static Path getRegistryFile(final MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("registry.json");
    }

    static final class RegistryData {
        Set<Integer> usedCodes = new HashSet<>();
    }
}
