// Stand-in for the Fabric loader (net.fabricmc.loader.api.ModContainer), written from the mod's callers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    /** The file at this path inside the mod's root, if it exists. */
    Optional<Path> findPath(String file);
}
