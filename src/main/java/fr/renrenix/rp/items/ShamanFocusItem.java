/*
 * Implements the Cœur des Esprits focus through ShamanSpiritManager. A quick click designates the
 * looked-at or clicked target, a held use runs a communion, and the stack's NBT remembers the last
 * selected spirit type. On right-click the server side first filters out non-shamans, an active
 * cooldown and players failing canAwaken. Then, if the player is not sneaking, it tries to mark
 * the looked-at target, and only if that fails does it begin a communion and keep the hand in use.
 * The use callbacks forward each tick, each early release and each full-length hold to the
 * manager, which keeps the per-player communion state.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.jobs.shaman.ShamanProgressionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ShamanFocusItem extends class_1792 {
  /**
   * NBT key holding the id of the last selected type. selectedType and the tooltip read it, and
   * setSelectedType is the only writer here.
   */
  private static final String SELECTED_TYPE_KEY = "RenrenixSpiritType";
  public static final String STAFF_MODE_MESSAGE = "Votre compte est actuellement en mode staff. Utilisez /admin rp pour jouer votre personnage Chaman et utiliser le Cœur des Esprits.";

  public ShamanFocusItem(class_1792.class_1793 settings) { super(settings); }

  @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
    class_1799 focus = user.method_5998(hand);
    // On the field_9236 side the hand is put in use at once and method_22428 is returned, so the
    // hold starts locally. The server repeats method_6019 only after beginCommunion accepts.
    if (world.field_9236) {
      user.method_6019(hand);
      return class_1271.method_22428(focus);
    }
    if (!(user instanceof class_3222 player)) return class_1271.method_22430(focus);
    if (!ShamanSpiritManager.isShaman(player)) {
      player.method_7353(RpText.error("Seul un Chaman peut éveiller le Cœur des Esprits."), true);
      return class_1271.method_22431(focus);
    }
    // The cooldown test comes before canAwaken, so clicks repeated during the 6-tick cooldown fail
    // silently instead of resending the refusal message.
    if (player.method_7357().method_7904(this)) return class_1271.method_22431(focus);
    if (!canAwaken(player)) return class_1271.method_22431(focus);

    // Sans s'accroupir, désigne d'abord la cible regardée s'il y en a une.
    if (!player.method_5715() && ShamanSpiritManager.markLookTarget(player)) {
      // Returning right after a successful mark means the same click never also opens a communion.
      // The 6-tick cooldown matches the one set in method_7847.
      player.method_7357().method_7906(this, 6);
      player.method_7353(RpText.info("Cette menace est désignée aux esprits."), true);
      return class_1271.method_22427(focus);
    }

    // When beginCommunion refuses, the hand is not put in use here, so no tick, release or finish
    // callback reaches the manager for this click.
    if (!ShamanSpiritManager.beginCommunion(player, hand)) return class_1271.method_22431(focus);
    player.method_6019(hand);
    return class_1271.method_22428(focus);
  }

  /**
   * The hold length is 201 ticks. A hold that reaches it ends in method_7861, which cancels the
   * communion. Releasing earlier goes through method_7840 and finishCommunion, so a player must
   * let go before the limit for the communion to complete.
   */
  @Override public int method_7881(class_1799 stack) { return 201; }
  @Override public class_1839 method_7853(class_1799 stack) { return class_1839.field_8953; }
  @Override public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
    if (user instanceof class_3222 player) ShamanSpiritManager.tickCommunion(player);
  }
  @Override public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
    if (user instanceof class_3222 player) ShamanSpiritManager.finishCommunion(player);
  }
  @Override public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
    if (user instanceof class_3222 player) ShamanSpiritManager.cancelCommunion(player);
    return stack;
  }

  /**
   * While sneaking this yields field_5811 so the click falls through to other handling. The
   * cooldown is set before canAwaken, so even a refused attempt starts the 6 ticks. field_5812 is
   * returned only when markTarget accepts the target.
   */
  @Override public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
    if (user.method_5715()) return class_1269.field_5811;
    if (user.method_37908().field_9236) return class_1269.field_5812;
    if (!(user instanceof class_3222 player)) return class_1269.field_5811;
    if (player.method_7357().method_7904(this)) return class_1269.field_5814;
    player.method_7357().method_7906(this, 6);
    if (!canAwaken(player)) return class_1269.field_5814;
    boolean marked = ShamanSpiritManager.markTarget(player, target);
    player.method_7353(marked ? RpText.info("Cette menace est désignée aux esprits.") : RpText.error("Les esprits ne peuvent pas attaquer cette cible."), true);
    return marked ? class_1269.field_5812 : class_1269.field_5814;
  }

  /**
   * A valid owner passes. Otherwise staff who are not in RP mode get STAFF_MODE_MESSAGE pointing
   * to /admin rp, and everyone else gets a generic refusal, both sent with true like the other
   * brief refusals.
   */
  private static boolean canAwaken(class_3222 player) {
    if (ShamanSpiritManager.validOwner(player)) return true;
    String message = StaffManager.isStaff(player) && !StaffManager.isRpMode(player)
        ? STAFF_MODE_MESSAGE
        : "Vous ne pouvez pas éveiller le Cœur dans votre état actuel.";
    player.method_7353(RpText.error(message), true);
    return false;
  }

  @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
    ShamanSpiritType selected = selectedType(stack);
    // selected always has a value because selectedType falls back to STARTER. The key check keeps
    // the tooltip from claiming a last call the player never made.
    if (stack.method_7985() && stack.method_7969().method_10545(SELECTED_TYPE_KEY)) {
      tooltip.add(class_2561.method_43470("Dernier appel : " + selected.displayName()).method_27692(color(selected)));
    }
    tooltip.add(class_2561.method_43470("Les reliques éveillent vos liens avec les esprits").method_27692(class_124.field_1076));
    tooltip.add(class_2561.method_43470("Accessible dès la maîtrise 1, sans talent requis").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Maintenir : entrer en communion, regarder puis relâcher").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Clic bref : appeler vos esprits liés").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Accroupi : clic bref pour rappeler, maintenir pour unir").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Sur une menace : désigner la cible").method_27692(class_124.field_1080));
    tooltip.add(class_2561.method_43470("Appels et capacités puisent dans le Lien spirituel").method_27692(class_124.field_1076));
    tooltip.add(class_2561.method_43470("/chaman aide : contrôles et progression").method_27692(class_124.field_1063));
  }

  @Override public boolean method_7886(class_1799 stack) { return false; }

  /**
   * Null stacks, empty stacks and stacks that are not ModItems.SHAMAN_FOCUS give STARTER. A stack
   * with no NBT passes "" to selectedOrStarter, which settles the fallback.
   */
  public static ShamanSpiritType selectedType(class_1799 stack) {
    if (stack == null || stack.method_7960() || !stack.method_31574(ModItems.SHAMAN_FOCUS)) {
      return ShamanProgressionPolicy.STARTER;
    }
    class_2487 nbt = stack.method_7969();
    String raw = nbt == null ? "" : nbt.method_10558(SELECTED_TYPE_KEY);
    return ShamanProgressionPolicy.selectedOrStarter(raw);
  }

  /**
   * Null or empty stacks, other items, null types and types that are not isSelectable are ignored
   * without error, so this method only ever stores the id of a selectable type.
   */
  public static void setSelectedType(class_1799 stack, ShamanSpiritType type) {
    if (stack == null || stack.method_7960() || !stack.method_31574(ModItems.SHAMAN_FOCUS)
        || type == null || !type.isSelectable()) return;
    stack.method_7948().method_10582(SELECTED_TYPE_KEY, type.id());
  }

  /**
   * This switch expression has no default, so it must name every ShamanSpiritType constant. A new
   * constant will not compile until a case is added here.
   */
  private static class_124 color(ShamanSpiritType type) {
    return switch (type) {
      case HEALING -> class_124.field_1060;
      case FIRE -> class_124.field_1061;
      case WATER -> class_124.field_1075;
      case EARTH -> class_124.field_1065;
      case LIGHTNING, ANCESTRAL -> class_124.field_1076;
      case ETHER -> class_124.field_1068;
    };
  }
}
