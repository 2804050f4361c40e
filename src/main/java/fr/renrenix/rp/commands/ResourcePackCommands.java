/*
 * Registers the "ressourcepack" command. Run bare, it sends a fixed informational message. Its
 * "active" and "desactive" branches need the source to pass method_9259(2) and take a player
 * selector named "joueurs". Both branches hand the resolved players to setAccess, which differs
 * only in the flag and the message it picks.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.data.ResourcePackAccessManager;
import fr.renrenix.rp.utils.RpText;

import java.util.Collection;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

public final class ResourcePackCommands {

    private ResourcePackCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("ressourcepack")
                .executes(context -> {
                    context.getSource().method_9226(() -> RpText.info("Choisissez vos packs dans Options > Packs de ressources. L'accès est libre pour tous les joueurs."), false);
                    return 1;
                })
                .then(class_2170.method_9247("active")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("joueurs", class_2186.method_9308())
                                .executes(context -> setAccess(context.getSource(), class_2186.method_9312(context, "joueurs"), true))))
                .then(class_2170.method_9247("desactive")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("joueurs", class_2186.method_9308())
                                .executes(context -> setAccess(context.getSource(), class_2186.method_9312(context, "joueurs"), false)))));
    }

    /**
     * Calls ResourcePackAccessManager.setAllowed once for each selected player with the same flag.
     * It returns the collection size as the command result, so selecting three players yields 3.
     * The flag also chooses which feedback text is sent; when it is false, that text says access
     * stays open, whatever setAllowed does with false.
     */
    private static int setAccess(class_2168 source, Collection<class_3222> players, boolean allowed) {
        for (class_3222 player : players) {
            ResourcePackAccessManager.setAllowed(player, allowed);
        }
        // The feedback is passed as a supplier, so the Text is only built if the source actually
        // emits it; false is the second argument to method_9226.
        source.method_9226(() -> allowed
                ? RpText.success("Accès libre aux packs resynchronisé pour " + players.size() + " joueur(s).")
                : RpText.info("Les packs locaux restent accessibles à tous : leur accès ne peut plus être désactivé. Synchronisation effectuée pour " + players.size() + " joueur(s)."), false);
        return players.size();
    }
}
