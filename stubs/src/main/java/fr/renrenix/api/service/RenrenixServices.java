// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.service;

import fr.renrenix.api.diagnostic.GuardDiagnosticService;
import fr.renrenix.api.permission.PermissionService;
import fr.renrenix.api.player.PlayerStateService;

/** The keys of the services that modules share. */
public final class RenrenixServices {
    public static final ServiceKey<PlayerStateService> PLAYER_STATES =
        new ServiceKey<>("renrenix:player_states", PlayerStateService.class);
    public static final ServiceKey<PermissionService> PERMISSIONS =
        new ServiceKey<>("renrenix:permissions", PermissionService.class);
    public static final ServiceKey<GuardDiagnosticService> GUARD_DIAGNOSTICS =
        new ServiceKey<>("renrenix:guard_diagnostics", GuardDiagnosticService.class);

    private RenrenixServices() {
    }
}
