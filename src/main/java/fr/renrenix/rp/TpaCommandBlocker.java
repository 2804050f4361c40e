/*
 * Blocks teleport-request and warp commands. isBlockedCommand reduces a raw command line to its
 * lowercase root name without a namespace and checks it against a fixed set.
 * removeRegisteredCommands uses that check on the dispatcher's root children and deletes matches
 * by reflection. registerBlockedCommands then adds literals for every blocked root that call
 * reject. reject is public, so callers that inspect a command line before dispatch can send the
 * same error.
 */
package fr.renrenix.rp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import fr.renrenix.rp.utils.RpText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class TpaCommandBlocker {
    public static final String BLOCKED_MESSAGE = "Les commandes de téléportation /tpa et /warp sont interdites sur Renrenix.";

    /**
     * Entries are bare lowercase names; namespaced forms such as "essentials:tpa" match after
     * isBlockedCommand strips the prefix.
     */
    private static final Set<String> BLOCKED_ROOTS = Set.of(
        "tpa",
        "tpahere",
        "tpaccept",
        "tpdeny",
        "tpaaccept",
        "tpadeny",
        "tpacancel",
        "tpcancel",
        "tpaall",
        "tpauto",
        "tptoggle",
        "tpaignore",
        "etpa",
        "etpahere",
        "etpaccept",
        "etpdeny",
        "etpaaccept",
        "etpadeny",
        "etpacancel",
        "etpcancel",
        "etpaall",
        "etpauto",
        "etptoggle",
        "etpaignore",
        "tpyes",
        "tpno",
        "etpyes",
        "etpno",
        "warp"
    );

    private TpaCommandBlocker() {
    }

    public static boolean isBlockedCommand(String rawCommand) {
        // Null, blank or slash-only input is not treated as blocked.
        if (rawCommand == null) {
            return false;
        }

        String command = rawCommand.trim();
        // Slashes are stripped repeatedly, with a trim after each one, so "  / /tpa bob" becomes
        // "tpa bob".
        while (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty()) {
            return false;
        }

        // Example: "Essentials:TPA bob" gives the root "essentials:tpa", and cutting after the
        // last colon leaves "tpa", which is in the set.
        int separator = firstWhitespace(command);
        String root = (separator < 0 ? command : command.substring(0, separator)).toLowerCase(Locale.ROOT);
        int namespaceSeparator = root.lastIndexOf(':');
        if (namespaceSeparator >= 0) {
            root = root.substring(namespaceSeparator + 1);
        }
        return BLOCKED_ROOTS.contains(root);
    }

    public static void reject(class_2168 source) {
        class_2561 message = RpText.error(BLOCKED_MESSAGE);
        // A player source gets the error in chat; any other source receives it as command
        // feedback.
        if (source.method_9228() instanceof class_3222 player) {
            player.method_7353(message, false);
        } else {
            source.method_9226(() -> message, false);
        }
    }

    public static void removeRegisteredCommands(CommandDispatcher<class_2168> dispatcher) {
        CommandNode<class_2168> root = dispatcher.getRoot();
        // Matching names are collected first and removed afterwards, because deleting from the
        // node maps while looping over getChildren could break that iteration.
        List<String> registeredNames = new ArrayList<>();
        for (CommandNode<class_2168> child : root.getChildren()) {
            if (isBlockedCommand(child.getName())) {
                registeredNames.add(child.getName());
            }
        }

        registeredNames.forEach(name -> removeCommand(root, name));
    }

    public static void registerBlockedCommands(CommandDispatcher<class_2168> dispatcher) {
        // Each stub accepts an optional greedy "arguments" node, so the root alone or with any
        // trailing text is rejected.
        for (String root : BLOCKED_ROOTS) {
            dispatcher.register(class_2170.method_9247(root)
                .executes(context -> rejectAndReturn(context.getSource()))
                .then(class_2170.method_9244("arguments", StringArgumentType.greedyString())
                    .executes(context -> rejectAndReturn(context.getSource()))));
        }
    }

    private static int rejectAndReturn(class_2168 source) {
        reject(source);
        // The rejection reports 0 as the command result.
        return 0;
    }

    /**
     * Uses Character.isWhitespace, so tabs and other whitespace also end the root; returns -1 when
     * the whole string is the root.
     */
    private static int firstWhitespace(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static void removeCommand(CommandNode<class_2168> root, String command) {
        try {
            // The same name is removed from the children, literals and arguments maps; on failure
            // the command is logged and left in place.
            for (String fieldName : List.of("children", "literals", "arguments")) {
                Field field = CommandNode.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                ((Map<String, CommandNode<class_2168>>) field.get(root)).remove(command);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de neutraliser la commande /{}", command, exception);
        }
    }
}
