// Stand-in for the game (Yarn: command.argument.GameProfileArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Player profiles by name or selector: online players, else the server's user cache. */
public class class_2191 implements ArgumentType<class_2191.class_2192> {
    public static final SimpleCommandExceptionType field_9869 = new SimpleCommandExceptionType(class_2561.method_43471("argument.player.unknown")); // UNKNOWN_PLAYER_EXCEPTION

    public static class_2191 method_9329() { return new class_2191(); } // gameProfile

    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getProfileArgument
        return context.getArgument(name, class_2191.class_2192.class).getNames(context.getSource());
    }

    @Override
    public class_2191.class_2192 parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            class_2300 selector = class_2300.parse(reader, false, true);
            return source -> {
                List<GameProfile> profiles = new ArrayList<>();
                for (class_3222 player : selector.method_9813(source)) profiles.add(player.method_7334());
                if (profiles.isEmpty()) throw class_2186.field_9856.create();
                return profiles;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            // Online players are looked up before the user cache, and a missing cache gives the
            // unknown-player error. The game looks the name up in its user cache alone.
            class_3222 online = source.method_9211().method_3760().method_14566(name);
            if (online != null) return List.of(online.method_7334());
            class_3312 cache = source.method_9211().method_3793();
            java.util.Optional<GameProfile> cached = cache == null ? java.util.Optional.empty() : cache.method_14515(name);
            return List.of(cached.orElseThrow(field_9869::create));
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only player names are offered here; the game also offers the @-selectors to sources
        // allowed to use them.
        if (context.getSource() instanceof class_2172 source) return class_2172.method_9265(source.method_9262(), builder);
        return Suggestions.empty();
    }

    // command.argument.GameProfileArgumentType$GameProfileArgument
    @FunctionalInterface
    public interface class_2192 {
        Collection<GameProfile> getNames(class_2168 source) throws CommandSyntaxException;
    }
}
