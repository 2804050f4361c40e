/*
 * Forces clear, rain or simulated snow weather in a world and keeps per-world countdowns that tick
 * lowers by one per call. RESETS restores a clear sky when forced rain ends, SNOWFALLS emits snow
 * particles above players while it lasts, and WEATHER_SILENCE repeatedly stops weather sounds.
 * Each force method removes or replaces its world's entries in the other maps, so the latest
 * forced weather wins. resetAll ends every countdown at once.
 */
package fr.renrenix.rp.magic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_2770;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Météo forcée par la magie : des minuteries par monde rétablissent ensuite un ciel dégagé. */
public final class MagicWeatherManager {
  /**
   * This holds the countdown until a clear sky is set again after forced rain, keyed by world
   * registry key.
   */
  private static final Map<class_5321<class_1937>, WeatherReset> RESETS = new HashMap<>();

  private static final Map<class_5321<class_1937>, WeatherReset> SNOWFALLS = new HashMap<>();
  private static final Map<class_5321<class_1937>, WeatherReset> WEATHER_SILENCE = new HashMap<>();
  /**
   * A shared call counter throttles snow particles to every fifth call and sound stops to every
   * tenth call.
   */
  private static int effectTick;

  private MagicWeatherManager() {}

  public static void forceClear(class_3218 level, int clearTicks) {
    // Durations below 20 ticks are raised to 20, so a zero or negative request still forces one
    // second.
    int duration = Math.max(clearTicks, 20);
    // This sets a clear duration with no rain or thunder, then drops any pending rain reset or
    // snowfall for the world so only the silence countdown remains.
    level.method_27910(duration, 0, false, false);
    stopWeatherSounds(level);
    RESETS.remove(level.method_27983());
    SNOWFALLS.remove(level.method_27983());
    WEATHER_SILENCE.put(level.method_27983(), new WeatherReset(duration));
  }

  public static void forceRain(class_3218 level, int rainTicks, boolean thunder) {
    int duration = Math.max(rainTicks, 20);
    level.method_27910(0, duration, true, thunder);
    // Le ciel est rétabli une seconde après la fin de la pluie forcée.
    RESETS.put(level.method_27983(), new WeatherReset(duration + 20));
    SNOWFALLS.remove(level.method_27983());
    WEATHER_SILENCE.remove(level.method_27983());
  }

  /** Simule la neige par ciel dégagé : des flocons sont émis au-dessus de chaque joueur du monde. */
  public static void forceSnow(class_3218 level, int snowTicks) {
    int duration = Math.max(snowTicks, 20);
    // No real snow is used here: the sky is set clear, and the snow comes only from the particles
    // tick emits while the SNOWFALLS entry lives.
    level.method_27910(duration, 0, false, false);
    stopWeatherSounds(level);
    RESETS.remove(level.method_27983());
    SNOWFALLS.put(level.method_27983(), new WeatherReset(duration));
    WEATHER_SILENCE.put(level.method_27983(), new WeatherReset(duration));
  }

  public static void tick(MinecraftServer server) {
    effectTick++;
    Iterator<Map.Entry<class_5321<class_1937>, WeatherReset>> iterator = RESETS.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<class_5321<class_1937>, WeatherReset> entry = iterator.next();
      WeatherReset reset = entry.getValue();
      // Because the decrement comes first, a duration of N fires on the Nth call. An entry whose
      // world is no longer loaded is removed without touching the weather.
      if (--reset.remainingTicks > 0) continue;
      class_3218 level = server.method_3847(entry.getKey());
      if (level != null) {
        // The sky stays clear for 4800 ticks, which is four minutes at 20 ticks per second.
        level.method_27910(4800, 0, false, false);
        stopWeatherSounds(level);
      }
      iterator.remove();
    }

    Iterator<Map.Entry<class_5321<class_1937>, WeatherReset>> snowIterator = SNOWFALLS.entrySet().iterator();
    while (snowIterator.hasNext()) {
      Map.Entry<class_5321<class_1937>, WeatherReset> entry = snowIterator.next();
      WeatherReset snowfall = entry.getValue();
      class_3218 level = server.method_3847(entry.getKey());
      // On every fifth call, 36 flakes spread up to 13 blocks horizontally and 4 vertically around
      // a point 8 blocks above each player.
      if (level != null && effectTick % 5 == 0) {
        for (class_3222 player : level.method_18456()) {
          level.method_14166(player, class_2398.field_28013, true, player.method_23317(), player.method_23318() + 8.0D,
                  player.method_23321(), 36, 13.0D, 4.0D, 13.0D, 0.018D);
        }
      }
      // The countdown runs even while the world is unloaded, so a snowfall never outlives its
      // duration.
      if (--snowfall.remainingTicks <= 0) snowIterator.remove();
    }

    Iterator<Map.Entry<class_5321<class_1937>, WeatherReset>> silenceIterator = WEATHER_SILENCE.entrySet().iterator();
    while (silenceIterator.hasNext()) {
      Map.Entry<class_5321<class_1937>, WeatherReset> entry = silenceIterator.next();
      WeatherReset silence = entry.getValue();
      class_3218 level = server.method_3847(entry.getKey());
      if (level != null && effectTick % 10 == 0) stopWeatherSounds(level);
      if (--silence.remainingTicks <= 0) silenceIterator.remove();
    }
  }

  /** Restaure immédiatement un ciel dégagé dans les mondes à météo forcée et oublie toutes les minuteries. */
  public static void resetAll(MinecraftServer server) {
    // Returning early avoids walking every world when nothing is forced.
    if (RESETS.isEmpty() && SNOWFALLS.isEmpty() && WEATHER_SILENCE.isEmpty()) return;
    for (class_3218 level : server.method_3738()) {
      if (RESETS.containsKey(level.method_27983()) || SNOWFALLS.containsKey(level.method_27983())
              || WEATHER_SILENCE.containsKey(level.method_27983())) {
        level.method_27910(4800, 0, false, false);
        stopWeatherSounds(level);
      }
    }
    RESETS.clear();
    SNOWFALLS.clear();
    WEATHER_SILENCE.clear();
  }

  /** Arrête les sons de la catégorie météo chez chaque joueur du monde. */
  private static void stopWeatherSounds(class_3218 level) {
    // The packet names no specific sound, only the weather category, and one instance is sent to
    // every player.
    class_2770 packet = new class_2770(null, class_3419.field_15252);
    level.method_18456().forEach(player -> player.field_13987.method_14364(packet));
  }

  /**
   * The countdown is mutable so tick can decrement it in place during iteration without putting it
   * back into the map.
   */
  private static final class WeatherReset {
    private int remainingTicks;
    private WeatherReset(int remainingTicks) { this.remainingTicks = remainingTicks; }
  }
}
