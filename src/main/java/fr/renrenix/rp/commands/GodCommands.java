/*
 * Registers an administrator-only god command that toggles god mode for the calling player through
 * GodModeManager and writes each change to the staff audit log.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.GodModeManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

public final class GodCommands {
    private GodCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("god")
            .requires(RenrenixPermissions::isAdministrator)
            .executes(ctx -> toggle(ctx.getSource())));
    }

    private static int toggle(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        // The permission is checked again on the resolved player, beyond the requires check on the
        // command source.
        if (!RenrenixPermissions.isAdministrator(player)) {
            source.method_9213(RpText.error("Le mode God est réservé aux administrateurs actifs."));
            return 0;
        }

        // toggle returns the new state, which picks both the message and the on or off word in the
        // audit entry beside the player's uuid.
        boolean enabled = GodModeManager.toggle(player);
        source.method_9226(() -> enabled
            ? RpText.success("Mode God activé pour cette session.")
            : RpText.info("Mode God désactivé."), false);
        StaffAuditLogger.log(
            source.method_9211(), "administration", source.method_9214(),
            "god " + (enabled ? "on" : "off") + " uuid=" + player.method_5845());
        return 1;
    }
}
