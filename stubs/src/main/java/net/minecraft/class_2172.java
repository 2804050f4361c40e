// Stand-in for the game (Yarn: command.CommandSource), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface class_2172 {
    Collection<String> method_9262(); // getPlayerNames

    boolean method_9259(int level); // hasPermissionLevel

    /** Suggests each candidate whose text starts with what was typed (case-insensitive). */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) { // suggestMatching
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (method_27136(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) { // suggestMatching
        return method_9265(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> method_9253(String[] candidates, SuggestionsBuilder builder) { // suggestMatching
        return method_9265(java.util.Arrays.asList(candidates), builder);
    }

    /** Suggests identifiers matching what was typed, with or without the namespace. */
    static CompletableFuture<Suggestions> method_9270(Iterable<class_2960> candidates, SuggestionsBuilder builder) { // suggestIdentifiers
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (class_2960 id : candidates) {
            String full = id.toString();
            if (method_27136(remaining, full) || (id.method_12836().equals("minecraft") && method_27136(remaining, id.method_12832()))) builder.suggest(full);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9257(Stream<class_2960> candidates, SuggestionsBuilder builder) { // suggestIdentifiers
        return method_9270(candidates::iterator, builder);
    }

    /** Whether the typed text starts the candidate, or starts one of its words after '_', '.', '/' or ':'. */
    static boolean method_27136(String remaining, String candidate) { // shouldSuggest
        for (int i = 0; !candidate.startsWith(remaining, i); i++) {
            i = indexOfSeparator(candidate, i);
            if (i < 0) return false;
        }
        return true;
    }

    private static int indexOfSeparator(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_' || c == '.' || c == '/' || c == ':') return i;
        }
        return -1;
    }
}
