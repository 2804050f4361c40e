// Stand-in for the game (Yarn: client.network.ServerInfo), written from the mod's callers.
package net.minecraft;

public class class_642 {
    public String field_3752; // name
    public String field_3761; // address
    private final boolean local;

    public class_642(String name, String address, boolean local) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.local = local;
    }

    public boolean method_2994() { return local; } // isLocal
}
