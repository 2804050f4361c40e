/*
 * Builds the HUD's view of one wand from its NBT, with one slot per rank slot. Each slot is
 * resolved through the supplied lookup or replaced by a placeholder. The mana reading is marked
 * known only when both mana tags are present and the capacity is positive. Previous, current and
 * next wrap around the slot list.
 */
package fr.renrenix.rp.client.magic;

import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicRankMigration;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.MagicWandCapacityPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2487;

/**
 * Summary of one wand's spell slots and mana.
 *
 * The slot count comes from the wand's rank. Empty and unavailable slots keep
 * their index instead of being collapsed, reordered or replaced.
 */
public record MagicSpellHudModel(List<Slot> slots, int selected, int mana, int capacity, boolean chargeKnown) {
	public MagicSpellHudModel {
		slots = List.copyOf(slots);
		if (slots.isEmpty()) throw new IllegalArgumentException("A wand must expose its actual slots");
		// A selection outside the slot list falls back to the first slot instead of failing.
		selected = selected >= 0 && selected < slots.size() ? selected : 0;
	}

	public static MagicSpellHudModel read(class_2487 nbt, Function<String, Slot> spells) {
		return read(nbt, spells, true);
	}

	public static MagicSpellHudModel read(class_2487 nbt, Function<String, Slot> spells, boolean etherKnown) {
		MagicTier tier = MagicRankMigration.read(nbt);
		List<Slot> slots = new ArrayList<>();
		for (int i = 0; i < tier.spellSlots(); i++) {
			String id = nbt == null ? "" : nbt.method_10558("Spell" + i);
			Slot resolved = id.isBlank() ? null : spells.apply(id);
			// Ether spells are hidden when ether is not known: they appear as an unavailable slot
			// that keeps the stored id.
			if (!etherKnown && resolved != null && resolved.elementIndex() == MagicElement.ETHER.ordinal()) {
				resolved = null;
			}
			// Placeholders use element index -1, so available() is false for both empty and
			// unresolved slots.
			slots.add(resolved != null ? resolved : new Slot(id, id.isBlank() ? "Emplacement vide" : "Sort indisponible", -1));
		}
		// 3 is the int tag type
		boolean known = nbt != null && nbt.method_10573("WandMana", 3)
			&& nbt.method_10573("WandEffectiveManaCapacity", 3)
			&& nbt.method_10550("WandEffectiveManaCapacity") > 0;
		int capacity = known ? MagicWandCapacityPolicy.withHolderCapacity(
			new MagicWandCapacityPolicy.State(tier.maxMana(), tier.maxMana(), 0),
			nbt.method_10550("WandEffectiveManaCapacity")).effectiveCapacity() : 0;
		// Mana is clamped to 0..capacity, so chargeRatio stays within 0..1.
		int mana = known ? Math.max(0, Math.min(capacity, nbt.method_10550("WandMana"))) : 0;
		return new MagicSpellHudModel(slots, nbt == null ? 0 : nbt.method_10550("SelectedSpellSlot"), mana, capacity, known);
	}

	public Slot current() { return slots.get(selected); }
	/**
	 * With three slots and selected 0, previous is index 2 (shown as number 3) and next is index 1
	 * (shown as number 2).
	 */
	public Slot previous() { return slots.get(Math.floorMod(selected - 1, slots.size())); }
	public Slot next() { return slots.get((selected + 1) % slots.size()); }
	public int previousNumber() { return Math.floorMod(selected - 1, slots.size()) + 1; }
	public int nextNumber() { return (selected + 1) % slots.size() + 1; }
	public float chargeRatio() { return chargeKnown ? mana / (float) Math.max(1, capacity) : 0.0F; }

	public record Slot(String id, String name, int elementIndex) {
		public boolean available() {
			return elementIndex >= 0;
		}
	}
}
