/*
 * Keeps a persisted list of player help requests that staff handle from a panel, stored as
 * pretty-printed JSON and reloaded through SafeJsonStorage on every operation. create checks a
 * player's message, rejects a second active request from the same player, assigns the next id and
 * saves. handleAction loads the same data and lets staff claim a ticket, teleport to or bring the
 * requester, or finish the ticket. Each change, plus a periodic tick, sends a fresh snapshot to
 * every online player through sync, and only players allowed to use the staff panel receive rows.
 * "open" and "taken" count as active, and "closed" and "refused" count as resolved.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class HelpopTicketManager {
	public static final int MAX_MESSAGE_LENGTH = 256;
	/**
	 * Number of resolved tickets retainedTickets keeps, newest closedAt first; active tickets
	 * never count against it.
	 */
	static final int MAX_CLOSED_HISTORY = 128;
	/**
	 * Total rows snapshotTickets returns for one sync packet, with active tickets filling slots
	 * before resolved ones.
	 */
	private static final int MAX_VISIBLE = 32;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Counter advanced only by tick, so the periodic broadcast runs on its own schedule regardless
	 * of syncs triggered by actions.
	 */
	private static int syncTicks;
	private HelpopTicketManager() {}
	public static int create(class_3222 player, String rawMessage) {
		// Null becomes empty and fails the length check below; trimming comes first, so "  ab  "
		// measures 2 characters and is rejected.
		String message = rawMessage == null ? "" : rawMessage.trim();
		if (message.length() < 4) {
			player.method_7353(RpText.error("Décrivez votre problème après /helpop."), false);
			return 0;
		}
		if (message.length() > MAX_MESSAGE_LENGTH) {
			player.method_7353(RpText.error("Votre demande est trop longue (maximum 256 caractères)."), false);
			return 0;
		}
		// The one-request rule compares the stored UUID string against tickets whose status is
		// still open or taken.
		Data data = load(player.method_5682());
		for (Ticket ticket : data.tickets) {
			if (ticket.requesterUuid.equals(player.method_5667().toString()) && ticket.isActive()) {
				player.method_7353(RpText.error("Vous avez déjà un ticket ouvert. Un membre du staff va s'en charger."), false);
				return 0;
			}
		}
		Ticket ticket = new Ticket();
		// normalize on load raises nextId above every stored id, so new ids do not collide with
		// existing ones.
		ticket.id = data.nextId++;
		ticket.requesterUuid = player.method_5667().toString();
		ticket.requesterName = player.method_5477().getString();
		ticket.message = message;
		ticket.createdAt = System.currentTimeMillis();
		data.tickets.add(ticket);
		if (!save(player.method_5682(), data)) {
			// The storage keeps the unsaved data cached, so the ticket is taken back out of it.
			data.tickets.remove(ticket);
			player.method_7353(RpText.error("Votre ticket n’a pas pu être enregistré. Réessayez plus tard."), false);
			return 0;
		}
		player.method_7353(RpText.success("Oui, votre ticket a été ouvert. Restez disponible."), false);
		player.method_17356(class_3417.field_14622.comp_349(), class_3419.field_15248, 0.55F, 1.25F);
		// Passing true sets the second boolean of every sync packet, marking this update as caused
		// by a new request.
		broadcast(player.method_5682(), true);
		// Ids start at 1, so a successful call returns a positive id and every rejection returns
		// 0.
		return ticket.id;
	}
	public static void handleAction(class_3222 staff, int ticketId, String rawAction) {
		// A denied player is still sent a sync, which carries authorized=false and an empty list.
		if (!canUsePanel(staff)) {
			staff.method_7353(RpText.error("Le panneau HelpOP nécessite le mode staff."), false);
			sync(staff, false);
			return;
		}
		// Locale.ROOT keeps matching independent of the server locale; a null action becomes empty
		// and lands in default.
		String action = rawAction == null ? "" : rawAction.toLowerCase(Locale.ROOT);
		Data data = load(staff.method_5682());
		Ticket ticket = data.tickets.stream().filter(entry -> entry.id == ticketId).findFirst().orElse(null);
		if (ticket == null) {
			staff.method_7353(RpText.error("Ce ticket n'existe plus."), false);
			broadcast(staff.method_5682(), false);
			return;
		}
		if (!ticket.isActive()) {
			staff.method_7353(RpText.error("Ce ticket est déjà clôturé. Son dossier reste consultable."), false);
			sync(staff, false);
			return;
		}
		// The requester is looked up among online players and may be null; accept tolerates that,
		// while goto and bring stop before claiming.
		class_3222 requester = player(staff.method_5682(), ticket.requesterUuid);
		switch (action) {
			case "accept" -> {
				// claim only changes the ticket in memory; the shared save at the end of the
				// method persists accept, goto and bring.
				if (!claim(ticket, staff)) {
					staff.method_7353(RpText.error("Ce ticket est déjà pris par " + ticket.assigneeName + "."), false);
					return;
				}
				notifyTaken(requester, staff, ticket);
				staff.method_7353(RpText.success("Vous avez pris en charge le ticket de " + ticket.requesterName + "."), false);
			}
			case "goto" -> {
				if (requester == null) {
					staff.method_7353(RpText.error(ticket.requesterName + " n'est plus connecté."), false);
					return;
				}
				if (!claim(ticket, staff)) {
					staff.method_7353(RpText.error("Ce ticket est pris par " + ticket.assigneeName + "."), false);
					return;
				}
				notifyTaken(requester, staff, ticket);
				// The position grant is registered before the teleport, with the requester's world
				// and position as the target.
				RenrenixSecurity.grantPosition(staff, SecurityCapability.TELEPORT,
					"renrenix_rp:helpop_goto", requester.method_51469(), requester.method_19538(), 1.0D, 2_000L);
				staff.method_14251(requester.method_51469(), requester.method_23317(), requester.method_23318(), requester.method_23321(), requester.method_36454(), requester.method_36455());
				staff.method_7353(RpText.success("Vous avez rejoint " + ticket.requesterName + "."), false);
			}
			case "bring" -> {
				if (requester == null) {
					staff.method_7353(RpText.error(ticket.requesterName + " n'est plus connecté."), false);
					return;
				}
				if (!claim(ticket, staff)) {
					staff.method_7353(RpText.error("Ce ticket est pris par " + ticket.assigneeName + "."), false);
					return;
				}
				notifyTaken(requester, staff, ticket);
				// Same as goto with roles swapped: the requester is granted the staff member's
				// position and then moved there.
				RenrenixSecurity.grantPosition(requester, SecurityCapability.TELEPORT,
					"renrenix_rp:helpop_bring", staff.method_51469(), staff.method_19538(), 1.0D, 2_000L);
				requester.method_14251(staff.method_51469(), staff.method_23317(), staff.method_23318(), staff.method_23321(), staff.method_36454(), staff.method_36455());
				requester.method_7353(RpText.info("Vous avez été téléporté auprès de " + staff.method_5477().getString() + "."), false);
				staff.method_7353(RpText.success("Vous avez amené " + ticket.requesterName + " auprès de vous."), false);
			}
			case "refuse" -> {
				if (!ownsOrUnassigned(ticket.assigneeUuid, staff.method_5667())) {
					staff.method_7353(RpText.error("Ce ticket est pris par " + ticket.assigneeName + "."), false);
					sync(staff, false);
					return;
				}
				// finishAndPersist saves by itself and restores the ticket on failure, so these
				// branches return instead of reaching the shared save below.
				if (!finishAndPersist(staff, data, ticket, "refused")) return;
				staff.method_7353(RpText.success("Vous avez refusé le ticket de " + ticket.requesterName + "."), false);
				if (requester != null) requester.method_7353(RpText.error("Votre ticket a été refusé par le staff."), false);
				broadcast(staff.method_5682(), false);
				return;
			}
			// "delete" takes the same path as "close" and records the "closed" resolution, so the
			// ticket remains in the archive.
			case "close", "delete" -> {
				if (!ownsOrUnassigned(ticket.assigneeUuid, staff.method_5667())) {
					staff.method_7353(RpText.error("Ce ticket est pris par " + ticket.assigneeName + "."), false);
					sync(staff, false);
					return;
				}
				if (!finishAndPersist(staff, data, ticket, "closed")) return;
				staff.method_7353(RpText.success("Vous avez fermé le ticket de " + ticket.requesterName + "."), false);
				if (requester != null) requester.method_7353(RpText.info("Votre ticket est maintenant fermé."), false);
				broadcast(staff.method_5682(), false);
				return;
			}
			default -> {
				return;
			}
		}
		// Reached only by accept, goto and bring, whose claims were applied to the loaded data in
		// memory.
		save(staff.method_5682(), data);
		broadcast(staff.method_5682(), false);
	}
	private static boolean claim(Ticket ticket, class_3222 staff) {
		return claimTicket(ticket, staff.method_5667(), staff.method_5477().getString());
	}
	/**
	 * Claiming again as the current assignee succeeds and rewrites the same values; a different
	 * assignee makes it fail with nothing changed.
	 */
	static boolean claimTicket(Ticket ticket, UUID staffUuid, String staffName) {
		if (ticket == null || !ticket.isActive() || !ownsOrUnassigned(ticket.assigneeUuid, staffUuid)) return false;
		ticket.assigneeUuid = staffUuid.toString();
		ticket.assigneeName = bounded(staffName, 64);
		ticket.status = "taken";
		return true;
	}
	static boolean finishTicket(Ticket ticket, UUID staffUuid, String staffName, String resolution, long now) {
		// All checks run before any write, so false leaves the ticket untouched; the assignee
		// fields are kept when the ticket is finished.
		if (ticket == null || !ticket.isActive() || now <= 0L || (!"closed".equals(resolution) && !"refused".equals(resolution)) || !ownsOrUnassigned(ticket.assigneeUuid, staffUuid)) return false;
		ticket.status = resolution;
		ticket.closedAt = now;
		ticket.closedByUuid = staffUuid.toString();
		ticket.closedByName = bounded(staffName, 64);
		return true;
	}
	private static boolean finishAndPersist(class_3222 staff, Data data, Ticket ticket, String resolution) {
		boolean saved = finishAndSave(data, ticket, staff.method_5667(), staff.method_5477().getString(), resolution, System.currentTimeMillis(), () -> save(staff.method_5682(), data));
		if (saved) return true;
		staff.method_7353(RpText.error("La clôture n’a pas été enregistrée. Le ticket reste ouvert."), false);
		sync(staff, false);
		return false;
	}
	static boolean finishAndSave(Data data, Ticket ticket, UUID staffUuid, String staffName, String resolution, long now, BooleanSupplier store) {
		// Copies every field that finishTicket and retainedTickets can change, so both the ticket
		// and the list can be restored if storing fails.
		String previousStatus = ticket.status;
		long previousClosedAt = ticket.closedAt;
		String previousClosedByUuid = ticket.closedByUuid;
		String previousClosedByName = ticket.closedByName;
		List<Ticket> previousTickets = data.tickets;
		if (!finishTicket(ticket, staffUuid, staffName, resolution, now)) return false;
		// retainedTickets builds a new list and leaves previousTickets intact for rollback; the
		// stored file therefore already excludes pruned history.
		data.tickets = retainedTickets(data.tickets);
		boolean saved = false;
		// If store throws, saved is still false, so the finally block rolls back before the
		// exception propagates.
		try {
			saved = store.getAsBoolean();
			return saved;
		} finally {
			if (!saved) {
				data.tickets = previousTickets;
				ticket.status = previousStatus;
				ticket.closedAt = previousClosedAt;
				ticket.closedByUuid = previousClosedByUuid;
				ticket.closedByName = previousClosedByName;
			}
		}
	}
	/** Keeps every active request and only a bounded archive of resolved tickets. */
	static List<Ticket> retainedTickets(List<Ticket> tickets) {
		// Everything not resolved, including unknown statuses, keeps its order and comes first.
		// Example: 130 resolved tickets with closedAt 1..130 keep 130 down to 3 and drop 1 and 2.
		List<Ticket> retained = new ArrayList<>(tickets.stream().filter(ticket -> !ticket.isResolved()).toList());
		retained.addAll(tickets.stream()
			.filter(Ticket::isResolved)
			.sorted(Comparator.comparingLong((Ticket ticket) -> ticket.closedAt).reversed())
			.limit(MAX_CLOSED_HISTORY)
			.toList());
		return retained;
	}
	/** Preserves active work and fills the remaining row slots with the newest closed dossiers. */
	static List<Ticket> snapshotTickets(List<Ticket> tickets) {
		// Active tickets are taken oldest first, up to 32, and resolved ones fill only the
		// remaining slots. Example: 20 active and 50 resolved give 20 plus the 12 most recently
		// closed. Unknown statuses are left out.
		List<Ticket> visible = new ArrayList<>(tickets.stream()
			.filter(Ticket::isActive)
			.sorted(Comparator.comparingLong(ticket -> ticket.createdAt))
			.limit(MAX_VISIBLE)
			.toList());
		visible.addAll(tickets.stream()
			.filter(Ticket::isResolved)
			.sorted(Comparator.comparingLong((Ticket ticket) -> ticket.closedAt).reversed())
			.limit(MAX_VISIBLE - visible.size())
			.toList());
		// The combined rows are reordered by creation time into one chronological list;
		// List.copyOf makes the result unmodifiable.
		visible.sort(Comparator.comparingLong(ticket -> ticket.createdAt));
		return List.copyOf(visible);
	}
	/** A staff member may act only on an unassigned ticket or one already assigned to them. */
	static boolean ownsOrUnassigned(String assigneeUuid, UUID staffUuid) {
		// Blank counts as unassigned because new tickets store "" as assigneeUuid; a null
		// staffUuid always fails.
		return staffUuid != null && (assigneeUuid == null || assigneeUuid.isBlank() || assigneeUuid.equals(staffUuid.toString()));
	}
	private static void notifyTaken(class_3222 requester, class_3222 staff, Ticket ticket) {
		if (requester == null) return;
		requester.method_7353(RpText.success("Votre ticket est pris en charge par " + staff.method_5477().getString() + "."), false);
		requester.method_17356(class_3417.field_14627, class_3419.field_15248, 0.65F, 1.15F);
	}
	public static void tick(MinecraftServer server) {
		// Broadcasts on every 40th call and then resets the counter to zero.
		if (++syncTicks >= 40) {
			syncTicks = 0;
			broadcast(server, false);
		}
	}
	public static void sync(class_3222 player) {
		sync(player, false);
	}
	private static void sync(class_3222 player, boolean newTicket) {
		// Players who cannot receive this channel get nothing, not even the authorization flag.
		if (!ServerPlayNetworking.canSend(player, RenrenixPackets.HELPOP_TICKET_SYNC)) return;
		// Permissions are always checked on the server; unauthorized players receive an empty list.
		boolean authorized = canUsePanel(player);
		class_2540 buf = new class_2540(Unpooled.buffer());
		buf.writeBoolean(authorized);
		buf.writeBoolean(newTicket);
		// Each sync reloads storage for its player, so one broadcast performs one load per online
		// player.
		List<Ticket> summaries = authorized ? snapshotTickets(load(player.method_5682()).tickets) : List.of();
		// The write order and string limits define the packet layout, so changing them changes
		// what the receiver must read.
		buf.method_10804(summaries.size());
		for (Ticket ticket : summaries) {
			buf.method_10804(ticket.id);
			buf.method_10788(ticket.requesterName, 64);
			buf.method_10788(ticket.message, MAX_MESSAGE_LENGTH);
			buf.writeLong(ticket.createdAt);
			buf.method_10788(ticket.status, 16);
			// A null assignee is written as "" so the string write always receives a value.
			buf.method_10788(ticket.assigneeName == null ? "" : ticket.assigneeName, 64);
		}
		ServerPlayNetworking.send(player, RenrenixPackets.HELPOP_TICKET_SYNC, buf);
	}
	private static void broadcast(MinecraftServer server, boolean newTicket) {
		for (class_3222 player : server.method_3760().method_14571()) sync(player, newTicket);
	}
	private static boolean canUsePanel(class_3222 player) {
		return RenrenixPermissions.canUseStaffPanel(player);
	}
	/** Bounds Java strings without splitting surrogate pairs so emojis remain valid in JSON. */
	static String bounded(String value, int maximumLength) {
		String clean = value == null ? "" : value.trim();
		if (clean.length() <= maximumLength) return clean;
		// A negative limit gives an empty string. Example: limit 3 on "ab😀" would cut between the
		// two surrogate halves, so end drops to 2 and "ab" is returned.
		int end = Math.max(0, maximumLength);
		// Never split inside an emoji or other surrogate pair; keep complete code points for JSON and packets.
		if (end > 0 && end < clean.length() && Character.isHighSurrogate(clean.charAt(end - 1)) && Character.isLowSurrogate(clean.charAt(end))) {
			end--;
		}
		return clean.substring(0, end);
	}
	private static class_3222 player(MinecraftServer server, String uuid) {
		try {
			// A malformed UUID string returns null, the same result as an offline player.
			return server.method_3760().method_14602(UUID.fromString(uuid));
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}
	private static Data load(MinecraftServer server) {
		// The storage keeps data cached, so the returned object can be the one later loads see;
		// this is why failed saves undo their in-memory changes.
		return SafeJsonStorage.load(file(server), GSON, Data.class, Data::new, Data::normalize, "helpop-tickets.json");
	}
	private static boolean save(MinecraftServer server, Data data) {
		return SafeJsonStorage.save(file(server), GSON, data, "helpop-tickets.json");
	}
	private static Path file(MinecraftServer server) {
		// The file sits in a renrenix-rp folder under the server path selected by the class_5218
		// constant.
		return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("helpop-tickets.json");
	}
	static final class Data {
		int nextId = 1;
		List<Ticket> tickets = new ArrayList<>();
		void normalize() {
			if (tickets == null) tickets = new ArrayList<>();
			// Entries without a requester are dropped because the one-request rule and requester
			// lookup depend on it.
			tickets.removeIf(ticket -> ticket == null || ticket.requesterUuid == null || ticket.requesterUuid.isBlank());
			for (Ticket ticket : tickets) {
				ticket.requesterName = bounded(ticket.requesterName, 64);
				ticket.message = bounded(ticket.message, MAX_MESSAGE_LENGTH);
				ticket.status = bounded(ticket.status, 16);
				ticket.assigneeName = bounded(ticket.assigneeName, 64);
				ticket.closedByName = bounded(ticket.closedByName, 64);
				// Status is bounded first, and a blank result becomes "open", so the ticket loads
				// as active. Other unknown statuses are kept and count as neither active nor
				// resolved.
				if (ticket.status.isBlank()) ticket.status = "open";
			}
			int max = tickets.stream().mapToInt(ticket -> ticket.id).max().orElse(0);
			// Example: stored ids 3 and 9 with nextId 5 give nextId 10.
			nextId = Math.max(nextId, max + 1);
		}
	}
	/**
	 * Stored as JSON by Gson; string fields default to "" so keys missing from the file stay
	 * non-null. Status moves from open to taken to closed or refused.
	 */
	static final class Ticket {
		int id;
		String requesterUuid = "";
		String requesterName = "";
		String message = "";
		long createdAt;
		String status = "open";
		String assigneeUuid = "";
		String assigneeName = "";
		long closedAt;
		String closedByUuid = "";
		String closedByName = "";
		boolean isActive() {
			return "open".equals(status) || "taken".equals(status);
		}
		boolean isResolved() {
			return "closed".equals(status) || "refused".equals(status);
		}
	}
}
