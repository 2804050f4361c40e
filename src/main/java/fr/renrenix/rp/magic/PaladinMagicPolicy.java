/*
 * Fixed rules for the Paladin role: twelve sacre_-prefixed spells followed by two special spells,
 * a bitmask over repertoire indices marking usable slots, and slot selection that wraps around and
 * can skip locked slots. Out-of-range indices collapse to slot 0 before any lookup.
 */
package fr.renrenix.rp.magic;

import java.util.List;
import java.util.stream.Stream;

/**
 * Helpers purs des invariants du rôle Paladin.
 */
public final class PaladinMagicPolicy {
  public static final int CAPACITY = 200;
  public static final int SELECTION_INTERVAL_TICKS = 6;
  public static final List<String> SPELLS = List.of(
          "lance_solaire",
          "mur_lumiere",
          "cercle_de_vie",
          "egide_pretresse",
          "aube_seraphique",
          "lueur_astrale",
          "soin_mineur",
          "trait_astral",
          "bouclier_arcane",
          "purification",
          "soin_renforce",
          "sanctuaire_pretresse").stream().map(id -> "sacre_" + id).toList();
  public static final int LEGACY_SLOT_COUNT = 5;
  public static final List<String> REPERTOIRE = Stream
          .concat(SPELLS.stream(), Stream.of("jugement_divin", "cathedrale_sacree"))
          .toList();
  /**
   * Bits 0 to 11 are set, giving 4095, which marks every ordinary spell.
   */
  public static final int ORDINARY_MASK = (1 << SPELLS.size()) - 1;

  public static int availableMask(boolean judgement, boolean cathedral) {
    // Bit 12 unlocks jugement_divin and bit 13 unlocks cathedrale_sacree, so with both the mask is
    // 16383.
    return ORDINARY_MASK
            | (judgement ? 1 << SPELLS.size() : 0)
            | (cathedral ? 1 << (SPELLS.size() + 1) : 0);
  }

  public static int availableSlot(int index, int mask) {
    int selected = slot(index);
    if ((mask & (1 << selected)) != 0) return selected;
    // If the chosen slot is locked, the lowest unlocked slot is used, and an empty mask falls back
    // to 0.
    for (int i = 0; i < REPERTOIRE.size(); i++) if ((mask & (1 << i)) != 0) return i;
    return 0;
  }

  public static int nextAvailableSlot(int index, int mask) {
    // The scan starts at the next slot, wraps, and reaches the current slot last. With mask 4095
    // at slot 11, slots 12 and 13 are skipped and 0 is returned.
    for (int i = 1; i <= REPERTOIRE.size(); i++) {
      int next = (slot(index) + i) % REPERTOIRE.size();
      if ((mask & (1 << next)) != 0) return next;
    }
    return 0;
  }

  private PaladinMagicPolicy() {}

  public static boolean authorized(String combatJob) {
    return combatJob != null && "paladin".equalsIgnoreCase(combatJob.trim());
  }

  public static boolean acceptsSword(boolean nativeSword, boolean swordTag, boolean explicitlyOtherItem) {
    return !explicitlyOtherItem && (nativeSword || swordTag);
  }

  public static int clampMana(int amount) {
    return Math.max(0, Math.min(CAPACITY, amount));
  }

  public static int slot(int index) {
    return index >= 0 && index < REPERTOIRE.size() ? index : 0;
  }

  public static int nextSlot(int index) {
    // Unlike nextAvailableSlot, this ignores the mask, so slot 13 wraps straight to 0.
    return (slot(index) + 1) % REPERTOIRE.size();
  }

  public static String selectedSpell(int index) {
    return REPERTOIRE.get(slot(index));
  }

  public static boolean allows(String spellId) {
    // Only the twelve ordinary spells pass, because the two special ids are not in SPELLS.
    return SPELLS.contains(spellId);
  }

  public static String historicalId(String spellId) {
    // This strips the sacre_ prefix, and null or unprefixed ids come back unchanged.
    return spellId != null && spellId.startsWith("sacre_") ? spellId.substring("sacre_".length()) : spellId;
  }

  public static boolean mayUseOffHand(boolean mainHandEmpty) {
    return mainHandEmpty;
  }
}
