/*
 * Declares the armor and cuirass footstep sound events and adds both to the field_41172 registry
 * in register. afterNativeStep checks movement through ArmorFootstepPolicy.canPlay, then reads the
 * loaded RpProfile and the field_6172 equipment slot. It asks ArmorFootstepPolicy.sound for a
 * variant and plays the matching event at the player's coordinates.
 */
package fr.renrenix.rp.sound;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.outfit.OutfitArmorItem;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class ArmorFootstepSounds {
  public static final class_2960 ID = new class_2960("renrenix_rp",
      "player.armor_step");
  /**
   * Both events pass ArmorFootstepPolicy.RANGE to method_47909, so their range follows the policy
   * constant.
   */
  public static final class_3414 EVENT = class_3414.method_47909(ID, ArmorFootstepPolicy.RANGE);
  public static final class_2960 CUIRASS_ID = new class_2960("renrenix_rp",
      "player.cuirass_step");
  public static final class_3414 CUIRASS_EVENT = class_3414.method_47909(CUIRASS_ID,
      ArmorFootstepPolicy.RANGE);

  private ArmorFootstepSounds() {
  }

  public static void register() {
    class_2378.method_10230(class_7923.field_41172, ID, EVENT);
    class_2378.method_10230(class_7923.field_41172, CUIRASS_ID, CUIRASS_EVENT);
  }

  /**
   * Returns silently for any entity that is not a class_3222 or that fails canPlay. The ten flags
   * are passed in the order canPlay declares its parameters.
   */
  public static void afterNativeStep(class_1657 entity) {
    if (!(entity instanceof class_3222 player) || !ArmorFootstepPolicy.canPlay(
        player.method_5805(), player.method_24828(), player.method_5701(),
        player.method_7325(), player.method_31549().field_7479, player.method_6128(),
        player.method_5765(), player.method_5799(), player.method_5681(), player.method_5771())) {
      return;
    }
    RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
    class_1799 leggings = player.method_6118(class_1304.field_6172);
    // Sound requires a loaded profile and an OutfitArmorItem in field_6172 whose outfit piece
    // targets that same slot. The piece's set id, such as "knight", is what the policy matches
    // against.
    if (profile == null || leggings.method_7960()
        || !(leggings.method_7909() instanceof OutfitArmorItem armor)
        || armor.outfitPiece().slot() != class_1304.field_6172) {
      return;
    }
    var variant = ArmorFootstepPolicy.sound(profile.getJob(), profile.getCombatJob(),
        armor.outfitSet().id());
    if (variant == ArmorFootstepPolicy.StepSound.NONE) {
      return;
    }
    class_3414 event = variant == ArmorFootstepPolicy.StepSound.CUIRASS ? CUIRASS_EVENT : EVENT;
    // Volume is the fixed 0.35, and pitch comes from the player's random method_43057 value passed
    // through ArmorFootstepPolicy.pitch.
    player.method_51469().method_43128(null, player.method_23317(), player.method_23318(),
        player.method_23321(), event, class_3419.field_15248, ArmorFootstepPolicy.VOLUME,
        ArmorFootstepPolicy.pitch(player.method_6051().method_43057()));
  }
}
