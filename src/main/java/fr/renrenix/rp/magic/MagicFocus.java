/*
 * Resolves the stack a player holds into a spell focus and sends each query either to
 * MagicWandItem, when the stack's item is a wand, or to PaladinSacredMagic. Wand tier, element,
 * mana and capacity are read from the stack itself. The sacred path reads mana and the selected
 * spell from the player, and uses a fixed tier of ARCHIMAGE, a fixed element of LUMIERE and a
 * fixed capacity of 200.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.RoleEquipmentRules;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Magic focus resolver: a magic wand or a paladin's sacred focus. */
final class MagicFocus { private MagicFocus() {}
 static boolean sacred(class_3222 player, class_1799 stack) { return PaladinSacredMagic.isFocus(player,stack); }
 /**
  * A stack that fails the method_7960 check is refused. A wand is allowed through
  * MagicManager.canUseMagicWand. Any other stack must be a sacred focus and must also not be
  * forbidden by RoleEquipmentRules for the USE_ITEM context.
  */
 static boolean allowed(class_3222 player, class_1799 stack) { return !stack.method_7960() && (stack.method_7909() instanceof MagicWandItem ? MagicManager.canUseMagicWand(player) : sacred(player,stack) && !RoleEquipmentRules.isForbidden(player,stack,RoleEquipmentRules.UseContext.USE_ITEM)); }
 static void normalize(class_3222 player, class_1799 stack) { if(stack.method_7909() instanceof MagicWandItem)MagicWandItem.normalize(stack,player); }
 /**
  * This getter tests for a sacred focus before testing for a wand, unlike the others. A stack that
  * is neither gives an empty spell id.
  */
 static String selectedSpell(class_3222 player, class_1799 stack) { return sacred(player,stack) ? PaladinSacredMagic.selectedSpell(player) : stack.method_7909() instanceof MagicWandItem ?MagicWandItem.getSelectedSpell(stack) : ""; }
 static MagicTier tier(class_3222 player, class_1799 stack) { return stack.method_7909() instanceof MagicWandItem ? MagicWandItem.getTier(stack) : MagicTier.ARCHIMAGE; }
 static MagicElement element(class_3222 player, class_1799 stack) { return stack.method_7909() instanceof MagicWandItem ? MagicWandItem.getElement(stack) : MagicElement.LUMIERE; }
 static int mana(class_3222 player, class_1799 stack) { return stack.method_7909() instanceof MagicWandItem ? MagicWandItem.getMana(stack) : PaladinSacredMagic.mana(player); }
 static int capacity(class_3222 player, class_1799 stack) { return stack.method_7909() instanceof MagicWandItem ? MagicWandItem.getCapacity(stack) : 200; }
 /**
  * Any stack that is not a wand debits the player's sacred mana, without checking that it is a
  * sacred focus.
  */
 static void consume(class_3222 player, class_1799 stack, int amount) { if(stack.method_7909() instanceof MagicWandItem)MagicWandItem.consumeMana(stack,amount); else PaladinSacredMagic.consumeMana(player,amount); }
}
