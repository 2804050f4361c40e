/*
 * Lets a screen declare its own origin, which resolveOrigin uses when the screen is not a staff
 * hub surface.
 */
package fr.renrenix.rp.client.staff;

public interface StaffOriginAwareScreen {
    StaffScreenOrigin staffScreenOrigin();
}
