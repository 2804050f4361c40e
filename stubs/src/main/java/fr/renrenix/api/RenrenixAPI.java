// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api;

import fr.renrenix.api.capability.CapabilityRegistry;
import fr.renrenix.api.service.ServiceRegistry;

/** Entry point of the shared API: its version, the service registry and the capability registry. */
public final class RenrenixAPI {
    public static final int PROTOCOL_VERSION = 1;
    private static final String VERSION = "1.0.0";
    private static final ServiceRegistry SERVICES = new ServiceRegistry();
    private static final CapabilityRegistry CAPABILITIES = new CapabilityRegistry();

    private RenrenixAPI() {
    }

    public static String version() {
        return VERSION;
    }

    public static ServiceRegistry services() {
        return SERVICES;
    }

    public static CapabilityRegistry capabilities() {
        return CAPABILITIES;
    }
}
