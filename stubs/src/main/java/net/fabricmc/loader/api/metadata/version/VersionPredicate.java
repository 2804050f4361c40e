// Stand-in for the Fabric loader (net.fabricmc.loader.api.metadata.version.VersionPredicate), written from the mod's callers.
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.impl.StandInVersion;

public interface VersionPredicate extends Predicate<Version> {
    /** Space-separated terms, all of which must hold: "*", "=v", ">v", ">=v", "<v", "<=v" or a bare version. */
    static VersionPredicate parse(String predicate) throws VersionParsingException {
        return StandInVersion.predicate(predicate);
    }
}
