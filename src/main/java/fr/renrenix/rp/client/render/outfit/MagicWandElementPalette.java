/*
 * Picks an RGB tint for a wand item stack from a magic element, taking the element of the selected
 * spell when one is found and otherwise the element stored on the stack.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;

import net.minecraft.class_1799;

final class MagicWandElementPalette {
    private MagicWandElementPalette() {
    }

    static int color(class_1799 stack) {
        MagicSpell selected = MagicSpells.get(MagicWandItem.peekSelectedSpell(stack));
        // MagicSpells.get may yield null here; the two-argument overload then falls back to the
        // stored element.
        return color(MagicWandItem.peekElement(stack), selected);
    }

    static int color(MagicElement storedElement, MagicSpell selectedSpell) {
        return color(selectedSpell == null ? storedElement : selectedSpell.element());
    }

    static int color(MagicElement element) {
        // Colours are 0x00RRGGBB with a zero top byte; a null element makes this switch throw a
        // NullPointerException.
        return switch (element) {
            case AIR -> 0x00C7F1E9;
            case EAU -> 0x00338ED1;
            case FEU -> 0x00D43A2F;
            case TERRE -> 0x0068A84F;
            case LUMIERE -> 0x00FFF0A6;
            case TENEBRES -> 0x004E465F;
            case ETHER -> 0x00E8E2D0;
            case GLACE -> 0x0083E6FF;
            case FOUDRE -> 0x00F2C94C;
            case NECROMANCIE -> 0x0071368A;
            case SORCELLERIE -> 0x00536FE8;
            case GUERISON -> 0x00FFD36A;
            case ARCANE -> 0x00B06CFF;
        };
    }
}
