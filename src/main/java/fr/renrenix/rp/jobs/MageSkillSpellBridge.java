/*
 * Maps mage skill ids to spell ids through a fixed table and builds a skill description from a
 * MagicSpell. spellId trims and lowercases its input and returns "" for null or unmapped ids.
 * description appends the staff-tier and spell-learning requirements to the spell's own gameplay
 * text.
 */
package fr.renrenix.rp.jobs;

import fr.renrenix.rp.magic.MagicSpell;

import java.util.Locale;
import java.util.Map;

/** Lecture seule du lien entre une compétence de métier et son sort magique. */
public final class MageSkillSpellBridge {
    /**
     * Keys are hyphenated lowercase skill ids, and values are spell ids written with underscores.
     */
    private static final Map<String, String> SPELLS = Map.of(
            "projectile-arcanique", "trait_astral",
            "barriere-arcanique", "bouclier_arcane",
            "lenteur-etherique", "eclaboussure",
            "rupture-incantation", "entraves_spectrales",
            "meteore", "meteorite_astrale",
            "tempete-hivernale", "blizzard_royaume",
            "orage-arcanique", "tempete_foudroyante",
            "rupture-espace", "abime");

    private MageSkillSpellBridge() {}

    public static String spellId(String skillId) {
        // Underscores are not converted, so "lenteur_etherique" misses and yields "".
        return SPELLS.getOrDefault(skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT), "");
    }

    /**
     * A null spell gives fixed fallback text; otherwise the tier's display name is placed in the
     * sentence about the required staff.
     */
    public static String description(MagicSpell spell) {
        if (spell == null) return "Sort indisponible.";
        return spell.definition().gameplayDescription() + " Bâton de rang "
                + spell.tier().displayName() + " ou supérieur, sort appris et lié à un emplacement actif. "
                + "Débloquer cette compétence ne remplace pas l’apprentissage du sort.";
    }
}
