// Stand-in for the game (Yarn: resource.ResourcePackProfile), written from the mod's callers.
package net.minecraft;

public class class_3288 {
    private final java.lang.String name;
    private final class_3281 compatibility;

    public class_3288(java.lang.String name, class_3281 compatibility) {
        this.name = name;
        this.compatibility = compatibility;
    }

    public java.lang.String method_14463() { return name; } // getName
    public class_3281 method_14460() { return compatibility; } // getCompatibility

    /** Whether the pack is enabled whatever the selection (none of the stand-in's packs is). */
    public boolean method_14464() { return false; } // isAlwaysEnabled
}
