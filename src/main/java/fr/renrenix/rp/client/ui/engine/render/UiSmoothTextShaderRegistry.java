/*
 * Loads the smooth text shader through Fabric's core shader registration, in the same way as the
 * shape shader registry. register hooks the callback once, and the armed callback registers
 * SHADER_ID with class_290.field_20888, storing the shader when it loads. A failed load logs one
 * warning until a later success resets FAILURE_LOGGED. beginResourceReload clears the shader,
 * re-arms registration and calls UiTextSampling.invalidate. shader() is package-private, so only
 * code in this package reads it.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Owns the Pilot coverage-correct text shader lifecycle. */
public final class UiSmoothTextShaderRegistry {
  public static final class_2960 SHADER_ID =
      new class_2960("renrenix_rp", "ui_smooth_text");
  private static final AtomicBoolean REGISTERED = new AtomicBoolean();
  private static final AtomicBoolean REGISTRATION_PENDING = new AtomicBoolean();
  private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
  private static volatile class_5944 shader;

  private UiSmoothTextShaderRegistry() {}

  public static void register() {
    // Only the first call adds the listener.
    if (!REGISTERED.compareAndSet(false, true)) return;
    CoreShaderRegistrationCallback.EVENT.register(
        context -> {
          // Only the first callback after startup or a reload registers; later ones leave the
          // stored shader untouched.
          if (!REGISTRATION_PENDING.compareAndSet(false, true)) return;
          // Cleared first so readers see no shader until the load callback fires.
          shader = null;
          try {
            context.register(
                SHADER_ID,
                class_290.field_20888,
                loaded -> {
                  shader = loaded;
                  FAILURE_LOGGED.set(false);
                  UiLog.info("Pilot coverage-correct text shader loaded");
                });
          } catch (IOException failure) {
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
              UiLog.warn(
                  "Pilot text shader unavailable; keeping native glyph sampling ({})",
                  failure.toString());
            }
          }
        });
  }

  /**
   * Drops the loaded shader so the next registration callback loads it again, and invalidates the
   * text sampling state.
   */
  public static void beginResourceReload() {
    shader = null;
    REGISTRATION_PENDING.set(false);
    UiTextSampling.invalidate();
  }

  static Optional<class_5944> shader() {
    return Optional.ofNullable(shader);
  }
}
