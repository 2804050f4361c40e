// Stand-in for the game (Yarn: util.UserCache), written from the mod's callers.
package net.minecraft;

/** Known player profiles by name (filled by whoever learns of a player). */
public class class_3312 {
    private final java.util.Map<java.lang.String, com.mojang.authlib.GameProfile> byName = new java.util.concurrent.ConcurrentHashMap<>();

    public void method_14508(com.mojang.authlib.GameProfile profile) { byName.put(profile.getName().toLowerCase(java.util.Locale.ROOT), profile); } // add

    public java.util.Optional<com.mojang.authlib.GameProfile> method_14515(java.lang.String name) { // findByName
        return name == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(byName.get(name.toLowerCase(java.util.Locale.ROOT)));
    }

    public java.util.Optional<com.mojang.authlib.GameProfile> method_14512(java.util.UUID uuid) { // getByUuid
        return byName.values().stream().filter(p -> uuid.equals(p.getId())).findFirst();
    }
}
