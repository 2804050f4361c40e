// Stand-in for the game (Yarn: command.argument.EntityArgumentType), written from the mod's callers.
package net.minecraft;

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

/** An entity or player argument: a name, a UUID or a selector (see class_2300). */
public class class_2186 implements ArgumentType<class_2300> {
    public static final SimpleCommandExceptionType field_9860 = new SimpleCommandExceptionType(class_2561.method_43471("argument.entity.toomany")); // TOO_MANY_ENTITIES_EXCEPTION
    public static final SimpleCommandExceptionType field_9864 = new SimpleCommandExceptionType(class_2561.method_43471("argument.player.toomany")); // TOO_MANY_PLAYERS_EXCEPTION
    public static final SimpleCommandExceptionType field_9861 = new SimpleCommandExceptionType(class_2561.method_43471("argument.player.entities")); // PLAYER_SELECTOR_HAS_ENTITIES_EXCEPTION
    public static final SimpleCommandExceptionType field_9863 = new SimpleCommandExceptionType(class_2561.method_43471("argument.entity.notfound.entity")); // ENTITY_NOT_FOUND_EXCEPTION
    public static final SimpleCommandExceptionType field_9856 = new SimpleCommandExceptionType(class_2561.method_43471("argument.entity.notfound.player")); // PLAYER_NOT_FOUND_EXCEPTION
    public static final SimpleCommandExceptionType field_9862 = new SimpleCommandExceptionType(class_2561.method_43471("argument.entity.invalid")); // NOT_ALLOWED_EXCEPTION
    final boolean singleTarget;
    final boolean playersOnly;

    protected class_2186(boolean singleTarget, boolean playersOnly) {
        this.singleTarget = singleTarget;
        this.playersOnly = playersOnly;
    }

    public static class_2186 method_9309() { return new class_2186(true, false); } // entity

    public static class_2186 method_9306() { return new class_2186(false, false); } // entities

    public static class_2186 method_9305() { return new class_2186(true, true); } // player

    public static class_2186 method_9308() { return new class_2186(false, true); } // players

    public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getEntity
        return context.getArgument(name, class_2300.class).method_9809(context.getSource());
    }

    public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getEntities
        List<? extends class_1297> list = context.getArgument(name, class_2300.class).method_9816(context.getSource());
        if (list.isEmpty()) throw field_9863.create();
        return list;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getPlayer
        return context.getArgument(name, class_2300.class).method_9811(context.getSource());
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getPlayers
        List<class_3222> list = context.getArgument(name, class_2300.class).method_9813(context.getSource());
        if (list.isEmpty()) throw field_9856.create();
        return list;
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        return class_2300.parse(reader, singleTarget, playersOnly);
    }

    /** Suggests the online player names (and @-selectors). */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>();
        if (context.getSource() instanceof class_2172 source) candidates.addAll(source.method_9262());
        // Here @p, @r and @s are always offered, @a only for multi-target arguments and @e only
        // for multi-entity ones, whatever the source's permission level. The game offers all five
        // selectors, with descriptions, and only to sources allowed to use selectors.
        candidates.add("@p");
        candidates.add("@r");
        candidates.add("@s");
        if (!singleTarget) candidates.add("@a");
        if (!playersOnly && !singleTarget) candidates.add("@e");
        return class_2172.method_9265(candidates, builder);
    }
}
