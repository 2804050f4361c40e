/*
 * Builds one sound event for each combination of spirit name and phase, keyed as "spirit.phase",
 * and registers every event in insertion order. event then looks one up for a ShamanSpiritType.
 * The map is filled once in the static initializer and only read after that.
 */
package fr.renrenix.rp.sound;

import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class ShamanSpiritSounds {
  private static final Map<String, class_3414> EVENTS = new LinkedHashMap<>();

  static {
    // Six spirits by six phases give 36 events. For example, feu with cast produces key "feu.cast"
    // and id "chaman.feu.cast".
    for (String spirit : new String[]{"feu", "foudre", "terre", "eau", "soin", "ether"}) {
      for (String phase : new String[]{"ambient", "alert", "cast", "invoke", "return", "dismiss"}) {
        String suffix = spirit + "." + phase;
        EVENTS.put(suffix, class_3414.method_47908(
            new class_2960("renrenix_rp", "chaman." + suffix)));
      }
    }
  }

  private ShamanSpiritSounds() {
  }

  public static void register() {
    EVENTS.forEach((suffix, event) -> class_2378.method_10230(
        class_7923.field_41172, event.method_14833(), event));
  }

  public static class_3414 event(ShamanSpiritType type, String phase) {
    // A null type is treated as ANCESTRAL, which uses the soin sounds. Other types use their id(),
    // so an id outside the six names or an unknown phase finds no entry and throws
    // IllegalArgumentException.
    ShamanSpiritType resolved = type == null ? ShamanSpiritType.ANCESTRAL : type;
    String spirit = resolved == ShamanSpiritType.ANCESTRAL ? "soin" : resolved.id();
    class_3414 event = EVENTS.get(spirit + "." + phase);
    if (event == null) {
      throw new IllegalArgumentException("Unknown spirit sound phase: " + phase);
    }
    return event;
  }
}
