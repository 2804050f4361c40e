/*
 * Wires the job combat managers into Fabric server events. initialize() registers visuals and
 * ammunition, binds alchemy settings, registers commands and then hooks ticking, disconnect and
 * shutdown. Per-player state lives in the managers, and this class decides when they tick and when
 * their state is cleared.
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.commands.AlchemyPreparationCommands;
import fr.renrenix.rp.commands.JobCombatAdministration;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherAmmunition;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.paladin.PaladinUltimateManager;
import fr.renrenix.rp.jobs.shaman.ShamanMastery;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.visual.paladin.PaladinUltimateVisuals;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public final class JobCombatRuntime {
    private JobCombatRuntime() {
    }

    public static void initialize() {
        PaladinUltimateVisuals.register();
        ArcherAmmunition.register();
        // Alchemy settings are looked up per server through the config each time, rather than
        // captured once here.
        AlchemyCombatManager.bindSettings(server -> RenrenixConfig.get(server).alchemyCombat);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            JobCombatAdministration.register(dispatcher);
            AlchemyPreparationCommands.register(dispatcher);
        });
        // Each server tick runs the paladin ultimate once for the server, then each online
        // player's managers in a fixed order.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PaladinUltimateManager.tick(server);
            for (class_3222 player : server.method_3760().method_14571()) {
                MartialCombatManager.tick(player);
                PursuitCombatManager.tick(player);
                ArcherCombatManager.tick(player);
                AlchemyCombatManager.tick(player);
                PaladinCombatManager.tick(player);
                // method_3780() serves as the tick counter, so the status update runs on one tick
                // in ten.
                if (server.method_3780() % 10 == 0) JobCombatStatus.tick(player);
            }
        });
        // Disconnects use the player overload so player-bound state is cleared as well as the
        // id-keyed state.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140));
        // Server stop wipes every manager's static runtime maps, so a later server in the same
        // process starts empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PaladinUltimateManager.clearRuntime();
            MartialCombatManager.clearAll();
            ArcherCombatManager.clearRuntime();
            PursuitCombatManager.clearAll();
            AlchemyCombatManager.clearRuntime();
            PaladinCombatManager.clearRuntime();
            JobCombatStatus.clearRuntime();
        });
    }

    /**
     * Clears state that needs the live player object (shaman and archer), then delegates to the
     * UUID overload for the rest.
     */
    public static void clear(class_3222 player) {
        ShamanMastery.forget(player);
        ShamanSpiritManager.cancelCommunion(player);
        ArcherCombatManager.clear(player);
        clear(player.method_5667());
    }

    /**
     * Id-only cleanup, usable when no player object is at hand.
     */
    public static void clear(UUID id) {
        MagicManager.clearActiveEffects(id);
        PaladinMastery.clear(id);
        PaladinUltimateManager.clear(id);
        MartialCombatManager.clear(id);
        ArcherCombatManager.clear(id);
        PursuitCombatManager.clear(id);
        AlchemyCombatManager.clear(id);
        PaladinCombatManager.clear(id);
        JobCombatStatus.clear(id);
    }
}
