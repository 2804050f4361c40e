/*
 * Keeps a magic wand's whole state in its stack NBT: tier, stored spells, selected slot, charge,
 * physical and effective capacity, mastery progress and element. Most accessors call normalize
 * first. normalize migrates the tier, applies durability rules, recomputes capacity and charge
 * through MagicWandCapacityPolicy and fills in a default element, so reading a value can rewrite
 * the tag. On the server, a right click either recharges from a mana crystal in the other hand,
 * cycles the spell slot when sneaking, or hands off to MagicManager.cast. Each inventory tick
 * re-syncs effective capacity to the holder; the peek methods read without writing, for display.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.client.magic.MagicSpellHudState;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeEffects;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicMastery;
import fr.renrenix.rp.magic.MagicRankMigration;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.MagicWandCapacityPolicy;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class MagicWandItem extends class_1792 {
	/**
	 * Bounds raw slot indices in setSpell and getSpell whatever the tier; only the tier's
	 * spellSlots decides which slots can be selected.
	 */
	public static final int MAX_SPELLS = 6;
	/**
	 * synchronizeDurability pulls a destructible wand whose damage has reached this value back to
	 * MAX_DURABILITY - DURABILITY_PER_CAST, which is 2399.
	 */
	public static final int MAX_DURABILITY = 2400;
	public static final int DURABILITY_PER_CAST = 1;

	private static final String SELECTED_SLOT = "SelectedSpellSlot";
	/**
	 * Spell slot n is stored under this prefix plus n, so slot 0 uses the key "Spell0".
	 */
	private static final String SPELL_PREFIX = "Spell";
	private static final String TIER = "Tier";
	private static final String WAND_MANA = "WandMana";
	private static final String WAND_MANA_CAPACITY = "WandManaCapacity";
	private static final String EFFECTIVE_MANA_CAPACITY = "WandEffectiveManaCapacity";
	private static final String WAND_PROGRESS = "WandProgress";
	private static final String ELEMENT = "Element";

	public MagicWandItem(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		return RpText.readable(super.method_7864(stack).getString());
	}

	/**
	 * Runs only on the server. A crystal recharge in the other hand takes priority; otherwise
	 * sneaking cycles the slot and a normal click casts.
	 */
	@Override
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		class_1799 stack = user.method_5998(hand);
		if (world.field_9236) {
			return class_1271.method_22427(stack);
		}
		if (!(user instanceof class_3222 player)) {
			return class_1271.method_22430(stack);
		}
		if (!MagicManager.canUseMagicWand(player)) {
			player.method_7353(RpText.error("Vous n'avez pas les compétences pour utiliser un bâton de magie."), true);
			return class_1271.method_22431(stack);
		}
		// rechargeWand also returns true for a wand that is already full, so holding a crystal in
		// the other hand ends the click without casting even then.
		class_1799 opposite = player.method_5998(hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808);
		if (opposite.method_31574(ModItems.CRISTAL_MANA) && ManaCrystalItem.rechargeWand(player, opposite, stack)) {
			return class_1271.method_22427(stack);
		}
		// Syncs capacity with the player's current mastery and aptitudes before the wand is cycled
		// or cast.
		normalize(stack, player);
		if (player.method_5715()) {
			int previousSlot = getSelectedSlot(stack);
			int slot = cycleSelectedSlot(stack);
			// With a single-slot tier, (0 + 1) % 1 stays 0, so no sound is played.
			if (slot != previousSlot) {
				player.method_17356(class_3417.field_26980, class_3419.field_15248, 0.28f, 1.35f);
			}

			MagicSpell spell = MagicSpells.get(getSpell(stack, slot));
			String label = MagicItemPresentation.spellName(spell, MagicManager.hasEtherAccess(player));
			// Slots are shown 1-based, so internal slot 0 reads "Sort 1".
			player.method_7353(RpText.readable("Sort " + (slot + 1) + " : " + label, class_124.field_1065), true);
			return class_1271.method_22427(stack);
		}
		MagicManager.cast(player, stack);
		return class_1271.method_22427(stack);
	}

	@Override
	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
		// Uses the player-free normalize and reads ether access from client HUD state, so the
		// capacity shown is whatever was last stored on the stack.
		normalize(stack);
		MagicTier tier = getTier(stack);
		MagicElement element = getElement(stack);
		int selected = getSelectedSlot(stack);
		boolean etherAuthorized = MagicSpellHudState.etherAuthorized();
		tooltip.add(RpText.readable("Bâton arcanique d'Renrenix", class_124.field_1065));
		tooltip.add(RpText.readable("Rang : " + tier.displayName(), tier.color()));
		tooltip.add(MagicItemPresentation.affinityTooltip(element, etherAuthorized));
		tooltip.add(RpText.readable("Charge arcanique : " + getMana(stack) + "/" + getCapacity(stack), class_124.field_1075));
		// A tier with no positive progress requirement is shown as fully mastered.
		if (tier.progressRequired() > 0) {
			tooltip.add(RpText.readable("Maîtrise : " + getProgress(stack) + "/" + tier.progressRequired(), class_124.field_1080));
		} else {
			tooltip.add(RpText.readable("Maîtrise : accomplie", class_124.field_1065));
		}
		// Lists only the tier's slots, even though up to MAX_SPELLS may be stored.
		for (int slot = 0; slot < tier.spellSlots(); slot++) {
			MagicSpell spell = MagicSpells.get(getSpell(stack, slot));
			tooltip.add(MagicItemPresentation.wandSlotTooltip(spell, slot, slot == selected, etherAuthorized));
		}
		tooltip.add(RpText.readable("Accroupi + clic droit : changer de sort.", class_124.field_1063));
		tooltip.add(RpText.readable("Clic droit : incanter, puis le sort part après son délai.", class_124.field_1063));
	}

	@Override
	public boolean method_7886(class_1799 stack) {
		return false;
	}

	/** Garantit les clés NBT obligatoires et la cohérence de l'emplacement sélectionné. */
	public static void normalize(class_1799 stack) {
		class_2487 nbt = stack.method_7948();
		MagicTier tier = MagicRankMigration.apply(nbt);
		nbt.method_10582(TIER, tier.id());
		synchronizeDurability(stack, tier);
		MagicWandCapacityPolicy.State capacity = MagicWandCapacityPolicy.normalize(tier.maxMana(),
				legacyManaCapacity(tier),
				nbt.method_10545(WAND_MANA_CAPACITY) ? nbt.method_10550(WAND_MANA_CAPACITY) : null,
				nbt.method_10545(WAND_MANA) ? nbt.method_10550(WAND_MANA) : null,
				nbt.method_10545(EFFECTIVE_MANA_CAPACITY) ? nbt.method_10550(EFFECTIVE_MANA_CAPACITY) : null);
		nbt.method_10569(WAND_MANA_CAPACITY, capacity.physicalCapacity());
		nbt.method_10569(EFFECTIVE_MANA_CAPACITY, capacity.effectiveCapacity());
		nbt.method_10569(WAND_MANA, capacity.mana());
		if (!nbt.method_10545(ELEMENT)) {
			nbt.method_10582(ELEMENT, MagicElement.ARCANE.name().toLowerCase());
		}
		// Called for its side effect: an out-of-range selected slot is reset to 0.
		getSelectedSlot(stack);
	}

	/** Synchronise la capacité effective selon la maîtrise et les aptitudes actives du joueur. */
	public static void normalize(class_1799 stack, class_3222 player) {
		normalize(stack);
		// Base capacity comes from mastery applied to the tier's max mana. The aptitude reserve is
		// added only for a player on a server whose current job is "mage"; otherwise it is 0.
		int base = MagicMastery.reserve(player, getTier(stack).maxMana());
		int reserve = player != null && player.method_5682() != null
				&& "mage".equals(JobSkillManager.currentJob(RpDataManager.get(player)))
						? JobSkillManager.activeAptitudes(player).reserve()
						: 0;
		synchronizeCapacity(stack, JobAptitudeEffects.resourceCapacity(base, reserve));
	}

	/** Applique la capacité demandée par le porteur à la capacité effective et à la charge. */
	public static void synchronizeCapacity(class_1799 stack, int requestedCapacity) {
		// Normalizes first so the effective capacity and charge keys exist. Only effective
		// capacity and charge change here, never the physical capacity.
		normalize(stack);
		class_2487 nbt = stack.method_7948();
		MagicWandCapacityPolicy.State capacity = MagicWandCapacityPolicy.withHolderCapacity(
				new MagicWandCapacityPolicy.State(getTier(stack).maxMana(),
						nbt.method_10550(EFFECTIVE_MANA_CAPACITY), nbt.method_10550(WAND_MANA)), requestedCapacity);
		nbt.method_10569(EFFECTIVE_MANA_CAPACITY, capacity.effectiveCapacity());
		nbt.method_10569(WAND_MANA, capacity.mana());
	}

	/**
	 * Returns the effective capacity, which is what charge is clamped against, not the tier's
	 * physical maximum.
	 */
	public static int getCapacity(class_1799 stack) {
		normalize(stack);
		return stack.method_7948().method_10550(EFFECTIVE_MANA_CAPACITY);
	}

	@Override
	public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
		super.method_7888(stack, world, entity, slot, selected);
		// Runs on every server tick while the stack is anywhere in a player's inventory, not only
		// when it is selected.
		if (!world.field_9236 && entity instanceof class_3222 player) {
			normalize(stack, player);
		}
	}

	/**
	 * Accepts any slot below MAX_SPELLS, even past the tier's slot count. It stores the looked-up
	 * spell's canonical id and returns false for an unknown id.
	 */
	public static boolean setSpell(class_1799 stack, int slot, String spellId) {
		MagicSpell spell = MagicSpells.get(spellId);
		if (slot < 0 || slot >= MAX_SPELLS || spell == null) {
			return false;
		}
		stack.method_7948().method_10582(SPELL_PREFIX + slot, spell.id());
		return true;
	}

	/** Lit le sort actuellement sélectionné sur l'emplacement sauvegardé. */
	public static String getSelectedSpell(class_1799 stack) {
		// Can rewrite the selected slot as a side effect of getSelectedSlot.
		return getSpell(stack, getSelectedSlot(stack));
	}

	/** Lit le sort sélectionné sans modifier l'emplacement persistant. */
	public static String peekSelectedSpell(class_1799 stack) {
		// Uses MagicRankMigration.read instead of apply, so the tier is never written. An
		// out-of-range slot falls back to 0 locally only, and a stack with no tag yields "".
		class_2487 nbt = stack.method_7969();
		if (nbt == null) {
			return "";
		}
		int maxSlots = MagicRankMigration.read(nbt).spellSlots();
		int slot = nbt.method_10550(SELECTED_SLOT);
		if (slot < 0 || slot >= maxSlots) {
			slot = 0;
		}
		return getSpell(stack, slot);
	}

	/** Retourne l'identifiant du sort stocké dans un logement valide. */
	public static String getSpell(class_1799 stack, int slot) {
		class_2487 nbt = stack.method_7969();
		// A missing key reads as an empty string, the same value returned for an invalid slot.
		return nbt != null && slot >= 0 && slot < MAX_SPELLS ? nbt.method_10558(SPELL_PREFIX + slot) : "";
	}

	public static int getSelectedSlot(class_1799 stack) {
		// Despite its name, this writes a correction. For example, a stored slot 4 on a tier with
		// 3 slots is saved back as 0. A missing key reads as slot 0.
		class_2487 nbt = stack.method_7948();
		int maxSlots = getTier(stack).spellSlots();
		int slot = nbt.method_10550(SELECTED_SLOT);
		if (slot < 0 || slot >= maxSlots) {
			slot = 0;
			nbt.method_10569(SELECTED_SLOT, slot);
		}
		return slot;
	}

	public static MagicTier getTier(class_1799 stack) {
		class_2487 nbt = stack.method_7948();
		// Migrates on every call and writes the resulting id back under TIER.
		MagicTier tier = MagicRankMigration.apply(nbt);
		nbt.method_10582(TIER, tier.id());
		return tier;
	}

	/**
	 * Change le rang du bâton et ajuste ses emplacements de sorts.
	 * La charge est conservée proportionnellement dans la nouvelle capacité.
	 */
	public static void setTier(class_1799 stack, MagicTier tier) {
		normalize(stack);
		class_2487 nbt = stack.method_7948();
		MagicTier previousTier = getTier(stack);
		if (previousTier == tier) {
			return;
		}
		int previousMana = nbt.method_10550(WAND_MANA);
		int previousCapacity = getCapacity(stack);
		// Charge is scaled by new max over old effective capacity. For example, 50 of 100 moving
		// to a max of 160 gives round(50 * 1.6) = 80. An empty wand starts full at the new tier.
		int nextMana = previousMana <= 0 ? tier.maxMana()
				: (int) Math.round(previousMana * ((double) tier.maxMana() / previousCapacity));
		nbt.method_10582(TIER, tier.id());
		nbt.method_10569(WAND_MANA_CAPACITY, tier.maxMana());
		nbt.method_10569(EFFECTIVE_MANA_CAPACITY, tier.maxMana());
		nbt.method_10569(WAND_MANA, Math.max(0, Math.min(tier.maxMana(), nextMana)));
		// The new tier can have fewer slots, so an out-of-range selection is forced back to slot
		// 0.
		if (getSelectedSlot(stack) >= tier.spellSlots()) {
			nbt.method_10569(SELECTED_SLOT, 0);
		}
		// Re-applies the durability rule because the new tier may differ in indestructibility.
		synchronizeDurability(stack, tier);
	}

	public static MagicElement getElement(class_1799 stack) {
		class_2487 nbt = stack.method_7948();
		// Uppercasing the stored id makes the match case-insensitive. A missing or unknown value
		// is rewritten in lowercase form and treated as ARCANE.
		String id = nbt.method_10558(ELEMENT).toUpperCase();
		for (MagicElement element : MagicElement.values()) {
			if (element.name().equals(id)) {
				return element;
			}
		}
		nbt.method_10582(ELEMENT, MagicElement.ARCANE.name().toLowerCase());
		return MagicElement.ARCANE;
	}

	/** Lit l'affinité sans modifier l'item. */
	public static MagicElement peekElement(class_1799 stack) {
		// Same lookup as getElement, but it never creates or writes the tag and returns ARCANE for
		// a stack with no tag.
		class_2487 nbt = stack.method_7969();
		String id = nbt == null ? "" : nbt.method_10558(ELEMENT);
		for (MagicElement element : MagicElement.values()) {
			if (element.name().equalsIgnoreCase(id)) {
				return element;
			}
		}
		return MagicElement.ARCANE;
	}

	public static void setElement(class_1799 stack, MagicElement element) {
		// Stores the lowercase name, the same form normalize and getElement write.
		stack.method_7948().method_10582(ELEMENT, element.name().toLowerCase());
	}

	public static int getMana(class_1799 stack) {
		normalize(stack);
		return stack.method_7948().method_10550(WAND_MANA);
	}

	public static void setMana(class_1799 stack, int mana) {
		normalize(stack);
		// Clamps to [0, effective capacity]. With a capacity of 200, 250 is stored as 200 and -5
		// as 0.
		stack.method_7948().method_10569(WAND_MANA, Math.max(0, Math.min(getCapacity(stack), mana)));
	}

	/**
	 * Fixed per-tier values passed to the policy as legacy capacity. The switch expression has no
	 * default, so every MagicTier constant needs a case here.
	 */
	private static int legacyManaCapacity(MagicTier tier) {
		return switch (tier) {
			case NOVICE -> 100;
			case APPRENTI -> 160;
			case ADEPTE -> 260;
			case MAITRE -> 400;
			case ARCHIMAGE -> 650;
		};
	}

	/** Consomme la charge demandée seulement si elle est entièrement disponible. */
	public static boolean consumeMana(class_1799 stack, int amount) {
		if (amount < 0) {
			return false;
		}
		int current = getMana(stack);
		if (current < amount) {
			return false;
		}
		setMana(stack, current - amount);
		return true;
	}

	/** Restaure de la charge dans la limite de la capacité effective. */
	public static void recharge(class_1799 stack, int amount) {
		// Negative amounts count as 0. The sum is computed as a long so a huge amount cannot
		// overflow before being clamped to capacity.
		setMana(stack, (int) Math.min(getCapacity(stack), (long) getMana(stack) + Math.max(0, amount)));
	}

	/** Compare deux piles en ignorant, pour les bâtons, la charge et sa capacité effective. */
	public static boolean areHeldRenderStatesEqual(class_1799 previous, class_1799 current) {
		if (!(previous.method_7909() instanceof MagicWandItem) || !(current.method_7909() instanceof MagicWandItem)) {
			return class_1799.method_7973(previous, current);
		}
		return previous.method_7909() == current.method_7909()
				&& previous.method_7947() == current.method_7947()
				&& Objects.equals(renderRelevantNbt(previous), renderRelevantNbt(current));
	}

	private static class_2487 renderRelevantNbt(class_1799 stack) {
		class_2487 nbt = stack.method_7969();
		if (nbt == null) {
			return null;
		}
		class_2487 renderRelevant = nbt.method_10553();
		renderRelevant.method_10551(WAND_MANA);
		renderRelevant.method_10551(EFFECTIVE_MANA_CAPACITY);
		// A tag left empty after removal becomes null, so a wand holding only those two keys
		// equals one with no tag.
		return renderRelevant.method_33133() ? null : renderRelevant;
	}

	public static int getProgress(class_1799 stack) {
		return Math.max(0, stack.method_7948().method_10550(WAND_PROGRESS));
	}

	/**
	 * Returns true only on the call that reaches the requirement. For example, with a requirement
	 * of 100, current 95 plus 10 stores 100 and returns true, and later calls return false. Tiers
	 * without a requirement return false unchanged.
	 */
	public static boolean addProgress(class_1799 stack, int amount) {
		MagicTier tier = getTier(stack);
		if (tier.progressRequired() <= 0) {
			return false;
		}
		int current = getProgress(stack);
		int next = Math.min(tier.progressRequired(), current + Math.max(0, amount));
		stack.method_7948().method_10569(WAND_PROGRESS, next);
		return current < tier.progressRequired() && next >= tier.progressRequired();
	}

	/** Remet la progression de maîtrise à zéro. */
	public static void resetProgress(class_1799 stack) {
		stack.method_7948().method_10569(WAND_PROGRESS, 0);
	}

	/**
	 * Applique l'usure d'une incantation réussie.
	 * Un rang indestructible conserve sa durabilité forcée à zéro.
	 */
	public static void damageAfterSuccessfulCast(class_3222 player, class_1799 stack) {
		// Indestructible or empty stacks take no damage; their durability flags are just
		// re-applied.
		MagicTier tier = getTier(stack);
		if (tier.isIndestructible() || stack.method_7960()) {
			synchronizeDurability(stack, tier);
			return;
		}
		// The hand is picked by identity with the main-hand stack, and anything else counts as the
		// offhand. It is only used in the break callback.
		class_1268 hand = player.method_6047() == stack ? class_1268.field_5808 : class_1268.field_5810;
		stack.method_7956(DURABILITY_PER_CAST, player, entity -> entity.method_20236(hand));
	}

	private static void synchronizeDurability(class_1799 stack, MagicTier tier) {
		class_2487 nbt = stack.method_7948();
		// Indestructible tiers get zero damage plus the "Unbreakable" flag. Other tiers lose the
		// flag and have their damage capped just below MAX_DURABILITY.
		if (tier.isIndestructible()) {
			stack.method_7974(0);
			nbt.method_10556("Unbreakable", true);
			return;
		}
		nbt.method_10551("Unbreakable");
		if (stack.method_7919() >= MAX_DURABILITY) {
			stack.method_7974(MAX_DURABILITY - DURABILITY_PER_CAST);
		}
	}

	/** Passe à l'emplacement suivant disponible pour le rang et mémorise ce choix. */
	private static int cycleSelectedSlot(class_1799 stack) {
		// Wraps around the tier's slot count, so with 3 slots, slot 2 goes to 0. getSelectedSlot
		// corrects a stale value before the increment.
		class_2487 nbt = stack.method_7948();
		int slot = (getSelectedSlot(stack) + 1) % getTier(stack).spellSlots();
		nbt.method_10569(SELECTED_SLOT, slot);
		return slot;
	}
}
