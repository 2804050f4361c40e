// Stand-in for the game (Yarn: server.PlayerManager), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The players on the server (in join order), their operator levels and the whitelist. */
public class class_3324 {
    private final net.minecraft.server.MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, class_3222> playerMap = new HashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final class_3337 whitelist = new class_3337();
    private boolean whitelistEnabled;
    protected final int maxPlayers;

    public class_3324(net.minecraft.server.MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /**
     * Lets a player join the overworld (at its spawn) with the given name, UUID and permission
     * level (0: none, 4: full operator). Returns the new player; the caller fires the join events.
     */
    public class_3222 join(String name, UUID uuid, int permissionLevel) {
        GameProfile profile = new GameProfile(uuid, name);
        if (permissionLevel > 0) operators.put(uuid, permissionLevel);
        else operators.remove(uuid);
        class_3222 player = new class_3222(server, server.method_30002(), profile);
        method_14570(new class_2535(), player);
        return player;
    }

    /** Reads the player's saved data, then puts it into its world and the player list, and tells everyone. */
    public void method_14570(class_2535 connection, class_3222 player) { // onPlayerConnect
        class_3312 cache = server.method_3793();
        if (cache != null) cache.method_14508(player.method_7334());
        method_14600(player);
        new class_3244(server, connection, player);
        players.add(player);
        playerMap.put(player.method_5667(), player);
        player.method_51469().method_18213(player);
        method_43514(class_2561.method_43469("multiplayer.player.joined", player.method_5476()), false);
    }

    /** Reads the player's saved data (world/playerdata/UUID.dat, compressed as it is written), if any. */
    public class_2487 method_14600(class_3222 player) { // loadPlayerData
        java.io.File file = playerDataFile(player);
        if (!file.exists()) return null;
        try {
            class_2487 nbt = class_2507.method_30613(file);
            player.method_5651(nbt);
            return nbt;
        } catch (java.io.IOException e) {
            System.err.println("Failed to load player data for " + player.method_5820() + ": " + e);
            return null;
        }
    }

    /** Writes the player's data to world/playerdata/UUID.dat. */
    protected void method_14577(class_3222 player) { // savePlayerData
        java.io.File file = playerDataFile(player);
        try {
            file.getParentFile().mkdirs();
            class_2507.method_10634(player.method_5647(new class_2487()), file);
        } catch (java.io.IOException e) {
            System.err.println("Failed to save player data for " + player.method_5820() + ": " + e);
        }
    }

    public void method_14617() { for (class_3222 player : players) method_14577(player); } // saveAllPlayerData

    private java.io.File playerDataFile(class_3222 player) {
        return server.method_27050(class_5218.field_24182).resolve(player.method_5845() + ".dat").toFile();
    }

    /** Saves the player, then takes it off the server and out of its world. */
    public void method_14611(class_3222 player) { // remove
        method_14577(player);
        player.method_14231();
        player.method_31745(class_1297.class_5529.field_27001);
        players.remove(player);
        playerMap.remove(player.method_5667(), player);
        method_43514(class_2561.method_43469("multiplayer.player.left", player.method_5476()), false);
    }

    /**
     * A new player takes the old one's place (after death, alive false; back from the End, true): it keeps what
     * copyFrom copies, the old one's connection and id, and appears at the overworld's spawn; Fabric's AFTER_RESPAWN
     * fires, as Fabric's hook into the game makes it.
     */
    public class_3222 method_14556(class_3222 player, boolean alive) { // respawnPlayer
        players.remove(player);
        player.method_31745(class_1297.class_5529.field_26999);
        class_3222 respawned = new class_3222(server, server.method_30002(), player.method_7334());
        respawned.field_13987 = player.field_13987;
        respawned.field_13987.field_14140 = respawned;
        respawned.method_14203(player, alive);
        respawned.method_5838(player.method_5628());
        if (net.fabricmc.fabric.impl.StandInHooks.isConnected(player)) net.fabricmc.fabric.impl.StandInHooks.setConnectedPlayer(respawned);
        respawned.field_13987.method_14364(new class_2724(respawned.field_13974.method_14257()));
        respawned.field_7498.method_34252(); // the new player's inventory goes to its client, whole
        respawned.method_51469().method_18213(respawned);
        players.add(respawned);
        playerMap.put(respawned.method_5667(), respawned);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, respawned, alive);
        return respawned;
    }

    public List<class_3222> method_14571() { return players; } // getPlayerList

    public class_3222 method_14602(UUID uuid) { return playerMap.get(uuid); } // getPlayer

    public class_3222 method_14566(String name) { // getPlayer
        for (class_3222 player : players) if (player.method_7334().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int method_14574() { return players.size(); } // getCurrentPlayerCount

    public int method_14592() { return maxPlayers; } // getMaxPlayerCount

    public String[] method_14580() { // getPlayerNames
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).method_7334().getName();
        return names;
    }

    public net.minecraft.server.MinecraftServer method_14561() { return server; } // getServer

    /** Sends the message to every player, and prints it on the server console, unless a listener of ALLOW_GAME_MESSAGE refuses it. */
    public void method_43514(class_2561 message, boolean overlay) { // broadcast
        if (!net.fabricmc.fabric.api.message.v1.ServerMessageEvents.ALLOW_GAME_MESSAGE.invoker().allowGameMessage(server, message, overlay)) return;
        server.method_43496(message);
        for (class_3222 player : new ArrayList<>(players)) player.method_7353(message, overlay);
    }

    // ---- operators

    public boolean method_14569(GameProfile profile) { return operators.containsKey(profile.getId()); } // isOperator

    /** The operator level of the profile (0 when not an operator). */
    public int getOperatorLevel(GameProfile profile) { return operators.getOrDefault(profile.getId(), 0); }

    public void method_14582(GameProfile profile) { operators.put(profile.getId(), server.method_3798()); } // addToOperators

    public void method_14604(GameProfile profile) { operators.remove(profile.getId()); } // removeFromOperators

    public String[] method_14584() { // getOpNames
        List<String> names = new ArrayList<>();
        for (class_3222 player : players) if (operators.containsKey(player.method_5667())) names.add(player.method_7334().getName());
        return names.toArray(new String[0]);
    }

    // ---- whitelist

    public class_3337 method_14590() { return whitelist; } // getWhitelist

    public boolean method_14614() { return whitelistEnabled; } // isWhitelistEnabled

    public void method_14557(boolean whitelistEnabled) { this.whitelistEnabled = whitelistEnabled; } // setWhitelistEnabled

    public String[] method_14560() { return whitelist.method_14636(); } // getWhitelistedNames

    public void method_14581(class_2596<?> packet) { for (class_3222 player : players) player.field_13987.method_14364(packet); } // sendToAll
}
