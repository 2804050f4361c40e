/*
 * Maps each security capability to its central CapabilityKey and fixes two rules that
 * SecurityGrant enforces: whether a destination is forbidden, required or optional, and whether
 * the grant is single-use. Five constants require a destination, only SPECIAL_MOVEMENT accepts one
 * optionally, and the other nine forbid it.
 */
package fr.renrenix.rp.api.security;

import fr.renrenix.api.capability.RenrenixCapabilities;
import fr.renrenix.api.capability.CapabilityKey;

/**
 * Enveloppe typée autour de la clé centrale de capacité.
 */
public enum SecurityCapability {
    MOVEMENT_SPEED(RenrenixCapabilities.MOVEMENT_SPEED, DestinationPolicy.FORBIDDEN, false),
    FLIGHT_SPEED(RenrenixCapabilities.FLIGHT_SPEED, DestinationPolicy.FORBIDDEN, false),
    FLIGHT(RenrenixCapabilities.FLIGHT, DestinationPolicy.FORBIDDEN, false),
    LEVITATION(RenrenixCapabilities.LEVITATION, DestinationPolicy.FORBIDDEN, false),
    TELEPORT(RenrenixCapabilities.TELEPORT, DestinationPolicy.REQUIRED, true),
    POSITION_CORRECTION(RenrenixCapabilities.POSITION_CORRECTION, DestinationPolicy.REQUIRED, true),
    DASH(RenrenixCapabilities.DASH, DestinationPolicy.REQUIRED, true),
    DODGE(RenrenixCapabilities.DODGE, DestinationPolicy.REQUIRED, true),
    VEHICLE_TRAVEL(RenrenixCapabilities.VEHICLE_TRAVEL, DestinationPolicy.REQUIRED, true),
    NO_FALL(RenrenixCapabilities.NO_FALL, DestinationPolicy.FORBIDDEN, false),
    /**
     * KNOCKBACK and FORCED_MOVEMENT forbid a destination yet are single-use, so for them the
     * single-use flag does not come from a destination.
     */
    KNOCKBACK(RenrenixCapabilities.KNOCKBACK, DestinationPolicy.FORBIDDEN, true),
    FORCED_MOVEMENT(RenrenixCapabilities.FORCED_MOVEMENT, DestinationPolicy.FORBIDDEN, true),
    INVULNERABILITY(RenrenixCapabilities.INVULNERABILITY, DestinationPolicy.FORBIDDEN, false),
    REACH(RenrenixCapabilities.REACH, DestinationPolicy.FORBIDDEN, false),
    /**
     * SPECIAL_MOVEMENT is not single-use on its own, but SecurityGrant.toApiGrant marks it
     * single-use whenever a destination is supplied.
     */
    SPECIAL_MOVEMENT(RenrenixCapabilities.SPECIAL_MOVEMENT, DestinationPolicy.OPTIONAL, false);

    private enum DestinationPolicy { FORBIDDEN, REQUIRED, OPTIONAL }

    private final CapabilityKey apiKey;
    private final DestinationPolicy destinationPolicy;
    private final boolean singleUse;

    SecurityCapability(CapabilityKey apiKey, DestinationPolicy destinationPolicy, boolean singleUse) {
        this.apiKey = apiKey;
        this.destinationPolicy = destinationPolicy;
        this.singleUse = singleUse;
    }

    public boolean destinationRequired() {
        return destinationPolicy == DestinationPolicy.REQUIRED;
    }

    public CapabilityKey apiKey() {
        return apiKey;
    }

    /**
     * Package-private like singleUse, since SecurityGrant reads it during validation; OPTIONAL and
     * REQUIRED both return true here.
     */
    boolean destinationAllowed() {
        return destinationPolicy != DestinationPolicy.FORBIDDEN;
    }

    boolean singleUse() {
        return singleUse;
    }
}
