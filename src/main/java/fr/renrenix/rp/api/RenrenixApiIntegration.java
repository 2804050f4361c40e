/*
 * Exposes player states and permissions from this module to a shared API by registering two
 * services whose answers come from local managers. register stores both registrations and hooks
 * server start and stop events to track the live server. Both services resolve a UUID to an online
 * player through player(), and they answer false when no player is found.
 */
package fr.renrenix.rp.api;

import fr.renrenix.api.RenrenixAPI;
import fr.renrenix.api.permission.PermissionService;
import fr.renrenix.api.player.RenrenixPlayerStates;
import fr.renrenix.api.player.PlayerStateKey;
import fr.renrenix.api.player.PlayerStateService;
import fr.renrenix.api.service.RenrenixServices;
import fr.renrenix.api.service.ServiceRegistration;
import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.StaffObservationManager;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Registers and adapts this module's local runtime facts for the shared API. */
public final class RenrenixApiIntegration {
    /**
     * Written by lifecycle callbacks and read by service callers that may run on other threads,
     * hence volatile.
     */
    private static volatile MinecraftServer server;
    private static ServiceRegistration<PlayerStateService> stateRegistration;
    private static ServiceRegistration<PermissionService> permissionRegistration;

    private RenrenixApiIntegration() {
    }

    public static synchronized void register() {
        // A second call throws, so the services cannot be registered twice. The synchronized
        // method guards these two fields.
        if (stateRegistration != null || permissionRegistration != null) {
            throw new IllegalStateException("Renrenix RP API integration is already registered");
        }
        stateRegistration = RenrenixAPI.services().register(
                RenrenixServices.PLAYER_STATES, (PlayerStateService) RenrenixApiIntegration::hasState);
        permissionRegistration = RenrenixAPI.services().register(
                RenrenixServices.PERMISSIONS, new RpPermissionService());
        ServerLifecycleEvents.SERVER_STARTED.register(current -> server = current);
        // The field is cleared only if the stopping server is the one recorded, so a late stop
        // event cannot erase a newer server.
        ServerLifecycleEvents.SERVER_STOPPED.register(current -> {
            if (server == current) server = null;
        });
        RenrenixRpMod.LOGGER.info("Renrenix RP connected to Renrenix API {} (protocol {})",
                RenrenixAPI.version(), RenrenixAPI.PROTOCOL_VERSION);
    }

    private static boolean hasState(UUID playerId, PlayerStateKey state) {
        class_3222 player = player(playerId);
        // An offline player, or a lookup made when no server is running, reports no state.
        if (player == null) return false;
        if (RenrenixPlayerStates.BOAT_TRAVEL.equals(state)) return BoatManager.isTraveling(player);
        if (RenrenixPlayerStates.DOWNED.equals(state)) return DeathManager.isDowned(player);
        if (RenrenixPlayerStates.STAFF_OBSERVATION.equals(state)) {
            return StaffObservationManager.isObserving(player);
        }
        if (RenrenixPlayerStates.VANISHED.equals(state)) return VanishManager.isVanished(player);
        // Unrecognised state keys report false rather than failing.
        return false;
    }

    /** Players are only looked up while running on the server thread. */
    private static class_3222 player(UUID playerId) {
        MinecraftServer current = server;
        // Returns null before a server has started, after it stops, or when the method_18854 check
        // fails.
        if (current == null || !current.method_18854()) return null;
        return current.method_3760().method_14602(playerId);
    }

    private static final class RpPermissionService implements PermissionService {
        @Override
        public boolean has(UUID playerId, String permission) {
            // An unresolved player has no permission, whether inherited or explicit.
            class_3222 player = player(playerId);
            return player != null && RenrenixPermissions.has(player, permission);
        }

        @Override
        public boolean hasExplicit(UUID playerId, String permission) {
            class_3222 player = player(playerId);
            return player != null && RenrenixPermissions.hasExplicit(player, permission);
        }
    }
}
