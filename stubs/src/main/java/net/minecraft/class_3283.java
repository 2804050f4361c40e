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

    /** Enables the known profiles of these names, in this order (unknown names are left out). */
    public void method_14447(java.util.Collection<java.lang.String> names) { // setEnabledProfiles
        enabled.clear();
        for (java.lang.String name : names) if (profiles.containsKey(name)) enabled.add(profiles.get(name));
        for (class_3288 profile : profiles.values()) if (profile.method_14464() && !enabled.contains(profile)) enabled.add(profile);
    }

    public java.util.Collection<java.lang.String> method_29210() { return enabled.stream().map(class_3288::method_14463).toList(); } // getEnabledNames
}
