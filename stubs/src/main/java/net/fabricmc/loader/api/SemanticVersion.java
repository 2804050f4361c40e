// Stand-in for the Fabric loader (net.fabricmc.loader.api.SemanticVersion), written from the mod's callers.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.StandInVersion;

public interface SemanticVersion extends Version {
    static SemanticVersion parse(String s) throws VersionParsingException {
        return (SemanticVersion) StandInVersion.parse(s, true);
    }
}
