/*
 * Sets up the lockpicking feature when the mod starts. It registers the server packet receivers,
 * then the manager's lifecycle hooks, then a command-registration callback that adds the cooldown
 * commands to each dispatcher it is given.
 */
package fr.renrenix.rp;

import fr.renrenix.rp.commands.LockpickingCooldownCommands;
import fr.renrenix.rp.lockpicking.LockpickingManager;
import fr.renrenix.rp.network.LockpickingPackets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class LockpickingModInitializer implements ModInitializer {
    @Override
    public void onInitialize() {
        LockpickingPackets.registerServerReceivers();
        LockpickingManager.registerLifecycle();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            LockpickingCooldownCommands.register(dispatcher)
        );
    }
}
