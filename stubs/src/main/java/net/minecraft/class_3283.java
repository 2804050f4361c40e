// Stand-in for the game (Yarn: resource.ResourcePackManager), written from the mod's callers.
package net.minecraft;

/** The known resource packs, by name, and which are enabled. */
public class class_3283 {
    private final java.util.Map<java.lang.String, class_3288> profiles = new java.util.LinkedHashMap<>();
    private final java.util.List<class_3288> enabled = new java.util.ArrayList<>();

    public class_3283() {}

    public java.util.Collection<class_3288> method_14441() { return profiles.values(); } // getProfiles
    public java.util.Collection<class_3288> method_14444() { return enabled; } // getEnabledProfiles
    public class_3288 method_14449(java.lang.String name) { return profiles.get(name); } // getProfile
}
