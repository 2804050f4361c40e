/*
 * Adds the /setpointrespawn staff command and the /vies command for a character's lives, shown out
 * of a maximum of 3. Any player can view their own count. The voir, ajouter and retirer branches
 * need staff, and add and remove take 1 to 3 lives, defaulting to 1 when no number is given. All
 * changes go through LifeManager, which returns the new total; that total is echoed to staff and
 * the player and becomes the command result.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.renrenix.rp.data.LifeManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

public final class LifeCommands {
    private LifeCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Takes block coordinates only; the dimension comes from the world the command runs in,
        // not from an argument.
        dispatcher.register(class_2170.method_9247("setpointrespawn")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(context -> setRespawnPoint(context.getSource(),
                                class_2262.method_48299(context, "position")))));

        dispatcher.register(class_2170.method_9247("vies")
                .executes(context -> showSelf(context.getSource()))
                .then(class_2170.method_9247("voir")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> show(context.getSource(),
                                        class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("ajouter")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> add(context.getSource(), class_2186.method_9315(context, "joueur"), 1))
                                .then(class_2170.method_9244("nombre", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> add(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "nombre"))))))
                .then(class_2170.method_9247("retirer")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> remove(context.getSource(), class_2186.method_9315(context, "joueur"), 1))
                                .then(class_2170.method_9244("nombre", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> remove(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "nombre")))))));
    }

    private static int setRespawnPoint(class_2168 source, class_2338 position) {
        // The point is stored together with the source's world, so running this in the Nether sets
        // a Nether respawn point.
        LifeManager.setRespawnPoint(source.method_9225(), position);
        source.method_9226(() -> RpText.success("Point de réapparition des vies défini en "
                + position.method_10263() + " " + position.method_10264() + " " + position.method_10260()
                + " dans " + source.method_9225().method_27983().method_29177() + "."), false);
        return 1;
    }

    /**
     * A source that is not a player (console, command block) throws on the player lookup. The
     * exception is turned into an error message and result 0.
     */
    private static int showSelf(class_2168 source) {
        try {
            return show(source, source.method_9207());
        } catch (Exception exception) {
            source.method_9213(RpText.error("Cette commande doit être utilisée par un joueur."));
            return 0;
        }
    }

    private static int show(class_2168 source, class_3222 player) {
        // Reads the stored count directly without changing it. The count is the result, so a
        // character with 0 lives yields 0, which looks like a failure to a command block.
        int lives = RpDataManager.get(player).getLives();
        source.method_9226(() -> RpText.info(player.method_5477().getString()
                + " possède " + lives + "/3 vies pour son personnage."), false);
        return lives;
    }

    private static int add(class_2168 source, class_3222 player, int amount) {
        // LifeManager.addLives returns the new total, not the amount added, so the messages show
        // the result of the change.
        int lives = LifeManager.addLives(player, amount);
        source.method_9226(() -> RpText.success(amount + " vie(s) ajoutée(s) à "
                + player.method_5477().getString() + " : " + lives + "/3."), false);
        // The affected player is always told their new count, even when staff changed someone
        // else's lives.
        player.method_7353(RpText.success("Vos vies : " + lives + "/3."), false);
        return lives;
    }

    private static int remove(class_2168 source, class_3222 player, int amount) {
        // LifeManager.removeLives returns the total left afterwards, and that becomes the command
        // result; removing 2 from 3 returns 1.
        int lives = LifeManager.removeLives(player, amount);
        source.method_9226(() -> RpText.success(amount + " vie(s) retirée(s) à "
                + player.method_5477().getString() + " : " + lives + "/3."), false);
        player.method_7353(RpText.info("Vos vies : " + lives + "/3."), false);
        return lives;
    }
}
