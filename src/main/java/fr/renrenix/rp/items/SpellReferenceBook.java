/*
 * Builds and reads written spell books that point at a spell by its registry id rather than
 * carrying the spell's text. create() makes a spell book stack and applies the tag from
 * referenceNbt(), which holds a marker key and the canonical id. isReference() and readableSpell()
 * look at that tag, and read() resolves the stack's spell, checks whether the player can decipher
 * it and opens the grimoire reader. The reader shows the server-configured spell version with the
 * player's wand-adjusted mana cost and cooldown when they apply.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.magic.MagicCastTimingPolicy;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.network.MagicGrimoirePackets;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** Livre écrit contenant un sort choisi par référence registre. */
public final class SpellReferenceBook {

    /**
     * Tag key whose presence alone marks a stack as a reference book; its stored boolean value is
     * never read.
     */
    public static final String MARKER = "RenrenixSpellReference";

    private SpellReferenceBook() {
    }

    public static class_1799 create(String spellId) {
        class_1799 stack = SpellBookItem.create(spellId);
        stack.method_7980(referenceNbt(spellId));
        return stack;
    }

    /**
     * Resolves the id before writing anything, so an unknown id throws instead of producing a
     * dangling reference. The tag stores spell.id(), the resolved canonical id, not the raw
     * argument.
     */
    public static class_2487 referenceNbt(String spellId) {
        MagicSpell spell = MagicGrimoireContent.resolve(spellId);
        if (spell == null) {
            throw new IllegalArgumentException("Unknown reference spell");
        }
        class_2487 nbt = new class_2487();
        nbt.method_10556(MARKER, true);
        nbt.method_10582("SpellId", spell.id());
        return nbt;
    }

    public static boolean isReference(class_1799 stack) {
        return stack != null && isReference(stack.method_7969());
    }

    public static boolean isReference(class_2487 nbt) {
        return nbt != null && nbt.method_10545(MARKER);
    }

    /**
     * Returns null both for non-reference tags and for spells the reader may not decipher with the
     * given ether access.
     */
    public static MagicSpell readableSpell(class_2487 nbt, boolean etherAuthorized) {
        if (!isReference(nbt)) {
            return null;
        }
        MagicSpell spell = MagicGrimoireContent.resolve(nbt.method_10558("SpellId"));
        return MagicItemPresentation.canRead(spell, etherAuthorized) ? spell : null;
    }

    /**
     * Resolves the spell from the book's spell id, not from the reference tag, so it works for any
     * spell book stack.
     */
    public static void read(class_3222 player, class_1799 stack) {
        MagicSpell baseSpell = MagicGrimoireContent.resolve(SpellBookItem.getSpellId(stack));
        if (!MagicItemPresentation.canRead(baseSpell, MagicManager.hasEtherAccess(player))) {
            player.method_7353(RpText.info("Ce grimoire demeure indéchiffrable."), false);
            return;
        }
        // A server catalog entry for this spell takes priority over the built-in definition, and
        // only that configured spell gets wand adjustments below.
        MagicSpell existing = ContentCatalogManager.configuredSpell(player.method_5682(), baseSpell);
        MagicSpell spell = existing == null ? baseSpell : existing;
        int manaCost = spell.manaCost();
        int cooldown = MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell);
        class_1799 wand = MagicManager.heldWand(player);
        // Without a held wand, or without a configured spell, the base mana cost and base cooldown
        // in ticks are kept.
        if (existing != null && !wand.method_7960()) {
            MagicElement wandElement = MagicWandItem.getElement(wand);
            manaCost = MagicManager.adjustedManaCost(player, existing, wandElement);
            // Cooldown comes back in seconds and is converted to ticks at 20 per second, so 3 s
            // gives 60 ticks. multiplyExact throws on int overflow instead of wrapping.
            cooldown = Math.multiplyExact(MagicManager.adjustedCooldownSeconds(
                    player, existing, wandElement), 20);
        }
        // A false return from open means the client cannot show the reader, so the player gets a
        // chat error instead.
        if (!MagicGrimoirePackets.open(player, MagicGrimoireContent.from(spell, manaCost, cooldown))) {
            player.method_7353(RpText.error("Le lecteur de livres n’est pas disponible sur cette connexion."), false);
        }
    }
}
