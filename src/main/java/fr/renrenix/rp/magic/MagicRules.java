/*
 * Reads the server's magic combat settings from a JSON file in the world's save area through
 * SafeJsonStorage, and returns a default Settings object when there is no server. reload hands the
 * same path to SafeJsonStorage.invalidate.
 */
package fr.renrenix.rp.magic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class MagicRules {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private MagicRules() {}
    public static MagicCombatPolicy.Settings get(MinecraftServer server) {
        if (server == null) return new MagicCombatPolicy.Settings();
        return SafeJsonStorage.load(path(server), GSON, MagicCombatPolicy.Settings.class, MagicCombatPolicy.Settings::new, MagicCombatPolicy.Settings::normalize, "règles de magie");
    }
    public static void reload(MinecraftServer server) { if (server != null) SafeJsonStorage.invalidate(path(server)); }
        public static Path path(MinecraftServer server) {
        // Both get and reload use this path: renrenix-rp/magic-rules.json under the directory the
        // server returns here.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("magic-rules.json");
    }
}
