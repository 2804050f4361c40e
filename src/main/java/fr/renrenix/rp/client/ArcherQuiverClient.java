/*
 * Mirrors the server's quiver state on the client. Each STATE packet replaces the snapshot, the
 * enabled flag, the mastery and the selected slot, and builds a one-item example stack for each
 * row from the matching player slot. Hooks registered with ArcherQuiverAccess and
 * ArcherQuiverManager read these fields, so shared code can check permission and selection and
 * resolve an arrow locally for the client player. Outgoing actions go through request, which
 * validates them and sends them. OPEN_GUARD records open requests and is consulted when a state
 * asks to open the quiver. Connection init and disconnect reset everything.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.ui.RenrenixInventoryLayout;
import fr.renrenix.rp.client.ui.InventoryCompanionHost;
import fr.renrenix.rp.items.ArcherArrowItem;
import fr.renrenix.rp.jobs.archer.ArcherQuiverAccess;
import fr.renrenix.rp.jobs.archer.ArcherQuiverInventory;
import fr.renrenix.rp.jobs.archer.ArcherQuiverManager;
import fr.renrenix.rp.jobs.archer.ArcherQuiverProtocol;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_490;
import net.minecraft.class_7923;

/** Client actions for arrow choice; the server remains the source of truth. */
public final class ArcherQuiverClient {
	/**
	 * selectedSlot is -1 when no row is selected; hasSelection is false in automatic mode.
	 */
	private static int selectedSlot = -1;
	private static boolean hasSelection;
	private static boolean selectedUsable;
	private static int mastery = 1;
	private static boolean enabled;
	private static ArcherQuiverProtocol.State snapshot;
	private static List<class_1799> rowExamples = List.of();
	private static boolean initialized;
	private static class_304 key;
	private static final ArcherQuiverOpenGuard OPEN_GUARD = new ArcherQuiverOpenGuard();

	private ArcherQuiverClient() {
	}

