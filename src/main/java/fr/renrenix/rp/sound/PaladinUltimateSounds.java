/*
 * Declares the paladin judgement execution sound event and adds it to the field_41172 registry
 * when register runs.
 */
package fr.renrenix.rp.sound;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class PaladinUltimateSounds {
  public static final class_3414 JUDGEMENT_EXECUTION = class_3414.method_47908(
      new class_2960("renrenix_rp", "paladin.jugement_execution"));

  private PaladinUltimateSounds() {
  }

  public static void register() {
    // The registry key is read back from the event through method_14833 instead of from a separate
    // id constant.
    class_2378.method_10230(class_7923.field_41172, JUDGEMENT_EXECUTION.method_14833(),
        JUDGEMENT_EXECUTION);
  }
}
