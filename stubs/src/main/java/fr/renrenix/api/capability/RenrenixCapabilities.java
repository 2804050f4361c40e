// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

/** The capabilities a module may grant a player for a while. */
public final class RenrenixCapabilities {
    public static final CapabilityKey MOVEMENT_SPEED = new CapabilityKey("renrenix:movement_speed");
    public static final CapabilityKey FLIGHT_SPEED = new CapabilityKey("renrenix:flight_speed");
    public static final CapabilityKey FLIGHT = new CapabilityKey("renrenix:flight");
    public static final CapabilityKey LEVITATION = new CapabilityKey("renrenix:levitation");
    public static final CapabilityKey TELEPORT = new CapabilityKey("renrenix:teleport");
    public static final CapabilityKey POSITION_CORRECTION = new CapabilityKey("renrenix:position_correction");
    public static final CapabilityKey DASH = new CapabilityKey("renrenix:dash");
    public static final CapabilityKey DODGE = new CapabilityKey("renrenix:dodge");
    public static final CapabilityKey VEHICLE_TRAVEL = new CapabilityKey("renrenix:vehicle_travel");
    public static final CapabilityKey NO_FALL = new CapabilityKey("renrenix:no_fall");
    public static final CapabilityKey KNOCKBACK = new CapabilityKey("renrenix:knockback");
    public static final CapabilityKey FORCED_MOVEMENT = new CapabilityKey("renrenix:forced_movement");
    public static final CapabilityKey INVULNERABILITY = new CapabilityKey("renrenix:invulnerability");
    public static final CapabilityKey REACH = new CapabilityKey("renrenix:reach");
    public static final CapabilityKey SPECIAL_MOVEMENT = new CapabilityKey("renrenix:special_movement");

    private RenrenixCapabilities() {
    }
}
