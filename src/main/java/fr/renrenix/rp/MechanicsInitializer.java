/*
 * Registers the double-door synchronizer at start and adds the rarity commands through a
 * command-registration callback, so they are added to each dispatcher the callback receives.
 */
package fr.renrenix.rp;

import fr.renrenix.rp.commands.RarityCommands;
import fr.renrenix.rp.utils.DoubleDoorSynchronizer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class MechanicsInitializer implements ModInitializer {
    @Override
    public void onInitialize() {
        DoubleDoorSynchronizer.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> RarityCommands.register(dispatcher));
    }
}
