/*
 * Holds the staff capability snapshot the client last received, plus a flag saying whether one has
 * arrived on this connection. register installs a receiver that decodes each snapshot and applies
 * it on the client through accept. accept then tells StaffSensitiveCacheRegistry what changed.
 * beginConnection and clear reset the state to unknown with NONE and purge every sensitive cache.
 * Readers choose what "unknown" means: allows denies, allowsOrLegacy falls back to a caller flag,
 * and mayAccept accepts.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.network.StaffCapabilityProtocol;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Cache opaque et immuable rétabli à chaque connexion. */
public final class StaffCapabilityClientState {
    private static volatile StaffCapabilitySnapshot snapshot = StaffCapabilitySnapshot.NONE;
    private static volatile boolean known;
    private static boolean registered;

    private StaffCapabilityClientState() {
    }

    /**
     * Synchronized with the registered flag so the receiver is installed once even under
     * concurrent calls.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(StaffCapabilityProtocol.SYNC, (client, handler, buf, responseSender) -> {
            try {
                StaffCapabilitySnapshot incoming = StaffCapabilityProtocol.read(buf);
                client.execute(() -> accept(client, incoming));
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.warn(
                        "Snapshot de capacités staff refusé; accès fermé par sécurité.", exception);
                client.execute(() -> accept(client, StaffCapabilitySnapshot.NONE));
            }
        });
    }

    public static void beginConnection(net.minecraft.class_310 client) {
        known = false;
        snapshot = StaffCapabilitySnapshot.NONE;
        StaffSensitiveCacheRegistry.purgeAll(client);
    }

    public static void clear(net.minecraft.class_310 client) {
        known = false;
        snapshot = StaffCapabilitySnapshot.NONE;
        StaffSensitiveCacheRegistry.purgeAll(client);
    }

    public static boolean known() {
        return known;
    }

    public static StaffCapabilitySnapshot snapshot() {
        return snapshot;
    }

    public static boolean allows(StaffCapability capability) {
        return known && snapshot.allows(capability);
    }

    public static boolean allowsOrLegacy(StaffCapability capability, boolean legacyAllowed) {
        return known ? snapshot.allows(capability) : legacyAllowed;
    }

    /** Garde locale non autoritaire : accepte tant que le snapshot est inconnu. */
    public static boolean mayAccept(StaffCapability capability) {
        return !known || snapshot.allows(capability);
    }

    private static void accept(net.minecraft.class_310 client, StaffCapabilitySnapshot incoming) {
        // When nothing was known, the registry sees a change from NONE rather than from the stale
        // value left by reset.
        StaffCapabilitySnapshot previous = known ? snapshot : StaffCapabilitySnapshot.NONE;
        // Snapshot is written before known; since both are volatile, a reader that sees known as
        // true also sees this snapshot.
        snapshot = incoming;
        known = true;
        StaffSensitiveCacheRegistry.onCapabilitiesChanged(client, previous, incoming);
    }
}
