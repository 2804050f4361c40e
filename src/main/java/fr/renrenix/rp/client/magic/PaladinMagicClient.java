/*
 * Keeps the latest Paladin state and repertoire snapshots from the server and turns them into a
 * spell summary model. Snapshots are decoded on the network thread and stored on the client
 * thread, and both are reset when a connection starts or ends. When a repertoire snapshot exists,
 * it overrides the basic state for authorization, selection and mana.
 */
package fr.renrenix.rp.client.magic;

import fr.renrenix.rp.jobs.paladin.PaladinUltimatePolicy;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.PaladinMagicPolicy;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.network.PaladinMagicPayload;
import fr.renrenix.rp.network.PaladinRepertoirePayload;

import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

/** Client owner of the Paladin focus/HUD state and sacred right-click handling. */
public final class PaladinMagicClient {
	private static PaladinMagicPayload state = PaladinMagicPayload.LOCKED;
	private static PaladinRepertoirePayload repertoire;

	private PaladinMagicClient() {
	}

	public static void register() {
		ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		ClientPlayNetworking.registerGlobalReceiver(
			PaladinSacredMagic.CHANNEL,
			(client, handler, buffer, sender) -> {
				PaladinMagicPayload snapshot = PaladinMagicPayload.read(buffer);
				client.execute(() -> {
					// Applies the snapshot only if the receiving connection is still the current
					// one, so late packets from an old session are dropped.
					if (client.method_1562() == handler) {
						accept(snapshot);
					}
				});
			}
		);
		ClientPlayNetworking.registerGlobalReceiver(
			PaladinSacredMagic.REPERTOIRE_CHANNEL,
			(client, handler, buffer, sender) -> {
				PaladinRepertoirePayload snapshot = PaladinRepertoirePayload.read(buffer);
				client.execute(() -> {
					if (client.method_1562() == handler) {
						accept(snapshot);
					}
				});
			}
		);

		UseItemCallback.EVENT.register((player, world, hand) -> {
			class_1799 stack = player.method_5998(hand);
			// On the client side, a use with the focus sword gets one result type and every other
			// use gets the other, both carrying the same stack.
			return world.method_8608() && isFocus(player, stack)
				? class_1271.method_22427(stack)
				: class_1271.method_22430(stack);
		});
	}

	static void accept(PaladinMagicPayload snapshot) {
		state = snapshot;
	}

	static void accept(PaladinRepertoirePayload snapshot) {
		repertoire = snapshot;
	}

	static void clear() {
		state = PaladinMagicPayload.LOCKED;
		repertoire = null;
	}

	public static boolean authorized() {
		return repertoire == null ? state.authorized() : repertoire.authorized();
	}

	public static boolean active(class_1657 player) {
		return authorized() && player != null && !PaladinSacredMagic.heldSword(player).method_7960();
	}

	public static boolean isFocus(class_1657 player, class_1799 stack) {
		// Compares by reference, so only the exact stack instance returned as the held sword
		// counts, not an equal copy.
		return active(player) && PaladinSacredMagic.heldSword(player) == stack;
	}

	public static String selectedSpell() {
		return PaladinMagicPolicy.selectedSpell(repertoire == null ? state.selectedSlot() : repertoire.selectedSlot());
	}

	public static MagicSpellHudModel model() {
		// Without a repertoire, the first five policy spells are shown. With one, bit i of
		// availableMask keeps REPERTOIRE entry i, so mask 0b101 keeps entries 0 and 2.
		List<String> ids = repertoire == null
			? PaladinMagicPolicy.SPELLS.subList(0, 5)
			: IntStream.range(0, PaladinMagicPolicy.REPERTOIRE.size())
				.filter(i -> (repertoire.availableMask() & (1 << i)) != 0)
				.mapToObj(PaladinMagicPolicy.REPERTOIRE::get)
				.toList();
		// The model rejects an empty slot list, so the first repertoire entry is shown when the
		// mask selects none.
		if (ids.isEmpty()) ids = List.of(PaladinMagicPolicy.REPERTOIRE.get(0));
		return new MagicSpellHudModel(ids.stream().map(id -> {
			MagicSpell spell = MagicSpells.get(id);
			// Ids unknown to MagicSpells get a Lumiere slot named by the ultimate policy.
			return spell == null
				? new MagicSpellHudModel.Slot(id, PaladinUltimatePolicy.name(id), MagicElement.LUMIERE.ordinal())
				: new MagicSpellHudModel.Slot(spell.id(), spell.displayName(), spell.element().ordinal());
		}).toList(),
			Math.max(0, ids.indexOf(selectedSpell())), repertoire == null ? state.mana() : repertoire.mana(),
			200, authorized());
	}
}
