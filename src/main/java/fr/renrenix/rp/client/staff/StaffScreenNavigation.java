/*
 * Resolves where a staff module screen came from and where back should lead. resolveOrigin prefers
 * a staff hub surface, then the screen's own StaffOriginAwareScreen origin, then the fallback.
 * back sends the "renrenix panel" command for a STAFF_HUB origin. Any other origin returns to the
 * recorded parent screen. Every entry point does nothing when the client is null.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.client.screen.StaffHubScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Retours : origine hub staff vers le hub F4, autres origines vers l'écran parent. */
public final class StaffScreenNavigation {
    private StaffScreenNavigation() {
    }

    public static StaffScreenOrigin resolveOrigin(class_437 current, StaffScreenOrigin fallback) {
        if (StaffHubScreen.isStaffSurface(current)) return StaffScreenOrigin.STAFF_HUB;
        if (current instanceof StaffOriginAwareScreen aware) return aware.staffScreenOrigin();
        return fallback;
    }

    public static void requestHub(class_310 client) {
        if (client != null && client.field_1724 != null && client.field_1724.field_3944 != null) {
            client.field_1724.field_3944.method_45730("renrenix panel");
        }
    }

    public static void back(class_310 client, StaffScreenOrigin origin, class_437 historicalParent) {
        if (client == null) return;
        if (origin == StaffScreenOrigin.STAFF_HUB) {
            StaffHubRuntimeTrace.requested("STAFF_MODULE_BACK");
            requestHub(client);
        } else {
            // historicalParent is passed as-is, so a null parent goes to method_1507 the same way
            // closeToGame does.
            client.method_1507(historicalParent);
        }
    }

    public static void closeToGame(class_310 client) {
        if (client != null) client.method_1507(null);
    }
}
