// Stand-in for the game (Yarn: resource.DataPackSettings), written from the mod's callers (the server's data pack loading).
package net.minecraft;

/** The names of the enabled and of the disabled data packs. */
public class class_5359 {
    private final java.util.List<java.lang.String> enabled;
    private final java.util.List<java.lang.String> disabled;

    public class_5359(java.util.List<java.lang.String> enabled, java.util.List<java.lang.String> disabled) {
        this.enabled = java.util.List.copyOf(enabled);
        this.disabled = java.util.List.copyOf(disabled);
    }

    public java.util.List<java.lang.String> method_29547() { return enabled; } // getEnabled
    public java.util.List<java.lang.String> method_29550() { return disabled; } // getDisabled
}
