/*
 * Per-server vote reward settings, read from renrenix-rp/vote-rewards.json through SafeJsonStorage
 * and cached in a weak map keyed by server. get() loads on first use and reuses the cached object
 * after that. reload() invalidates the storage entry, loads again and replaces the cached object.
 * After each load, normalize pins the coin reward and the confirmation age, and clamps the clock
 * skew.
 */
package fr.renrenix.rp.vote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class VoteRewardConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Weak keys let an entry go away once its MinecraftServer is no longer reachable elsewhere.
     */
    private static final Map<MinecraftServer, VoteRewardConfig> CACHE = new WeakHashMap<>();

    public boolean enabled = true;
    public boolean administratorFallbackEnabled = true;
    /** Always reset to one silver coin per confirmed vote on load. */
    public int silverCoinsPerConfirmedVote = 1;
    /** Small tolerance for clocks between the vote processor and this server. */
    public int maximumFutureClockSkewSeconds = 300;
    /** Maximum age of an accepted confirmation, in days; always reset to 90 on load. */
    public int maximumConfirmationAgeDays = 90;

    public static VoteRewardConfig get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, VoteRewardConfig::load);
    }

    public static VoteRewardConfig reload(MinecraftServer server) {
        // Invalidates the storage entry for this file first, so the load that follows does not
        // reuse what the storage layer held.
        SafeJsonStorage.invalidate(file(server));
        VoteRewardConfig config = load(server);
        CACHE.put(server, config);
        return config;
    }

    public static void clearRuntime() {
        CACHE.clear();
    }

    private static VoteRewardConfig load(MinecraftServer server) {
        return SafeJsonStorage.load(
                file(server), GSON, VoteRewardConfig.class, VoteRewardConfig::new,
                VoteRewardConfig::normalize, "vote-rewards.json");
    }

    /**
     * Whatever the JSON says, the reward is set back to 1 and the age to 90 days, and the skew is
     * clamped into 0..3600 seconds; for example 10000 becomes 3600 and -5 becomes 0.
     */
    private static void normalize(VoteRewardConfig config) {
        config.silverCoinsPerConfirmedVote = 1;
        config.maximumConfirmationAgeDays = 90;
        config.maximumFutureClockSkewSeconds = Math.max(0, Math.min(3_600, config.maximumFutureClockSkewSeconds));
    }

    /**
     * Places the file in a renrenix-rp subfolder of the path that method_27050 returns for
     * field_24188.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(net.minecraft.class_5218.field_24188)
                .resolve("renrenix-rp").resolve("vote-rewards.json");
    }
}
