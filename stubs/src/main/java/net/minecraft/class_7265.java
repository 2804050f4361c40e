// Stand-in for the game (Yarn: entity.vehicle.VehicleInventory), written from the mod's callers.
package net.minecraft;

/** An inventory carried by a vehicle. */
public interface class_7265 extends class_1263 {
    class_243 method_19538(); // getPos

    boolean method_31481(); // isRemoved

    class_1937 method_37908(); // getWorld
}
