/*
 * Names the capability a staff-only view needs; by default it asks to close when that capability
 * is lost.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.staff.StaffCapability;

public interface StaffSensitiveScreen extends StaffOriginAwareScreen {
    StaffCapability requiredStaffCapability();

    default boolean closeOnCapabilityLoss() {
        return true;
    }
}
