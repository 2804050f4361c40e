// Stand-in for the Fabric loader (net.fabricmc.loader.api.FabricLoader), written from the mod's callers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    EnvType getEnvironmentType();

    boolean isDevelopmentEnvironment();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    /** New instances of the entry points declared under key, in declaration order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    Path getGameDir();

    Path getConfigDir();
}
