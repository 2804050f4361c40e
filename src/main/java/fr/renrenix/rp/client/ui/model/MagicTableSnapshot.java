/*
 * Holds the state of a magic table screen: wand, focus, mana and progress, the equipped slot
 * entries, and the spell catalogue with optional per-spell details.
 */
package fr.renrenix.rp.client.ui.model;

import fr.renrenix.rp.network.MagicSpellDetailsPayload;

import java.util.List;

public record MagicTableSnapshot(
        boolean hasWand,
        int focus,
        String tier,
        String element,
        int mana,
        int maxMana,
        int progress,
        int progressRequired,
        int slots,
        int selectedSlot,
        List<MagicTableSnapshot.SlotEntry> slotEntries,
        List<MagicTableSnapshot.SpellEntry> spells
) {
    public MagicTableSnapshot {
        // List.copyOf rejects null lists and null elements and returns unmodifiable copies.
        slotEntries = List.copyOf(slotEntries);
        spells = List.copyOf(spells);
    }

    public record SlotEntry(String id, String name) {}

    public record SpellEntry(String id, String name, String element, String tier, String type,
                             int manaCost, int cooldownSeconds, int castTimeTicks,
                             boolean learned, String rpDescription, String gameplayDescription,
                             String effects, int range, float power) {
        public SpellEntry {
            // Every construction, including the one through the short constructor, passes the
            // detail fields to MagicSpellDetailsPayload.validate.
            MagicSpellDetailsPayload.validate(
                    rpDescription, gameplayDescription, effects, range, power);
        }

        public SpellEntry(String id, String name, String element, String tier, String type,
                          int manaCost, int cooldownSeconds, int castTimeTicks) {
            // Base catalogue form: learned is true, the texts are empty, range is 0 and power is
            // 0.
            this(id, name, element, tier, type, manaCost, cooldownSeconds, castTimeTicks, true,
                    "", "", "", 0, 0.0f);
        }
    }
}
