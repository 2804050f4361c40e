/*
 * Keeps the client's help-request ticket list and binds the panel key to the staff hub. readSync
 * decodes a server snapshot, then on the client thread stores tickets only when both the legacy
 * flag and the HELPOP capability allow it, refreshes or closes staff screens, and pushes newly
 * seen active tickets to HelpopTicketNotificationHud. Readers go through authorized and tickets,
 * which hide stored data whenever the combined permission check fails.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.HelpopTicketScreen;
import fr.renrenix.rp.client.screen.StaffHubScreen;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.client.staff.StaffHubRuntimeTrace;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffSensitiveCacheRegistry;
import fr.renrenix.rp.staff.StaffCapability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * F4 closes an open staff screen, otherwise requests the staff hub while
 * connected.
 */
public final class HelpopClientState {
	private static volatile boolean legacyAuthorized;
	/**
	 * Volatile and replaced wholesale with immutable lists, so readers on other threads see either
	 * the old snapshot or the new one.
	 */
	private static volatile List<TicketView> tickets = List.of();
	private static class_304 toggle;

	private HelpopClientState() {
	}

	public static void register() {
		HelpopTicketNotificationHud.register();
		toggle = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.renrenix_rp.helpop_panel",
				class_3675.class_307.field_1668,
				293,
				"key.categories.renrenix_rp"));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Loops until method_1436 returns false, so each pass is handled separately within the
			// same tick.
			while (toggle.method_1436()) {
				if (StaffHubScreen.isStaffSurface(client.field_1755)) {
					client.method_1507(null);
					continue;
				}
				if (client.field_1724 == null || client.field_1724.field_3944 == null) {
					continue;
				}
				requestStaffHub(client);
			}
		});
	}

	public static void clear() {
		legacyAuthorized = false;
		tickets = List.of();
		HelpopTicketNotificationHud.clear();
	}

	public static void clearSensitiveTickets() {
		legacyAuthorized = false;
		tickets = List.of();
		HelpopTicketNotificationHud.clear();
	}

	public static void readSync(class_310 client, class_2540 buf) {
		boolean nextAuthorized = buf.readBoolean();
		boolean notify = buf.readBoolean();
		// Clamped to 0..32 before allocating, so an announced 500 reads 32 entries and a negative
		// count reads none.
		int count = Math.min(32, Math.max(0, buf.method_10816()));
		List<TicketView> updated = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			updated.add(new TicketView(
					buf.method_10816(),
					buf.method_10800(64),
					buf.method_10800(256),
					buf.readLong(),
					buf.method_10800(16),
					buf.method_10800(64)));
		}

		client.execute(() -> {
			legacyAuthorized = nextAuthorized;
			boolean acceptTickets = nextAuthorized
					&& StaffCapabilityClientState.mayAccept(StaffCapability.HELPOP);
			// Previous ids are captured before tickets is replaced, so only ids absent from the
			// last snapshot count as new.
			Set<Integer> previousIds = tickets.stream()
					.map(TicketView::id)
					.collect(Collectors.toSet());
			tickets = acceptTickets ? List.copyOf(updated) : List.of();
			// A restricted staff screen is closed only in this case; once capabilities are known,
			// a false legacy flag alone leaves the screen open.
			if (!StaffCapabilityClientState.known()
					&& !nextAuthorized
					&& isRestrictedStaffSurface(client.field_1755)) {
				client.method_1507(null);
			} else if (acceptTickets
					&& client.field_1755 instanceof HelpopTicketScreen screen) {
				screen.applyNetworkTicketSnapshot();
			}
			// New active tickets are shown oldest first, with ties broken by id; the sound plays
			// whenever these four conditions hold, even if no ticket passes the filters.
			if (notify && acceptTickets && client.field_1724 != null && !updated.isEmpty()) {
				updated.stream()
						.filter(TicketView::active)
						.filter(ticket -> !previousIds.contains(ticket.id()))
						.sorted(Comparator.comparingLong(TicketView::createdAt)
								.thenComparingInt(TicketView::id))
						.forEach(HelpopTicketNotificationHud::show);
				client.field_1724.method_5783(class_3417.field_14793.comp_349(), 0.65F, 1.35F);
			}
		});
	}

	public static boolean authorized() {
		return StaffCapabilityClientState.allowsOrLegacy(StaffCapability.HELPOP, legacyAuthorized);
	}

	public static List<TicketView> tickets() {
		// The stored list is withheld whenever the combined check fails, even if it is non-empty.
		return authorized() ? tickets : List.of();
	}

	public static void requestStaffHub(class_310 client) {
		StaffHubRuntimeTrace.requested("F4");
		StaffScreenNavigation.requestHub(client);
	}

	static boolean isRestrictedStaffSurface(class_437 screen) {
		return StaffSensitiveCacheRegistry.isStaffSurface(screen);
	}

	public record TicketView(
			int id,
			String requesterName,
			String message,
			long createdAt,
			String status,
			String assigneeName) {
		public boolean active() {
			// Statuses outside both sets, such as an unknown string or null, are neither active
			// nor resolved.
			return "open".equals(status) || "taken".equals(status) || "waiting".equals(status);
		}

		public boolean resolved() {
			return "closed".equals(status) || "refused".equals(status);
		}
	}
}
