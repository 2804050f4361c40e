// Stand-in for the game (Yarn: client.network.ServerAddress), written from the mod's callers.
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static class_639 method_2950(String address) { // parse
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // falls through to the default port
            }
        }
        return new class_639(address, 25565);
    }

    public String method_2952() { return host; } // getAddress

    public int method_2954() { return port; } // getPort
}
