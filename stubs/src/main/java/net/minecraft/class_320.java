// Stand-in for the game (Yarn: client.util.Session), written from the mod's callers.
package net.minecraft;

public class class_320 {
    private final String username;
    private final String uuid;

    /** Stand-in: an offline session with a name and a UUID. */
    public class_320(String username, java.util.UUID uuid) {
        this.username = username;
        this.uuid = uuid.toString().replace("-", "");
    }

    public String method_1676() { return username; } // getUsername

    public String method_1673() { return uuid; } // getUuid
}
