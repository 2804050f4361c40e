// Stand-in for the game (Yarn: server.Whitelist), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The allowed profiles, by UUID. */
public class class_3337 {
    private final Map<UUID, String> entries = new LinkedHashMap<>();

    public boolean method_14653(GameProfile profile) { return entries.containsKey(profile.getId()); } // isAllowed

    public void add(GameProfile profile) { entries.put(profile.getId(), profile.getName()); }

    public void remove(GameProfile profile) { entries.remove(profile.getId()); }

    public String[] method_14636() { return entries.values().toArray(new String[0]); } // getNames
}
