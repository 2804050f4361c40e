// Stand-in for the game (Yarn: command.EntitySelector), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A parsed entity target: a player name, a UUID, or @s / @p / @a / @r / @e (no [options]).
 * Resolved against the source when a command runs.
 */
public class class_2300 {
    private final String playerName;
    private final UUID uuid;
    private final char selector;
    private final boolean singleTarget;
    private final boolean playersOnly;

    class_2300(String playerName, UUID uuid, char selector, boolean singleTarget, boolean playersOnly) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.selector = selector;
        this.singleTarget = singleTarget;
        this.playersOnly = playersOnly;
    }

    /**
     * The game refuses an @ selector from a source below permission level 2, and this stub checks
     * no permission.
     */
    public List<? extends class_1297> method_9816(class_2168 source) throws CommandSyntaxException { // getEntities
        List<class_1297> result = new ArrayList<>();
        net.minecraft.server.MinecraftServer server = source.method_9211();
        if (playerName != null) {
            class_3222 player = server.method_3760().method_14566(playerName);
            if (player != null) result.add(player);
            return result;
        }
        if (uuid != null) {
            for (class_3218 world : server.method_3738()) {
                class_1297 entity = world.method_14190(uuid);
                if (entity != null) { result.add(entity); break; }
            }
            return result;
        }
        switch (selector) {
            case 's' -> { if (source.method_9228() != null) result.add(source.method_9228()); }
            case 'a' -> result.addAll(server.method_3760().method_14571());
            case 'r' -> {
                List<class_3222> players = server.method_3760().method_14571();
                if (!players.isEmpty()) result.add(players.get(new java.util.Random().nextInt(players.size())));
            }
            case 'p' -> {
                class_3222 nearest = null;
                double best = Double.MAX_VALUE;
                for (class_3222 player : server.method_3760().method_14571()) {
                    double d = player.method_5707(source.method_9222());
                    if (d < best) { best = d; nearest = player; }
                }
                if (nearest != null) result.add(nearest);
            }
            case 'e' -> { for (class_3218 world : server.method_3738()) world.method_27909().forEach(result::add); }
            default -> {}
        }
        return result;
    }

    public class_1297 method_9809(class_2168 source) throws CommandSyntaxException { // getEntity
        List<? extends class_1297> list = method_9816(source);
        if (list.isEmpty()) throw class_2186.field_9863.create();
        if (list.size() > 1) throw class_2186.field_9860.create();
        return list.get(0);
    }

    public List<class_3222> method_9813(class_2168 source) throws CommandSyntaxException { // getPlayers
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : method_9816(source)) if (entity instanceof class_3222 player) players.add(player);
        return players;
    }

    public class_3222 method_9811(class_2168 source) throws CommandSyntaxException { // getPlayer
        List<class_3222> list = method_9813(source);
        if (list.size() != 1) throw class_2186.field_9856.create();
        return list.get(0);
    }

    /** Reads a name, a UUID or a selector at the reader's cursor. */
    static class_2300 parse(com.mojang.brigadier.StringReader reader, boolean singleTarget, boolean playersOnly) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw class_2186.field_9862.createWithContext(reader);
            char c = reader.read();
            if ("spare".indexOf(c) < 0) {
                reader.setCursor(start);
                throw class_2186.field_9862.createWithContext(reader);
            }
            if (singleTarget && (c == 'a' || c == 'e')) {
                reader.setCursor(start);
                throw (playersOnly ? class_2186.field_9864 : class_2186.field_9860).createWithContext(reader);
            }
            if (playersOnly && c == 'e') {
                reader.setCursor(start);
                throw class_2186.field_9861.createWithContext(reader);
            }
            return new class_2300(null, null, c, singleTarget || c == 's' || c == 'p' || c == 'r', playersOnly || c != 'e');
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.isEmpty()) throw class_2186.field_9862.createWithContext(reader);
        try {
            // A UUID is kept even when only players are allowed, whereas the game then rejects it
            // because it could name a non-player.
            return new class_2300(null, UUID.fromString(token), '\0', true, false);
        } catch (IllegalArgumentException notUuid) {
            // A token of any length passes, read up to the next space, whereas the game reads a
            // quotable string and rejects names longer than 16 characters.
            return new class_2300(token, null, '\0', true, true);
        }
    }
}
