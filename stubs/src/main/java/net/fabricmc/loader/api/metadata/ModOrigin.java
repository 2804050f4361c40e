// Stand-in for the Fabric loader (net.fabricmc.loader.api.metadata.ModOrigin), written from the mod's callers.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    List<Path> getPaths();
}
