// Stand-in for the game (Yarn: server.command.CommandManager), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * The server's command dispatcher and how a typed line runs. Of the game's own commands it holds /give, /kill,
 * /setblock and /summon (the ones the start needs to set a scene); the mod's are registered into it after.
 */
public class class_2170 {
    private final CommandDispatcher<class_2168> field_9832 = new CommandDispatcher<>(); // dispatcher

    public class_2170(class_2170.class_5364 environment, class_7157 commandRegistryAccess) {
        class_3068.method_13402(field_9832, commandRegistryAccess);
        class_3075.method_13429(field_9832);
        class_3119.method_13623(field_9832, commandRegistryAccess);
        class_3138.method_13690(field_9832, commandRegistryAccess);
    }

    public CommandDispatcher<class_2168> method_9235() { return field_9832; } // getDispatcher

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) { return LiteralArgumentBuilder.literal(literal); } // literal

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); } // argument

    /** Runs a typed line (a leading '/' is dropped) as the source; errors go to the source. */
    public int method_44252(class_2168 source, String command) { // executeWithPrefix
        String line = command.startsWith("/") ? command.substring(1) : command;
        return method_9249(field_9832.parse(line, source), line);
    }

    public int method_9249(ParseResults<class_2168> parseResults, String command) { // execute
        class_2168 source = parseResults.getContext().getSource();
        try {
            return field_9832.execute(parseResults);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String context = (cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor) + e.getInput().substring(cursor);
                source.method_9213(class_2561.method_43470(context + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43469("command.failed", e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    public void method_9241(class_3222 player) {} // sendCommandTree

    // server.command.CommandManager$RegistrationEnvironment
    public enum class_5364 {
        field_25419(true, true), // ALL
        field_25420(false, true), // DEDICATED
        field_25421(true, false); // INTEGRATED

        public final boolean field_25422; // integrated
        public final boolean field_25423; // dedicated

        class_5364(boolean integrated, boolean dedicated) { this.field_25422 = integrated; this.field_25423 = dedicated; }
    }
}
