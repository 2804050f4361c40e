/*
 * Drops client-held staff data and leaves staff-only views when staff capabilities are lost.
 * onCapabilitiesChanged compares two snapshots and purges the matching client store for each
 * capability that went from allowed to denied. It then checks the class_437 in client.field_1755:
 * if it implements StaffSensitiveScreen, its required capability is no longer allowed and it
 * agrees to close, method_1507 is called with null. purgeAll clears both stores regardless of
 * snapshots and does the same for any staff-sensitive view.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.client.AdminMapClientState;
import fr.renrenix.rp.client.HelpopClientState;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class StaffSensitiveCacheRegistry {
    private StaffSensitiveCacheRegistry() {
    }

    public static void onCapabilitiesChanged(class_310 client, StaffCapabilitySnapshot previous, StaffCapabilitySnapshot next) {
        for (StaffCapability capability : StaffCapability.values()) {
            if (previous.allows(capability) && !next.allows(capability)) {
                purge(capability);
            }
        }
        // A null client yields a null current, so requiredCapability returns null and client is
        // never dereferenced below.
        class_437 current = client == null ? null : client.field_1755;
        StaffCapability required = requiredCapability(current);
        // A non-null required value already means current is a StaffSensitiveScreen, so only that
        // view's own closeOnCapabilityLoss answer decides here.
        if (required != null && !next.allows(required) && closeOnLoss(current)) {
            client.method_1507(null);
        }
    }

    public static void purgeAll(class_310 client) {
        HelpopClientState.clearSensitiveTickets();
        AdminMapClientState.clear();
        if (client != null && isStaffSurface(client.field_1755)) {
            client.method_1507(null);
        }
    }

    public static boolean isStaffSurface(class_437 screen) {
        return requiredCapability(screen) != null;
    }

    public static StaffCapability requiredCapability(class_437 screen) {
        return screen instanceof StaffSensitiveScreen sensitive ? sensitive.requiredStaffCapability() : null;
    }

    private static boolean closeOnLoss(class_437 screen) {
        return !(screen instanceof StaffSensitiveScreen sensitive) || sensitive.closeOnCapabilityLoss();
    }

    /**
     * Only HELPOP and ADMIN_MAP own client stores; losing any other capability purges nothing.
     */
    private static void purge(StaffCapability capability) {
        if (capability == StaffCapability.HELPOP) {
            HelpopClientState.clearSensitiveTickets();
        } else if (capability == StaffCapability.ADMIN_MAP) {
            AdminMapClientState.clear();
        }
    }
}
