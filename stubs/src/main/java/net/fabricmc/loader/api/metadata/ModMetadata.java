// Stand-in for the Fabric loader (net.fabricmc.loader.api.metadata.ModMetadata), written from the mod's callers.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();
}
