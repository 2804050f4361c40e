/*
 * Declares the ether world rumble sound event under ID, built with method_47908 and no range
 * argument, and adds it to the field_41172 registry when register is called.
 */
package fr.renrenix.rp.sound;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class EtherRumbleSounds {
  public static final class_2960 ID = new class_2960("renrenix_rp",
      "magic.ether_world_rumble");
  public static final class_3414 EVENT = class_3414.method_47908(ID);

  private EtherRumbleSounds() {
  }

  public static void register() {
    class_2378.method_10230(class_7923.field_41172, ID, EVENT);
  }
}
