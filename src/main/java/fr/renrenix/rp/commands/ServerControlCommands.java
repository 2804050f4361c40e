/*
 * Registers the "stop" and "restart" commands, both gated by RenrenixPermissions.isAdministrator.
 * Each hands the server from the source and a delay in seconds to ServerRestartManager. A false
 * return from the manager means another operation is already pending: the command then reports
 * pendingDescription as an error and returns 0. "restart statut" sits under "restart", so it
 * inherits the same administrator requirement, and it only reads the next automatic restart.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.data.ServerRestartManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

public final class ServerControlCommands {

    private ServerControlCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("stop")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> scheduleStop(context.getSource())));
        dispatcher.register(class_2170.method_9247("restart")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> scheduleRestart(context.getSource()))
                .then(class_2170.method_9247("statut")
                        .executes(context -> automaticRestartStatus(context.getSource()))));
    }

    /**
     * Uses a 3-second delay, which must stay in step with the literal "3 secondes" in the
     * feedback. It returns 1 when scheduled and 0 when refused.
     */
    private static int scheduleStop(class_2168 source) {
        if (!ServerRestartManager.scheduleStop(source.method_9211(), 3)) {
            source.method_9213(RpText.error("Impossible : " + ServerRestartManager.pendingDescription() + " est déjà programmée."));
            return 0;
        }
        source.method_9226(() -> RpText.info("Fermeture programmée dans 3 secondes."), false);
        return 1;
    }

    /**
     * Same flow as scheduleStop but with a 5-second delay, again mirrored in the message text. A
     * refusal here can also be caused by a pending stop, since the error names whatever
     * pendingDescription reports.
     */
    private static int scheduleRestart(class_2168 source) {
        if (!ServerRestartManager.scheduleRestart(source.method_9211(), 5)) {
            source.method_9213(RpText.error("Impossible : " + ServerRestartManager.pendingDescription() + " est déjà programmé."));
            return 0;
        }
        source.method_9226(() -> RpText.info("Redémarrage programmé dans 5 secondes."), false);
        return 1;
    }

    /**
     * Read-only: it schedules nothing and always returns 1, even when automaticRestartDescription
     * has nothing planned.
     */
    private static int automaticRestartStatus(class_2168 source) {
        source.method_9226(() -> RpText.info("Prochain redémarrage automatique : " + ServerRestartManager.automaticRestartDescription() + "."), false);
        return 1;
    }
}
