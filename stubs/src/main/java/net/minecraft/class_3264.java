// Stand-in for the game (Yarn: resource.ResourceType), written from the mod's callers.
package net.minecraft;

public enum class_3264 {
    field_14188("assets"), // CLIENT_RESOURCES
    field_14190("data"); // SERVER_DATA

    private final java.lang.String directory;

    class_3264(java.lang.String directory) { this.directory = directory; }

    public java.lang.String method_14413() { return directory; } // getDirectory
}
