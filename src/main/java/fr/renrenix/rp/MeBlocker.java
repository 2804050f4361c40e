/*
 * Replaces /me and three namespaced forms of it with commands that only reply with an error.
 * removeVanillaMe deletes any existing root nodes with those names by editing the dispatcher's
 * private node maps through reflection. registerBlockedMe registers a literal for each alias that
 * answers with the same error, with or without a trailing message. Removing first means the stub
 * literals are added to a root that no longer holds the old nodes under those names.
 */
package fr.renrenix.rp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import fr.renrenix.rp.utils.RpText;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class MeBlocker {
    private static final String BLOCKED_MESSAGE = "La commande /me est interdite. Utilisez /action.";
    /**
     * The same four names are written out again in removeVanillaMe, so adding an alias means
     * changing both places.
     */
    private static final String[] BLOCKED_ALIASES = {
        "me",
        "minecraft:me",
        "bukkit:me",
        "essentials:me"
    };

    private MeBlocker() {
    }

    public static void registerBlockedMe(CommandDispatcher<class_2168> dispatcher) {
        for (String alias : BLOCKED_ALIASES) {
            registerBlockedAlias(dispatcher, alias);
        }
    }

    private static void registerBlockedAlias(CommandDispatcher<class_2168> dispatcher, String alias) {
        dispatcher.register(class_2170.method_9247(alias)
            .executes(context -> {
                reply(context.getSource(), RpText.error(BLOCKED_MESSAGE));
                return 1;
            })
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(context -> {
                    reply(context.getSource(), RpText.error(BLOCKED_MESSAGE));
                    return 1;
                })));
    }

    private static void reply(class_2168 source, class_2561 message) {
        // A player source gets the error as a chat message through the player; any other source
        // falls back to the source's own feedback.
        class_3222 player = source.method_44023();
        if (player != null) {
            player.method_7353(message, false);
        } else {
            source.method_9226(() -> message, false);
        }
    }

    public static void removeVanillaMe(CommandDispatcher<class_2168> dispatcher) {
        removeCommand(dispatcher.getRoot(), "me");
        removeCommand(dispatcher.getRoot(), "minecraft:me");
        removeCommand(dispatcher.getRoot(), "bukkit:me");
        removeCommand(dispatcher.getRoot(), "essentials:me");
    }

    /**
     * Each of the three private maps is cleared of the name. A name that is absent is a no-op for
     * Map.remove, and any reflective failure is logged while the command stays registered.
     */
    private static void removeCommand(CommandNode<class_2168> root, String command) {
        try {
            Field children = CommandNode.class.getDeclaredField("children");
            Field literals = CommandNode.class.getDeclaredField("literals");
            Field arguments = CommandNode.class.getDeclaredField("arguments");
            children.setAccessible(true);
            literals.setAccessible(true);
            arguments.setAccessible(true);
            ((Map<?, ?>) children.get(root)).remove(command);
            ((Map<?, ?>) literals.get(root)).remove(command);
            ((Map<?, ?>) arguments.get(root)).remove(command);
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de supprimer la commande {}", command, exception);
        }
    }
}
