/*
 * Maps staff navigation targets to client actions and greys out the links the client may not use.
 * applyAvailability scans a UiDocument for data-action values of the form "staff.nav.<name>". It
 * marks each matching element enabled or disabled using allowed. open repeats the same checks
 * before it acts. Most targets send a command through field_3944.method_45730. Tickets open
 * HelpopTicketScreen directly, and the map goes through AdminMapClientState. Every check here is
 * local; TICKETS falls back to HelpopClientState.authorized while capabilities are unknown, and
 * the other targets accept until a snapshot arrives.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.client.AdminMapClientState;
import fr.renrenix.rp.client.HelpopClientState;
import fr.renrenix.rp.client.screen.HelpopTicketScreen;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.staff.StaffCapability;

import net.minecraft.class_310;

/** Navigation locale du workspace staff. F4 reste le hub unique. */
public final class StaffModuleNavigation {
    /**
     * A new value needs a case in allowed and open, or those switches stop compiling, and a name
     * in destination for links to reach it.
     */
    public enum Destination { HUB, TICKETS, AUDIT, JOBS, MAP, JUSTICE }

    private StaffModuleNavigation() {
    }

    /** Active ou désactive les liens de navigation staff du document selon les capacités connues. */
    public static void applyAvailability(UiDocument document) {
        if (document == null) return;
        for (UiElement element : document.elements()) {
            // Elements without a recognised staff.nav action map to null and are left untouched.
            Destination destination = destination(element.attribute("data-action"));
            if (destination == null) continue;
            boolean available = allowed(destination);
            // The disabled attribute, aria-disabled and the is-inaccessible class are always set
            // together, so styling and accessibility stay in step.
            if (available) element.removeAttribute("disabled");
            else element.setAttribute("disabled", "disabled");
            element.setAttribute("aria-disabled", Boolean.toString(!available));
            element.setClass("is-inaccessible", !available);
        }
    }

    public static boolean allowed(Destination destination) {
        if (destination == null) return false;
        return switch (destination) {
            case HUB -> StaffCapabilityClientState.mayAccept(StaffCapability.STAFF_HUB);
            case TICKETS -> StaffCapabilityClientState.allowsOrLegacy(
                    StaffCapability.HELPOP, HelpopClientState.authorized());
            case AUDIT -> StaffCapabilityClientState.mayAccept(StaffCapability.AUDIT_LOG);
            case JOBS -> StaffCapabilityClientState.mayAccept(StaffCapability.JOB_ADMIN);
            case MAP -> StaffCapabilityClientState.mayAccept(StaffCapability.ADMIN_MAP);
            case JUSTICE -> StaffCapabilityClientState.mayAccept(StaffCapability.JUSTICE);
        };
    }

    public static boolean open(class_310 client, Destination destination) {
        // Defaults the origin to STAFF_HUB, so a back action from the opened module returns to the
        // hub.
        return open(client, destination, StaffScreenOrigin.STAFF_HUB);
    }

    public static boolean open(class_310 client, Destination destination, StaffScreenOrigin origin) {
        // Returns false without acting unless the client, field_1724 and its field_3944 are all
        // present.
        if (client == null || client.field_1724 == null || client.field_1724.field_3944 == null || destination == null) return false;
        return switch (destination) {
            case HUB -> {
                StaffHubRuntimeTrace.requested("STAFF_MODULE_RETURN");
                yield command(client, StaffCapability.STAFF_HUB, "renrenix panel");
            }
            case TICKETS -> openTickets(client, origin);
            case AUDIT -> command(client, StaffCapability.AUDIT_LOG, "logs");
            case JOBS -> command(client, StaffCapability.JOB_ADMIN, "jobadmin");
            case MAP -> openMap();
            case JUSTICE -> command(client, StaffCapability.JUSTICE, "renrenix panel justice");
        };
    }

    private static boolean openTickets(class_310 client, StaffScreenOrigin origin) {
        // Same test as allowed(TICKETS), so a link left enabled by applyAvailability also opens
        // here.
        if (!StaffCapabilityClientState.allowsOrLegacy(StaffCapability.HELPOP, HelpopClientState.authorized())) return false;
        client.method_1507(new HelpopTicketScreen(
                origin == null ? StaffScreenOrigin.STAFF_HUB : origin));
        return true;
    }

    private static boolean openMap() {
        if (!StaffCapabilityClientState.mayAccept(StaffCapability.ADMIN_MAP)) return false;
        // The result comes from AdminMapClientState.requestOpen and may be false even when the
        // capability check passes.
        return AdminMapClientState.requestOpen();
    }

    private static boolean command(class_310 client, StaffCapability capability, String command) {
        if (!StaffCapabilityClientState.mayAccept(capability)) return false;
        // Returns true once the command text is handed over; the server still decides the outcome.
        client.field_1724.field_3944.method_45730(command);
        return true;
    }

    private static Destination destination(String action) {
        if (action == null || !action.startsWith("staff.nav.")) return null;
        // Example: "staff.nav.jobs" strips the prefix to "jobs" and gives JOBS; "staff.nav.other"
        // gives null.
        return switch (action.substring("staff.nav.".length())) {
            case "hub" -> Destination.HUB;
            case "tickets" -> Destination.TICKETS;
            case "audit" -> Destination.AUDIT;
            case "jobs" -> Destination.JOBS;
            case "map" -> Destination.MAP;
            case "justice" -> Destination.JUSTICE;
            default -> null;
        };
    }
}
