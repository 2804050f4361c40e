/*
 * Adds an administrator-only /cloches command that reads or switches the cathedral bell flag held
 * by CathedralBellManager. The bare command and status both report the current state. The
 * on/activer and off/desactiver subcommands set the flag, reply to the sender and write a staff
 * log entry.
 */
package fr.renrenix.rp.commands.cathedral;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.CathedralBellManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

public final class CathedralBellCommands {
    private CathedralBellCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The permission check sits on the root literal, so every subcommand inherits it. The
        // French and English aliases lead to the same two handlers.
        dispatcher.register(class_2170.method_9247("cloches")
                .requires(source -> RenrenixPermissions.isAdministrator(source))
                .executes(context -> showStatus(context.getSource()))
                .then(class_2170.method_9247("status").executes(context -> showStatus(context.getSource())))
                .then(class_2170.method_9247("on").executes(context -> setEnabled(context.getSource(), true)))
                .then(class_2170.method_9247("activer").executes(context -> setEnabled(context.getSource(), true)))
                .then(class_2170.method_9247("off").executes(context -> setEnabled(context.getSource(), false)))
                .then(class_2170.method_9247("desactiver").executes(context -> setEnabled(context.getSource(), false))));
    }

    private static int showStatus(class_2168 source) {
        boolean enabled = CathedralBellManager.isEnabled(source.method_9211());
        // The sound-source part of the reply is a fixed literal and does not come from the
        // manager.
        CommandSupport.reply(source, RpText.info("Cloches de la cathédrale : " + (enabled ? "activées" : "désactivées")
                + ". Source sonore : 175 110 0."));
        return 1;
    }

    private static int setEnabled(class_2168 source, boolean enabled) {
        // The flag is stored before the reply, so the confirmation and the staff log line describe
        // the value just written. The command result is always 1.
        CathedralBellManager.setEnabled(source.method_9211(), enabled);
        CommandSupport.reply(source, RpText.success("Cloches de la cathédrale " + (enabled ? "activées" : "désactivées") + "."));
        CommandSupport.staffLog(source, "cloches " + (enabled ? "on" : "off"));
        return 1;
    }
}
