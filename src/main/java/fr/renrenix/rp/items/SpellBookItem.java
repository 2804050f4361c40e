/*
 * A grimoire whose spell is only an id stored in the stack's NBT under SpellId. That id is
 * resolved again through MagicGrimoireContent on each use, each tooltip and each name lookup.
 * Right-click opens the book for reading, except when the player sneaks with a non-reference book.
 * In that case the spell is resolved, checked as readable against the player's ether access, then
 * passed to MagicManager.learn. Tooltip and name take readability from
 * MagicGrimoireViewAccess.ether, since those hooks receive no player.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Grimoire identifié par {@code SpellId}. Son contenu est résolu dynamiquement. */
public class SpellBookItem extends class_1792 {
  private static final String SPELL_ID = "SpellId";

  public SpellBookItem(class_1792.class_1793 settings) {
    super(settings);
  }

  @Override
  public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
    class_1799 stack = user.method_5998(hand);
    if (world.field_9236) return class_1271.method_22427(stack);
    if (!(user instanceof class_3222 player)) {
      return class_1271.method_22430(stack);
    }

    // Reference books always open for reading, even while sneaking. Learning is reached only by
    // sneaking with a non-reference book.
    if (SpellReferenceBook.isReference(stack) || !player.method_5715()) {
      SpellReferenceBook.read(player, stack);
      return class_1271.method_22427(stack);
    }

    // A stack without NBT passes "" here. A null result gets the error message and is still
    // returned with method_22427.
    MagicSpell spell = MagicGrimoireContent.resolve(getSpellId(stack));
    if (spell == null) {
      player.method_7353(RpText.error("Ce grimoire ne contient aucun sort lisible."), false);
      return class_1271.method_22427(stack);
    }
    // An unreadable spell gets a message that leaves out its name, matching the tooltip, which
    // hides details for the same test.
    if (!MagicItemPresentation.canRead(spell, MagicManager.hasEtherAccess(player))) {
      player.method_7353(RpText.info("Ce grimoire demeure indéchiffrable."), false);
      return class_1271.method_22427(stack);
    }

    // A false result from learn is reported as the spell being already known.
    if (!MagicManager.learn(player, spell.id())) {
      player.method_7353(RpText.info("Vous maîtrisez déjà " + spell.displayName() + "."), false);
      return class_1271.method_22427(stack);
    }
    player.method_7353(RpText.readable("Sort appris : " + spell.displayName(), spell.element().color()), false);
    return class_1271.method_22427(stack);
  }

  @Override
  public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
    MagicSpell spell = MagicGrimoireContent.resolve(getSpellId(stack));
    boolean allowed = MagicGrimoireViewAccess.ether();
    tooltip.addAll(MagicItemPresentation.bookTooltip(spell, allowed));
    if (MagicItemPresentation.canRead(spell, allowed)) {
      tooltip.add(RpText.info("Clic droit : ouvrir le grimoire."));
      tooltip.add(RpText.info(SpellReferenceBook.isReference(stack)
          ? "Livre de consultation."
          : "Accroupi + clic droit : apprendre le sort."));
    }
  }

  @Override public class_2561 method_7864(class_1799 stack) {
    MagicSpell spell = MagicGrimoireContent.resolve(getSpellId(stack));
    // The name is chosen in this order: the spell name when readable, then the reference label,
    // then the default item name. So an unreadable normal grimoire never shows its spell.
    return MagicItemPresentation.canRead(spell, MagicGrimoireViewAccess.ether())
        ? RpText.readable("Grimoire — " + spell.displayName())
        : SpellReferenceBook.isReference(stack)
            ? class_2561.method_43470("Grimoire de consultation")
            : super.method_7864(stack);
  }

  @Override public boolean method_7886(class_1799 stack) { return false; }

  /**
   * If MagicSpells does not know spellId, setSpellId writes nothing and the new stack holds no
   * spell.
   */
  public static class_1799 create(String spellId) {
    class_1799 stack = new class_1799(ModItems.GRIMOIRE_SORT);
    setSpellId(stack, spellId);
    return stack;
  }

  /**
   * Only ids that MagicSpells.get finds are stored. An unknown id leaves any existing SpellId
   * unchanged instead of clearing it.
   */
  public static void setSpellId(class_1799 stack, String spellId) {
    if (MagicSpells.get(spellId) == null) return;
    stack.method_7948().method_10582(SPELL_ID, spellId);
  }

  /**
   * Returns "" when the stack has no NBT at all, so callers never receive null.
   */
  public static String getSpellId(class_1799 stack) {
    class_2487 nbt = stack.method_7969();
    return nbt == null ? "" : nbt.method_10558(SPELL_ID);
  }
}
