/*
 * Chooses the text players see for spells, wands and grimoires, depending on an
 * Ether-authorization flag that the caller passes in. canRead is the shared gate: a spell is
 * readable only when it is non-null and either unrestricted or the caller is authorized.
 * spellName, bookTooltip and wandSlotTooltip replace names and details with the fixed unreadable
 * strings when the gate fails. canOfferItem applies the same restriction rule to a stack's NBT by
 * checking a wand's element and bound slots, or a book's spell id.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.MagicCastTimingPolicy;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

/** Textes d'affichage des sorts, bâtons et grimoires selon l'accès à l'Éther. */
public final class MagicItemPresentation {
    public static final String UNREADABLE_SPELL = "Sort indéchiffrable";
    public static final String UNREADABLE_BOOK = "Ce grimoire demeure indéchiffrable.";

    private MagicItemPresentation() {}

    public static boolean canRead(MagicSpell spell, boolean etherAuthorized) {
        return spell != null && (!spell.definition().restricted() || etherAuthorized);
    }

    public static boolean canOfferItem(class_1799 stack, boolean etherAuthorized) {
        return stack != null && canOfferNbt(stack.method_7909() instanceof MagicWandItem,
                stack.method_7969(), etherAuthorized);
    }

    static boolean canOfferNbt(boolean wand, class_2487 nbt, boolean etherAuthorized) {
        // Authorized callers and stacks without NBT pass without any inspection.
        if (etherAuthorized || nbt == null) return true;
        if (wand) {
            if (MagicElement.byId(nbt.method_10558("Element")).school() == MagicElement.ETHER) return false;
            // Slots Spell0 through Spell5 are checked, and a single restricted binding blocks the
            // whole wand.
            for (int slot = 0; slot < 6; slot++) {
                SpellDefinition bound = MagicSpells.definition(nbt.method_10558("Spell" + slot));
                if (bound != null && bound.restricted()) return false;
            }
        }
        // Reached by wands whose element and bindings passed, and by every other item; an unknown
        // spell id counts as offerable.
        SpellDefinition book = MagicSpells.definition(nbt.method_10558("SpellId"));
        return book == null || !book.restricted();
    }

    public static String spellName(MagicSpell spell, boolean etherAuthorized) {
        return spell == null ? "Vide"
                : canRead(spell, etherAuthorized) ? spell.displayName() : UNREADABLE_SPELL;
    }

    public static List<class_2561> bookTooltip(MagicSpell spell, boolean etherAuthorized) {
        // A null spell is handled first, because canRead also rejects null and would otherwise
        // show the unreadable text instead of a blank grimoire.
        if (spell == null) return List.of(RpText.readable("Grimoire vierge", class_124.field_1080));
        if (!canRead(spell, etherAuthorized)) {
            return List.of(RpText.readable(UNREADABLE_BOOK, class_124.field_1080));
        }
        return List.of(
                RpText.readable(spell.displayName(), spell.element().color()),
                RpText.readable(spell.tier().displayName() + " - " + spell.element().displayName(),
                        spell.tier().color()),
                RpText.readable(spell.type().displayName() + " - " + spell.manaCost()
                        + " points de charge", class_124.field_1080));
    }

    public static class_2561 affinityTooltip(MagicElement element, boolean etherAuthorized) {
        if (element.school() == MagicElement.ETHER && !etherAuthorized) {
            return RpText.readable("Affinité : indéchiffrable", class_124.field_1080);
        }
        return RpText.readable("Élément : " + element.displayName(), element.color());
    }

    public static class_2561 wandSlotTooltip(MagicSpell spell, int slot, boolean selected,
                                       boolean etherAuthorized) {
        // Rounds cooldown ticks up to whole seconds at 20 ticks per second: 21 ticks gives
        // (21+19)/20 = 2 s, 20 gives 1 s, 0 gives 0. Empty or unreadable slots show no timing.
        String timing = !canRead(spell, etherAuthorized)
                ? ""
                : " — " + ((MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell) + 19) / 20)
                        + " s de récupération";
        // The zero-based slot is shown one-based. The selected line is prefixed with "> " and the
        // others with two spaces, so the names line up.
        return RpText.readable((selected ? "> " : "  ") + (slot + 1) + ". "
                + spellName(spell, etherAuthorized) + timing,
                selected ? class_124.field_1054 : class_124.field_1080);
    }
}
