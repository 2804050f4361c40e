package fr.renrenix.rp.api.security;

import java.util.UUID;

/**
 * A RuntimeException here makes publish return false, and the grant stays recorded.
 */
@FunctionalInterface
public interface RenrenixSecuritySink {
    /** Appelé après la validation du grant et son enregistrement dans l'API centrale. */
    void onGrant(UUID playerId, SecurityGrant grant);
}
