// Stand-in for the Fabric loader (net.fabricmc.loader.api.Version), written from the mod's callers.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.StandInVersion;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** A semantic version when the text is one, otherwise a plain string version. */
    static Version parse(String string) throws VersionParsingException {
        return StandInVersion.parse(string, false);
    }
}
