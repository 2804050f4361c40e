package fr.renrenix.rp.compat.guard;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.RenrenixSecuritySink;
import fr.renrenix.rp.api.security.SecuritySinkRegistration;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Hands this mod's security grants to Renrenix Guard when it is installed. The Guard contributes
 * its sink through the "renrenix_guard:security_sink" entrypoint; the first one is installed as
 * the RenrenixSecurity sink. Without the Guard, grants stay in the central API only.
 */
public final class GuardInteropBridge {
    public static final String GUARD_MOD_ID = "renrenix_guard";
    public static final String SINK_ENTRYPOINT = "renrenix_guard:security_sink";
    private static SecuritySinkRegistration registration;

    private GuardInteropBridge() {
    }

    /** Idempotent; a sink already installed by someone else is left in place. */
    @SuppressWarnings("deprecation")
    public static synchronized void register() {
        if (registration != null) return;
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.isModLoaded(GUARD_MOD_ID)) {
            RenrenixRpMod.LOGGER.info("Renrenix Guard absent : capacités publiées dans l'API centrale uniquement.");
            return;
        }
        List<RenrenixSecuritySink> sinks = loader.getEntrypoints(SINK_ENTRYPOINT, RenrenixSecuritySink.class);
        if (sinks.isEmpty()) {
            RenrenixRpMod.LOGGER.warn("Renrenix Guard ne fournit aucun sink de sécurité ({}).", SINK_ENTRYPOINT);
            return;
        }
        if (RenrenixSecurity.hasSink()) {
            RenrenixRpMod.LOGGER.warn("Un sink de sécurité est déjà installé ; celui de Renrenix Guard est ignoré.");
            return;
        }
        registration = RenrenixSecurity.registerSink(sinks.get(0));
        RenrenixRpMod.LOGGER.info("Renrenix Guard relié : les capacités lui sont transmises.");
    }
}
