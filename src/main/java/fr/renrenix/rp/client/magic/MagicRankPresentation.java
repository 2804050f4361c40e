/*
 * Maps a spell id or tier to a display label, an ARGB colour and an ultimate flag, and maps a rank
 * and rarity pair to a book ink colour.
 */
package fr.renrenix.rp.client.magic;

import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.MagicUltimatePolicy;

import java.util.Locale;

public record MagicRankPresentation(String label, int color, boolean ultimate) {
    public static MagicRankPresentation of(String id) {
        if (id == null) return tier(null);
        MagicSpell spell = MagicSpells.get(id);
        // The ultimate check runs before the tier is used, so a flagged id shows Ultime whatever
        // its tier; the two named ids always count as ultimate.
        if (MagicUltimatePolicy.ultimate(id) || "jugement_divin".equals(id) || "cathedrale_sacree".equals(id)) {
            return new MagicRankPresentation("Ultime", 0xFFFF8199, true);
        }
        // An id that matches no spell gets the blank grey entry from tier(null).
        return tier(spell == null ? null : spell.tier());
    }

    public static MagicRankPresentation tier(MagicTier tier) {
        if (tier == null) return new MagicRankPresentation("", 0xFFADA9B8, false);
        String label = tier.displayName();
        // The switch has no default, so it must cover every MagicTier constant; adding a constant
        // breaks compilation until it is given a colour here.
        return switch (tier) {
            case NOVICE -> new MagicRankPresentation(label, 0xFFBBC4D6, false);
            case APPRENTI -> new MagicRankPresentation(label, 0xFF66D4B3, false);
            case ADEPTE -> new MagicRankPresentation(label, 0xFF72B8FF, false);
            case MAITRE -> new MagicRankPresentation(label, 0xFFF1C269, false);
            case ARCHIMAGE -> new MagicRankPresentation(label, 0xFFC692FF, false);
        };
    }

    /** Ink colour for a rank; ultimate ranks and forbidden rarities share one colour. */
    public static int bookInk(String rank, String rarity) {
        // rank must be non-null: equalsIgnoreCase accepts null, but the toLowerCase call below
        // needs a value.
        if ("Ultime".equalsIgnoreCase(rank) || "Interdite".equalsIgnoreCase(rarity)) return 0xFF8D244B;
        // Lowercased with ROOT so both spellings of maître match. For example, bookInk("Adepte",
        // null) gives 0xFF285C8C, and any unlisted rank falls to the default.
        return switch (rank.toLowerCase(Locale.ROOT)) {
            case "novice" -> 0xFF555868;
            case "apprenti" -> 0xFF1A6E59;
            case "adepte" -> 0xFF285C8C;
            case "maître", "maitre" -> 0xFF8B5D16;
            default -> 0xFF713681;
        };
    }
}
