package fr.renrenix.rp.client;

import net.fabricmc.api.ClientModInitializer;

/** Registers the lockpicking packet receivers and the jump release guard. */
public final class LockpickingClientInitializer implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Receivers must be in place before the server sends any lockpicking packet.
        LockpickingClientNetworking.register();
        LockpickingJumpReleaseGuard.register();
    }
}
