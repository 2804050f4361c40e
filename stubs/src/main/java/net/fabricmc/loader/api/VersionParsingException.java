// Stand-in for the Fabric loader (net.fabricmc.loader.api.VersionParsingException), written from the mod's callers.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
