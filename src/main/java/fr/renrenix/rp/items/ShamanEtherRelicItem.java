/*
 * Handles right-click on the Ether relic. The check runs only on the class_3222 side: the player
 * must be a Shaman, and the server's ShamanEtherAccess must show no grant yet for the player's
 * UUID. When both hold, the grant is recorded durably, then one relic is consumed and the shaman's
 * ether access is refreshed. Every refusal path sends a message and returns method_22431 without
 * touching the stack, so the relic can only be lost after the grant was stored. The tooltip
 * restates these same rules to the player.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.shaman.ShamanEtherAccess;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ShamanEtherRelicItem extends class_1792 {
  public ShamanEtherRelicItem(class_1792.class_1793 settings) {
    super(settings);
  }
  @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
    class_1799 stack = user.method_5998(hand);
    // On the field_9236 side this returns at once, so the grant, the messages and the consumption
    // all happen only in the class_3222 branch below.
    if (world.field_9236) return class_1271.method_22427(stack);
    if (!(user instanceof class_3222 player)) return class_1271.method_22430(stack);
    if (!ShamanSpiritManager.isShaman(player)) {
      player.method_7353(RpText.error("Seul un Chaman peut lier son Cœur à cette relique."), true);
      return class_1271.method_22431(stack);
    }
    ShamanEtherAccess etherAccess = ShamanEtherAccess.get(player.method_5682());
    // Granted and enabled are read separately: a grant that is suspended still counts as acquired,
    // so the relic is kept and the message sends the player to staff instead of granting again.
    if (etherAccess.granted(player.method_5667())) {
      player.method_7353(RpText.info(etherAccess.enabled(player.method_5667())
          ? "Le Premier Lien est déjà éveillé. La relique est conservée."
          : "Votre Premier Lien est suspendu. Le staff doit le réactiver ; la relique est conservée."), false);
      return class_1271.method_22431(stack);
    }
    // The grant is stamped with the current time and wrapped in mutateDurably. If that returns
    // false, the method stops before consuming anything, so a failed save never costs the item.
    if (!etherAccess.mutateDurably(player.method_5682(), () -> etherAccess.grant(player.method_7334(), System.currentTimeMillis()))) {
      player.method_7353(RpText.error("Le Premier Lien n'a pas pu être enregistré. La relique est conservée."), false);
      return class_1271.method_22431(stack);
    }
    // Consumption comes only after a successful record and is skipped when field_7477 is set,
    // matching the tooltip's survival-only rule. The inventory is then flagged with method_5431,
    // and refreshEtherAccess applies the new grant to the player.
    if (!player.method_31549().field_7477) stack.method_7934(1);
    player.method_31548().method_5431();
    ShamanSpiritManager.refreshEtherAccess(player);
    player.method_7353(RpText.success("Le Premier Lien s'éveille. Tenez le Cœur des Esprits : une sixième présence vous attend. /chaman ether aide"), false);
    return class_1271.method_22427(stack);
  }
  @Override public boolean method_7886(class_1799 stack) { return false; }
  @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
    tooltip.add(class_2561.method_43470("Relique rare · Éther originel").method_27692(class_124.field_1068));
    tooltip.add(class_2561.method_43470("Clic droit : débloquer le Premier Lien pour votre Chaman").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Consommée une fois en survie ; aucun effet si le lien est déjà acquis").method_27692(class_124.field_1063));
    tooltip.add(class_2561.method_43470("L'esprit se guide ensuite avec le Cœur des Esprits").method_27692(class_124.field_1080));
  }
}
