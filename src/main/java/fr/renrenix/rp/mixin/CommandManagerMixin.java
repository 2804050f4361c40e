/*
 * Screens each prefixed command before vanilla runs it, with three checks in order.
 * TpaCommandBlocker matches come first, then commands from downed players, then gamemode requests
 * from players without method_5687(2). A result of 0 refuses the command and 1 means the gamemode
 * switch was done here. Every other case falls through to vanilla.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.TpaCommandBlocker;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.SurvivalStateManager;
import fr.renrenix.rp.permissions.StaffSelfGameModeCommand;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2170.class)
public abstract class CommandManagerMixin {

    @Inject(method = "executeWithPrefix", at = @At("HEAD"), cancellable = true)
    private void renrenix_rp$blockCommandsWhileDowned(
            class_2168 source,
            String command,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Applies to every source, including non-players.
        if (TpaCommandBlocker.isBlockedCommand(command)) {
            TpaCommandBlocker.reject(source);
            cir.setReturnValue(0);
            return;
        }

        class_1297 entity = source.method_9228();
        // A downed player may run only commands that isAllowedDownedCommand accepts. Others get
        // the French error and result 0.
        if (entity instanceof class_3222 player
                && DeathManager.isDowned(player)
                && !DeathManager.isAllowedDownedCommand(command)) {
            player.method_7353(
                    RpText.error("Vous êtes en attente de réanimation. Action impossible."),
                    false
            );
            cir.setReturnValue(0);
            return;
        }

        // Non-players, and players for whom method_5687(2) holds, go to vanilla. Only the
        // remaining players reach the shortcut.
        if (!(entity instanceof class_3222 player2) || player2.method_5687(2)) {
            return;
        }

        class_1934 requestedMode = StaffSelfGameModeCommand.requestedMode(command);
        // A null mode or a refused request falls through to vanilla.
        if (requestedMode != null && StaffSelfGameModeCommand.isAllowed(source, requestedMode)) {
            player2.method_7336(requestedMode);
            // Runs after the mode change, so the restored state applies to the new mode.
            SurvivalStateManager.restoreDamageability(player2);
            player2.method_7353(
                    RpText.success("Mode de jeu : " + requestedMode.method_8381() + "."),
                    false
            );
            StaffAuditLogger.log(
                    source.method_9211(),
                    player2.method_5477().getString(),
                    "gamemode " + requestedMode.method_8381() + " (rang Renrenix)"
            );
            // Returns 1 and skips vanilla, so the command is not run a second time.
            cir.setReturnValue(1);
        }
    }
}