	/** Registers the key binding, the client-side resolvers and the quiver state receiver. */
	public static void initialize() {
		// Prevents registering the key binding and handlers a second time.
		if (initialized) return;
		initialized = true;
		// The key starts unbound (code -1).
		key = KeyBindingHelper.registerKeyBinding(new class_304("Carquois : choisir une munition",
				class_3675.class_307.field_1668, -1, "key.categories.renrenix_rp"));
		// Grants permission only to the local player, and only while enabled and not downed.
		ArcherQuiverAccess.clientPermission(player -> enabled && player == class_310.method_1551().field_1724
				&& !DeathClientState.isDowned());
		ArcherQuiverManager.clientSelection(player -> hasSelection && player == class_310.method_1551().field_1724);
		// Returns an empty stack for other players or when disabled. The filter accepts a stack
		// only if the selected row was usable; for an ArcherArrowItem, its type must also be
		// unlocked at the current mastery, while other items pass.
		ArcherQuiverManager.clientResolver((player, weapon) -> enabled() && player == class_310.method_1551().field_1724
				? ArcherQuiverInventory.resolve(player, weapon, selectedSlot, stack -> {
					if (!selectedUsable) return false;
					class_1792 item = stack.method_7909();
					return !(item instanceof ArcherArrowItem arrow) || arrow.type().unlocked(true, mastery);
				}) : class_1799.field_8037);
		ClientPlayNetworking.registerGlobalReceiver(ArcherQuiverProtocol.STATE, (client, handler, buf, sender) -> {
			ArcherQuiverProtocol.State state = ArcherQuiverProtocol.readState(buf);
			// A state that fails to decode is ignored.
			if (state == null) return;
			client.execute(() -> {
				// Drops states from a replaced connection, and states that arrive before the
				// player exists.
				if (client.method_1562() != handler || client.field_1724 == null) return;
				snapshot = state;
				enabled = state.enabled();
				mastery = state.mastery();
				hasSelection = !state.automatic();
				// Selection resets before the loop; only a row flagged as selected sets it again,
				// so with no such row it stays -1.
				selectedSlot = -1;
				selectedUsable = false;
				List<class_1799> examples = new ArrayList<>();
				for (ArcherQuiverProtocol.Row row : state.rows()) {
					// A row slot outside the player's slot list yields an empty example.
					class_1799 actual = row.slot() < client.field_1724.field_7498.field_7761.size()
							? client.field_1724.field_7498.field_7761.get(row.slot()).method_7677() : class_1799.field_8037;
					// The example is kept only when the item's registry id string equals
					// row.item(); it is copied and set to one item.
					class_1799 copy = !actual.method_7960()
							&& class_7923.field_41178.method_10221(actual.method_7909()).toString().equals(row.item())
							? actual.method_7972() : class_1799.field_8037;
					if (!copy.method_7960()) copy.method_7939(1);
					examples.add(copy);
					if (row.selected()) {
						// Stored as row.slot() minus 56; for example, slot 58 gives 2, which is
						// the value passed to ArcherQuiverInventory.resolve.
						selectedSlot = row.slot() - 56;
						selectedUsable = row.usable();
					}
				}
				rowExamples = List.copyOf(examples);
				// Opens only when the state asks for it and the guard acknowledges, given the
				// current screen, whether the quiver drawer is already open, and whether limited
				// inventory is in use with no screen or a class_490 screen.
				boolean open = state.open() && OPEN_GUARD.acknowledge(client.field_1755, quiverDrawerOpen(client),
						LimitedInventoryClient.usesLimitedInventory()
								&& (client.field_1755 == null || client.field_1755 instanceof class_490));
				if (!state.enabled()) OPEN_GUARD.clear();
				// When the server asks to open but the client does not use limited inventory, a
				// chat message explains where the quiver is instead.
				if (state.open() && state.enabled() && !LimitedInventoryClient.usesLimitedInventory()) explainInventoryMode(client);
				if (open && state.enabled()) {
					// Opens a class_490 screen if one is not shown, then opens the quiver drawer
					// in it.
					if (!(client.field_1755 instanceof class_490)) client.method_1507(new class_490(client.field_1724));
					if (client.field_1755 instanceof InventoryCompanionHost host && host.renrenixRp$inventoryView() != null) {
						host.renrenixRp$inventoryView().openQuiver();
					}
				}
				// Any open inventory view is notified of every state change, not only of opens.
				if (client.field_1755 instanceof InventoryCompanionHost host && host.renrenixRp$inventoryView() != null) {
					host.renrenixRp$inventoryView().onQuiverStateChanged();
				}
			});
		});
		ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The while loop handles every queued key press in one tick; each press sends action
			// 0, but only with no screen or a class_490 screen.
			while (key.method_1436()) if (client.field_1724 != null
					&& (client.field_1755 == null || client.field_1755 instanceof class_490)) {
				request(0, 0L, -1);
			}
		});
	}

	/**
	 * Silently drops the request when it fails validation, when there is no connection, or when
	 * the server cannot receive the channel. Actions used in this class are 0 (open), 1 (select a
	 * row at a revision), 3 (a slot with no row) and 4.
	 */
	public static void request(int action, long revision, int row) {
		if (!ArcherQuiverProtocol.validRequest(action, row)
				|| class_310.method_1551().method_1562() == null
				|| !ClientPlayNetworking.canSend(ArcherQuiverProtocol.REQUEST)) return;
		// Without limited inventory, opening is explained in chat and no packet is sent.
		if (action == 0 && !LimitedInventoryClient.usesLimitedInventory()) {
			explainInventoryMode(class_310.method_1551());
			return;
		}
		if (action == 0) {
			class_310 client = class_310.method_1551();
			// Opens the drawer locally when possible, otherwise waits for the server to confirm.
			if (enabled() && client.field_1755 instanceof InventoryCompanionHost host) {
				host.renrenixRp$inventoryView().openQuiver();
				// After opening the drawer locally, the action sent becomes 4; otherwise the guard
				// records the request and the server's state decides.
				action = 4;
			} else OPEN_GUARD.requested(client.field_1755, quiverDrawerOpen(client));
		}
		class_2540 buf = PacketByteBufs.create();
		ArcherQuiverProtocol.writeRequest(buf, new ArcherQuiverProtocol.Request(action, revision, row));
		ClientPlayNetworking.send(ArcherQuiverProtocol.REQUEST, buf);
	}

	private static void explainInventoryMode(class_310 client) {
		if (client.field_1724 != null) client.field_1724.method_7353(RpText.info(
				"Le carquois est accessible dans l’inventaire de survie."), false);
	}

	private static boolean quiverDrawerOpen(class_310 client) {
		return client.field_1755 instanceof InventoryCompanionHost host
				&& host.renrenixRp$inventoryView() != null
				&& host.renrenixRp$inventoryView().drawer()
				== RenrenixInventoryLayout.Drawer.QUIVER;
	}

	public static ArcherQuiverProtocol.State state() { return snapshot; }
	public static List<class_1799> examples() {
		// Returns fresh copies so callers cannot alter the stored examples.
		return rowExamples.stream().map(class_1799::method_7972).toList();
	}

	/**
	 * A slot that matches a row sends a select with the snapshot revision, but only if the row is
	 * usable. A slot that matches no row sends action 3. Nothing is sent when disabled or when
	 * there is no snapshot yet.
	 */
	public static void selectSlot(int screenSlot) {
		if (!enabled() || snapshot == null) return;
		for (int row = 0; row < snapshot.rows().size(); row++) {
			ArcherQuiverProtocol.Row entry = snapshot.rows().get(row);
			if (entry.slot() == screenSlot) {
				if (entry.usable()) {
					request(1, snapshot.revision(), row);
				}
				return;
			}
		}
		request(3, 0L, -1);
	}

	public static boolean enabled() {
		return ArcherQuiverAccess.enabled(class_310.method_1551().field_1724);
	}

	private static void clear() {
		// Restores the defaults, with mastery back to 1 and the guard cleared as well.
		selectedSlot = -1;
		hasSelection = false;
		selectedUsable = false;
		enabled = false;
		mastery = 1;
		snapshot = null;
		rowExamples = List.of();
		OPEN_GUARD.clear();
	}
}
