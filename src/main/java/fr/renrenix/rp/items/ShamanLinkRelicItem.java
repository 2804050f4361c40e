/*
 * A relic bound to one ordinary spirit type, or to none for a first-encounter relic. On
 * right-click the class_3222 side hands the player, the hand and the type to
 * ShamanLinkManager.acquire and relays the message it returns. Success or failure changes only the
 * message style and whether method_22427 or method_22431 is returned.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.shaman.ShamanLinkManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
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

/** Relique qui éveille un lien d'esprit dans le Cœur des Esprits. */
public final class ShamanLinkRelicItem extends class_1792 {
  private final ShamanSpiritType type;

  /** Esprit lié par la relique, ou {@code null} pour une première rencontre. */
  public ShamanSpiritType spiritType() { return type; }

  /**
   * A null type is allowed and means a first encounter. ETHER and non-selectable types throw
   * IllegalArgumentException, so the ether link can only come from ShamanEtherRelicItem.
   */
  public ShamanLinkRelicItem(class_1792.class_1793 settings, ShamanSpiritType type) {
    super(settings);
    if (type != null && (type == ShamanSpiritType.ETHER || !type.isSelectable())) {
      throw new IllegalArgumentException("Relique ordinaire invalide");
    }
    this.type = type;
  }

  @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
    if (world.field_9236) return class_1271.method_22427(user.method_5998(hand));
    if (!(user instanceof class_3222 player)) return class_1271.method_22430(user.method_5998(hand));
    // This method never changes the stack itself. acquire receives the hand, so any consumption of
    // the relic is left to it.
    ShamanLinkManager.Result result = ShamanLinkManager.acquire(player, hand, type);
    player.method_7353(result.success() ? RpText.success(result.message()) : RpText.info(result.message()), false);
    return result.success() ? class_1271.method_22427(user.method_5998(hand)) : class_1271.method_22431(user.method_5998(hand));
  }

  @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
    // A null type shows a generic line here and adds the once-per-character line at the end.
    tooltip.add(class_2561.method_43470(type == null ? "Un esprit encore inconnu vous attend." : type.displayName()).method_27692(class_124.field_1076));
    tooltip.add(class_2561.method_43470("Clic droit : éveiller ce lien dans votre Cœur des Esprits.").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Usage unique · aucun effet si le lien est déjà acquis.").method_27692(class_124.field_1063));
    if (type == null) tooltip.add(class_2561.method_43470("Une première rencontre par personnage.").method_27692(class_124.field_1080));
  }
}
